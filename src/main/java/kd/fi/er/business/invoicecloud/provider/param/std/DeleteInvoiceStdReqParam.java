/*
 * The body of the invoice cloud's standard delete: the bill (its key in the cloud) whose invoices
 * the cloud removes.
 */
package kd.fi.er.business.invoicecloud.provider.param.std;

public class DeleteInvoiceStdReqParam {

    private String billNumber;

    public String getBillNumber() {
        return billNumber;
    }

    public void setBillNumber(String billNumber) {
        this.billNumber = billNumber;
    }
}
