/*
 * Invoice status update of a bill for the built-in invoice cloud, in the older request form: the
 * same fields as UpdateInvoiceStatusParam, whose extra parameters the cloud receives as top-level
 * keys.
 */
package kd.fi.er.business.invoicecloud.model;

@Deprecated
public class XHUpdateInvoiceStatusParam extends UpdateInvoiceStatusParam {
}
