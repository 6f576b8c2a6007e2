/*
 * Request for collecting invoices automatically; it is sent to the invoice cloud as its JSON form.
 */
package kd.fi.er.business.invoicecloud.provider.param.req;

public class AutoQueryInvoiceReqParam {
}
