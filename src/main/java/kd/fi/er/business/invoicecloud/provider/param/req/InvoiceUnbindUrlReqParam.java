/*
 * Request for the invoice unbind page; it carries no fields, the page is built from the form view.
 */
package kd.fi.er.business.invoicecloud.provider.param.req;

public class InvoiceUnbindUrlReqParam {
}
