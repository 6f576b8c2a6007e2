/*
 * One invoice edit in a batch edit request.
 */
package kd.fi.er.business.invoicecloud.provider.param.req;

public class EditInvoiceReqParam {
}
