/*
 * Edit answer of the built-in invoice cloud, parsed from its reply.
 */
package kd.fi.er.business.invoicecloud.provider.param.resp;

public class XHEditInvoiceResp extends EditInvoiceResp {
}
