/*
 * Holds the input for putting invoices into the pool and then creating or filling a reimbursement
 * bill in one request: the invoice items, the target entity and bill, optional apply-bill links,
 * optional image attachments and the invoice source.
 */
package kd.fi.er.business.ai.service.dto;

import java.io.Serializable;
import java.util.List;

/**
 * 发票入池并报销请求参数
 */
public class InvoiceToPoolAndReimburseReqModel implements Serializable {

    /**
     * Reuses the item type of the pool-only request, so each entry carries the same serial number
     * and business item id as a plain pool request.
     */
    private List<InvoiceToPoolReqModel.InvoicePoolItem> invoiceItems;

    /**
     * 目标实体编码，如：er_evectbill
     */
    private String targetEntityId;

    /**
     * 业务单据ID
     */
    private Long billId;

    /**
     * A Boolean wrapper, so it can be null as well as true or false; nothing here supplies a
     * default.
     */
    private Boolean immediateReim;

    /**
     * 申请单分摊明细关联信息（可选）
     * 需要拉单时使用
     */
    private List<ApplyBillRef> applyBillRefs;

    /**
     * 附件文件ID路径列表（可选，图片类型附件）
     */
    private List<String> attachmentFileUrls;

    /**
     * 发票来源
     */
    private String invoiceFrom;

    public Boolean getImmediateReim() {
        return immediateReim;
    }

    public void setImmediateReim(Boolean immediateReim) {
        this.immediateReim = immediateReim;
    }

    public List<InvoiceToPoolReqModel.InvoicePoolItem> getInvoiceItems() {
        return invoiceItems;
    }

    public void setInvoiceItems(List<InvoiceToPoolReqModel.InvoicePoolItem> invoiceItems) {
        this.invoiceItems = invoiceItems;
    }

    public String getTargetEntityId() {
        return targetEntityId;
    }

    public void setTargetEntityId(String targetEntityId) {
        this.targetEntityId = targetEntityId;
    }

    public Long getBillId() {
        return billId;
    }

    /**
     * Null until set; the setter accepts null and stores it as given.
     */
    public void setBillId(Long billId) {
        this.billId = billId;
    }

    public List<ApplyBillRef> getApplyBillRefs() {
        return applyBillRefs;
    }

    public void setApplyBillRefs(List<ApplyBillRef> applyBillRefs) {
        this.applyBillRefs = applyBillRefs;
    }

    public List<String> getAttachmentFileUrls() {
        return attachmentFileUrls;
    }

    public void setAttachmentFileUrls(List<String> attachmentFileUrls) {
        this.attachmentFileUrls = attachmentFileUrls;
    }

    public String getInvoiceFrom() {
        return invoiceFrom;
    }

    public void setInvoiceFrom(String invoiceFrom) {
        this.invoiceFrom = invoiceFrom;
    }
}
