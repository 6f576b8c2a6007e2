// Stand-in for the platform: the image (scan) of a bill.
package kd.bos.image.pojo;

public class ImageInfo {

    private String billId;

    public String getBillId() {
        return billId;
    }

    public void setBillId(String billId) {
        this.billId = billId;
    }
}
