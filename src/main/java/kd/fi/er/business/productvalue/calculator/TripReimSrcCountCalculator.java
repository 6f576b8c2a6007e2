/*
 * Counts travel reimbursement bills that have a source bill, per organisation, plus a rounded
 * "ALL" total. TABLE_TRIPREIM is checked against the link tables in
 * TABLE_TO_SOURCE_BILL_ID_MAP_OLD, and TABLE_CGRIDTRIPPREIM against
 * TABLE_TO_SOURCE_BILL_ID_MAP_NEW. For each main table, hasAnySrcBill counts a bill once when any
 * of its link tables has a source. Both results are then concatenated and summed by organisation.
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
 * @Description 差旅费用有来源单据的单据量
 */
public class TripReimSrcCountCalculator extends AbstractProductValueMetricsCalculator {

    private static final String TABLE_TRIPREIM = "T_ER_ReimburseBill";
    private static final String TABLE_CGRIDTRIPPREIM = "T_ER_CGRID_TRIPREIMBURSE";
    private static final String TABLE_REIMBCLEARAPPLYENTRY = "T_ER_REIMBCLEARAPPLYENTRY";
    private static final String SOURCEAPPLYBILLID = "FSOURCEAPPLYBILLID";
    private static final String TABLE_REIMBCLEARLOANENTRY = "T_ER_REIMBCLEARLOANENTRY";
    private static final String LOANBILLID = "FLOANBILLID";
    private static final String TABLE_TRIPWITHHOLDING = "T_ER_TRIPWITHHOLDING";
    private static final String WHSRCBILLID = "FWHSOURCEBILLID";
    private static final String TABLE_NREIMAPPLYENTRY = "T_ER_NREIMAPPLYENTRY";
    private static final String TABLE_TRIPCLEARLOANENTRY = "T_ER_TRIPCLEARLOANENTRY";


    /**
     * These link tables and columns are used only with TABLE_TRIPREIM.
     */
    private static final Map<String,String> TABLE_TO_SOURCE_BILL_ID_MAP_OLD =
            Collections.unmodifiableMap(new HashMap<String,String>(3){{
                put(TABLE_REIMBCLEARAPPLYENTRY,SOURCEAPPLYBILLID);
                put(TABLE_REIMBCLEARLOANENTRY,LOANBILLID);
                put(TABLE_TRIPWITHHOLDING,WHSRCBILLID);
            }});

    /**
     * These link tables are used only with TABLE_CGRIDTRIPPREIM. They reuse SOURCEAPPLYBILLID and
     * LOANBILLID as join columns and have no withholding table.
     */
    private static final Map<String,String> TABLE_TO_SOURCE_BILL_ID_MAP_NEW =
            Collections.unmodifiableMap(new HashMap<String,String>(){{
                put(TABLE_NREIMAPPLYENTRY,SOURCEAPPLYBILLID);
                put(TABLE_TRIPCLEARLOANENTRY,LOANBILLID);
            }});

    public TripReimSrcCountCalculator(String valueMetricNumber, String period, OrgCache orgCache) {
        this.valueMetricNumber = valueMetricNumber;
        this.period = period;
        this.orgCache = orgCache;
    }
    @Override
    public Map<Object,BigDecimal> innerCalculate(DateRange dataRange) {
        //差旅,采用旧的
        List<OrgIndicatValue> tripReimHasSrc = hasAnySrcBill(dataRange,TABLE_TRIPREIM,TABLE_TO_SOURCE_BILL_ID_MAP_OLD);

        //差旅,采用新的
        List<OrgIndicatValue> newTripReimHasSrc = hasAnySrcBill(dataRange,TABLE_CGRIDTRIPPREIM, TABLE_TO_SOURCE_BILL_ID_MAP_NEW);

        // Rows from both main tables are joined before grouping, so an organisation with 2 counted
        // bills under TABLE_TRIPREIM and 1 under TABLE_CGRIDTRIPPREIM ends at 3. Null ids and
        // non-positive or null measures are dropped next.
        tripReimHasSrc.addAll(newTripReimHasSrc);

        // 实现计算业务逻辑
        Map<Object,BigDecimal> resultMap = tripReimHasSrc.stream()
                .filter(orgIndicatValue -> orgIndicatValue.getOrgId() != null)
                .filter(indicatValue -> indicatValue.getMeasure() != null &&  indicatValue.getMeasure().compareTo(BigDecimal.ZERO) > 0)
                .collect(Collectors.groupingBy(OrgIndicatValue::getOrgId,
                        Collectors.mapping(OrgIndicatValue::getMeasure,
                                Collectors.reducing(BigDecimal.ZERO, BigDecimal::add))
                ));

        // The map is changed in place, and only the "ALL" value is rounded to two decimals.
        addRootOrgTotalValue(resultMap,Boolean.TRUE);

        return resultMap;
    }


    /**
     * Queries the link tables as one union, so a bill with sources in several of them counts
     * once. If no bill has a source, it returns an empty list. The
     * parameter hides no field in this class despite its constant-style name.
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
