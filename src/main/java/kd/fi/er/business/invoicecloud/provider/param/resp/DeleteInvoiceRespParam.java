/*
 * The invoice cloud's answer to deleting a bill's invoices: its code; "0000" means success.
 */
package kd.fi.er.business.invoicecloud.provider.param.resp;

public class DeleteInvoiceRespParam {

    private String errcode;

    public boolean isSuccess() {
        return "0000".equals(errcode);
    }

    public String getErrcode() {
        return errcode;
    }

    public void setErrcode(String errcode) {
        this.errcode = errcode;
    }
}
