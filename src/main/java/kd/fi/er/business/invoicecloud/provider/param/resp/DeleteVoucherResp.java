/*
 * The invoice cloud's answer to deleting a voucher: its code ("0000" on success) and description.
 */
package kd.fi.er.business.invoicecloud.provider.param.resp;

public class DeleteVoucherResp {

    private String errcode;
    private String description;

    public DeleteVoucherResp() {
    }

    public DeleteVoucherResp(String errcode, String description) {
        this.errcode = errcode;
        this.description = description;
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
