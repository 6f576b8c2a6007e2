/*
 * A buyer company that an invoice check accepts: its tax number and name (the fields of the older
 * request's company).
 */
package kd.fi.er.business.invoicecloud.provider.ext.param.model;

import kd.fi.er.business.invoicecloud.model.UpdateInvoiceStatusParam;

public class CompanyInfo extends UpdateInvoiceStatusParam.CompanyInfo {
}
