/*
 * What a bill hands over to update the state of its invoices: bill id, number, type and entity, the
 * page, app and organisation, the state code and source, the user, the pre-check flag, the invoices,
 * the buyer companies, the bill operation, attachments and an optional cover file.
 */
package kd.fi.er.business.invoicecloud.provider.ext.param.model;

import java.util.List;

import kd.fi.er.business.invoicecloud.model.InvoiceData;
import kd.fi.er.business.invoicecloud.provider.param.req.BillOperationInfo;
import kd.fi.er.common.invoice.ext.InvoiceExtParam;

/**
 * A plain holder: every field except resource starts as null, and each setter stores its argument
 * without checks.
 */
public class UpdateInvoiceStatusExtParam extends InvoiceExtParam {
    private String billType;
    private String billNo;
    /**
     * The bill id, like orgId, is a String rather than a Long, so a caller turns numeric ids into
     * text before setting them.
     */
    private String billId;
    private String entityId;
    private String viewPage;
    private String appId;
    /**
     * This is the only field with a starting value, so a caller that never sets it still carries
     * "4"; setResource(null) clears it.
     */
    private String resource = "4";
    private String orgId;
    /**
     * A free string that the class does not check against any set of codes.
     */
    private String status;
    private String billUser;
    /**
     * This is a String rather than a boolean, so it holds whatever value the caller puts in.
     */
    private String verifyFlag;
    /**
     * Stored as given: a null or empty list is accepted, and entries that repeat a serial number
     * are not removed.
     */
    private List<InvoiceData> invoiceData;
    /**
     * The element type is this package's CompanyInfo, a subclass of
     * UpdateInvoiceStatusParam.CompanyInfo, so objects of the nested parent type cannot go in this
     * list directly.
     */
    private List<CompanyInfo> companyInfo;
    private BillOperationInfo billOperation;
    /**
     * This is a single String rather than a list, so the caller decides how several file ids are
     * joined into it.
     */
    private String attachmentFids;
    /**
     * May stay null, since the class gives it no default.
     */
    private CoverData coverData;

    public String getBillType() {
        return billType;
    }

    public void setBillType(String billType) {
        this.billType = billType;
    }

    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    public String getBillId() {
        return billId;
    }

    public void setBillId(String billId) {
        this.billId = billId;
    }

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public String getViewPage() {
        return viewPage;
    }

    public void setViewPage(String viewPage) {
        this.viewPage = viewPage;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getResource() {
        return resource;
    }

    public void setResource(String resource) {
        this.resource = resource;
    }

    public String getOrgId() {
        return orgId;
    }

    public void setOrgId(String orgId) {
        this.orgId = orgId;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getBillUser() {
        return billUser;
    }

    public void setBillUser(String billUser) {
        this.billUser = billUser;
    }

    public String getVerifyFlag() {
        return verifyFlag;
    }

    public void setVerifyFlag(String verifyFlag) {
        this.verifyFlag = verifyFlag;
    }

    public List<InvoiceData> getInvoiceData() {
        return invoiceData;
    }

    public void setInvoiceData(List<InvoiceData> invoiceData) {
        this.invoiceData = invoiceData;
    }

    public List<CompanyInfo> getCompanyInfo() {
        return companyInfo;
    }

    public void setCompanyInfo(List<CompanyInfo> companyInfo) {
        this.companyInfo = companyInfo;
    }

    public BillOperationInfo getBillOperation() {
        return billOperation;
    }

    public void setBillOperation(BillOperationInfo billOperation) {
        this.billOperation = billOperation;
    }

    public String getAttachmentFids() {
        return attachmentFids;
    }

    public void setAttachmentFids(String attachmentFids) {
        this.attachmentFids = attachmentFids;
    }

    public CoverData getCoverData() {
        return coverData;
    }

    public void setCoverData(CoverData coverData) {
        this.coverData = coverData;
    }
}
