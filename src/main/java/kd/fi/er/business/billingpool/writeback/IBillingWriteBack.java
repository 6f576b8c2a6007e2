/*
 * One write-back of bill amounts to billing pool records.
 */
package kd.fi.er.business.billingpool.writeback;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

import org.apache.commons.lang3.StringUtils;

/**
 * 票据池回写
 */
public interface IBillingWriteBack {

    /**
     * Performs the write-back of one implementation.
     */
    void doWriteBack();

    /**
     * 按关联分录重算票据池单据表头的关联单据号（relbill）与关联单据类型（relbilltype），逗号分隔、去重。
     */
    default void calcRelBills(DynamicObject billingPool, DynamicObjectCollection voucherEntity) {
        // LinkedHashSet keeps each value once, in first-seen order, and blank values are skipped.
        // For example, entries with relbills A, B, A and entityid x, x and blank give relbill
        // "A,B" and relbilltype "x".
        Set<String> billNos = new LinkedHashSet<>();
        Set<String> billTypes = new LinkedHashSet<>();
        if (voucherEntity != null) {
            for (DynamicObject relation : voucherEntity) {
                String billNo = relation.getString("relbills");
                if (StringUtils.isNotBlank(billNo)) {
                    billNos.add(billNo);
                }
                String entityId = relation.getString("entityid");
                if (StringUtils.isNotBlank(entityId)) {
                    billTypes.add(entityId);
                }
            }
        }
        // Both header fields are always overwritten; a null or empty entry collection sets them to
        // empty strings.
        billingPool.set("relbill", String.join(",", billNos));
        billingPool.set("relbilltype", String.join(",", billTypes));
    }
}
