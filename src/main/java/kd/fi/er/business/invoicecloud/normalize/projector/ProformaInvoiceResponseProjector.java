/*
 * Projects proforma invoices: the common fields plus currency id, region and country, each left
 * out when empty.
 */
package kd.fi.er.business.invoicecloud.normalize.projector;

import java.util.Map;

import kd.fi.er.common.model.invoice.bo.InvoiceEntryBO;

/**
 * 形式发票投影器。
 * 差异字段：invoiceCurrencyId / region / country。
 */
public class ProformaInvoiceResponseProjector extends AbstractInvoiceResponseProjector {

    /**
     * Unlike the ordinary and special VAT projectors, this type outputs no remark or goods rows.
     */
    @Override
    protected void projectSpecificFields(InvoiceEntryBO bo, Map<String, Object> result) {
        // invoiceCurrencyId：币种
        putIfNotEmpty(result, "invoiceCurrencyId", bo.getInvoiceCurrencyId());
        // region：地区
        putIfNotEmpty(result, "region", bo.getRegion());
        // country：国家
        putIfNotEmpty(result, "country", bo.getCountry());
    }
}
