/*
 * Groups travel lines for quota checks and then counts how many distinct trip entries fall in a
 * given group. Each line is keyed by its mapped trip expense item, an optional calendar period, a
 * caller-supplied target id and a currency. getGroupBySize rebuilds the same dash-separated key,
 * so callers must apply the same currency rule, date rule and target ids on both sides for lookups
 * to match.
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
public class TripGroupKeyBuilder {

    private TripGroupKeyBuilder() {
    }

    /**
     * 按计算方式分组行程信息
     */
    public static Map<Object, List<DynamicObject>> groupByCtlMethod(DynamicObjectCollection travelEntries,
        Map<DynamicObject, DynamicObject> travelToTripExpItemMap, String ctlMethod,
        String ctrlCurrency, Long baseCurrencyId,
        Function<DynamicObject, Long> targetIdExtractor,
        boolean bizDateQuotaDate, Date bizDate) {
        return travelEntries.stream()
            .filter(entry -> {
                // Travel lines with no mapped trip expense item, or one under a different control
                // method, are left out of every group.
                DynamicObject tripExpItem = travelToTripExpItemMap.get(entry);
                return tripExpItem != null
                    && Objects.equals(ctlMethod, tripExpItem.get("reimburseamountctlmethod"));
            })
            .collect(Collectors.groupingBy(
                buildKeyFunction(travelToTripExpItemMap, ctlMethod, ctrlCurrency, baseCurrencyId,
                    targetIdExtractor, bizDateQuotaDate, bizDate)
            ));
    }

    /**
     * 构建分组Key函数
     */
    private static Function<DynamicObject, Object> buildKeyFunction(
        Map<DynamicObject, DynamicObject> travelToTripExpItemMap, String ctlMethod,
        String ctrlCurrency, Long baseCurrencyId, Function<DynamicObject, Long> targetIdExtractor,
        boolean bizDateQuotaDate, Date bizDate) {
        return travel -> {
            StringBuilder builder = new StringBuilder();
            DynamicObject tripExpItem = travelToTripExpItemMap.get(travel);
            builder.append(ErCommonUtils.getPk(tripExpItem));
            builder.append("-");
            if (!"A".equals(ctlMethod)) {
                // With bizDateQuotaDate set, the single bizDate replaces each line's travel date,
                // so all lines share one period part.
                Date date = bizDateQuotaDate ? bizDate : travel.getDate("travelhappendate");
                LocalDate happenDate = ErCommonUtils.getLocalDateFromDate(date);
                appendTimeDimension(builder, happenDate, ctlMethod);
                builder.append("-");
            }
            Long targetId = targetIdExtractor.apply(travel);
            builder.append(targetId);
            builder.append("-");
            Long currencyId;
            // Under control currency "0" the line's own currency is used, falling back to the base
            // currency when it is absent. Any other setting puts every line under the base
            // currency, so lines in different currencies share a group.
            if ("0".equals(ctrlCurrency)) {
                currencyId = ErCommonUtils.getPk(travel.getDynamicObject("entrycurrency"));
                if (currencyId == null) {
                    currencyId = baseCurrencyId;
                }
            } else {
                currencyId = baseCurrencyId;
            }
            builder.append(currencyId);
            return builder.toString();
        };
    }

    /**
     * 追加时间维度
     */
    private static void appendTimeDimension(StringBuilder builder, LocalDate happenDate, String ctlMethod) {
        // Same period parts as the expense grouping: year and month run together, and the quarter
        // index is (month-1)/3, from 0 to 3.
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
     * 获取分组后的项数量（按映射到的行程分录去重计数）
     */
    public static int getGroupBySize(Map<Object, List<DynamicObject>> sumBy, String ctlMethod,
        LocalDate happenDate, Object expItemId, Long targetId, Long currencyId,
        Map<DynamicObject, DynamicObject> travelToTripEntryMap) {
        // A null grouping yields a count of 0.
        if (sumBy == null) {
            return 0;
        }
        StringBuilder builder = new StringBuilder();
        builder.append(expItemId);
        builder.append("-");
        if (!"A".equals(ctlMethod)) {
            appendTimeDimension(builder, happenDate, ctlMethod);
            builder.append("-");
        }
        builder.append(targetId);
        builder.append("-");
        builder.append(currencyId);
        List<DynamicObject> list = sumBy.get(builder.toString());
        if (list != null && !list.isEmpty()) {
            // Counts distinct mapped trip entries rather than rows. For example, three travel
            // lines where two map to the same trip entry give 2. Lines with no mapping are not
            // counted.
            long distinctTripCount = list.stream()
                .map(travelToTripEntryMap::get)
                .filter(Objects::nonNull)
                .distinct()
                .count();
            return (int) distinctTripCount;
        }
        return 0;
    }
}
