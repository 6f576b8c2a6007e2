/*
 * The legacy invoice service when the Xh invoice cloud is enabled: the legacy calls, adapted to
 * the current requests, go to the XhInvoiceService of the service package.
 */
package kd.fi.er.business.invoicecloud;

@Deprecated
public class XhInvoiceService extends LegacyInvoiceServiceAdapter {

    private static final XhInvoiceService INSTANCE = new XhInvoiceService();

    private XhInvoiceService() {
        super(kd.fi.er.business.invoicecloud.service.XhInvoiceService.getInvoiceService());
    }

    public static XhInvoiceService getInvoiceService() {
        return INSTANCE;
    }
}
