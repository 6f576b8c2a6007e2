/*
 * Computes a per-organisation supplementary-duration ratio for trip requests from two request
 * tables. querySupplementaryTimeOfTripReq rows are concatenated, and measure and totalMeasure are
 * summed per orgId into the days and total maps. Both maps pass through addRootOrgTotalValue with
 * FALSE, and calculateRatio combines them. An empty query result still reaches both helpers, with
 * empty maps.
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
 * @description: 差旅补单时长计算器
 */
public class TripReqSuppleDurCalculator extends AbstractProductValueMetricsCalculator {

    private static final String TABLE_TRIPREQ = "T_ER_ReqBill";
    private static final String TABLE_TRIPREQINTER = "T_ER_NREQBILL";

    public TripReqSuppleDurCalculator(String valueMetricNumber, String period, OrgCache orgCache) {
        super.valueMetricNumber = valueMetricNumber;
        super.period = period;
        super.orgCache = orgCache;
    }

    @Override
    public Map<Object, BigDecimal> innerCalculate(DateRange dateRange) {
        // 表集合
        List<String> tables = Arrays.asList(TABLE_TRIPREQ, TABLE_TRIPREQINTER);
        // One query per table, so an org in both tables is summed: 1.5 and 2.5 give 4.
        List<OrgIndicatValue> supplementaryTime = tables.stream()
                .flatMap(table -> ErProductValueQueryHelper.querySupplementaryTimeOfTripReq(dateRange, table).stream())
                .collect(Collectors.toList());

        Map<Object, BigDecimal> days = new HashMap<>();
        Map<Object, BigDecimal> total = new HashMap<>();
        for (OrgIndicatValue item : supplementaryTime) {
            Object orgId = item.getOrgId();
            // Rows with a null orgId are skipped, so they add to no org.
            if (orgId == null) {
                continue;
            }

            BigDecimal measure = item.getMeasure();
            BigDecimal totalMeasure = item.getTotalMeasure();

            // Null and zero values add no key, so an org can appear in total without appearing in
            // days.
            if (measure != null && measure.compareTo(BigDecimal.ZERO) != 0) {
                days.merge(orgId, measure, BigDecimal::add);
            }
            if (totalMeasure != null && totalMeasure.compareTo(BigDecimal.ZERO) != 0) {
                total.merge(orgId, totalMeasure, BigDecimal::add);
            }

        }
        // 添加根组织及总合
        addRootOrgTotalValue(days, Boolean.FALSE);
        // Both returns are discarded; only in-place changes to days and total reach
        // calculateRatio.
        addRootOrgTotalValue(total, Boolean.FALSE);

        return calculateRatio(days, total, Boolean.FALSE);

    }
}
