/*
 * Three-phase relate contract: validate and possibly cancel, apply relation changes, then refresh.
 */
package kd.fi.er.business.invoicecloud.relate.handler;

import kd.fi.er.business.invoicecloud.relate.model.BeforeRelateEvent;

public interface InvoiceRelateHandler {

    void beforeInvoiceRelate(BeforeRelateEvent event);

    void handleInvoiceRelate();

    void afterInvoiceRelate();

}
