/*
 * The invoice cloud's answer to a status update: its "errcode" ("0000" is success).
 */
package kd.fi.er.business.invoicecloud.provider.param.std;

public class UpdateInvoiceStatusStdResqParam {

    private String errcode;

    public String getErrcode() {
        return errcode;
    }

    public void setErrcode(String errcode) {
        this.errcode = errcode;
    }
}
