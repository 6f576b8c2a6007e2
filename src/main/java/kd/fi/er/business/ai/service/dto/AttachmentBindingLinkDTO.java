/*
 * Describes one link between an attachment and a bill: the attachment ID as a string, the bill
 * entity as a string and the bill ID as a Long. Setters store values unchecked, so any field may
 * be null.
 */
package kd.fi.er.business.ai.service.dto;

import java.io.Serializable;

/**
 * 附件查询绑定 单条链接
 */
public class AttachmentBindingLinkDTO implements Serializable {

    /** 附件ID */
    private String attachmentId;

    /** 单据实体 */
    private String entityId;

    /** 单据ID */
    private Long billId;

    public String getAttachmentId() {
        return attachmentId;
    }

    public void setAttachmentId(String attachmentId) {
        this.attachmentId = attachmentId;
    }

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
}
