/*
 * Checks whether one trip row on a trip reimbursement bill has expenses that all came from the
 * invoice cloud while its linked invoices total zero. It follows expense row ids through a link
 * entry to invoice ids, then sums totalamount over the matching invoice rows. Which link entry and
 * column names are used depends on whether the bill is a card-grid trip bill.
 */
package kd.fi.er.business.businessutil;

import java.math.BigDecimal;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.fi.er.business.invoicecloud.ItemFrom;
import kd.fi.er.business.utils.ErEntityTypeUtils;

/**
 * 差旅费报销单提交校验类
 */
public class TripReimburseSubmitValidateUtil {

    /**
     * true表示该行程的费用均来自发票云且关联的发票金额合计为零，false表示正常
     *
     * @param dataEntity 差旅费报销单实体
     * @param tripEntry  行程实体
     * @param index      行程索引
     * @return 该行程费用均来自发票云且关联发票金额合计为零时返回true，否则返回false
     */
    public static boolean isInvoiceAmoutZero(DynamicObject dataEntity, DynamicObjectCollection tripEntry, int index) {
        // index must be a valid row of tripEntry; the trip's expense rows live in its nested
        // entryentity.
        DynamicObjectCollection items = tripEntry.get(index).getDynamicObjectCollection("entryentity");
        // A trip with no expense rows counts as normal.
        if (items == null || items.size() == 0) {
            return false;
        }
        String entityId = dataEntity.getDataEntityType().getName();
        //都是发票云的才会走下面的逻辑
        boolean isAllClould = items.stream().allMatch(v -> StringUtils.equals(v.getString("itemfrom"), ItemFrom.InvoiceCloud.getValue()));
        if (!isAllClould) {
            return false;
        }
        if (ErEntityTypeUtils.isCardGridTripReimburseBill(entityId)) {
            // Rows whose id is null or 0 are dropped, so they can never match a link.
            Set<Long> itemIdSet = items.stream().map(v -> (Long) v.getPkValue()).filter(v -> v != null && v != 0).collect(Collectors.toSet());
            Set<Long> invoiceIdSet = dataEntity.getDynamicObjectCollection("invoiceandexpense").stream().filter(v -> itemIdSet.contains(v.get("expenseentryid"))).map(v -> v.getLong("invoiceentryid")).collect(Collectors.toSet());
            // With no linked invoices, orElse yields ZERO, so all-cloud expenses with no linked
            // invoice also return true. Invoices of 100 and -100 likewise sum to 0 and return
            // true.
            BigDecimal invoiceTotal = dataEntity.getDynamicObjectCollection("invoiceentry").stream().filter(v -> invoiceIdSet.contains(v.getPkValue())).map(v -> v.getBigDecimal("totalamount")).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
            return invoiceTotal.compareTo(BigDecimal.ZERO) == 0;
        } else {
            Set<Long> itemIdSet = items.stream().map(v -> (Long) v.getPkValue()).filter(v -> v != null && v != 0).collect(Collectors.toSet());
            // Other bills link through invoiceitementry, using itementryid and invoiceheadentryid.
            Set<Long> invoiceIdSet = dataEntity.getDynamicObjectCollection("invoiceitementry").stream().filter(v -> itemIdSet.contains(v.get("itementryid"))).map(v -> v.getLong("invoiceheadentryid")).collect(Collectors.toSet());
            BigDecimal invoiceTotal = dataEntity.getDynamicObjectCollection("invoiceentry").stream().filter(v -> invoiceIdSet.contains(v.getPkValue())).map(v -> v.getBigDecimal("totalamount")).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
            return invoiceTotal.compareTo(BigDecimal.ZERO) == 0;
        }

    }
}
