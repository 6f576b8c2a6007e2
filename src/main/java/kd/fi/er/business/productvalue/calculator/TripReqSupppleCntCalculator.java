/*
 * Counts supplementary trip-request bills per organisation from two request tables.
 * querySupplementaryOrderQty rows are concatenated, and their measures are summed per orgId. The
 * map returned by addRootOrgTotalValue with TRUE is returned. Only measure is used.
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
 * @description: 差旅申请单补单量计算器
 */
public class TripReqSupppleCntCalculator extends AbstractProductValueMetricsCalculator {

    private static final String TABLE_TRIPREQ = "T_ER_ReqBill";
    private static final String TABLE_TRIPREQINTER = "T_ER_NREQBILL";

    public TripReqSupppleCntCalculator(String valueMetricNumber, String period, OrgCache orgCache) {
        super.valueMetricNumber = valueMetricNumber;
        super.period = period;
        super.orgCache = orgCache;
    }

    @Override
    public Map<Object, BigDecimal> innerCalculate(DateRange dateRange) {
        // 表集合
        List<String> tables = Arrays.asList(TABLE_TRIPREQ, TABLE_TRIPREQINTER);
        // Results of the two per-table queries are joined into one list, so an org's counts from
        // both tables are added together.
        List<OrgIndicatValue> supplementaryOrder = tables.stream()
                .flatMap(table -> ErProductValueQueryHelper.querySupplementaryOrderQty(dateRange, table).stream())
                .collect(Collectors.toList());

        // Null orgIds are removed before grouping, since groupingBy rejects null keys. Every
        // remaining measure, zero included, is summed from ZERO, so rows of 2 and 0 for one org
        // give 2.
        Map<Object, BigDecimal> orderByAccountOrgId = supplementaryOrder.stream()
                .filter(orgIndicatValue -> orgIndicatValue.getOrgId() != null)
                .collect(Collectors.groupingBy(OrgIndicatValue::getOrgId,
                        Collectors.mapping(OrgIndicatValue::getMeasure, Collectors.reducing(BigDecimal.ZERO, BigDecimal::add))));

        // 添加根组织及总合
        return addRootOrgTotalValue(orderByAccountOrgId, Boolean.TRUE);
    }
}
