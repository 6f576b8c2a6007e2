/*
 * Counts newly added daily reimbursement bills per organisation by summing the measures that
 * queryNewAddBillCnt returns for TABLE_DAILYREIM, then appends an "ALL" total rounded to two
 * decimals.
 */
package kd.fi.er.business.productvalue.calculator;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.fi.er.business.productvalue.helper.ErProductValueQueryHelper;
import kd.fi.er.business.productvalue.pojo.DateRange;
import kd.fi.er.business.productvalue.pojo.OrgCache;
import kd.fi.er.business.productvalue.pojo.OrgIndicatValue;

/**
 * @Description 日常费用新增单据量
 */
public class DailyReimNewQtyCalculator extends AbstractProductValueMetricsCalculator {

    private static final String TABLE_DAILYREIM = "T_ER_DAILYREIMBURSEBILL";

    public DailyReimNewQtyCalculator(String valueMetricNumber, String period, OrgCache orgCache) {
        this.valueMetricNumber = valueMetricNumber;
        this.period = period;
        this.orgCache = orgCache;
    }
    @Override
    public Map<Object,BigDecimal> innerCalculate(DateRange dataRange) {
        List<OrgIndicatValue> indicatValueList =  ErProductValueQueryHelper
                .queryNewAddBillCnt(dataRange,DailyReimNewQtyCalculator.TABLE_DAILYREIM);

        // 实现计算业务逻辑
        Map<Object,BigDecimal> orderByOrgId = indicatValueList.stream()
                .filter(orgIndicatValue -> orgIndicatValue.getOrgId()!= null)
                .collect(Collectors.groupingBy(OrgIndicatValue::getOrgId,
                        Collectors.mapping(OrgIndicatValue::getMeasure,
                                Collectors.reducing(BigDecimal.ZERO, BigDecimal::add))
                ));

        // Rows with the same organisation id are summed from zero, and rows with a null id are
        // dropped. Only "ALL" is scaled, so A=3 and B=5 give ALL=8.00. An empty query result
        // returns an empty map with no "ALL".
        return addRootOrgTotalValue(orderByOrgId,Boolean.TRUE);
    }

}
