/*
 * An attachment the invoice cloud keeps for a bill: its id, file name, download address and the
 * serial number of the invoice it belongs to (empty for attachments without an invoice).
 */
package kd.fi.er.common.model.invoice;

public class AttachVo {

    private String attachId;
    private String fileName;
    private String url;
    private String serialNo;

    public String getAttachId() {
        return attachId;
    }

    public void setAttachId(String attachId) {
        this.attachId = attachId;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getSerialNo() {
        return serialNo;
    }

    public void setSerialNo(String serialNo) {
        this.serialNo = serialNo;
    }
}
