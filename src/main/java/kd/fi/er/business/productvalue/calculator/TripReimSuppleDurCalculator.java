/*
 * Computes a per-organisation ratio from supplementary-time rows of two reimbursement tables. Rows
 * from querySupplementaryTimeOfTripReim for each table are concatenated, and their measure and
 * totalMeasure are summed per orgId into two maps. Both maps then go through addRootOrgTotalValue
 * with FALSE, and calculateRatio combines them into the result. An empty query result returns an
 * empty map at once. The constructor only copies its three arguments into inherited fields,
 * without checking them.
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
public class TripReimSuppleDurCalculator extends AbstractProductValueMetricsCalculator {

    /**
     * Each table name is passed verbatim to the query helper, one query per name.
     */
    private static final String TABLE_TRIPREIM = "T_ER_ReimburseBill";
    private static final String TABLE_CGRIDTRIPPREIM = "T_ER_CGRID_TRIPREIMBURSE";

    public TripReimSuppleDurCalculator(String valueMetricNumber, String period, OrgCache orgCache) {
        super.valueMetricNumber = valueMetricNumber;
        super.period = period;
        super.orgCache = orgCache;
    }

    @Override
    public Map<Object, BigDecimal> innerCalculate(DateRange dateRange) {
        Map<Object, BigDecimal> resultMap = new HashMap<>();
        // 表集合
        List<String> tables = Arrays.asList(TABLE_TRIPREIM, TABLE_CGRIDTRIPPREIM);
        // Rows from both tables share one list, so an org present in both is summed across them: 2
        // from the first table and 3 from the second gives 5.
        List<OrgIndicatValue> supplementaryBillList = tables.stream()
                .flatMap(table -> ErProductValueQueryHelper.querySupplementaryTimeOfTripReim(dateRange, table).stream())
                .collect(Collectors.toList());

        // With no rows at all, the fresh empty map is returned, and neither addRootOrgTotalValue
        // nor calculateRatio runs.
        if (supplementaryBillList.isEmpty()) {
            return resultMap;
        }

        Map<Object, BigDecimal> supplementaryMap = new HashMap<>();
        Map<Object, BigDecimal> totalOrderMap = new HashMap<>();
        for (OrgIndicatValue item : supplementaryBillList) {
            Object orgId = item.getOrgId();
            if (orgId == null) {
                continue;
            }

            BigDecimal measure = item.getMeasure();
            BigDecimal totalMeasure = item.getTotalMeasure();

            // Null and zero values are skipped, so an org whose measures are all zero gets no key
            // here, though it may still have one in totalOrderMap.
            if (measure != null && measure.compareTo(BigDecimal.ZERO) != 0) {
                supplementaryMap.merge(orgId, measure, BigDecimal::add);
            }
            if (totalMeasure != null && totalMeasure.compareTo(BigDecimal.ZERO) != 0) {
                totalOrderMap.merge(orgId, totalMeasure, BigDecimal::add);
            }

        }
        // 添加根组织及总合
        addRootOrgTotalValue(supplementaryMap, Boolean.FALSE);
        // Both return values are discarded, so only changes the helper makes to the maps
        // themselves reach calculateRatio.
        addRootOrgTotalValue(totalOrderMap, Boolean.FALSE);

        return calculateRatio(supplementaryMap, totalOrderMap, Boolean.FALSE);
    }
}
