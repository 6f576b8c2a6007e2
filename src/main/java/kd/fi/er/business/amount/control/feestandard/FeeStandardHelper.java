/*
 * Fee standards: the allowed amounts for a business item (entertainment, meetings and the like)
 * that apply to the current user, their texts, and the business items (er_standard_type) they
 * belong to. A standard is a record of er_feestandard: stardardtype (the business item),
 * dimension (the text of what the standard is per, such as per person), standardamount, currency,
 * otherstand with otherstandamount (the drinks standard), reimburselevel (the reimbursement levels
 * it is for; empty = everyone) and enable. A user's levels are the reimburselevel values of the
 * user's er_reimbursesetting_rel rows.
 */
package kd.fi.er.business.amount.control.feestandard;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.er.business.dao.impl.ErOrm;

public class FeeStandardHelper {

    public static final String ENTITY = "er_feestandard";
    public static final String BIZ_ITEM_ENTITY = "er_standard_type";

    private FeeStandardHelper() {
    }

    /**
     * The business item with this number (with its expense item entries), or null.
     */
    public static DynamicObject queryBizItem(String number) {
        return BusinessDataServiceHelper.loadSingleFromCache(BIZ_ITEM_ENTITY, new QFilter[] {new QFilter("number", "=", number)});
    }

    /**
     * The enabled standards for everyone or for one of the current user's reimbursement levels.
     */
    public static List<DynamicObject> queryMyFeeStandard() {
        long userId = RequestContext.get().getCurrUserId();
        Set<Object> myLevels = new HashSet<>();
        for (DynamicObject rel : QueryServiceHelper.query("er_reimbursesetting_rel", "reimburselevel",
                new QFilter[] {new QFilter("user", "=", userId)})) {
            myLevels.add(key(rel.get("reimburselevel")));
        }
        List<DynamicObject> standards = new ArrayList<>();
        for (DynamicObject standard : ErOrm.load(ENTITY, new QFilter[] {new QFilter("enable", "=", "1")})) {
            Set<Object> levels = levelsOf(standard.get("reimburselevel"));
            if (levels.isEmpty() || levels.stream().anyMatch(myLevels::contains)) {
                standards.add(standard);
            }
        }
        return standards;
    }

    /**
     * The standard amount (two decimals) followed by the name of its currency.
     */
    public static String getDesc(DynamicObject standard) {
        return amountText(standard.getBigDecimal("standardamount"), standard);
    }

    /**
     * The drinks standard amount with its currency.
     */
    public static String getOtherDesc(DynamicObject standard) {
        return amountText(standard.getBigDecimal("otherstandamount"), standard);
    }

    /**
     * Whether a standard's dimension value and a bill value are the same: records and ids by key,
     * numbers by value (2 equals 2.00), anything else by equals; two nulls are equal.
     */
    public static boolean equals(Object o1, Object o2) {
        Object v1 = key(o1);
        Object v2 = key(o2);
        if (v1 instanceof Number && v2 instanceof Number) {
            return new BigDecimal(v1.toString()).compareTo(new BigDecimal(v2.toString())) == 0;
        }
        if (v1 instanceof Number || v2 instanceof Number) {
            return Objects.equals(String.valueOf(v1), String.valueOf(v2));
        }
        return Objects.equals(v1, v2);
    }

    private static String amountText(BigDecimal amount, DynamicObject standard) {
        String text = (amount == null ? BigDecimal.ZERO : amount).setScale(2, RoundingMode.HALF_UP).toPlainString();
        DynamicObject currency = standard.getDynamicObject("currency");
        return currency == null ? text : text + " " + currency.getString("name");
    }

    private static Set<Object> levelsOf(Object value) {
        Set<Object> levels = new HashSet<>();
        Collection<?> items = value instanceof DynamicObjectCollection ? (Collection<?>) value
                : value == null ? new ArrayList<>(0) : Arrays.asList(value);
        for (Object item : items) {
            Object level = item;
            // multi-select rows hold the level under fbasedataid
            if (item instanceof DynamicObject && ((DynamicObject) item).containsProperty("fbasedataid")) {
                level = ((DynamicObject) item).get("fbasedataid");
            }
            Object levelKey = key(level);
            if (levelKey != null) {
                levels.add(levelKey);
            }
        }
        return levels;
    }

    /**
     * A record's key as a long when it is numeric; other values as they are.
     */
    private static Object key(Object value) {
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        if (value instanceof Long || value instanceof Integer || value instanceof Short) {
            return ((Number) value).longValue();
        }
        return value;
    }
}
