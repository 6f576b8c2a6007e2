/*
 * Computes a per-organisation audit-timeliness ratio for trip requests from two request tables.
 * queryBillAuditTimeliness rows are concatenated, and measure and totalMeasure are summed per
 * orgId into the days and total maps. Both maps pass through addRootOrgTotalValue with FALSE
 * before calculateRatio pairs them. There is no empty-list shortcut, so an empty query still
 * reaches both helpers with empty maps.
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
 * @description: 差旅申请单审核时效计算器
 */
public class TripReqAuditTimelinessCalculator extends AbstractProductValueMetricsCalculator {

    private static final String TABLE_TRIPREQ = "T_ER_ReqBill";
    private static final String TABLE_TRIPREQINTER = "T_ER_NREQBILL";


    public TripReqAuditTimelinessCalculator(String valueMetricNumber, String period, OrgCache orgCache) {
        super.valueMetricNumber = valueMetricNumber;
        super.period = period;
        super.orgCache = orgCache;

    }

    @Override
    public Map<Object, BigDecimal> innerCalculate(DateRange dateRange) {
        // 表集合
        List<String> tables = Arrays.asList(TABLE_TRIPREQ, TABLE_TRIPREQINTER);
        // One query per table; an org found in both tables has its values added together, so 4 and
        // 6 give 10.
        List<OrgIndicatValue> indicatValueList = tables.stream()
                .flatMap(table -> ErProductValueQueryHelper.queryBillAuditTimeliness(dateRange, table).stream())
                .collect(Collectors.toList());

        Map<Object, BigDecimal> days = new HashMap<>();
        Map<Object, BigDecimal> total = new HashMap<>();
        for (OrgIndicatValue item : indicatValueList) {
            Object orgId = item.getOrgId();
            // Rows without an orgId cannot be keyed and are dropped.
            if (orgId == null) {
                continue;
            }

            BigDecimal measure = item.getMeasure();
            BigDecimal totalMeasure = item.getTotalMeasure();

            // Null and zero values add no key, so days and total may end up with different org
            // sets.
            if (measure != null && measure.compareTo(BigDecimal.ZERO) != 0) {
                days.merge(orgId, measure, BigDecimal::add);
            }
            if (totalMeasure != null && totalMeasure.compareTo(BigDecimal.ZERO) != 0) {
                total.merge(orgId, totalMeasure, BigDecimal::add);
            }
        }
        addRootOrgTotalValue(days, Boolean.FALSE);
        // The returned maps are ignored; calculateRatio sees only what the helper changed in
        // place.
        addRootOrgTotalValue(total, Boolean.FALSE);

        return calculateRatio(days, total, Boolean.FALSE);
    }
}
