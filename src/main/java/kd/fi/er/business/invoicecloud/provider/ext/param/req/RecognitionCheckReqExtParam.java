/*
 * Request for recognising and checking an invoice file: download address, file type, organisation,
 * pre-check flag, bill type, the bill and the buyer companies to check against.
 */
package kd.fi.er.business.invoicecloud.provider.ext.param.req;

import java.util.List;

import kd.fi.er.business.invoicecloud.provider.ext.param.model.CompanyInfo;
import kd.fi.er.common.invoice.ext.InvoiceExtParam;

/**
 * A mutable holder with no checks: every field starts null and each setter stores its argument as
 * given, so a caller fills only the values its call needs and whoever reads it must cope with
 * nulls. Besides these seven values, it also inherits whatever InvoiceExtParam holds.
 */
public class RecognitionCheckReqExtParam extends InvoiceExtParam {
    private String fileDownUrl;
    private String fileType;
    private Long orgId;
    private String verifyFlag;
    private String billType;
    /**
     * Held as a String, unlike the Long orgId, so the bill key passes through as text and no
     * number conversion happens here.
     */
    private String billId;
    private List<CompanyInfo> companyInfo;

    public String getFileDownUrl() {
        return fileDownUrl;
    }

    public void setFileDownUrl(String fileDownUrl) {
        this.fileDownUrl = fileDownUrl;
    }

    public String getFileType() {
        return fileType;
    }

    public void setFileType(String fileType) {
        this.fileType = fileType;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public String getVerifyFlag() {
        return verifyFlag;
    }

    public void setVerifyFlag(String verifyFlag) {
        this.verifyFlag = verifyFlag;
    }

    public String getBillType() {
        return billType;
    }

    public void setBillType(String billType) {
        this.billType = billType;
    }

    public String getBillId() {
        return billId;
    }

    public void setBillId(String billId) {
        this.billId = billId;
    }

    /**
     * Returns the stored list itself, not a copy, so adding to or removing from it changes this
     * request; it is null until setCompanyInfo is called.
     */
    public List<CompanyInfo> getCompanyInfo() {
        return companyInfo;
    }

    public void setCompanyInfo(List<CompanyInfo> companyInfo) {
        this.companyInfo = companyInfo;
    }
}
