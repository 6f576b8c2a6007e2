/*
 * Counts daily reimbursement bills that have a source bill, per organisation, plus a rounded "ALL"
 * total. hasAnySrcBill counts a bill once when any link table in TABLE_TO_SOURCE_BILL_ID_MAP has
 * its source-id column filled. innerCalculate then keeps positive measures, drops
 * null organisation ids and sums by organisation.
 */
package kd.fi.er.business.productvalue.calculator;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.fi.er.business.productvalue.helper.ErProductValueQueryHelper;
import kd.fi.er.business.productvalue.pojo.DateRange;
import kd.fi.er.business.productvalue.pojo.OrgCache;
import kd.fi.er.business.productvalue.pojo.OrgIndicatValue;

/**
 * @Description 日常费用有来源单据的单据量
 */
public class DailyReimSrcCountCalculator extends AbstractProductValueMetricsCalculator {

    private static final String TABLE_DAILYREIM = "T_ER_DAILYREIMBURSEBILL";
    private static final String TABLE_WRITEOFFAPPLY = "T_ER_WRITEOFFAPPLY";
    private static final String SOURCEAPPLYBILLID = "fsourceapplybillid";
    private static final String TABLE_WRITEOFFDETAIL = "T_ER_WRITEOFFDETAIL";
    private static final String SOURCEBILLID = "FSOURCEBILLID";
    private static final String TABLE_DAILYREIMWITHHOLDING = "T_ER_DAILYREIMWITHHOLDING";
    private static final String WH_SRC_BILL_ID = "FWHSOURCEBILLID";

    /**
     * Pairs each link table with its source column, which hasAnySrcBill queries as one union.
     */
    private final static Map<String,String> TABLE_TO_SOURCE_BILL_ID_MAP =
            Collections.unmodifiableMap(new HashMap<String,String>(3){{
                put(TABLE_WRITEOFFAPPLY,SOURCEAPPLYBILLID);
                put(TABLE_WRITEOFFDETAIL,SOURCEBILLID);
                put(TABLE_DAILYREIMWITHHOLDING,WH_SRC_BILL_ID);
            }});

    public DailyReimSrcCountCalculator(String valueMetricNumber, String period, OrgCache orgCache) {
        this.valueMetricNumber = valueMetricNumber;
        this.period = period;
        this.orgCache = orgCache;
    }
    @Override
    public Map<Object,BigDecimal> innerCalculate(DateRange dataRange) {
        // 记录数
        List<OrgIndicatValue> dailyReimHasSrc = hasAnySrcBill(dataRange,DailyReimSrcCountCalculator.TABLE_DAILYREIM,
                DailyReimSrcCountCalculator.TABLE_TO_SOURCE_BILL_ID_MAP);

        // 实现计算业务逻辑
        Map<Object,BigDecimal> resultMap = dailyReimHasSrc.stream()
                .filter(orgIndicatValue -> orgIndicatValue.getOrgId()!= null)
                .filter(indicatValue -> indicatValue.getMeasure() != null &&  indicatValue.getMeasure().compareTo(BigDecimal.ZERO) > 0)
                .collect(Collectors.groupingBy(OrgIndicatValue::getOrgId,
                        Collectors.mapping(OrgIndicatValue::getMeasure,
                                Collectors.reducing(BigDecimal.ZERO, BigDecimal::add))
                ));

        // The map is changed in place, so the returned resultMap already holds "ALL" whenever the
        // positive counts sum above zero.
        addRootOrgTotalValue(resultMap,Boolean.TRUE);

        return resultMap;
    }

    /**
     * Queries the link tables as one union, so a bill with sources in several of them counts
     * once. If no bill has a source, innerCalculate gives an empty map. The parameter hides the
     * static field of the same name.
     */
    private List<OrgIndicatValue> hasAnySrcBill(DateRange dateRange,
                                                String mainTable,
                                                Map<String,String> TABLE_TO_SOURCE_BILL_ID_MAP) {
        String linkTables = TABLE_TO_SOURCE_BILL_ID_MAP.entrySet().stream()
                .map(entry -> "select fid, " + entry.getValue() + " as fsrcbillid from " + entry.getKey())
                .collect(Collectors.joining(" union all ", "(", ")"));
        return ErProductValueQueryHelper.queryHasSrcBillCnt(dateRange,mainTable,linkTables,"fsrcbillid");
    }
}
