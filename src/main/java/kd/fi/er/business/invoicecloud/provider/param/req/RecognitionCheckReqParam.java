/*
 * Older request for recognising and checking an invoice file: download address, file type,
 * organisation, pre-check flag, bill type and the buyer companies to check against.
 */
package kd.fi.er.business.invoicecloud.provider.param.req;

import java.util.List;

import kd.fi.er.business.invoicecloud.model.UpdateInvoiceStatusParam;

/**
 * A plain mutable holder that extends nothing: all six fields start null and each setter stores
 * its argument unchecked, so callers must set whatever values the cloud call needs.
 */
public class RecognitionCheckReqParam {
    private String fileDownUrl;
    private String fileType;
    private Long orgId;
    private String verifyFlag;
    private String billType;
    /**
     * The elements are the nested CompanyInfo type of UpdateInvoiceStatusParam, so code that fills
     * this list must build that type.
     */
    private List<UpdateInvoiceStatusParam.CompanyInfo> companyInfo;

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

    /**
     * Hands back the stored list, not a copy; changes made through it alter this request, and it
     * is null until setCompanyInfo is called.
     */
    public List<UpdateInvoiceStatusParam.CompanyInfo> getCompanyInfo() {
        return companyInfo;
    }

    public void setCompanyInfo(List<UpdateInvoiceStatusParam.CompanyInfo> companyInfo) {
        this.companyInfo = companyInfo;
    }
}
