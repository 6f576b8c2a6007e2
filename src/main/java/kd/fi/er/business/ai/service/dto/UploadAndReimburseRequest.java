/*
 * Request for uploading and reimbursing in one step. Instead of pool items it carries the full
 * bill invoice data, together with the invoice source, target entity code, bill id, immediate
 * flag, optional apply-bill links and optional image attachment paths.
 */
package kd.fi.er.business.ai.service.dto;

import java.io.Serializable;
import java.util.List;

/**
 * 报销单完整数据 + 池/工作流参数（含可选附件 URL）
 */
public class UploadAndReimburseRequest implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The bill invoice model is the main payload; it is stored by reference and is null until set.
     */
    private BillInvoiceModel billInvoice;

    /** 发票来源 */
    private String invoiceFrom;

    /** 目标业务单实体编码，如 er_evectbill */
    private String targetEntityId;

    /**
     * The bill id and the immediateReim flag are boxed types, so each may be null as well as hold
     * a value; no default is applied.
     */
    private Long billId;

    private Boolean immediateReim;

    /** 拉申请单时的分摊关联信息（需要拉单时使用） */
    private List<ApplyBillRef> applyBillRefs;

    /** 图片类型附件的文件 ID 路径列表（可选） */
    private List<String> attachmentFileUrls;

    public BillInvoiceModel getBillInvoice() {
        return billInvoice;
    }

    public void setBillInvoice(BillInvoiceModel billInvoice) {
        this.billInvoice = billInvoice;
    }

    public String getInvoiceFrom() {
        return invoiceFrom;
    }

    public void setInvoiceFrom(String invoiceFrom) {
        this.invoiceFrom = invoiceFrom;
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

    public void setBillId(Long billId) {
        this.billId = billId;
    }

    public Boolean getImmediateReim() {
        return immediateReim;
    }

    public void setImmediateReim(Boolean immediateReim) {
        this.immediateReim = immediateReim;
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
}
