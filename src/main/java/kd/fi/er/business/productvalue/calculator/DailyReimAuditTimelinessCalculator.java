/*
 * Computes, per organisation, the summed audit-cycle measure divided by the summed bill count for
 * daily reimbursement bills in the period, plus an "ALL" ratio. Rows come from
 * queryBillAuditTimeliness on TABLE_DAILYREIM. Each row's measure goes into days and its
 * totalMeasure into total, and both maps get an "ALL" sum before calculateRatio divides them.
 */
package kd.fi.er.business.productvalue.calculator;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.fi.er.business.productvalue.helper.ErProductValueQueryHelper;
import kd.fi.er.business.productvalue.pojo.DateRange;
import kd.fi.er.business.productvalue.pojo.OrgCache;
import kd.fi.er.business.productvalue.pojo.OrgIndicatValue;

/**
 * @Description 日常费用单据审核及时性指标计算:所有审核周期/单据总量
 */
public class DailyReimAuditTimelinessCalculator extends AbstractProductValueMetricsCalculator {

    private static final String TABLE_DAILYREIM = "T_ER_DAILYREIMBURSEBILL";

    public DailyReimAuditTimelinessCalculator(String valueMetricNumber, String period, OrgCache orgCache) {
        this.valueMetricNumber = valueMetricNumber;
        this.period = period;
        this.orgCache = orgCache;
    }

    @Override
    public Map<Object,BigDecimal> innerCalculate(DateRange dateRange) {
        List<OrgIndicatValue> indicatValueList = ErProductValueQueryHelper
                .queryBillAuditTimeliness(dateRange,DailyReimAuditTimelinessCalculator.TABLE_DAILYREIM);

        // 实现计算业务逻辑
        Map<Object, BigDecimal> days = new HashMap<>();
        Map<Object, BigDecimal> total = new HashMap<>();
        // Rows without an organisation are skipped, and null or zero values are not merged. So an
        // organisation whose measures are all zero has no key in days and none in the result. A
        // (10 days, 4 bills) and B (6, 4) give A=2.50, B=1.50 and ALL=16/8=2.00.
        for (OrgIndicatValue item : indicatValueList) {
            Object orgId = item.getOrgId();
            if (orgId == null) {
                continue;
            }
            BigDecimal measure = item.getMeasure();
            BigDecimal totalMeasure = item.getTotalMeasure();
            if (measure != null && measure.compareTo(BigDecimal.ZERO) != 0) {
                days.merge(orgId, measure, BigDecimal::add);
            }
            if (totalMeasure != null && totalMeasure.compareTo(BigDecimal.ZERO) != 0) {
                total.merge(orgId, totalMeasure, BigDecimal::add);
            }
        }

        // 根组织找出来有点麻烦，这里暂时直接使用字符串ALL，后续优化
        addRootOrgTotalValue(days, Boolean.FALSE);
        addRootOrgTotalValue(total, Boolean.FALSE);

        return calculateRatio(days, total, Boolean.FALSE);
    }
}
