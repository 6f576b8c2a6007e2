/*
 * The fields every attachment recognized by OCR carries: the attachment id, name and file path
 * (the getter keeps its historical spelling "Attahcment"), the recognized document type and the
 * recognition status. A failed recognition yields a bare instance of this class; the document
 * types add their own fields in subclasses.
 */
package kd.fi.er.business.ai.service.dto;

public class BaseAttachmentOcrDto {

    private String attachmentId;
    private String attachmentName;
    private String attahcmentPatch;
    private String attocrtype;
    private String status;

    public String getAttachmentId() {
        return attachmentId;
    }

    public void setAttachmentId(String attachmentId) {
        this.attachmentId = attachmentId;
    }

    public String getAttachmentName() {
        return attachmentName;
    }

    public void setAttachmentName(String attachmentName) {
        this.attachmentName = attachmentName;
    }

    public String getAttahcmentPatch() {
        return attahcmentPatch;
    }

    public void setAttahcmentPatch(String attahcmentPatch) {
        this.attahcmentPatch = attahcmentPatch;
    }

    public String getAttocrtype() {
        return attocrtype;
    }

    public void setAttocrtype(String attocrtype) {
        this.attocrtype = attocrtype;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
