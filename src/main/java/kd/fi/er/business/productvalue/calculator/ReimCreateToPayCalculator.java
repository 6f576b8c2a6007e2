/*
 * Computes, per organisation, the summed create-to-payment cycle divided by the summed bill count
 * across the daily and two travel reimbursement tables, plus an "ALL" ratio. queryReimCreateToPay
 * runs once per table in list order, and all rows are merged into one list before aggregation.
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
 * @Description 日常费用/差旅报销创建至付款完成周期的总和/各组织单据总量
 */
public class ReimCreateToPayCalculator extends AbstractProductValueMetricsCalculator {

    private static final String TABLE_DAILYREIM = "T_ER_DAILYREIMBURSEBILL";
    private static final String TABLE_TRIPREIM = "T_ER_ReimburseBill";
    private static final String TABLE_CGRIDTRIPPREIM = "T_ER_CGRID_TRIPREIMBURSE";

    public ReimCreateToPayCalculator(String valueMetricNumber, String period, OrgCache orgCache) {
        this.valueMetricNumber = valueMetricNumber;
        this.period = period;
        this.orgCache = orgCache;
    }
    @Override
    public Map<Object,BigDecimal> innerCalculate(DateRange dateRange) {
        // 日常费用、差旅报销的创建至付款周期
        List<String> tables = Arrays.asList(TABLE_DAILYREIM,
                TABLE_TRIPREIM,
                TABLE_CGRIDTRIPPREIM);
        List<OrgIndicatValue> indicatValueList = tables.stream()
                .flatMap(table -> ErProductValueQueryHelper.queryReimCreateToPay(dateRange, table).stream())
                .collect(Collectors.toList());


        // 实现计算业务逻辑
        Map<Object, BigDecimal> part = new HashMap<>();
        Map<Object, BigDecimal> total = new HashMap<>();
        // An organisation found in several tables has its measures and totals added before
        // division. A cycle of 8 over 2 bills in one table and 4 over 2 in another give 12/4=3.00.
        // Null organisation ids and null or zero values are skipped.
        for (OrgIndicatValue item : indicatValueList) {
            Object orgId = item.getOrgId();
            if (orgId == null) {
                continue;
            }
            BigDecimal measure = item.getMeasure();
            BigDecimal totalMeasure = item.getTotalMeasure();
            if (measure != null && measure.compareTo(BigDecimal.ZERO) != 0) {
                part.merge(orgId, measure, BigDecimal::add);
            }
            if (totalMeasure != null && totalMeasure.compareTo(BigDecimal.ZERO) != 0) {
                total.merge(orgId, totalMeasure, BigDecimal::add);
            }
        }

        // 根组织找出来有点麻烦，这里暂时直接使用字符串ALL，后续优化
        addRootOrgTotalValue(part, Boolean.FALSE);
        // Both maps get "ALL" before calculateRatio, so the overall value is total cycle over
        // total bills, not an average of organisation ratios. It is left unrounded here because
        // calculateRatio sets the scale.
        addRootOrgTotalValue(total, Boolean.FALSE);

        return calculateRatio(part, total, Boolean.FALSE);

    }
}
