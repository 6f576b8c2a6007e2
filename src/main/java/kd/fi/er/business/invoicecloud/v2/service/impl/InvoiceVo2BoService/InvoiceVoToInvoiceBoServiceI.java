/*
 * Abstract base for VO-to-BO services that passes the context up to AbstractInvoiceService; its
 * deprecated supplement, expense-item mapping and currency members hold no state, because the
 * getters always return false and the setters do nothing.
 */
package kd.fi.er.business.invoicecloud.v2.service.impl.InvoiceVo2BoService;

import kd.fi.er.business.invoicecloud.v2.InvoiceContext;
import kd.fi.er.business.invoicecloud.v2.service.AbstractInvoiceService;
import kd.sdk.annotation.SdkDeprecated;

public abstract class InvoiceVoToInvoiceBoServiceI extends AbstractInvoiceService {

    public InvoiceVoToInvoiceBoServiceI(InvoiceContext invoiceContext) {
        super(invoiceContext);
    }

    @Deprecated
    public boolean isSupplement() {
        return false;
    }

    @Deprecated
    public void setSupplement(boolean supplement) {
    }

    @Deprecated
    public boolean isMapExpenseItem() {
        return false;
    }

    @SdkDeprecated
    public void setMapExpenseItem(boolean mapExpenseItem) {
    }

    @Deprecated
    @SdkDeprecated
    public void setInvoiceCurrencyId(long invoiceCurrencyId) {
    }
}
