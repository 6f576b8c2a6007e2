/*
 * Counts new trip-request bills per organisation from two request tables. queryNewAddBillCnt rows
 * are concatenated, and their measures are summed per orgId. The map returned by
 * addRootOrgTotalValue with TRUE is the result. totalMeasure is never read.
 */
package kd.fi.er.business.productvalue.calculator;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.fi.er.business.productvalue.helper.ErProductValueQueryHelper;
import kd.fi.er.business.productvalue.pojo.DateRange;
import kd.fi.er.business.productvalue.pojo.OrgCache;
import kd.fi.er.business.productvalue.pojo.OrgIndicatValue;

/**
 * @description: 差旅申请单新增量计算器
 */
public class TripReqNewQtyCalculator extends AbstractProductValueMetricsCalculator {

    private static final String TABLE_TRIPREQ = "T_ER_ReqBill";
    private static final String TABLE_TRIPREQINTER = "T_ER_NREQBILL";

    public TripReqNewQtyCalculator(String valueMetricNumber, String period, OrgCache orgCache) {
        super.valueMetricNumber = valueMetricNumber;
        super.period = period;
        super.orgCache = orgCache;
    }

    @Override
    public Map<Object, BigDecimal> innerCalculate(DateRange dateRange) {
        // 表集合
        List<String> tables = Arrays.asList(TABLE_TRIPREQ, TABLE_TRIPREQINTER);
        // Rows from both tables are merged into one list before grouping, so per-table counts are
        // added together.
        List<OrgIndicatValue> indicatValueList = tables.stream()
                .flatMap(table -> ErProductValueQueryHelper.queryNewAddBillCnt(dateRange, table).stream())
                .collect(Collectors.toList());

        // Null orgIds are filtered out first because groupingBy rejects null keys. The reduction
        // starts from ZERO and adds every measure, zeros included, so rows of 1 and 2 for one org
        // give 3.
        Map<Object, BigDecimal> orderByOrgId = indicatValueList.stream()
                .filter(orgIndicatValue -> orgIndicatValue.getOrgId() != null)
                .collect(Collectors.groupingBy(OrgIndicatValue::getOrgId,
                        Collectors.mapping(OrgIndicatValue::getMeasure, Collectors.reducing(BigDecimal.ZERO, BigDecimal::add))));

        // Unlike the ratio calculators, the helper's return value itself is the result.
        return addRootOrgTotalValue(orderByOrgId, Boolean.TRUE);
    }
}
