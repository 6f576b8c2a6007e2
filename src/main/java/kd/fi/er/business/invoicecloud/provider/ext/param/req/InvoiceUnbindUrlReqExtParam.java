/*
 * Adds no fields of its own; it carries only what InvoiceExtParam defines, under its own request
 * type.
 */
package kd.fi.er.business.invoicecloud.provider.ext.param.req;

import kd.fi.er.common.invoice.ext.InvoiceExtParam;

public class InvoiceUnbindUrlReqExtParam extends InvoiceExtParam {
}
