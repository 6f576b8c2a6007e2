/*
 * Request to show a bill's invoices in the WeChat mini program: bill id and number, the buyer's tax
 * number and the invoice serial numbers.
 */
package kd.fi.er.business.invoicecloud.provider.param.resp;

import java.util.List;

public class WeChatMiniProgramShowInvoiceIframeReqParam {

    private String billId;
    private String billNumber;
    private String taxRegNum;
    private List<String> serialNos;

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
}
