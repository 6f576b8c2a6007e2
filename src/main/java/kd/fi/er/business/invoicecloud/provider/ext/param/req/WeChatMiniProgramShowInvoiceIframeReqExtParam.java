/*
 * Request for showing a bill's invoices in the WeChat mini program: the bill (cloud key and number),
 * the tax number, the serial numbers and the invoice organisation.
 */
package kd.fi.er.business.invoicecloud.provider.ext.param.req;

import java.util.List;

import kd.fi.er.common.invoice.ext.InvoiceExtParam;

public class WeChatMiniProgramShowInvoiceIframeReqExtParam extends InvoiceExtParam {
    private String billId;
    private String billNumber;
    private String taxRegNum;
    private List<String> serialNos;
    private Long orgId;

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

    public String getTaxRegNum() {
        return taxRegNum;
    }

    public void setTaxRegNum(String taxRegNum) {
        this.taxRegNum = taxRegNum;
    }

    public List<String> getSerialNos() {
        return serialNos;
    }

    public void setSerialNos(List<String> serialNos) {
        this.serialNos = serialNos;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }
}
