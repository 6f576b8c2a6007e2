/*
 * Request for setting the reimbursement state of a bill's invoices in the invoice cloud: the bill
 * (cloud key and number), the new state, the serial numbers, the tax number and ticket parameter of
 * the organisation, the invoices, an optional cover file, the bill's creator, the app, attachments,
 * the organisation and the bill operation.
 */
package kd.fi.er.business.invoicecloud.provider.ext.param.req;

import java.util.List;

import kd.fi.er.business.invoicecloud.kingdee.InvoiceStatusEnum;
import kd.fi.er.business.invoicecloud.model.AWSInvoiceData;
import kd.fi.er.business.invoicecloud.provider.param.req.BillOperationInfo;
import kd.fi.er.common.invoice.ext.InvoiceExtParam;

/**
 * A mutable holder for one status update call: all nineteen fields start null, nothing is checked,
 * and each setter stores its argument as given. Whoever sends it must therefore tolerate null for
 * anything the caller left out. It also inherits whatever InvoiceExtParam holds.
 */
public class UpdateInvoiceStatusReqExtParam extends InvoiceExtParam {
    private String billId;
    private String billNumber;
    /**
     * The new state as an enum value; no default is chosen here, so if it is never set it stays
     * null.
     */
    private InvoiceStatusEnum invoiceStatus;
    private String ticketParam;
    /**
     * serialNos and invoiceData are separate lists, and nothing here keeps them in step or of
     * equal length; each is whatever its setter last received.
     */
    private List<String> serialNos;
    private String taxRegNum;
    private List<AWSInvoiceData> invoiceData;
    /**
     * The three cover values are independent fields, and nothing requires them to be set together,
     * so a reader should check each one it needs rather than assume the others are present.
     */
    private String coverNumber;
    private String coverFileType;
    private String coverBase64;
    /**
     * The four creator values are separate strings; none is derived from another, so each must be
     * set on its own.
     */
    private String creatorId;
    private String creatorName;
    private String creatorEmail;
    private String creatorPhone;
    private String reimbursingId;
    /**
     * A single String rather than a list like serialNos; this class neither splits nor checks its
     * content.
     */
    private String attachmentFids;
    /**
     * BillOperationInfo carries its own orgId, and nothing here keeps that value equal to this
     * one, so a caller that sets both is responsible for making them agree.
     */
    private Long orgId;
    private BillOperationInfo billOperationInfo;
    private String appId;

    public String getBillId() {
        return billId;
    }

    public void setBillId(String billId) {
        this.billId = billId;
    }

    public String getBillNumber() {
        return billNumber;
    }

    public void setBillNumber(String billNumber) {
        this.billNumber = billNumber;
    }

    public InvoiceStatusEnum getInvoiceStatus() {
        return invoiceStatus;
    }

    public void setInvoiceStatus(InvoiceStatusEnum invoiceStatus) {
        this.invoiceStatus = invoiceStatus;
    }

    public String getTicketParam() {
        return ticketParam;
    }

    public void setTicketParam(String ticketParam) {
        this.ticketParam = ticketParam;
    }

    public List<String> getSerialNos() {
        return serialNos;
    }

    public void setSerialNos(List<String> serialNos) {
        this.serialNos = serialNos;
    }

    public String getTaxRegNum() {
        return taxRegNum;
    }

    public void setTaxRegNum(String taxRegNum) {
        this.taxRegNum = taxRegNum;
    }

    /**
     * Returns the stored list itself, not a copy, so changes made through it alter this request.
     */
    public List<AWSInvoiceData> getInvoiceData() {
        return invoiceData;
    }

    public void setInvoiceData(List<AWSInvoiceData> invoiceData) {
        this.invoiceData = invoiceData;
    }

    public String getCoverNumber() {
        return coverNumber;
    }

    public void setCoverNumber(String coverNumber) {
        this.coverNumber = coverNumber;
    }

    public String getCoverFileType() {
        return coverFileType;
    }

    public void setCoverFileType(String coverFileType) {
        this.coverFileType = coverFileType;
    }

    public String getCoverBase64() {
        return coverBase64;
    }

    public void setCoverBase64(String coverBase64) {
        this.coverBase64 = coverBase64;
    }

    public String getCreatorId() {
        return creatorId;
    }

    public void setCreatorId(String creatorId) {
        this.creatorId = creatorId;
    }

    public String getCreatorName() {
        return creatorName;
    }

    public void setCreatorName(String creatorName) {
        this.creatorName = creatorName;
    }

    public String getCreatorEmail() {
        return creatorEmail;
    }

    public void setCreatorEmail(String creatorEmail) {
        this.creatorEmail = creatorEmail;
    }

    public String getCreatorPhone() {
        return creatorPhone;
    }

    public void setCreatorPhone(String creatorPhone) {
        this.creatorPhone = creatorPhone;
    }

    public String getReimbursingId() {
        return reimbursingId;
    }

    public void setReimbursingId(String reimbursingId) {
        this.reimbursingId = reimbursingId;
    }

    public String getAttachmentFids() {
        return attachmentFids;
    }

    public void setAttachmentFids(String attachmentFids) {
        this.attachmentFids = attachmentFids;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public BillOperationInfo getBillOperationInfo() {
        return billOperationInfo;
    }

    public void setBillOperationInfo(BillOperationInfo billOperationInfo) {
        this.billOperationInfo = billOperationInfo;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }
}
