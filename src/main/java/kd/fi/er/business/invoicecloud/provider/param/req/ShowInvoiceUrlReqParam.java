/*
 * Older request for the PC invoice list page: the bill (cloud key and number), the serial numbers and
 * the tax number.
 */
package kd.fi.er.business.invoicecloud.provider.param.req;

import java.util.List;

public class ShowInvoiceUrlReqParam {
    private String billId;
    private String billNumber;
    private List<String> serialNos;
    private String taxRegNum;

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
}
