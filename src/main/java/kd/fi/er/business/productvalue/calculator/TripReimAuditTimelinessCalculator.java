/*
 * Computes, per organisation, the summed audit-cycle measure divided by the summed bill count for
 * travel reimbursement bills, plus an "ALL" ratio. queryBillAuditTimeliness runs on TABLE_TRIPREIM
 * and then TABLE_CGRIDTRIPPREIM, and the rows are merged into one list. The list is then summed
 * into days and total, given "ALL" sums, and divided by calculateRatio.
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
 * @Description 差旅费用单据审核及时性指标计算：所有审核周期/单据总量
 */
public class TripReimAuditTimelinessCalculator extends AbstractProductValueMetricsCalculator {

    private static final String TABLE_TRIPREIM = "T_ER_ReimburseBill";
    private static final String TABLE_CGRIDTRIPPREIM = "T_ER_CGRID_TRIPREIMBURSE";


    public TripReimAuditTimelinessCalculator(String valueMetricNumber, String period, OrgCache orgCache) {
        this.valueMetricNumber = valueMetricNumber;
        this.period = period;
        this.orgCache = orgCache;
    }

    @Override
    public Map<Object,BigDecimal> innerCalculate(DateRange dateRange) {
        // 差旅
        List<String> tables = Arrays.asList(TABLE_TRIPREIM,
                TABLE_CGRIDTRIPPREIM);
        // Rows from both tables are concatenated, so an organisation present in both gets one
        // combined ratio, not one per table.
        List<OrgIndicatValue> indicatValueList = tables.stream()
                .flatMap(table -> ErProductValueQueryHelper.queryBillAuditTimeliness(dateRange, table).stream())
                .collect(Collectors.toList());

        // 实现计算业务逻辑
        Map<Object, BigDecimal> days = new HashMap<>();
        Map<Object, BigDecimal> total = new HashMap<>();
        // Rows with a null organisation and null or zero values are skipped, so an organisation
        // with only zero cycles has no result entry. A: 6 days/2 bills in one table and 3/1 in the
        // other gives 9/3=3.00.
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
        // "ALL" is added to both maps before division, so its ratio weights each organisation by
        // its bill count.
        addRootOrgTotalValue(total, Boolean.FALSE);

        return calculateRatio(days, total, Boolean.FALSE);
    }
}
