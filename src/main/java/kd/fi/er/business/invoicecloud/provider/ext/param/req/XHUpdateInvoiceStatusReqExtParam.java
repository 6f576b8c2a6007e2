/*
 * Invoice status update of a bill for the built-in invoice cloud: the same fields as
 * UpdateInvoiceStatusExtParam, whose extra parameters the cloud receives as top-level keys.
 */
package kd.fi.er.business.invoicecloud.provider.ext.param.req;

import kd.fi.er.business.invoicecloud.provider.ext.param.model.UpdateInvoiceStatusExtParam;

public class XHUpdateInvoiceStatusReqExtParam extends UpdateInvoiceStatusExtParam {
}
