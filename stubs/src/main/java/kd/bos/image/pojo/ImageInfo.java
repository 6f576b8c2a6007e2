// Stand-in for the platform: the image (scan) of a bill.
package kd.bos.image.pojo;

public class ImageInfo {

    private String billId;
    private String imageNumber;

    public String getBillId() {
        return billId;
    }

    public void setBillId(String billId) {
        this.billId = billId;
    }

    public String getImageNumber() {
        return imageNumber;
    }

    public void setImageNumber(String imageNumber) {
        this.imageNumber = imageNumber;
    }
}
