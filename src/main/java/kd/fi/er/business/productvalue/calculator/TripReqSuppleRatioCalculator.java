/*
 * Computes a per-organisation supplementary-entry ratio for trip requests from two request tables.
 * querySupplementaryRatio rows are concatenated, and measure and totalMeasure are summed per orgId
 * into two maps. Both maps pass through addRootOrgTotalValue, and calculateRatio combines them.
 * This calculator passes TRUE to both helpers, whereas the duration calculators pass FALSE. An
 * empty query result returns an empty map.
 */
package kd.fi.er.business.productvalue.calculator;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.fi.er.business.productvalue.helper.ErProductValueQueryHelper;
import kd.fi.er.business.productvalue.pojo.DateRange;
import kd.fi.er.business.productvalue.pojo.OrgCache;
import kd.fi.er.business.productvalue.pojo.OrgIndicatValue;

/**
 * @description: 差旅申请单补录率计算器
 */
public class TripReqSuppleRatioCalculator extends AbstractProductValueMetricsCalculator {

    private static final String TABLE_TRIPREQ = "T_ER_ReqBill";
    private static final String TABLE_TRIPREQINTER = "T_ER_NREQBILL";

    public TripReqSuppleRatioCalculator(String valueMetricNumber, String period, OrgCache orgCache) {
        super.valueMetricNumber = valueMetricNumber;
        super.period = period;
        super.orgCache = orgCache;
    }

    @Override
    public Map<Object, BigDecimal> innerCalculate(DateRange dateRange) {
        Map<Object, BigDecimal> resultMap = new HashMap<>();
        // 表集合
        List<String> tables = Arrays.asList(TABLE_TRIPREQ, TABLE_TRIPREQINTER);
        // Both tables feed one list, so an org's counts from each table are added: 3 and 2 give 5.
        List<OrgIndicatValue> supplementaryBillList = tables.stream()
                .flatMap(table -> ErProductValueQueryHelper.querySupplementaryRatio(dateRange, table).stream())
                .collect(Collectors.toList());

        // When there are no rows, the result is the empty map, and neither helper is called.
        if (supplementaryBillList.isEmpty()) {
            return resultMap;
        }

        Map<Object, BigDecimal> supplementaryMap = new HashMap<>();
        Map<Object, BigDecimal> totalOrderMap = new HashMap<>();
        for (OrgIndicatValue item : supplementaryBillList) {
            Object orgId = item.getOrgId();
            // Rows without an orgId are dropped because they cannot be keyed.
            if (orgId == null) {
                continue;
            }

            BigDecimal measure = item.getMeasure();
            BigDecimal totalMeasure = item.getTotalMeasure();

            // Null and zero values add no key, so supplementaryMap may lack orgs that
            // totalOrderMap has.
            if (measure != null && measure.compareTo(BigDecimal.ZERO) != 0) {
                supplementaryMap.merge(orgId, measure, BigDecimal::add);
            }
            if (totalMeasure != null && totalMeasure.compareTo(BigDecimal.ZERO) != 0) {
                totalOrderMap.merge(orgId, totalMeasure, BigDecimal::add);
            }
        }
        // 添加根组织及总合
        addRootOrgTotalValue(supplementaryMap, Boolean.TRUE);
        // The return values are unused; calculateRatio works on the maps as the helper leaves
        // them.
        addRootOrgTotalValue(totalOrderMap, Boolean.TRUE);

        return calculateRatio(supplementaryMap, totalOrderMap, Boolean.TRUE);
    }
}
