/*
 * One file to bind straight to a bill: the bill (entity and id) and the file's url and name.
 */
package kd.fi.er.business.ai.service.dto;

import java.io.Serializable;

/**
 * One file to bind straight to a bill: the bill (entity and id) and the file's url and name.
 */
public class AttachmentDirectBindingLinkDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    private String entityId;
    private Long billId;
    private String fileUrl;
    private String fileName;

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public Long getBillId() {
        return billId;
    }

    public void setBillId(Long billId) {
        this.billId = billId;
    }

    public String getFileUrl() {
        return fileUrl;
    }

    public void setFileUrl(String fileUrl) {
        this.fileUrl = fileUrl;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }
}
