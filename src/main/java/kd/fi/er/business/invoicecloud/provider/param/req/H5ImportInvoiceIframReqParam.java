/*
 * Older request for the H5 invoice import page of the mobile invoice service.
 */
package kd.fi.er.business.invoicecloud.provider.param.req;

public class H5ImportInvoiceIframReqParam {
}
