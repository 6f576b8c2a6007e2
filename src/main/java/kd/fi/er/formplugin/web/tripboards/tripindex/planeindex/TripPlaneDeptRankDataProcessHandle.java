/*
 * Builds the flight department ranking board: per organization it ranks change-and-refund order
 * counts, average discount and average days booked in advance, each as a top-10 list with org
 * names. finalDataDeal runs each statistic three times: over all rows, and over only the rows
 * whose org type is applier company or applier dept. It writes all nine JSON results into the page
 * cache under "<orgType>_<metric>" keys and returns one set, chosen by the cached
 * "deptRankChangeValue". For the all-rows view, figures of every descendant org are summed onto
 * the root org's direct children through OrgTreeService. Rows carry their figures in the
 * otherSummary JSON string, where each order is a '$'-separated tag string. handleRequest must
 * store the page cache before finalDataDeal reads it.
 */
package kd.fi.er.formplugin.web.tripboards.tripindex.planeindex;

import static kd.fi.er.formplugin.web.tripboards.enums.OrgType.ALL;
import static kd.fi.er.formplugin.web.tripboards.enums.OrgType.APPLIER_COMPANY;
import static kd.fi.er.formplugin.web.tripboards.enums.OrgType.APPLIER_DEPT;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collector;
import java.util.stream.Collectors;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IPageCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.er.formplugin.web.tripboards.enums.OrgType;
import kd.fi.er.formplugin.web.tripboards.model.SummaryModel;
import kd.fi.er.formplugin.web.tripboards.service.Handle;
import kd.fi.er.formplugin.web.tripboards.service.OrgTreeService;
import kd.fi.er.formplugin.web.tripboards.utils.TripBoardsUtil;

/**
 * @description: 部门排行，含退改签、平均折扣、提前预定
 */
public class TripPlaneDeptRankDataProcessHandle extends TripPlaneTakeOffTimeDataProcessHandle {

    private final static Log logger = LogFactory.getLog(TripPlaneDeptRankDataProcessHandle.class);

    /**
     * Key of the nested object inside otherSummary that holds the change/refund figures; the
     * parsing code dereferences it directly, so every row passed to dealChangeAndRefundData must
     * contain it.
     */
    private static final String JSON_DEPT_RANK_CHANGEANDREFUND_KEY = "deptrank-changeAndRefund";

    private static final String JSON_CHANGEANDREFUNDORDERNUMS_KEY = "changeAndRefundOrderNums";

    /**
     * Both constructors switch off the year-on-year comparison for this board.
     */
    public TripPlaneDeptRankDataProcessHandle(Map<String, Object> param) {
        super(param);
        setNeedYoY(Boolean.FALSE);
    }

    public TripPlaneDeptRankDataProcessHandle() {
        setNeedYoY(Boolean.FALSE);
    }

    /**
     * Computes the nine ranking results, caches all of them, and stores the one set matching the
     * selected view as the data result.
     */
    private void finalDataDeal(List<SummaryModel> filterData) {
        //1、统计退改签
        JSONObject changeAndRefundJson = dealChangeAndRefundData(filterData, getParam(), ALL.getType());

        //根据 orgType 分组 filterData
        Map<OrgType, List<SummaryModel>> groupedData = filterData.stream()
                .collect(Collectors.groupingBy(obj -> OrgType.from(obj.getOrgType())));
        JSONObject applierCompanyChangeAndRefundJson = dealChangeAndRefundData(groupedData
                .getOrDefault(APPLIER_COMPANY, Collections.emptyList()), getParam(), APPLIER_COMPANY.getType());
        JSONObject applierDeptChangeAndRefundJson = dealChangeAndRefundData(groupedData
                .getOrDefault(APPLIER_DEPT, Collections.emptyList()), getParam(), APPLIER_DEPT.getType());

        // 2、统计平均折扣
        JSONObject discountJson = dealAverageDiscountAndBookInAdvancedData(filterData, 8, "discount", ALL.getType());
        JSONObject applierCompanyDiscountJson = dealAverageDiscountAndBookInAdvancedData(groupedData.getOrDefault(APPLIER_COMPANY, Collections.emptyList()), 8, "discount", APPLIER_COMPANY.getType());
        JSONObject applierDeptDiscountJson = dealAverageDiscountAndBookInAdvancedData(groupedData.getOrDefault(APPLIER_DEPT, Collections.emptyList()), 8, "discount", APPLIER_DEPT.getType());

        // 3、统计提前预定
        JSONObject bookInAdvancedDaysJson = dealAverageDiscountAndBookInAdvancedData(filterData, 9, "bookinadvanceddays", ALL.getType());
        JSONObject applierCompanyBookInAdvancedDaysJson = dealAverageDiscountAndBookInAdvancedData(groupedData.getOrDefault(APPLIER_COMPANY, Collections.emptyList()), 9, "bookinadvanceddays", APPLIER_COMPANY.getType());
        JSONObject applierDeptBookInAdvancedDaysJson = dealAverageDiscountAndBookInAdvancedData(groupedData.getOrDefault(APPLIER_DEPT, Collections.emptyList()), 9, "bookinadvanceddays", APPLIER_DEPT.getType());

        JSONObject resultMap = new JSONObject();
        IPageCache pageCache = getPageCache();
        String changeValue = pageCache.get("deptRankChangeValue");
        // An absent, empty or "all" selection returns the all-rows results, "applierCompany"
        // returns the company results, and any other value falls through to the dept results.
        boolean isNextOrg = changeValue == null || changeValue.isEmpty() || "all".equals(changeValue);
        resultMap.put("changeAndRefund", isNextOrg ? changeAndRefundJson : "applierCompany".equals(changeValue) ? applierCompanyChangeAndRefundJson : applierDeptChangeAndRefundJson);
        resultMap.put("averageDiscount", isNextOrg ? discountJson : "applierCompany".equals(changeValue) ? applierCompanyDiscountJson : applierDeptDiscountJson);
        resultMap.put("bookInAdvancedDays", isNextOrg ? bookInAdvancedDaysJson : "applierCompany".equals(changeValue) ? applierCompanyBookInAdvancedDaysJson : applierDeptBookInAdvancedDaysJson);

        // All nine results are cached whichever view was returned above, each under the org type's
        // code plus a metric suffix.
        pageCache.put(ALL.getType()+"_changeAndRefund",changeAndRefundJson.toJSONString());
        pageCache.put(APPLIER_COMPANY.getType()+"_changeAndRefund",applierCompanyChangeAndRefundJson.toJSONString());
        pageCache.put(APPLIER_DEPT.getType()+"_changeAndRefund",applierDeptChangeAndRefundJson.toJSONString());

        pageCache.put(ALL.getType()+"_discount",discountJson.toJSONString());
        pageCache.put(APPLIER_COMPANY.getType()+"_discount",applierCompanyDiscountJson.toJSONString());
        pageCache.put(APPLIER_DEPT.getType()+"_discount",applierDeptDiscountJson.toJSONString());

        pageCache.put(ALL.getType()+"_bookinadvanceddays",bookInAdvancedDaysJson.toJSONString());
        pageCache.put(APPLIER_COMPANY.getType()+"_bookinadvanceddays",applierCompanyBookInAdvancedDaysJson.toJSONString());
        pageCache.put(APPLIER_DEPT.getType()+"_bookinadvanceddays",applierDeptBookInAdvancedDaysJson.toJSONString());

        setDataResult(resultMap);
    }


    /**
     * 按组织汇总改签退票订单数（全部维度时汇总到根组织的直接下级），
     * 按订单数倒序取前10名，并计算占比
     *
     * @param filterData 数据
     * @return JSONObject
     */
    private static JSONObject dealChangeAndRefundData(List<SummaryModel> filterData, Map<String, Object> param, String orgType) {
        // These holders are only updated from sequential loops and forEach here; the atomic
        // wrapper just lets lambdas add to the total.
        Map<Long, Integer> changeAndRefundMap = new ConcurrentHashMap<>(16);
        AtomicReference<Integer> totalOrderNumCount = new AtomicReference<>(0);

        // Only the "all" entry is read below: the number of distinct order tags across every row
        // passed in, used as the denominator of "rate".
        Map<String, Integer> orgAndOrderNumCount = getOrgAndOrderCountMap(filterData);

        // param must hold "rootOrg" as a value whose toString parses as a long, or this throws.
        Long rootOrg = Long.valueOf(param.get("rootOrg").toString());
        if (ALL.getType().equals(orgType)) {
            Set<Long> directChildrenIds = OrgTreeService.getDirectChildrenIds(rootOrg);
            // Maps each org id to one count per row, so several rows for the same org are all kept
            // and later summed.
            Map<Long, List<Integer>> orgIdToOrderNumsMap = filterData
                    .stream()
                    .map(obj -> {
                        JSONObject jsonObject = JSONObject.parseObject(obj.getOtherSummary());
                        JSONObject dataJson = jsonObject.getJSONObject(JSON_DEPT_RANK_CHANGEANDREFUND_KEY);
                        Integer orderNums = dataJson.getInteger(JSON_CHANGEANDREFUNDORDERNUMS_KEY);
                        return new AbstractMap.SimpleEntry<>(Long.valueOf(obj.getOrgId()), orderNums);
                    })
                    .collect(Collectors.groupingBy(Map.Entry::getKey, Collectors.mapping(Map.Entry::getValue, Collectors.toList())));

            // Example: if root R has direct children A and B, and rows exist for A's descendants
            // A1 with 3 and A2 with 2, A is credited 5. Rows whose org is returned by no child's
            // getAllChildIds are not counted.
            for (Long parentOrgId : directChildrenIds) {
                List<Long> allChildIds = OrgTreeService.getAllChildIds(parentOrgId);
                for (Long childId : allChildIds) {
                    List<Integer> orderNumsList = orgIdToOrderNumsMap.get(childId);
                    if (orderNumsList == null) {
                        continue;
                    }
                    for (Integer orderNums : orderNumsList) {
                        changeAndRefundMap.merge(parentOrgId, orderNums, Integer::sum);
                        totalOrderNumCount.updateAndGet(v -> v + orderNums);
                    }
                }
            }
        } else {
            // Outside the all-rows view every org is ranked on its own, without roll-up, and the
            // root org's own rows are skipped.
            commonFilter(filterData, rootOrg, changeAndRefundMap, totalOrderNumCount);
        }

        // Sorts by count, highest first, and keeps ten. The LinkedHashMap preserves that rank
        // order; keys are already unique, so the merge function never runs. Ties keep the source
        // map's iteration order.
        LinkedHashMap<Long, Integer> dataMap = changeAndRefundMap.entrySet().stream()
                .sorted(Map.Entry.<Long, Integer>comparingByValue().reversed())
                .limit(10)
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue, Integer::sum, LinkedHashMap::new));

        Set<Long> orgIdSet = dataMap.keySet();
        // Loads all ranked org names in one batch; an id with no loaded org is shown as "unknown".
        Map<Object, DynamicObject> orgIdMap = BusinessDataServiceHelper.loadFromCache(
                "bos_org",
                "name",
                new QFilter[]{new QFilter("id", "in", orgIdSet)});

        JSONArray changeAndRefundArray = new JSONArray();
        int rank = 0;
        JSONArray refundAndChangeTop3Array = new JSONArray();
        for (Map.Entry<Long, Integer> entry : dataMap.entrySet()) {
            JSONObject airData = new JSONObject();
            Long key = entry.getKey();
            DynamicObject org = orgIdMap.get(key);
            Integer orderNums = entry.getValue();

            rank++;
            airData.put("rank", rank);
            airData.put("deptName", org == null ? "unknown" : org.getString("name"));
            airData.put("orders", orderNums);
            // rate is the org's count divided by the distinct-tag total at 4 decimals, then times
            // 100 at 2 decimals: 3 of 40 gives 0.0750, shown as "7.50%". With a zero total it
            // stays "0", without a percent sign.
            String rate = "0";
            if (orgAndOrderNumCount.getOrDefault("all", 0) != 0) {
                rate = new BigDecimal(orderNums).divide(new BigDecimal(orgAndOrderNumCount.getOrDefault("all", 0)), 4, RoundingMode.HALF_UP).multiply(new BigDecimal(100)).setScale(2, RoundingMode.HALF_UP) + "%";
            }
            airData.put("rate", rate);

            // percentage is the share of the counted total, divided at only 2 decimals before
            // scaling, so 3 of 7 gives 0.43 and "43.00%".
            String percentage = "0%";
            if (totalOrderNumCount.get() != 0) {
                percentage = new BigDecimal(orderNums).divide(new BigDecimal(totalOrderNumCount.get()), 2, RoundingMode.HALF_UP).multiply(new BigDecimal(100)) + "%";
            }
            airData.put("percentage", percentage);
            changeAndRefundArray.add(airData);
        }

        JSONObject changeAndRefundJson = new JSONObject();
        changeAndRefundJson.put("top3", refundAndChangeTop3Array);
        changeAndRefundJson.put("others", changeAndRefundArray);
        return changeAndRefundJson;
    }

    /**
     * Adds each row's change/refund count to its own org id and to the running total. Org ids are
     * compared as strings with rootOrg, so the root org's rows are left out.
     */
    private static void commonFilter(List<SummaryModel> filterData, Long rootOrg, Map<Long, Integer> changeAndRefundMap, AtomicReference<Integer> totalOrderNumCount) {
        filterData.forEach(dynamicObject -> {
            String orgid = dynamicObject.getOrgId();
            if (orgid.equals(String.valueOf(rootOrg))) {
                return;
            }
            JSONObject jsonObject = JSONObject.parseObject(dynamicObject.getOtherSummary());
            JSONObject dataJson = jsonObject.getJSONObject(JSON_DEPT_RANK_CHANGEANDREFUND_KEY);
            Integer orderNums = dataJson.getInteger(JSON_CHANGEANDREFUNDORDERNUMS_KEY);
            changeAndRefundMap.merge(Long.valueOf(orgid), orderNums, Integer::sum);
            totalOrderNumCount.updateAndGet(v -> v + orderNums);
        });
    }

    /**
     * 平均折扣和平均提前预定天数
     *
     * @param filterData 数据
     * @param index      位数，平均折扣->8，平均提前预定->9
     * @param type       前端对应的key
     * @return JSONObject 当前维度统计数据
     */
    private JSONObject dealAverageDiscountAndBookInAdvancedData(List<SummaryModel> filterData, int index, String type, String orgType) {
        // Averages one '$'-separated field of each distinct order tag per org, keeps only orders
        // with status USED, UNUSED or CHANGED, and returns the top 10 via getReturnJson.
        Long rootOrg = Long.valueOf(getParam().get("rootOrg").toString());
        // Collects, per org id, the distinct order tags from every row whose otherSummary has
        // "orderNumsAndAmount". A tag listed in several rows of one org is therefore averaged
        // once. The sets are concurrent because the stream is parallel.
        Map<String, Set<String>> orgAndSummaryTagMap = filterData
                .parallelStream()
                .filter(obj -> {
                    JSONObject dataJson = JSONObject.parseObject(obj.getOtherSummary());
                    return dataJson != null && dataJson.containsKey("orderNumsAndAmount");
                })
                .collect(Collectors.groupingByConcurrent(SummaryModel::getOrgId,
                        Collector.of(
                                () -> Collections.newSetFromMap(new ConcurrentHashMap<>()),
                                (set, obj) -> {
                                    JSONObject dataJson = JSONObject.parseObject(obj.getOtherSummary());
                                    JSONArray jsonArray = dataJson.getJSONArray("orderNumsAndAmount");
                                    for (int i = 0; i < jsonArray.size(); i++) {
                                        set.add(jsonArray.getString(i));
                                    }
                                },
                                (set1, set2) -> {
                                    set1.addAll(set2);
                                    return set1;
                                }
                        )
                ));

        Map<String, Set<String>> finalData = new HashMap<>(16);

        // In the all-rows view, tags of every descendant are pooled under each direct child of the
        // root, as in dealChangeAndRefundData. A child with no data still gets an empty set, which
        // the zero-order check below then drops.
        if (ALL.getType().equals(orgType)) {
            Set<Long> directChildrenIds = OrgTreeService.getDirectChildrenIds(rootOrg);
            for (Long parentId : directChildrenIds) {
                // 获取某个直接下级ID的所有子辈ID集合
                List<Long> allChildIds = OrgTreeService.getAllChildIds(parentId);
                Set<String> sameParentData = new HashSet<>();
                for (Long childOrgId : allChildIds) {
                    Set<String> summaryTags = orgAndSummaryTagMap.get(String.valueOf(childOrgId));
                    if (summaryTags == null) {
                        continue;
                    }
                    sameParentData.addAll(summaryTags);
                }
                finalData.put(String.valueOf(parentId), sameParentData);
            }
        } else {
            finalData.putAll(orgAndSummaryTagMap);
        }

        List<Tuple<Long, BigDecimal>> averageDiscountList = new ArrayList<>(16);
        // Field 5 of a tag is its status; tags with any other status are neither counted nor
        // summed.
        List<String> ticketStatus = Arrays.asList("USED", "UNUSED", "CHANGED");
        for (Map.Entry<String, Set<String>> entry : finalData.entrySet()) {
            Set<String> value = entry.getValue();

            // The root org itself never appears in this ranking.
            if (entry.getKey().equals(String.valueOf(rootOrg))) {
                continue;
            }

            AtomicReference<BigDecimal> valueSum = new AtomicReference<>(BigDecimal.ZERO);
            AtomicInteger orderCount = new AtomicInteger(0);
            // Tags are summed in parallel, so the count and total are held in atomic containers.
            value.parallelStream()
                    .forEach(obj -> {
                        String[] split = obj.split("\\$");
                        // Tags that TripBoardsUtil.isIndexValid rejects for this index are
                        // ignored.
                        if (!TripBoardsUtil.isIndexValid(split, index)) {
                            return;
                        }
                        if (!ticketStatus.contains(split[5])) {
                            return;
                        }
                        orderCount.getAndIncrement();
                        // The chosen field must parse as a BigDecimal, or the BigDecimal
                        // constructor throws NumberFormatException.
                        String discount = split[index];
                        valueSum.updateAndGet(v -> v.add(new BigDecimal(discount)));
                    });

            // 没有有效订单的组织不参与排行
            if (orderCount.get() == 0) {
                continue;
            }

            // The average is rounded half-up to 2 places: tags with 0.75, 0.85 and 0.90 give 2.50
            // / 3 = 0.83.
            averageDiscountList.add(
                    new Tuple<>(
                            Long.parseLong(entry.getKey())
                            , orderCount.get() == 0 ? BigDecimal.ZERO : valueSum.get().divide(new BigDecimal(orderCount.get()), 2, RoundingMode.HALF_UP)));

        }

        return getReturnJson(averageDiscountList, type);
    }

    /**
     * Turns (org id, value) pairs into the ranked JSON. By default the highest values rank first
     * and are shown with a "%" suffix.
     */
    private static JSONObject getReturnJson(List<Tuple<Long, BigDecimal>> averageDiscountList, String key) {
        List<Tuple<Long, BigDecimal>> newDataList = averageDiscountList
                .stream()
                .sorted(Comparator.comparing(th -> th.item2, Comparator.reverseOrder()))
                .limit(10)
                .collect(Collectors.toList());

        String unit = "%";
        // Advance-days rank in ascending order, fewest days first, with no unit. Negative averages
        // are raised to zero only after ranking, so -1.5 still ranks first but is shown as "0.00".
        if ("bookinadvanceddays".equals(key)) {
            newDataList = averageDiscountList
                    .stream()
                    .sorted(Comparator.comparing(th -> th.item2))
                    .limit(10)
                    .collect(Collectors.toList());

            newDataList = newDataList
                    .stream()
                    .map(obj -> Tuple.create(obj.item1, obj.item2.compareTo(BigDecimal.ZERO) < 0 ? BigDecimal.ZERO : obj.item2))
                    .collect(Collectors.toList());

            unit = "";
        }

        // Org names are fetched in one batch for the ten kept ids; an unknown id is shown as
        // "unknown".
        Set<Long> orgIdSet = newDataList.stream().map(obj -> obj.item1).collect(Collectors.toSet());
        Map<Object, DynamicObject> orgIdMap = BusinessDataServiceHelper.loadFromCache(
                "bos_org",
                "name",
                new QFilter[]{new QFilter("id", "in", orgIdSet)});

        JSONArray dataArray = new JSONArray();
        int rank = 0;
        JSONArray refundAndChangeTop3Array = new JSONArray();
        for (Tuple<Long, BigDecimal> entry : newDataList) {
            JSONObject airData = new JSONObject();
            Long orgId = entry.item1;
            DynamicObject org = orgIdMap.get(orgId);

            rank++;
            airData.put("rank", rank);
            airData.put("deptName", org == null ? "unknown" : org.getString("name"));
            // The value is shown with 2 decimals plus the unit, for example 0.83 becomes "0.83%"
            // for discount.
            airData.put(key, entry.item2.setScale(2, RoundingMode.HALF_UP) + unit);

            dataArray.add(airData);
        }

        JSONObject returnJson = new JSONObject();
        returnJson.put("top3", refundAndChangeTop3Array);
        returnJson.put("others", dataArray);
        return returnJson;
    }

    /**
     * Counts, per org id, the distinct order tags whose field 6 is "O". Under "all" it stores the
     * number of distinct tags across every org, whatever their type or length.
     */
    private static Map<String, Integer> getOrgAndOrderCountMap(List<SummaryModel> filterData) {
        Map<String, List<SummaryModel>> orgGroup = filterData.stream().collect(Collectors.groupingBy(SummaryModel::getOrgId));

        Map<String, Integer> orgAndOrderNumCount = new HashMap<>(16);
        Set<String> tmpAll = new HashSet<>(16);

        for (Map.Entry<String, List<SummaryModel>> entry : orgGroup.entrySet()) {

            Set<String> allOrderSummaryTag = new HashSet<>(16);
            AtomicInteger orderNums = new AtomicInteger(0);
            for (SummaryModel summaryModel : entry.getValue()) {
                JSONObject jsonObject = JSONObject.parseObject(summaryModel.getOtherSummary());
                if (jsonObject != null && jsonObject.containsKey("orderNumsAndAmount")) {
                    // Values are turned into strings so that identical tags from several rows of
                    // one org collapse into one entry.
                    allOrderSummaryTag.addAll(new HashSet<>(jsonObject.getJSONArray("orderNumsAndAmount")
                            .stream()
                            .map(String::valueOf)
                            .collect(Collectors.toSet())));
                }
            }

            allOrderSummaryTag.parallelStream()
                    .forEach(obj -> {
                        String[] split = obj.split("\\$");
                        // Tags with fewer than 11 fields are not counted for the org, but they
                        // still count toward "all".
                        if (split.length < 11) {
                            return;
                        }
                        String orderType = split[6];
                        if ("O".equals(orderType)) {
                            orderNums.getAndAdd(1);
                        }
                    });
            orgAndOrderNumCount.put(entry.getKey(), orderNums.get());
            tmpAll.addAll(allOrderSummaryTag);
        }
        // "all" is written after the loop and can overwrite an org entry with the same id string;
        // with no rows it is 0.
        orgAndOrderNumCount.put("all", tmpAll.size());
        return orgAndOrderNumCount;
    }

    @Override
    public Object handleRequest(List<SummaryModel> filterData, List<SummaryModel> allData, IPageCache pageCache) {
        setPageCache(pageCache);
        finalDataDeal(filterData);
        return getDataResult();
    }

    @Override
    public Handle getNext() {
        return null;
    }
}
