/*
 * Helpers for travel reimbursement bills that turn consumption orders into expense detail rows
 * under trip entries. getOrderExpenseDetailContext has to run first: it caches exchange rates, the
 * company's trip expense items and trip-area org filters in an OrderExpenseDetailContext.
 * initMappingOrders then reads that context for one trip entry. dealMealOrderBill takes the meal
 * orders out of the order list, assigns each one to a trip entry by city and date, and calls
 * initMappingOrders for each entry. setHeadIsCurrency flags the bill header when its rows use more
 * than one currency.
 */
package kd.fi.er.business.invoicecloud.v2.util;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.er.business.servicehelper.CommonServiceHelper;
import kd.fi.er.business.servicehelper.TripReimburseServiceHelper;
import kd.fi.er.business.trip.context.OrderExpenseDetailContext;
import kd.fi.er.business.trip.context.data.ExchangeRateDataKey;
import kd.fi.er.business.trip.context.data.ExchangeRateDataObject;
import kd.fi.er.business.trip.context.data.ExchangeRates;
import kd.fi.er.business.trip.context.data.TripItemDataKey;
import kd.fi.er.business.trip.context.data.TripItemDataObject;
import kd.fi.er.business.trip.context.data.TripItems;
import kd.fi.er.business.trip.dailybiz.CardGridReimCreateOrderEntrysUtil;
import kd.fi.er.business.trip.dailybiz.TripBusinessRelatDailyBusinessUtil;
import kd.fi.er.business.trip.dailybiz.TripReimCreateOrderEntrysUtil;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErStdConfig;

import org.apache.commons.lang3.StringUtils;

public class AutoMatchOrderUtils {



    /**
     * Collects the distinct currency pks of the header and of every expense row under every trip
     * entry. For example, header currency 1 and rows in 1 and 2 give the set {1, 2}, size 2, so
     * iscurrency is set true. It never sets the flag back to false, and null pks are ignored.
     */
    public static void setHeadIsCurrency(DynamicObject targetBill, DynamicObjectCollection targetTripEntrys) {
        Set currencySet = new HashSet<>();
        Long headCurrencyId = ErCommonUtils.getPk(targetBill.getDynamicObject("currency"));
        if (null != headCurrencyId) {
            currencySet.add(headCurrencyId);
        }

        for (DynamicObject entry : targetTripEntrys) {
            DynamicObjectCollection entryentity = entry.getDynamicObjectCollection("entryentity");
            for (DynamicObject dynamicObject : entryentity) {
                Long curryid = ErCommonUtils.getPk(dynamicObject.get("entrycurrency"));
                if (null != curryid) {
                    currencySet.add(curryid);
                }
            }
        }

        if (currencySet.size() > 1) {
            //表头设置为多币种
            targetBill.set("iscurrency", Boolean.TRUE);
        }
    }

    /**
     * Does nothing when there are no orders. Meal orders (form er_mealbill) are taken out of the
     * caller's tripOrders, so the caller goes on to handle only the other orders.
     */
    public static void dealMealOrderBill(DynamicObject targetBill,List<DynamicObject> tripOrders, DynamicObjectCollection targetTripEntrys, OrderExpenseDetailContext orderExpenseDetailContext) {
        if (CollectionUtils.isEmpty(tripOrders)) {
            return;
        }
        List<DynamicObject> mealOrderBills = Lists.newArrayListWithCapacity(16);
        //1.过滤出餐补订单
        for (DynamicObject orderBill : tripOrders) {
            String orderFormId = orderBill.getDynamicObjectType().getName();
            if (!StringUtils.equalsIgnoreCase(orderFormId, "er_mealbill")) {
                continue;
            }
            mealOrderBills.add(orderBill);
        }
        tripOrders.removeAll(mealOrderBills);


        //2.先匹配城市名称，在匹配出差日期
        Map<Long, List<DynamicObject>> entryAndOrderBillMap = new HashMap<>(16);
        //新增一个没有匹配上的数据
        List<DynamicObject> notFitBills = Lists.newArrayListWithCapacity(16);
        // For each meal order the match order is city and date first, then city only, then date
        // only. Orders that match no entry are all attached to the first trip entry.
        for (DynamicObject mealOrderBill : mealOrderBills) {
            Map<String, Long> allMatchMap = new HashMap<>(2);
            Map<String, Long> cityMatchMap = new HashMap<>(2);
            Map<String, Long> dateMatchMap = new HashMap<>(2);

            Date happendDate = mealOrderBill.getDate("happenddate");
            String mealCityName = mealOrderBill.getString("mealcityname");
            String orderNum = mealOrderBill.getString("ordernum");
            for (DynamicObject targetTripEntry : targetTripEntrys) {
                DynamicObject toCity = (DynamicObject) targetTripEntry.get("to");
                // With no destination city the name stays empty. judgeCity then matches only when
                // the meal city name is empty too, since an empty string never equals null.
                String toCityName ="";
                //如果填写了城市
                if (toCity != null){
                    toCityName = toCity.getLocaleString("name").getLocaleValue();
                }

                Date startDate = targetTripEntry.getDate("startdate");
                Date endDate = targetTripEntry.getDate("enddate");
                // The source id serves as the grouping key and is later used to find the trip
                // entry again.
                Long pk = targetTripEntry.getLong("tripentrysourceid");
                boolean fitCity = judgeCity(mealCityName, toCityName);
                boolean fitDate = judgeDate(startDate, endDate, happendDate);
                // 城市和日期都匹配上
                if (fitCity && fitDate) {
                    allMatchMap.put(orderNum, pk);
                    // The first entry that fits both city and date wins, and later entries are not
                    // checked.
                    break;
                }
                if (fitCity) {
                    cityMatchMap.put(orderNum, pk);
                    // Skipping the date test keeps a city match from also being recorded as a
                    // date-only match. Because put overwrites, the last entry that matches on city
                    // only (or on date only) is kept.
                    continue;
                }

                if (fitDate) {
                    dateMatchMap.put(orderNum, pk);
                }
            }
            // Each map holds at most this order's number, so the containsKey checks simply choose
            // the best kind of match found.
            if (allMatchMap.containsKey(orderNum)) {
                putDataToMap(allMatchMap.get(orderNum), mealOrderBill, entryAndOrderBillMap);
            } else if (cityMatchMap.containsKey(orderNum)) {
                putDataToMap(cityMatchMap.get(orderNum), mealOrderBill, entryAndOrderBillMap);
            } else if (dateMatchMap.containsKey(orderNum)) {
                putDataToMap(dateMatchMap.get(orderNum), mealOrderBill, entryAndOrderBillMap);
            } else {
                //单子没有匹配上，记录下来
                notFitBills.add(mealOrderBill);
            }
        }
        //初始化没有匹配上的订单
        if (CollectionUtils.isNotEmpty(notFitBills)) {
            //生成费用明细
            initMappingOrders(targetBill, targetTripEntrys.get(0), notFitBills, orderExpenseDetailContext);
        }

        Set<Map.Entry<Long, List<DynamicObject>>> entries = entryAndOrderBillMap.entrySet();
        //生成费用明细

        for (Map.Entry<Long, List<DynamicObject>> entry : entries) {
            Long pk = entry.getKey();
            // Finds the first trip entry with that source id. If two entries share a source id,
            // the first one gets all the grouped orders.
            DynamicObject tripEntry = targetTripEntrys.stream().filter(dynamicObject -> Objects.equals(dynamicObject.getLong("tripentrysourceid"), pk)).findFirst().get();
            initMappingOrders(targetBill, tripEntry, entryAndOrderBillMap.get(pk), orderExpenseDetailContext );
        }
    }

    /**
     * 将订单信息匹配到报销单上的费用明细中
     */
    public static void initMappingOrders(final DynamicObject targetBill,
                                         DynamicObject targetTripEntry, List<DynamicObject> tripOrders, OrderExpenseDetailContext orderExpenseDetailContext) {

        // Returns when there are no orders or the bill's company has no pk. Orders with a currency
        // are grouped by currency, then by service type, date and station. Each group lands in an
        // existing or new expense row for its expense item and currency. Orders that bind
        // successfully are removed from the caller's tripOrders, so the list afterwards holds only
        // unbound orders and those with no currency.
        if (tripOrders == null || tripOrders.isEmpty()) return;

        // 目标公司
        DynamicObject company = targetBill.getDynamicObject("company");
        Long companyId = ErCommonUtils.getPk(company);
        if( companyId == null )return ;

        // 费用明细
        DynamicObjectCollection entryentitys = targetTripEntry.getDynamicObjectCollection("entryentity");

        //费用明细按照支出项目，币种分组的map
        Map<String, DynamicObject> entryentityMap = new HashMap<>(entryentitys.size());
        for (DynamicObject entryentity : entryentitys) {
            Long expenseitemId = ErCommonUtils.getPk(entryentity.get("expenseitem_id"));
            Long entrycurrencyId = ErCommonUtils.getPk(entryentity.get("entrycurrency_id"));
            // The key joins expense item pk and currency pk, for example 101 and 1 give "101_1",
            // and a null pk appears as "null". putIfAbsent keeps the first row when two rows share
            // a key.
            String key = expenseitemId + "_" + entrycurrencyId;
            entryentityMap.putIfAbsent(key, entryentity);
        }
        // 订单明细
        DynamicObjectCollection orderEntry = targetBill.getDynamicObjectCollection("orderentry");

        // Orders with a null currency are left out of every group, so they are never bound and
        // stay in tripOrders.
        Map<String, List<DynamicObject>> currencyOrderMap =
                tripOrders.stream().filter(v -> null != v.get("currency")).collect(Collectors.groupingBy(v -> v.getString("currency"),
                        Collectors.mapping(v -> v, Collectors.toList())));


        // Both station and daily-control lookups happen only when travel daily control is
        // configured; otherwise both flags are false and grouping ignores station and date.
        boolean existStationItem = ErStdConfig.isTravelDailyControlled()
                && TripBusinessRelatDailyBusinessUtil.existStationOrderTripItem(companyId);
        boolean existDailyCtrlItem = ErStdConfig.isTravelDailyControlled()
                && TripBusinessRelatDailyBusinessUtil.existDailyCtrlTripItem(companyId);

        //按币种分组处理订单
        for (List<DynamicObject> value : currencyOrderMap.values()) {

            Map<CardGridReimCreateOrderEntrysUtil.OrderGroupKey, List<DynamicObject>> operationtypeOrderMap = CardGridReimCreateOrderEntrysUtil.groupByServicetypeAndDateAndStation(value, existStationItem, existDailyCtrlItem);


            for (Map.Entry<CardGridReimCreateOrderEntrysUtil.OrderGroupKey, List<DynamicObject>> entry : operationtypeOrderMap.entrySet()) {

                CardGridReimCreateOrderEntrysUtil.OrderGroupKey groupKey = entry.getKey();
                List<DynamicObject> dynamicObjectList = entry.getValue();
                // All orders in a group share a currency because of the outer grouping, so the
                // first order supplies the currency and operation type for the whole group.
                DynamicObject firstOrder = dynamicObjectList.get(0);
                String operationtype = firstOrder.getString("operationtype");
                boolean tripstation = groupKey.isStationOrder();
                // The group is treated as per-date when its key holds a daily-control date.
                boolean byDate = StringUtils.isNotEmpty(groupKey.getDateIfDailyCtrl());
                Long currencyId = ErCommonUtils.getPk(firstOrder.get("currency"));
                TripItemDataKey tripItemDataKey = new TripItemDataKey(operationtype, companyId);
                // 支出项目
                DynamicObject tripItem = orderExpenseDetailContext.getTripItems().get(tripItemDataKey, existStationItem, existDailyCtrlItem, tripstation, byDate);
                //费用明细无当前支出项目 则新增一条
                Long expenseitemId = ErCommonUtils.getPk(tripItem);
                // Built in the same format as the index key above, so a group reuses an expense
                // row that existed before this call and shares its expense item and currency.
                String key = expenseitemId + "_" + currencyId;

                //检查费用明细是否已经有按同一个支出项目+币种合并生成过的明细
                DynamicObject oldentryentity = entryentityMap.get(key);
                DynamicObject entryentity;
                if (null != oldentryentity) {
                    entryentity = oldentryentity;
                } else {
                    entryentity = entryentitys.addNew();
                }

                //生成消费明细
                List<DynamicObject> successInitOrderBills = CardGridReimCreateOrderEntrysUtil.initOrderEntrys(targetBill,
                        targetTripEntry, entryentity, orderEntry, dynamicObjectList, false, orderExpenseDetailContext, null);

                //如果本轮消费订单绑定成功，删除一次性全部消费绑定成功的订单
                if (!successInitOrderBills.isEmpty()) {
                    //满足条件从入参列表里删除
                    tripOrders.removeAll(successInitOrderBills);
                }
            }
        }
        //重新调整费用明细上绑定的单据
        TripReimCreateOrderEntrysUtil.adjuestExpenseDetailOrder(entryentitys);

        // Runs after the rows have been adjusted, so the trip entry is updated from its final set
        // of expense rows.
        TripReimburseServiceHelper.updateTripEntryAmountNew(targetTripEntry);
    }



    /**
     * The three build steps fill separate parts of the context. Exchange rates are filled only
     * when both the order list and the bill are present. Trip items are set only when the lookup
     * returns an array, and the trip-area filters only when the bill is present.
     */
    public static OrderExpenseDetailContext getOrderExpenseDetailContext(DynamicObject targetBill, List<DynamicObject> notReimbursedOrderList) {
        OrderExpenseDetailContext orderExpenseDetailContext = new OrderExpenseDetailContext();

        buildExchangeRates(orderExpenseDetailContext, notReimbursedOrderList, targetBill);
        buildTripItems(orderExpenseDetailContext, targetBill);
        //带入差旅地区数据的组织范围
        buildTripareaOrgCtrlFilter(orderExpenseDetailContext, targetBill);
        return orderExpenseDetailContext;
    }



    /**
     * 构造汇率信息
     */
    private static void buildExchangeRates(OrderExpenseDetailContext orderExpenseDetailContext, List<DynamicObject> orderList, DynamicObject targetBill) {
        if (null == orderList || orderList.isEmpty() || null == targetBill) {
            return;
        }
        DynamicObject company = targetBill.getDynamicObject("company");
        // A missing company, currency or cost company becomes 0 in the cache key, and a missing
        // bizdate becomes the current time. The rate service itself still receives the raw cost
        // company object and the raw, possibly null, bizdate.
        Long companyId = company == null ? Long.valueOf(0L) : ErCommonUtils.getPk(company);
        Object tripReimCurrency = targetBill.getDynamicObject("currency");
        Long tripReimCurrencyId = tripReimCurrency == null ? Long.valueOf(0L) : ErCommonUtils.getPk(tripReimCurrency);
        Object bizDate = targetBill.get("bizdate");
        Date bizDateDate = bizDate == null ? new Date() : (Date) bizDate;

        ExchangeRates exchangeRates = orderExpenseDetailContext.getExchangeRates();
        for (DynamicObject order : orderList) {
            Object orderCurrency = order.get("currency");
            Long orderCurrencyId = orderCurrency == null ? Long.valueOf(0L) : ErCommonUtils.getPk(orderCurrency);
            Object costCompany = order.get("expcommitcomnum");
            Long costCompanyId = costCompany == null ? Long.valueOf(0L) : ErCommonUtils.getPk(costCompany);
            ExchangeRateDataKey exchangeRateDataKey = new ExchangeRateDataKey(companyId, costCompanyId, orderCurrencyId, tripReimCurrencyId, bizDateDate);
            // Rates are looked up once per distinct key, so orders that share company, cost
            // company, currency and date reuse the cached rate.
            if (!exchangeRates.exist(exchangeRateDataKey)) {
                Map<String, Object> exchangeMap = CommonServiceHelper.getExchangeRateFromSysParams(
                        companyId, costCompany, orderCurrencyId, tripReimCurrencyId, bizDate);
                ExchangeRateDataObject exchangeRateDataObject =
                        new ExchangeRateDataObject(exchangeRateDataKey, exchangeMap);
                exchangeRates.put(exchangeRateDataObject);
            }

        }
    }

    private static void buildTripItems(OrderExpenseDetailContext orderExpenseDetailContext, DynamicObject targetBill) {
        if (null == targetBill) {
            return;
        }
        DynamicObject company = targetBill.getDynamicObject("company");
        Long companyId = company == null ? Long.valueOf(0L) : ErCommonUtils.getPk(company);

        DynamicObject[] tripItemDyObjs = TripBusinessRelatDailyBusinessUtil.getExpenseitemByOrder(companyId);
        if (tripItemDyObjs != null) {
            List<TripItemDataObject> tripItemlist = new ArrayList<>(tripItemDyObjs.length);
            for (DynamicObject tripItem : tripItemDyObjs) {
                String operationType = tripItem.getString("operationtype");
                // operationtype is a comma-separated list: "1,2" gives {"1","2"}, and a null value
                // gives {""}.
                operationType = operationType == null ? "" : operationType;
                HashSet<String> operationTypeSet = new HashSet<>();
                Collections.addAll(operationTypeSet, operationType.split(","));
                TripItemDataObject tripItemDataObject = new TripItemDataObject(operationTypeSet, tripItem);
                tripItemlist.add(tripItemDataObject);
            }
            Map<Long, List<TripItemDataObject>> orgTripItemMap = new HashMap<>();
            // The trip items map only ever holds the bill's company as its key.
            orgTripItemMap.put(companyId, tripItemlist);
            TripItems tripItems = new TripItems(orgTripItemMap);
            orderExpenseDetailContext.setTripItems(tripItems);
        }
    }

    /**
     * 带入差旅地区数据的组织范围
     */
    private static void buildTripareaOrgCtrlFilter(OrderExpenseDetailContext orderExpenseDetailContext, DynamicObject targetBill) {
        if (null == targetBill) {
            return;
        }
        DynamicObject company = targetBill.getDynamicObject("company");
        Long companyId = company == null ? Long.valueOf(0L) : ErCommonUtils.getPk(company);

        String orgType = ErCommonUtils.getTripAreaOrgType();
        DynamicObject areaUseOrg = targetBill.getDynamicObject(orgType);
        Long areaUseOrgId = areaUseOrg == null ? Long.valueOf(0L) : ErCommonUtils.getPk(areaUseOrg);

        Map<Long, QFilter> tripAreaOrgCtrlFilterMap = new HashMap<>();
        // When the company and the area-use org are the same, which includes both being missing
        // and becoming 0, one filter is stored. Otherwise a separate filter is stored under each
        // id.
        if (Long.compare(companyId, areaUseOrgId) == 0) {
            QFilter baseFilter = BaseDataServiceHelper.getBaseDataProFilter("er_triparea", companyId, "id");
            tripAreaOrgCtrlFilterMap.put(companyId, baseFilter);
        } else {
            QFilter companyIdBaseFilter = BaseDataServiceHelper
                    .getBaseDataProFilter("er_triparea", companyId, "id");
            QFilter areaUseOrgIdBaseFilter = BaseDataServiceHelper
                    .getBaseDataProFilter("er_triparea", areaUseOrgId, "id");
            tripAreaOrgCtrlFilterMap.put(companyId, companyIdBaseFilter);
            tripAreaOrgCtrlFilterMap.put(areaUseOrgId, areaUseOrgIdBaseFilter);
        }
        orderExpenseDetailContext.setTripAreaOrgCtrlFilterMap(tripAreaOrgCtrlFilterMap);
    }


    /**
     * 将单据放入map中
     */
    private static void putDataToMap(final Long pk, DynamicObject mealOrderBill, Map<Long, List<DynamicObject>> entryAndOrderBillMap) {
        // Starts a new list the first time an entry pk is seen; after that the order is added to
        // the existing list.
        if (!entryAndOrderBillMap.containsKey(pk)) {
            List<DynamicObject> bills = Lists.newArrayListWithCapacity(16);
            bills.add(mealOrderBill);
            entryAndOrderBillMap.put(pk, bills);
            return;
        }

        List<DynamicObject> dynamicObjects = entryAndOrderBillMap.get(pk);
        dynamicObjects.add(mealOrderBill);
        entryAndOrderBillMap.put(pk, dynamicObjects);
    }

    /**
     * 判断日期是否符合
     */
    private static boolean judgeDate(Date startDate, Date endDate, Date happendDate) {
        // Both bounds are inclusive, so an order dated exactly at the trip's start or end time
        // counts as a date match.
        return !happendDate.after(endDate) && !happendDate.before(startDate);
    }


    /**
     * 判断城市是否符合
     */
    private static boolean judgeCity(String mealCityName, String toCityName) {
        // Drops exactly one trailing character when the name ends in a suffix, so "北京市" becomes
        // "北京" and equals a destination named "北京".
        if (judgeCityName(mealCityName)) {
            mealCityName = mealCityName.substring(0, mealCityName.length() - 1);
        }
        if (judgeCityName(toCityName)) {
            toCityName = toCityName.substring(0, toCityName.length() - 1);
        }
        return StringUtils.equals(mealCityName, toCityName);
    }

    /**
     * 判断城市是否有后缀
     */
    private static boolean judgeCityName(String cityName) {
        // The suffixes are loaded through ResManager, so the matched text follows the resource
        // entries. A null name has no suffix.
        return null != cityName && (cityName.endsWith(ResManager.loadKDString("市", "CitySuffix_0", "fi-er-business",
                new Object[0])) || cityName.endsWith(ResManager.loadKDString("区", "CitySuffix_1", "fi-er-business",
                new Object[0])) || cityName.endsWith(ResManager.loadKDString("县", "CitySuffix_2", "fi-er-business",
                new Object[0])) || cityName.endsWith(ResManager.loadKDString("自治区", "CitySuffix_3", "fi-er-business",
                new Object[0])));
    }

}
