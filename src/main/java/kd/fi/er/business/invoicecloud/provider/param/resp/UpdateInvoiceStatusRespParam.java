/*
 * The invoice cloud's answer to a status update: its code and description; "0000" means success.
 */
package kd.fi.er.business.invoicecloud.provider.param.resp;

public class UpdateInvoiceStatusRespParam {

    private String errcode;
    private String description;

    public boolean isSuccess() {
        return "0000".equals(errcode);
    }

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
