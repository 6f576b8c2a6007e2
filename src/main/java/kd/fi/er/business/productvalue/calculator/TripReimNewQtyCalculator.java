/*
 * Counts newly added travel reimbursement bills per organisation by summing queryNewAddBillCnt
 * rows from TABLE_TRIPREIM and TABLE_CGRIDTRIPPREIM, then appends a rounded "ALL" total.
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
 * @Description 差旅费用新增单据量
 */
public class TripReimNewQtyCalculator extends AbstractProductValueMetricsCalculator {

    private static final String TABLE_TRIPREIM = "T_ER_ReimburseBill";
    private static final String TABLE_CGRIDTRIPPREIM = "T_ER_CGRID_TRIPREIMBURSE";

    public TripReimNewQtyCalculator(String valueMetricNumber, String period, OrgCache orgCache) {
        this.valueMetricNumber = valueMetricNumber;
        this.period = period;
        this.orgCache = orgCache;
    }
    @Override
    public Map<Object,BigDecimal> innerCalculate(DateRange dataRange) {
        //差旅
        List<String> tables = Arrays.asList(TABLE_TRIPREIM,
                TABLE_CGRIDTRIPPREIM);
        // Both tables' rows go into one list, so an organisation's counts from the two tables are
        // summed together, for example 2 plus 3 gives 5.
        List<OrgIndicatValue> indicatValueList = tables.stream()
                .flatMap(table -> ErProductValueQueryHelper.queryNewAddBillCnt(dataRange, table).stream())
                .collect(Collectors.toList());



        // 实现计算业务逻辑
        Map<Object,BigDecimal> orderByOrgId = indicatValueList.stream()
                .filter(orgIndicatValue -> orgIndicatValue.getOrgId()!= null)
                .collect(Collectors.groupingBy(OrgIndicatValue::getOrgId,
                        Collectors.mapping(OrgIndicatValue::getMeasure,
                                Collectors.reducing(BigDecimal.ZERO, BigDecimal::add))
                ));

        // Only "ALL" is scaled to two decimals. When nothing was found, or all counts sum to zero
        // or less, no "ALL" entry is added.
        return addRootOrgTotalValue(orderByOrgId,Boolean.TRUE);
    }

}
