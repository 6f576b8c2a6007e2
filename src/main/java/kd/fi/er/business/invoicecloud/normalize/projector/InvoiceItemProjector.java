/*
 * Used by the ordinary and special VAT projectors to copy the remark and the first goods rows into
 * the result.
 */
package kd.fi.er.business.invoicecloud.normalize.projector;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.fi.er.common.model.invoice.bo.InvoiceEntryBO;
import kd.fi.er.common.model.invoice.bo.InvoiceItemEntryBO;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 普票 + 专票共享的货物行投影。
 * remark_Invoice → remark；itemEntry.* → items[{goodsName, specModel, unit, num, unitPrice}]。
 * 只取前 3 条 itemEntry，后续不返回。
 */
final class InvoiceItemProjector {

    /**
     * Caps the items list: with 5 rows only indexes 0 to 2 are output, and with 2 rows both are
     * output.
     */
    private static final int MAX_ITEM_ROWS = 3;

    private InvoiceItemProjector() {
    }

    static void projectRemarkAndItems(InvoiceEntryBO bo, Map<String, Object> result) {
        // 普票/专票货物：remark
        if (StringUtils.isNotBlank(bo.getRemark_Invoice())) {
            // Written directly instead of through putIfNotEmpty; isNotBlank does the same blank
            // check, and the remark is kept untrimmed.
            result.put("remark", bo.getRemark_Invoice());
        }
        // itemEntry 行，为空则整组不塞
        List<InvoiceItemEntryBO> itemBOs = bo.getInvoiceItemEntryBOs();
        if (CollectionUtils.isEmpty(itemBOs)) {
            return;
        }
        int size = Math.min(itemBOs.size(), MAX_ITEM_ROWS);
        List<Map<String, Object>> items = new ArrayList<Map<String, Object>>(size);
        for (int i = 0; i < size; i++) {
            InvoiceItemEntryBO item = itemBOs.get(i);
            // Unlike the top-level fields, each row keeps all five keys in a fixed order, even
            // when a value is null.
            Map<String, Object> itemMap = new LinkedHashMap<>(8);
            itemMap.put("goodsName", item.getGoodsName());
            itemMap.put("specModel", item.getSpecModel());
            itemMap.put("unit", item.getUnit());
            itemMap.put("num", item.getNum());
            itemMap.put("unitPrice", item.getUnitPrice());
            items.add(itemMap);
        }
        result.put("items", items);
    }
}
