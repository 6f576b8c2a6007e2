/*
 * Projects ordinary electronic invoices: the common fields, goods name, then the remark and at
 * most three goods rows through the shared item helper.
 */
package kd.fi.er.business.invoicecloud.normalize.projector;

import java.util.Map;

import kd.fi.er.common.model.invoice.bo.InvoiceEntryBO;

/**
 * 电子发票投影器。
 * 差异字段：invoiceGoodsName；remark_Invoice → remark；itemEntry → items。
 */
public class ElectronicInvoiceResponseProjector extends AbstractInvoiceResponseProjector {

    /**
     * Goods name is written before remark and items, which fixes their order in the map.
     */
    @Override
    protected void projectSpecificFields(InvoiceEntryBO bo, Map<String, Object> result) {
        // invoiceGoodsName：发票货物或应税劳务名称
        putIfNotEmpty(result, "invoiceGoodsName", bo.getInvoiceGoodsName());
        // 普票货物列表
        InvoiceItemProjector.projectRemarkAndItems(bo, result);
    }
}
