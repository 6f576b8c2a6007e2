/*
 * Builds string keys that group expense lines by expense item, an optional calendar period, a
 * traveler or department and the line currency, and counts the lines in a given line's group.
 * groupByCtlMethod and getGroupBySize must produce identical keys, so both use the same field
 * order and dash separators.
 */
package kd.fi.er.business.reimamountctl.utils;

import java.time.LocalDate;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.fi.er.business.utils.ErCommonUtils;

/**
 * 分组Key构建工具
 *
 */
public class ExpenseGroupKeyBuilder {

    private ExpenseGroupKeyBuilder() {
    }

    /**
     * 按计算方式分组费用明细
     */
    public static Map<Object, List<DynamicObject>> groupByCtlMethod(DynamicObject dataEntity,
        DynamicObjectCollection expenseEntrys, boolean bizDateQuotaDate, String travelerOrDeptKey, String ctlMethod) {
        // Only lines whose expense item uses this control method are grouped; the map keys are the
        // strings from buildKeyFunction.
        return expenseEntrys.stream()
            .filter(entry -> entry.getDynamicObject("expenseitem") != null
                && Objects.equals(ctlMethod, entry.getDynamicObject("expenseitem").get("reimburseamountctlmethod")))
            .collect(Collectors.groupingBy(
                buildKeyFunction(dataEntity, bizDateQuotaDate, travelerOrDeptKey, ctlMethod)
            ));
    }

    /**
     * 构建分组Key函数
     */
    private static Function<DynamicObject, Object> buildKeyFunction(DynamicObject dataEntity,
        boolean bizDateQuotaDate, String travelerOrDeptKey, String ctlMethod) {
        return dynamicObject -> {
            StringBuilder builder = new StringBuilder();
            builder.append(dynamicObject.getDynamicObject("expenseitem") != null
                ? ErCommonUtils.getPk(dynamicObject.getDynamicObject("expenseitem")) : "");
            builder.append("-");
            // Method A adds no period, so all of a target's lines for the item fall into one group
            // regardless of date.
            if (!"A".equals(ctlMethod)) {
                Date date = dynamicObject.getDate("happendate");
                // With bizDateQuotaDate set, every line, including lines merged from other bills,
                // takes the passed bill's bizdate, so their period parts are equal.
                if (bizDateQuotaDate) {
                    date = dataEntity.getDate("bizdate");
                }
                LocalDate happenDate = ErCommonUtils.getLocalDateFromDate(date);
                appendTimeDimension(builder, happenDate, ctlMethod);
                builder.append("-");
            }
            DynamicObject travelerOrDept = dynamicObject.getDynamicObject(travelerOrDeptKey);
            builder.append(ErCommonUtils.getPk(travelerOrDept));
            builder.append("-");
            builder.append(ErCommonUtils.getPk(dynamicObject.get("entrycurrency")));
            return builder.toString();
        };
    }

    /**
     * 追加时间维度
     */
    private static void appendTimeDimension(StringBuilder builder, LocalDate happenDate, String ctlMethod) {
        // Year and month are appended without a separator. The quarter is 0-based: month 5 gives
        // (5-1)/3 = 1, and month 12 gives 3. A null date appends nothing.
        switch (ctlMethod) {
            case "B": // 按月
                builder.append(happenDate != null ? happenDate.getYear() : "");
                builder.append(happenDate != null ? happenDate.getMonth().getValue() : "");
                break;
            case "C": // 按年
                builder.append(happenDate != null ? happenDate.getYear() : "");
                break;
            case "E": // 按季
                builder.append(happenDate != null ? happenDate.getYear() : "");
                builder.append(happenDate != null ? (happenDate.getMonth().getValue() - 1) / 3 : "");
                break;
            default:
                break;
        }
    }

    /**
     * 获取分组后的项数量
     */
    public static int getGroupBySize(Map<Object, List<DynamicObject>> sumBy,
        String ctlMethod, LocalDate happenDate, DynamicObject expenseEntity, Long travelerOrDeptId) {
        // A null grouping, as for a method outside the prebuilt set, yields 0.
        if (sumBy == null) {
            return 0;
        }
        StringBuilder builder = new StringBuilder();
        builder.append(ErCommonUtils.getPk(expenseEntity.getDynamicObject("expenseitem")));
        builder.append("-");
        if (!"A".equals(ctlMethod)) {
            appendTimeDimension(builder, happenDate, ctlMethod);
            builder.append("-");
        }
        // The target id comes from the caller's strategy, not from the line field used when
        // grouping, so both must resolve to the same id for the key to match.
        builder.append(travelerOrDeptId);
        builder.append("-");
        builder.append(ErCommonUtils.getPk(expenseEntity.get("entrycurrency")));
        List<DynamicObject> list = sumBy.get(builder.toString());
        if (list != null && !list.isEmpty()) {
            return list.size();
        }
        return 0;
    }
}
