/*
 * Rebuilds monthly hotel summary records from hotel bills. A date window is fixed from the bills'
 * check-in dates and the latest stored summary end, and old summary rows inside it are deleted.
 * The window is split into ranges by OrderSummaryTask.getDateRanges, and each range's bills are
 * grouped four ways by organisation. hotelDataCount turns every group into one summary record,
 * with an amount from HotelDataProcessHandle, the traveller ids and one delimited string per
 * order, and saves each grouping's records in one batch.
 */
package kd.fi.er.business.trip.task.tripboards;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.temporal.TemporalAdjusters;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.er.business.trip.supplier.ctrip.invoke.convert.ConvertUtil;
import kd.fi.er.formplugin.web.tripboards.model.DateRange;
import kd.fi.er.formplugin.web.tripboards.tripindex.financeindex.HotelDataProcessHandle;
import kd.fi.er.formplugin.web.tripboards.utils.TripBoardsUtil;

/**
 * @description: 酒店数据汇总
 */
public class HotelSummary {

    private static final Log logger = LogFactory.getLog(HotelSummary.class);

    /**
     * Field separator inside each per-order key string; the field order is fixed by the
     * concatenation in hotelDataCount.
     */
    private static final String SPLIT = "$";

    /**
     * 酒店汇总
     */
    public void hotelSummary() {
        // Any failure is only logged and ends the run, while records already saved for earlier
        // ranges stay in place.
        try {
            logger.info("酒店汇总开始");
            DynamicObjectCollection summary = QueryServiceHelper.query("er_hotel_summary", "max(summaryend) max", new QFilter[0]);
            // Both bounds default to the current time, so an empty bill table yields a window
            // around today.
            Date min = new Date();
            Date max = new Date();
            DynamicObjectCollection hotelDatas = QueryServiceHelper.query("er_hotelbill", "min(checkindate) min,max(checkindate) max", new QFilter[0]);
            if (!hotelDatas.isEmpty()) {
                min = hotelDatas.get(0).getDate("min");
                max = hotelDatas.get(0).getDate("max");
            }
            // With an earlier summary the run is incremental: it restarts three months before the
            // last summary end, so recent months are recomputed.
            if (!summary.isEmpty()) {
                Date tmp = summary.get(0).getDate("max");
                if (tmp != null) {
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTime(tmp);
                    calendar.add(Calendar.MONTH, -3);
                    min = calendar.getTime();
                    // The start is moved to day one of its month, so a last end in month M gives a
                    // restart on day one of month M-3.
                    LocalDate localDateMin = TripBoardsUtil.convertDateToLocalDate(min).with(TemporalAdjusters.firstDayOfMonth());
                    // Rows lying wholly between that month start and the last day of the latest
                    // check-in month are removed, so the months being rebuilt get no duplicate
                    // rows while older rows are kept.
                    DeleteServiceHelper.delete("er_hotel_summary", new QFilter[]{
                            new QFilter("summaryend", "<=", TripBoardsUtil.convertDateToLocalDate(max).with(TemporalAdjusters.lastDayOfMonth())),
                            new QFilter("summarystart", ">=", localDateMin)
                    });
                    // min now starts on a month boundary, matching the deleted range.
                    min = TripBoardsUtil.converLocalDataToDate(localDateMin);
                }
            }
            List<DateRange> dateRanges = OrderSummaryTask.getDateRanges(min, max);

            HotelDataProcessHandle dataProcessHandle = new HotelDataProcessHandle();

            // Metadata is looked up once and reused to create every new summary record.
            MainEntityType type = EntityMetadataCache.getDataEntityType("er_hotel_summary");
            for (DateRange dateRange : dateRanges) {
                // Both ends are inclusive, matching the range's own start and end times.
                QFilter timeFilter = new QFilter("checkindate", ">=", dateRange.getStartTime())
                        .and(new QFilter("checkindate", "<=", dateRange.getEndTime()));
                DynamicObjectCollection hotelBillDatas = QueryServiceHelper.query("er_hotelbill",
                        "orderdate,isreimburse,ordernum,totalamount,servicefee,unbookfee,expcommitcomnum,expcommitdepnum,sourcetravelerid,ordertype,cityname,checkindate,checkoutdate,id,hotelname,travelername,parentordernum,company,bookeddept",
                        new QFilter[]{timeFilter});
                if (hotelBillDatas.isEmpty()) {
                    continue;
                }

                // Each bill lands in four groupings, keyed by commitment company, commitment
                // department, booking company and booked department, and each grouping is saved
                // under its own orgtype tag.
                Map<Long, List<DynamicObject>> comGroup = hotelBillDatas.parallelStream().collect(Collectors.groupingBy(obj -> obj.getLong("expcommitcomnum")));

                Map<Long, List<DynamicObject>> depGroup = hotelBillDatas.parallelStream().collect(Collectors.groupingBy(obj -> obj.getLong("expcommitdepnum")));

                Map<Long, List<DynamicObject>> applierCompanyGroup = hotelBillDatas.parallelStream().collect(Collectors.groupingBy(obj -> obj.getLong("company")));
                Map<Long, List<DynamicObject>> applierDeptGroup = hotelBillDatas.parallelStream().collect(Collectors.groupingBy(obj -> obj.getLong("bookeddept")));

                // Each call saves its own batch, so one range writes up to four sets of records.
                hotelDataCount(dateRange, comGroup, dataProcessHandle, type, "company");
                hotelDataCount(dateRange, depGroup, dataProcessHandle, type, "dept");
                hotelDataCount(dateRange, applierCompanyGroup, dataProcessHandle, type, "applierCompany");
                hotelDataCount(dateRange, applierDeptGroup, dataProcessHandle, type, "applierDept");
            }
        } catch (Exception ex) {
            logger.error("hotelSummary 报错", ex);
        }

    }

    /**
     * Builds one summary record per organisation id in groupData, processing the groups in
     * parallel and saving the collected records once all groups are done.
     */
    private void hotelDataCount(DateRange dateRange, Map<Long, List<DynamicObject>> groupData, HotelDataProcessHandle dataProcessHandle, MainEntityType type, String orgType) {
        // Filled from parallel threads, so every add goes through the synchronized block below.
        List<DynamicObject> needAdd = Lists.newArrayList();
        BigDecimal orderAmountInit = ConvertUtil.getOrderAmountInit();
        groupData.entrySet().parallelStream().forEach(entry -> {
            Long orgId = entry.getKey();
            List<DynamicObject> group = entry.getValue();
            // Per-group scratch map; dataDeal fills it and the "h_month_amount" entry becomes the
            // summary amount.
            HashMap<String, Object> resultMap = new HashMap<>(16);
            // dataDeal sits outside the try, so an exception from it escapes forEach and is caught
            // only by hotelSummary's handler, which ends the run.
            dataProcessHandle.dataDeal(resultMap, group, Boolean.FALSE);
            try {
                // Distinct traveller ids, skipping orders without one.
                Set<Long> travelUserIdSet = group.parallelStream().filter(obj -> obj.get("sourcetravelerid") != null).map(obj -> obj.getLong("sourcetravelerid")).collect(Collectors.toSet());
                DynamicObject dynamicObject = new DynamicObject(type);
                dynamicObject.set("orgtype", orgType);
                // A missing or null monthly amount is stored as zero.
                dynamicObject.set("summaryamount", resultMap.getOrDefault("h_month_amount", BigDecimal.ZERO) == null ? BigDecimal.ZERO : resultMap.getOrDefault("h_month_amount", BigDecimal.ZERO));
                dynamicObject.set("orgid", orgId);
                // The stored period is widened to whole months: from day one of the start month to
                // the last day of the end month.
                dynamicObject.set("summarystart", TripBoardsUtil.converLocalDataToDate(dateRange.getStart().with(TemporalAdjusters.firstDayOfMonth())));
                dynamicObject.set("summaryend", TripBoardsUtil.converLocalDataToDate(dateRange.getEnd().with(TemporalAdjusters.lastDayOfMonth())));
                List<String> collect = travelUserIdSet.stream().map(String::valueOf).collect(Collectors.toList());
                // Comma-joined ids, with the order depending on the set's iteration order.
                dynamicObject.set("traveluser_tag", String.join(",", collect));
                JSONObject dataJson = new JSONObject();
                JSONArray orderNums = new JSONArray();
                // Adds one key string per order, even when the same traveller has several orders.
                for (DynamicObject order : group) {
                    long id = order.getLong("id");
                    // Each amount defaults to zero and then passes through
                    // PlaneSummary.compareAndSet with orderAmountInit.
                    BigDecimal totalamount = TripBoardsUtil.getValue(order, "totalamount", BigDecimal.ZERO, BigDecimal::new);
                    totalamount = PlaneSummary.compareAndSet(totalamount, orderAmountInit);
                    BigDecimal servicefee = TripBoardsUtil.getValue(order, "servicefee", BigDecimal.ZERO, BigDecimal::new);
                    servicefee = PlaneSummary.compareAndSet(servicefee, orderAmountInit);
                    BigDecimal endorsementamount = TripBoardsUtil.getValue(order, "unbookfee", BigDecimal.ZERO, BigDecimal::new);
                    endorsementamount = PlaneSummary.compareAndSet(endorsementamount, orderAmountInit);
                    String hotelName = order.getString("hotelname");
                    String cityName = order.getString("cityname");
                    String ordertype = order.getString("ordertype");
                    Date inDate = order.getDate("checkindate");
                    Date outDate = order.getDate("checkoutdate");
                    String parentOrderNum = order.getString("parentordernum");
                    LocalDate inLocalDate = TripBoardsUtil.convertDateToLocalDate(inDate);
                    LocalDate outLocalDate = TripBoardsUtil.convertDateToLocalDate(outDate);
                    LocalDate orderdate = TripBoardsUtil.convertDateToLocalDate(order.getDate("orderdate"));
                    // An empty order type is written as "O".
                    ordertype = StringUtils.isEmpty(ordertype)?"O":ordertype;
                    //酒店名称、城市名称、 入住日期、 离店日期、 主单号、 出行人id、 是否报销、
                    //订单号、出行人
                    String keyStr = id + SPLIT + totalamount + SPLIT + servicefee + SPLIT + endorsementamount + SPLIT + ordertype + SPLIT +
                            hotelName + SPLIT + cityName + SPLIT + DATE_FORMATTER.format(inLocalDate) + SPLIT + DATE_FORMATTER.format(outLocalDate) + SPLIT +
                            parentOrderNum + SPLIT + order.getLong("sourcetravelerid") + SPLIT +
                            order.getString("travelername") + SPLIT + order.getString("ordernum") + SPLIT + order.get("isreimburse") + SPLIT + DATE_FORMATTER.format(orderdate);
                    orderNums.add(keyStr);
                }
                dataJson.put("orderNumsAndAmount", orderNums);
                dynamicObject.set("otherdatasummary_tag", dataJson);
                // Lists.newArrayList is not thread-safe, and the parallel forEach adds to it from
                // several threads.
                synchronized (needAdd) {
                    needAdd.add(dynamicObject);
                }
            } catch (Exception ex) {
                // Only the failing group is dropped; the other groups are still saved.
                logger.error("hotel报错", ex);
            }
        });
        // One save call for the whole grouping, skipped when no record was built.
        if (!needAdd.isEmpty()) {
            SaveServiceHelper.save(needAdd.toArray(new DynamicObject[0]));
        }
    }

    /**
     * Static, so its value is set at class initialisation, before any instance method runs, even
     * though it is declared last.
     */
    private static final DateTimeFormatter DATE_FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd");
}
