/*
 * Carries the bill id, tax registration number and company id for importing invoices by H5
 * scanning, with a toString for logging.
 */
package kd.fi.er.business.invoicecloud.provider.ext.param.req;

import kd.fi.er.common.invoice.ext.InvoiceExtParam;

/**
 * H5扫码导入卡券
 *
 */
public class H5ImportInvoiceIframeReqParam extends InvoiceExtParam {
    private String billId;
    private String taxRegNum;
    private Long companyId;

    public String getBillId() {
        return billId;
    }

    public void setBillId(String billId) {
        this.billId = billId;
    }

    public String getTaxRegNum() {
        return taxRegNum;
    }

    public void setTaxRegNum(String taxRegNum) {
        this.taxRegNum = taxRegNum;
    }

    public Long getCompanyId() {
        return companyId;
    }

    public void setCompanyId(Long companyId) {
        this.companyId = companyId;
    }

    @Override
    public String toString() {
        // Each field is printed as is, so an unset bill id shows as billId='null' and an unset
        // company as companyId=null.
        return "H5ImportInvoiceIframeReqParam{" +
                "billId='" + billId + '\'' +
                ", taxRegNum='" + taxRegNum + '\'' +
                ", companyId=" + companyId +
                '}';
    }
}
