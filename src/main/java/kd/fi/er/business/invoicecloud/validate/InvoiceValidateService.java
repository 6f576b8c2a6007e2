/*
 * Declares the invoice checks run against an expense bill: total and currency amounts, unbound
 * invoices, buyer name and tax number against the company and expense organisation, and matching
 * invoice items. Each check returns an InvoiceValidateResult that callers can merge.
 */
package kd.fi.er.business.invoicecloud.validate;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.er.business.invoicecloud.validate.model.InvoiceValidateResult;
import kd.fi.er.common.invoice.model.mapping.InvoiceBillMappingType;

public interface InvoiceValidateService {

    InvoiceValidateResult checkTotalAmount(DynamicObject bill, InvoiceBillMappingType mappingType);

    InvoiceValidateResult checkCurrAmount(DynamicObject bill, InvoiceBillMappingType mappingType, Long currencyId);

    InvoiceValidateResult checkUnbindInvoice(DynamicObject bill);

    InvoiceValidateResult checkBuyerNameAndTaxNo(DynamicObject bill, Long companyOrgId, DynamicObject expenseComboOrg, boolean requireTaxNoCheck);

    InvoiceValidateResult checkInvoiceItemEqual(DynamicObject bill);
}
