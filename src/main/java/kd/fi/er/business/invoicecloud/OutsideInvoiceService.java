/*
 * The legacy invoice service when the Xh invoice cloud is not enabled: the legacy calls, adapted
 * to the current requests, go to the OutsideInvoiceService of the service package.
 */
package kd.fi.er.business.invoicecloud;

@Deprecated
public class OutsideInvoiceService extends LegacyInvoiceServiceAdapter {

    private static final OutsideInvoiceService INSTANCE = new OutsideInvoiceService();

    private OutsideInvoiceService() {
        super(kd.fi.er.business.invoicecloud.service.OutsideInvoiceService.getInvoiceService());
    }

    public static OutsideInvoiceService getInvoiceService() {
        return INSTANCE;
    }
}
