/*
 * Fallback projection that the factory returns for missing or unmapped invoice types; it adds only
 * goods name and seat grade to the common fields.
 */
package kd.fi.er.business.invoicecloud.normalize.projector;

import java.util.Map;

import kd.fi.er.common.model.invoice.bo.InvoiceEntryBO;

/**
 * 默认投影器：公共字段 + 最通用的差异字段（invoiceGoodsName / seatGrade），
 * 用作未覆盖类型的兜底。
 */
public class DefaultInvoiceResponseProjector extends AbstractInvoiceResponseProjector {

    @Override
    protected void projectSpecificFields(InvoiceEntryBO bo, Map<String, Object> result) {
        // invoiceGoodsName：发票货物或应税劳务名称
        putIfNotEmpty(result, "invoiceGoodsName", bo.getInvoiceGoodsName());
        // 行程单共用字段，兜底也透出
        putIfNotEmpty(result, "seatGrade", bo.getSeatGrade());
    }
}
