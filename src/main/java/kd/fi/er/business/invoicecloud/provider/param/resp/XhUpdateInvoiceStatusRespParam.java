/*
 * Status update answer of the built-in invoice cloud, where the caller sets the success flag itself.
 */
package kd.fi.er.business.invoicecloud.provider.param.resp;

public class XhUpdateInvoiceStatusRespParam extends UpdateInvoiceStatusRespParam {

    private boolean success;

    @Override
    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }
}
