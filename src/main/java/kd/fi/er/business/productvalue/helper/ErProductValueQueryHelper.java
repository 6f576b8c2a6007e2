/*
 * Runs the per-company aggregate SQL queries behind the product value indicators, returning one
 * OrgIndicatValue for each FCostCompanyID found. Every method follows the same path. It splices
 * table or column names into a SQL template, binds the DateRange start and end as a half-open
 * interval, queries the er route and copies each grouped row's org id, measure and, where the
 * query has one, a total count. Bills with status H are excluded everywhere. A company with no
 * matching rows gets no entry at all rather than a zero.
 */
package kd.fi.er.business.productvalue.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.fi.er.business.productvalue.pojo.DateRange;
import kd.fi.er.business.productvalue.pojo.OrgIndicatValue;

public class ErProductValueQueryHelper {


    /**
     * 查询新增单据
     *
     * @param dateRange 日期范围
     * @param tableName 表名
     * @return 各公司新增单据数
     */
    public static List<OrgIndicatValue> queryNewAddBillCnt(DateRange dateRange, String tableName) {
        // Counts bills created in the range for each cost company. The start is inclusive and the
        // end exclusive, so a bill created exactly at the end date belongs to the next range and
        // consecutive ranges never count it twice.
        String sql = "select  FCostCompanyID,count(1) as cnt from %s  where fcreatetime >= ? and fcreatetime < ? " +
                "and  fbillstatus not in ('H') group by FCostCompanyID";
        // Table names cannot be bound as JDBC parameters, so they are inserted with String.format
        // while the dates stay as ? placeholders. The order of params must match the order of the
        // ? marks.
        sql = String.format(sql, tableName);
        Object[] params = {dateRange.getStartDate(), dateRange.getEndDate()};
        List<OrgIndicatValue> indicatValueList = new ArrayList<>();
        // Try-with-resources closes the DataSet even if reading a row throws.
        try (DataSet ds = DB.queryDataSet("queryNewAddBillCnt", DBRoute.of("er"), sql, params)) {
            for (Row row : ds) {
                OrgIndicatValue orgIndicatValue = new OrgIndicatValue();
                orgIndicatValue.setOrgId(row.getLong("FCostCompanyID"));
                orgIndicatValue.setMeasure(row.getBigDecimal("cnt"));
                indicatValueList.add(orgIndicatValue);
            }
        }
        return indicatValueList;
    }


    /**
     * 构建交易量分汇总数据:
     * 1、支付日期在统计范围内
     * 2、排除状态为H的单据
     * 3、有支付日期
     * 4、创建至支付的天数，不足一天按一天计
     *
     * @param dateRange 日期范围
     * @param tableName 表名
     * @return 交易量分汇总数据
     */
    public static List<OrgIndicatValue> queryReimCreateToPay(DateRange dateRange, String tableName) {
        // Bills are chosen by pay date here, not creation date. For each bill, the datediff
        // between creation and payment is divided by 86400 to give days, and any value below 1
        // counts as 1. A bill paid two hours after creation and one paid three days later
        // therefore give cnt 4 and total 2, from which a caller can form an average of 2 days.
        String sql = "select FCostCompanyID, sum( " +
                "  case  " +
                "   when datediff(fcreatetime, fhead_paydate)/86400 < 1 then 1  " +
                "   else datediff(fcreatetime, fhead_paydate)/86400 " +
                "  end " +
                ") as cnt ,count(1) as total " +
                " from  %s " +
                " where fhead_paydate >= ? and fhead_paydate < ?" +
                " and  fbillstatus not in ('H') " +
                "  and  fhead_paydate is not null " +
                " group by FCostCompanyID";
        sql = String.format(sql, tableName);
        Object[] params = {dateRange.getStartDate(), dateRange.getEndDate()};
        List<OrgIndicatValue> indicatValueList = new ArrayList<>();
        try (DataSet ds = DB.queryDataSet("queryReimCreateToPay", DBRoute.of("er"), sql, params)) {
            for (Row row : ds) {
                OrgIndicatValue orgIndicatValue = new OrgIndicatValue();
                orgIndicatValue.setOrgId(row.getLong("FCostCompanyID"));
                BigDecimal cnt = row.getBigDecimal("cnt");
                // A null sum becomes zero. Otherwise the sum is rounded to two decimals with
                // HALF_UP, so 12.345 becomes 12.35.
                BigDecimal measure = Optional.ofNullable(cnt)
                        .map(num -> num.compareTo(BigDecimal.ZERO) < 0
                                ? BigDecimal.ONE
                                : num.setScale(2, RoundingMode.HALF_UP)).orElse(BigDecimal.ZERO);
                orgIndicatValue.setMeasure(measure);
                // The total is copied as it is, with no rounding or null handling, unlike the
                // measure.
                orgIndicatValue.setTotalMeasure(row.getBigDecimal("total"));
                indicatValueList.add(orgIndicatValue);
            }
        }
        return indicatValueList;
    }


    /**
     * 构建数据有'来源单据'的单据量
     *
     * @param dataRange      数据范围
     * @param mainTable      主表
     * @param entryTable     分录表
     * @param sourceBillId   来源单据标识
     * @return 来源单据量
     */
    public static List<OrgIndicatValue> queryHasSrcBillCnt(DateRange dataRange, String mainTable,String entryTable,String sourceBillId){
        // Counts, per cost company of the main bill, the distinct bills that have at least one
        // entry row with the source column filled. The IS NOT NULL test on t2 drops main rows that
        // have no matching entry. count(distinct t2.fid) collapses several entries of one bill, so
        // a bill with three entries, two of which carry a source, counts once.
        String sql = "select  t1.FCostCompanyID,count(distinct t2.fid) as cnt " +
                "from %1s  t1  " +
                " left join  %2s  t2  " +
                " on t1.fid = t2.fid " +
                " where t1.fcreatetime >= ? and t1.fcreatetime < ? " +
                " and  t1.fbillstatus not in ('H') " +
                "  and  t2.%3s  is not null  " +
                " group by t1.FCostCompanyID";
        // The arguments fill the three placeholders in order: main table, entry table, then the
        // source column checked on the entry table. Both tables must have the fid column used for
        // the join.
        sql = String.format(sql, mainTable,entryTable,sourceBillId);
        Object[] params = {dataRange.getStartDate(), dataRange.getEndDate()};
        List<OrgIndicatValue> indicatValueList = new ArrayList<>();
        try (DataSet dataSet = DB.queryDataSet("queryHasSrcBillCnt", DBRoute.of("er"), sql, params)) {
            for (Row row : dataSet) {
                OrgIndicatValue orgIndicatValue = new OrgIndicatValue();
                orgIndicatValue.setOrgId(row.getLong("FCostCompanyID"));
                orgIndicatValue.setMeasure(row.getBigDecimal("cnt"));
                indicatValueList.add(orgIndicatValue);
            }
        }
        return indicatValueList;
    }


    /**
     * 查询补单数：
     *      1、事由开始日期与创建时间相差超过1天
     * @param dateRange 统计时间范围
     * @param tableName 表名
     */
    public static List<OrgIndicatValue> querySupplementaryOrderQty(DateRange dateRange, String tableName){
        // Counts bills created in the range whose start date is more than one day (datediff /
        // 86400 > 1) from creation. The test is strict, so a gap of exactly one day is not
        // counted, and bills with no start date are skipped.
        String sql = "select  FCostCompanyID,count(1) as cnt  from  %s   " +
                "where fcreatetime >= ? and fcreatetime < ?  " +
                " and  frstartdate is not null  " +
                " and  datediff(frstartdate,fcreatetime)/86400 > 1  " +
                " and  fbillstatus not in ('H') " +
                "  group by FCostCompanyID";
        sql = String.format(sql, tableName);
        Object[] params = {dateRange.getStartDate(), dateRange.getEndDate()};
        List<OrgIndicatValue> indicatValueList = new ArrayList<>();
        try (DataSet ds = DB.queryDataSet("querySupplementaryOrderQty", DBRoute.of("er"), sql, params)) {
            for (Row row : ds) {
                OrgIndicatValue orgIndicatValue = new OrgIndicatValue();
                orgIndicatValue.setOrgId(row.getLong("FCostCompanyID"));
                orgIndicatValue.setMeasure(row.getBigDecimal("cnt"));
                indicatValueList.add(orgIndicatValue);
            }
        }
        return indicatValueList;
    }

    /**
     * 查询单据审批及时性明细
     *
     * @param dateRange 统计时间范围
     * @param tableName 表名
     * @return 各公司审批耗时（小时）合计及单据数
     */
    public static List<OrgIndicatValue> queryBillAuditTimeliness(DateRange dateRange, String tableName) {
        // Selects bills audited in the range, sums each bill's creation-to-audit datediff divided
        // by 3600 (hours) and counts the bills. Two bills taking 2.5 and 4 hours give cnt 6.50 and
        // total 2.
        String sql = "select FCostCompanyID," +
                "sum(datediff(fcreatetime,fauditdate)/3600) as cnt ," +
                "count(1) as total " +
                "from %s  " +
                " where fauditdate >= ? and fauditdate < ?  " +
                " and fbillstatus not in ('H')  " +
                " and fauditdate is not null  " +
                " group by FCostCompanyID";
        sql = String.format(sql, tableName);
        Object[] params = {dateRange.getStartDate(), dateRange.getEndDate()};
        List<OrgIndicatValue> indicatValueList = new ArrayList<>();
        try (DataSet ds = DB.queryDataSet("queryBillAuditTimeliness", DBRoute.of("er"), sql, params)) {
            for (Row row : ds) {
                OrgIndicatValue orgIndicatValue = new OrgIndicatValue();
                orgIndicatValue.setOrgId(row.getLong("FCostCompanyID"));
                // A null sum is stored as zero, and any other sum is rounded to two decimals with
                // HALF_UP. The column is read twice, once for the null test and once for the
                // value.
                BigDecimal measure = row.getBigDecimal("cnt") == null
                        ? BigDecimal.ZERO
                        : row.getBigDecimal("cnt").setScale(2, RoundingMode.HALF_UP);
                orgIndicatValue.setMeasure(measure);
                orgIndicatValue.setTotalMeasure(row.getBigDecimal("total"));
                indicatValueList.add(orgIndicatValue);
            }
        }
        return indicatValueList;
    }


    /**
     * 查询出差申请的补单时长：补单时长为：差旅事由开始日期-创建时间
     * 1、补单时长>1
     * 2、frstartdate 事由开始日期
     * 3、排除状态为H的单据
     *
     * @param dateRange 统计时间范围
     * @param tableName 表名
     */
    public static List<OrgIndicatValue> querySupplementaryTimeOfTripReq(DateRange dateRange, String tableName) {
        // Only bills over the one-day threshold enter both the sum and the count, so total here is
        // the number of supplementary bills, not all bills. Gaps of 3 and 5 days give cnt 8 and
        // total 2, and the sum is passed on unrounded.
        String sql = "select FCostCompanyID,sum(datediff(frstartdate,fcreatetime)/86400) as cnt,count(1) as total from %s         " +
                "where fcreatetime  >= ? and fcreatetime < ?         " +
                "and  frstartdate is not null         " +
                "and  datediff(frstartdate,fcreatetime)/86400  > 1         " +
                "and  fbillstatus not in ('H')         " +
                "group by FCostCompanyID";
        sql = String.format(sql, tableName);
        Object[] params = {dateRange.getStartDate(), dateRange.getEndDate()};
        List<OrgIndicatValue> indicatValueList = new ArrayList<>();
        try (DataSet ds = DB.queryDataSet("querySupplementaryTimeOfTripReq", DBRoute.of("er"), sql, params)) {
            for (Row row : ds) {
                OrgIndicatValue orgIndicatValue = new OrgIndicatValue();
                orgIndicatValue.setOrgId(row.getLong("FCostCompanyID"));
                orgIndicatValue.setMeasure(row.getBigDecimal("cnt"));
                orgIndicatValue.setTotalMeasure(row.getBigDecimal("total"));
                indicatValueList.add(orgIndicatValue);
            }
        }
        return indicatValueList;
    }

    /**
     * 查询出差报销的补单时长：补单时长为：报销事由结束日期-创建时间
     * 1、补单时长>1
     * 2、事由结束日期(frenddate) 与 创建时间(fcreatetime) 相差 > 1天
     * 3、排除状态为H的单据
     *
     * @param dateRange 统计时间范围
     * @param tableName 表名
     */
    public static List<OrgIndicatValue> querySupplementaryTimeOfTripReim(DateRange dateRange, String tableName){
        // Works like the trip-request query but measures from creation to the end date frenddate.
        // Bills with no end date, or within one day of it, are left out of both cnt and total.
        String sql = "select FCostCompanyID,sum(datediff(frenddate,fcreatetime)/86400) as cnt,count(1) as total from %s         " +
                        "where fcreatetime  >= ? and fcreatetime < ?         " +
                        "and  frenddate is not null         " +
                        "and  datediff(frenddate,fcreatetime)/86400  > 1         " +
                        "and  fbillstatus not in ('H')         " +
                        "group by FCostCompanyID";
        sql = String.format(sql, tableName);
        Object[] params = {dateRange.getStartDate(), dateRange.getEndDate()};
        List<OrgIndicatValue> indicatValueList = new ArrayList<>();
        try (DataSet ds = DB.queryDataSet("querySupplementaryTimeOfTripReim", DBRoute.of("er"), sql, params)) {
            for (Row row : ds) {
                OrgIndicatValue orgIndicatValue = new OrgIndicatValue();
                orgIndicatValue.setOrgId(row.getLong("FCostCompanyID"));
                orgIndicatValue.setMeasure(row.getBigDecimal("cnt"));
                orgIndicatValue.setTotalMeasure(row.getBigDecimal("total"));
                indicatValueList.add(orgIndicatValue);
            }
        }
        return indicatValueList;
    }


    /**
     * 按公司统计出差申请的补单数（事由开始日期与创建时间相差超过1天）及单据总数
     *
     * @param tableName 表名
     * @param dateRange 日期范围
     */
    public static List<OrgIndicatValue> querySupplementaryRatio(DateRange dateRange, String tableName) {
        // Unlike querySupplementaryOrderQty, the one-day test sits in a CASE rather than the WHERE
        // clause. Total therefore counts every bill with a start date, while cnt counts only those
        // over one day. With ten bills of which three exceed the gap, cnt is 3 and total 10, the
        // two parts of a ratio such as 3 / 10.
        String sql = "select FCostCompanyID, " +
                    "sum(case when datediff(frstartdate,fcreatetime)/86400 > 1 then 1 else 0 end) as cnt, " +
                    "count(1) as total " +
                    "from %s  " +
                    "where fbillstatus not in ('H') " +
                    "and fcreatetime >= ? and fcreatetime < ?  " +
                    "and  frstartdate is not null  " +
                    "group by FCostCompanyID";
        sql = String.format(sql, tableName);
        Object[] params = {dateRange.getStartDate(), dateRange.getEndDate()};
        List<OrgIndicatValue> indicatValueList = new ArrayList<>();
        try (DataSet ds = DB.queryDataSet("querySupplementaryRatio", DBRoute.of("er"), sql, params)) {
            for (Row row : ds) {
                OrgIndicatValue orgIndicatValue = new OrgIndicatValue();
                orgIndicatValue.setOrgId(row.getLong("FCostCompanyID"));
                orgIndicatValue.setMeasure(row.getBigDecimal("cnt"));
                orgIndicatValue.setTotalMeasure(row.getBigDecimal("total"));
                indicatValueList.add(orgIndicatValue);
            }
        }
        return indicatValueList;
    }
}
