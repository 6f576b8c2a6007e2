/*
 * Input for smart reimbursement on a bill: the bill id and entity code, the page id, a business
 * item id, and the serial numbers involved.
 */
package kd.fi.er.business.ai.service.dto;

import java.io.Serializable;
import java.util.List;

public class SmartReimburseModel implements Serializable {

    /**
     * Explicit serialization version; keep it unchanged so that earlier serialized forms can still
     * be read.
     */
    private static final long serialVersionUID = 1L;

    /**
     * 单据id
     */
    private Long billId;

    /**
     * 流水号
     */
    private List<String> serialNos;


    /**
     * 报销单实体编码
     */
    private String entityId;

    /**
     * 页面ID
     */
    private String pageId;

    /**
     * 业务项ID
     */
    private Long bizItemId;

    public Long getBillId() {
        return billId;
    }

    public void setBillId(Long billId) {
        this.billId = billId;
    }

    public List<String> getSerialNos() {
        return serialNos;
    }

    /**
     * The serial numbers are held as the caller's list, not copied, and may be null; nothing here
     * checks for duplicates.
     */
    public void setSerialNos(List<String> serialNos) {
        this.serialNos = serialNos;
    }

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public String getPageId() {
        return pageId;
    }

    public void setPageId(String pageId) {
        this.pageId = pageId;
    }

    public Long getBizItemId() {
        return bizItemId;
    }

    public void setBizItemId(Long bizItemId) {
        this.bizItemId = bizItemId;
    }
}
