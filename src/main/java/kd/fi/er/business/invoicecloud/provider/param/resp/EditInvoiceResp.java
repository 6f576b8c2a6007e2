/*
 * The invoice cloud's answer to editing invoices: its code ("0000" on success) and description.
 */
package kd.fi.er.business.invoicecloud.provider.param.resp;

public class EditInvoiceResp {

    private String errcode;
    private String description;

    public String getErrcode() {
        return errcode;
    }

    public void setErrcode(String errcode) {
        this.errcode = errcode;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
