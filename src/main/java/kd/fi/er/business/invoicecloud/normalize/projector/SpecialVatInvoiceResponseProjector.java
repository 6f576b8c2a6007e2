/*
 * Projects special VAT invoices with the same output shape as the electronic projector: the common
 * fields, goods name, remark and at most three goods rows.
 */
package kd.fi.er.business.invoicecloud.normalize.projector;

import java.util.Map;

import kd.fi.er.common.model.invoice.bo.InvoiceEntryBO;

/**
 * 专票货物投影器。
 * 差异字段：invoiceGoodsName；remark_Invoice → remark；itemEntry → items。
 */
public class SpecialVatInvoiceResponseProjector extends AbstractInvoiceResponseProjector {

    @Override
    protected void projectSpecificFields(InvoiceEntryBO bo, Map<String, Object> result) {
        // invoiceGoodsName：发票货物或应税劳务名称
        putIfNotEmpty(result, "invoiceGoodsName", bo.getInvoiceGoodsName());
        // 专票货物列表
        InvoiceItemProjector.projectRemarkAndItems(bo, result);
    }
}
