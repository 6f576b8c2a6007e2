/*
 * Turns travel orders (plane, hotel, vehicle, train and meal bills) into expense-detail rows in
 * the "entryentity" collection of one trip entry on a reimbursement or application bill. The entry
 * point is initOrderEntrys. It drops orders that company parameters or traveler rules exclude. For
 * each remaining order, fillTripOrderMonthEntry builds or reuses a row with amounts, taxes, rates
 * and trip data, and fillInvoiceHeadEntry may add an invoice row. fillservicefee then moves
 * service fees into merged service-fee rows, and the rows are re-sorted and given cities and
 * travel areas. Tax figures come from getInvoiceInfoByOperation and calculateInvoiceSet, using tax
 * = amount × rate / (1 + rate), rounded to two places. Invoice settings and expense items are
 * memoised in ActionLocalCache under keys that include the request trace id.
 */
package kd.fi.er.business.trip.dailybiz;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.ComboProp;
import kd.bos.exception.KDBizException;
import kd.bos.extplugin.PluginProxy;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.er.business.invoicecloud.ItemFrom;
import kd.fi.er.business.invoicecloud.v2.seatstd.TripVhcStdChangeUtils;
import kd.fi.er.business.reimamountctl.utils.QuotaCtrlUtil;
import kd.fi.er.business.servicehelper.CommonServiceHelper;
import kd.fi.er.business.servicehelper.TripReimburseServiceHelper;
import kd.fi.er.business.servicehelper.invoice.GenerateInvoicerAssistant;
import kd.fi.er.business.servicehelper.invoice.Serviceitem;
import kd.fi.er.business.trip.context.OrderExpenseDetailContext;
import kd.fi.er.business.trip.context.data.ExchangeRateDataKey;
import kd.fi.er.business.trip.context.data.ExchangeRates;
import kd.fi.er.business.trip.context.data.TripItemDataKey;
import kd.fi.er.business.trip.model.AbstractOrderModel;
import kd.fi.er.business.trip.model.ServiceFeeGroup;
import kd.fi.er.business.trip.util.TripCityUtil;
import kd.fi.er.business.trip.util.TripCommonUtil;
import kd.fi.er.business.trip.util.TripSyncConfigUtil;
import kd.fi.er.business.tripstd.service.IErTripStdControlService;
import kd.fi.er.business.tripstd.service.IErTripStdService;
import kd.fi.er.business.tripstd.service.imp.ErTripStdControlServiceImpl;
import kd.fi.er.business.tripstd.service.imp.ErTripStdServiceImp;
import kd.fi.er.business.utils.ActionLocalCache;
import kd.fi.er.business.utils.AmountUtils;
import kd.fi.er.business.utils.BillRelateUtils;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErEntityTypeUtils;
import kd.fi.er.business.utils.SystemParamterUtil;
import kd.fi.er.business.utils.TripHighSeasonStandardUtil;
import kd.fi.er.business.utils.TripOrderUtil;
import kd.sdk.annotation.SdkDeprecated;
import kd.sdk.fi.er.extpoint.trip.ITripOrderUpdateReimService;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.ObjectUtils;

/**
 * @description：差旅报销单及申请单新增订单时生成费用明细分录
 */
public class TripReimCreateOrderEntrysUtil {

    /**
     * Expense-item "attribute" values compared as strings. Items with one of these values get
     * controlmethod from the trip-standard control level and a high-season calculation in
     * fillTripOrderMonthEntry.
     */
    public static final String[] ACCD_ALLOWANCE_ATTRIBUTE = {"5", "1"};

    /**
     * Attribute values that take controlmethod from the vehicle-standard control level. They are
     * checked only after ACCD_ALLOWANCE_ATTRIBUTE fails to match, so a value in both arrays would
     * get the trip-standard level.
     */
    public static final String[] VEHIC_ATTRIBUTE = {"2","4", "7"};

    /**公共缓存标识*/
    public static final String TRIPEXPENSEITEM_DYNAMIC_OBJECT_MAP ="kd.fi.er.business.trip.dailybiz.TripReimCreateOrderEntrysUtil.TRIPEXPENSEITEM_DYNAMIC_OBJECT_MAP";

    /**公共缓存标识*/
    public static final String INVOICESETTING_DYNAMIC_OBJECT_MAP ="kd.fi.er.business.trip.dailybiz.TripReimCreateOrderEntrysUtil.INVOICESETTING_DYNAMIC_OBJECT_MAP";

    private static final Log logger = LogFactory.getLog(TripReimCreateOrderEntrysUtil.class);

    /**
     * Legacy overload with no OrderExpenseDetailContext. Exchange rates, trip items and travel
     * areas are then queried per order, not read from preloaded data.
     */
    @Deprecated
    public static List<DynamicObject> initOrderEntrys(DynamicObject targetBill, DynamicObject targetTripEntry, Set<Long> travelerIdSet, List<DynamicObject> tripOrders, boolean isShowInvoiceEntry, Map<String, Object> existMontrhEntryMap, DynamicObject reqBill) {
        // Forwards pullTravelOrders as false and a null context to the overload that takes a
        // context.
        return initOrderEntrys(targetBill, targetTripEntry, travelerIdSet, tripOrders, isShowInvoiceEntry, false, existMontrhEntryMap, reqBill, null);
    }

    /**
     * Same as the legacy overload but keeps the caller's preloaded context, so rate and trip-item
     * lookups use its maps.
     */
    @SdkDeprecated
    public static List<DynamicObject> initOrderEntrys(DynamicObject targetBill, DynamicObject targetTripEntry, Set<Long> travelerIdSet, List<DynamicObject> tripOrders, boolean isShowInvoiceEntry, Map<String, Object> existMontrhEntryMap, DynamicObject reqBill, OrderExpenseDetailContext orderExpenseDetailContext) {
        return initOrderEntrys(targetBill, targetTripEntry, travelerIdSet, tripOrders, isShowInvoiceEntry, false, existMontrhEntryMap, reqBill, orderExpenseDetailContext);
    }

    /**
     * Delegates with an empty formId. Because aboutOrder passes formId to dealOrderBillDetailMsg,
     * and an empty value is not one of the two grid form ids, rows built through this path get no
     * dates or cities from the order there.
     */
    public static List<DynamicObject> initOrderEntrys(DynamicObject targetBill, DynamicObject targetTripEntry, Set<Long> travelerIdSet, List<DynamicObject> tripOrders, boolean isShowInvoiceEntry, boolean pullTravelOrders, Map<String, Object> existMontrhEntryMap, DynamicObject reqBill, OrderExpenseDetailContext orderExpenseDetailContext){
        return initOrderEntrys(targetBill, targetTripEntry, travelerIdSet, tripOrders, isShowInvoiceEntry, pullTravelOrders, existMontrhEntryMap, reqBill, "", orderExpenseDetailContext);
    }

    /**
     * 服务费拆分到单独的分录
     * @param orderExpenseDetailContext
     */
    public static void fillservicefee(DynamicObject targetBill, DynamicObject targetTripEntry, List<DynamicObject> orderbills,
                                      Boolean pulltravelorder,Boolean isadd, OrderExpenseDetailContext orderExpenseDetailContext) {
        // Runs in three phases. First it returns early when service-fee splitting is off for the
        // company or no trip item of operation type G exists. Then it scans the detail rows, pools
        // each linked order's service fee into groups and reduces the source row's amounts.
        // Finally generateServiceFeeEntries turns the groups into rows.
        Long companyId = ServiceFeeProcessor.getCompanyId(targetBill);
        //检查是否启用服务费
        if(!ServiceFeeProcessor.isServiceFeeEnabled(companyId)) {
            logger.info("商旅集成，服务费未拆分 companyId={}", companyId);
            return;
        }
        //检查是否有服务费类型差旅项目
        DynamicObject tripItem = TripBusinessRelatDailyBusinessUtil.getExpenseitemByOrder(AbstractOrderModel.OperationType.G.getKey(), companyId);
        if(tripItem == null) {
            logger.info("商旅集成，无服务费类型差旅项目 {}", companyId);
            return;
        }
        DynamicObjectCollection entrys = targetTripEntry.getDynamicObjectCollection("entryentity");
        // Order numbers already carried by service-fee rows. Orders in this list are skipped, so
        // calling this method again on the same trip entry does not split one fee twice.
        List<String> existingServiceOrderNums = ServiceFeeProcessor.collectExistingServiceOrderNums(entrys);
        // Several order bills may share one order number. All of them are applied to the detail
        // row carrying that number, and each adds its own fee to a group.
        Map<String,List<DynamicObject>> orderListMap = orderbills.stream().collect(Collectors.groupingBy(x -> x.getString("ordernum")));
        // Only these forms are processed. getInvoiceInfoByOperation throws KDBizException for any
        // other form id, so this filter also keeps that exception away.
        List<String> supportedFormIds = Arrays.asList("er_planebill", "er_hotelbill", "er_vehiclebill", "er_trainbill", "er_mealbill");
        // LinkedHashMap keeps the group keys in first-seen order, so the generated service-fee
        // rows follow the order in which detail rows were scanned.
        Map<String, List<ServiceFeeGroup>> serviceFeeGroups = new LinkedHashMap<>();
        // 是否允许抵扣
        boolean isDeductible = false;
        // 是否行程单-是否允许抵扣规则按月初始化
        int reimburseOffset = SystemParamterUtil.getloancheckparam(companyId, "getreimbursemonthlyoffset");
        for (DynamicObject entry : entrys) {
            String orderNum = entry.getString("ordernum");
            if (StringUtils.isEmpty(orderNum)) {
                continue;
            }
            List<DynamicObject> orderList = orderListMap.get(orderNum);
            if (orderList == null || orderList.isEmpty()){
                continue;
            }
            //服务费分录本身不再处理
            Long id = Optional.ofNullable(entry.getDynamicObject("expenseitem")).map(x -> x.getLong("id")).orElse(0L);
            // 使用本地缓存
            DynamicObject tripExpenseItem = (DynamicObject) ActionLocalCache.get().get(TRIPEXPENSEITEM_DYNAMIC_OBJECT_MAP,id + RequestContext.get().getTraceId(),  () -> {
                return BusinessDataServiceHelper.loadSingleFromCache(id,  "er_tripexpenseitem");
            });
            // The expense item is loaded through ActionLocalCache under id plus trace id, so each
            // id is read once per request. A row with no item gives id 0, which is still looked up
            // and normally yields null, so such rows are processed as ordinary rows.
            if (tripExpenseItem!=null && tripExpenseItem.getString("operationtype").contains(AbstractOrderModel.OperationType.G.getKey())) {
                continue;
            }
            for (DynamicObject orderBill : orderList) {
                //已有服务费分录的订单不处理
                if (existingServiceOrderNums.contains(orderBill.getString("ordernum"))) {
                    continue;
                }
                // The order-number check just above skips orders already split. Here the form id
                // is read from the bill's entity type name and must be one of the five supported
                // forms.
                String orderFormId = orderBill.getDynamicObjectType().getName();
                if (!supportedFormIds.contains(orderFormId)) {
                    continue;
                }
                String server = orderBill.getString("server");
                DynamicObject expCommitComObj = orderBill.getDynamicObject("expcommitcomnum");
                String expCommitComNum = expCommitComObj == null ? "" : expCommitComObj.getString("name");
                // Settings come from the per-request cache keyed by order number. The first
                // computation of that order's map is reused even if it ran with other arguments. A
                // null map skips the order.
                Map<String, Object> invoiceSetMap = getInvoiceInfoByOperation(orderBill, server, null,targetBill);
                if (invoiceSetMap == null) {
                    continue;
                }
                //获取服务费
                BigDecimal serviceFee = orderBill.getBigDecimal("servicefee");
                // The service deduction rate is a fraction, such as 0.06. It is part of the
                // grouping key, and generateServiceFeeEntries multiplies it by 100 for the row's
                // taxrate, giving 6.
                BigDecimal serviceDeductRate = (BigDecimal) invoiceSetMap.getOrDefault("serviceDeductrate", BigDecimal.ZERO);
                BigDecimal serviceAmountTax = (BigDecimal) invoiceSetMap.getOrDefault("serviceamounttax", BigDecimal.ZERO);
                // isDeductible latches to true once any order's settings are deductible while the
                // monthly-offset parameter is 1. It cannot become true under any other parameter
                // value.
                if (((Boolean) invoiceSetMap.getOrDefault("isdeductible", false)) && reimburseOffset == 1) {
                    isDeductible = true;
                }
                // Precision comes from the source row's entryamount field. Only the first order of
                // a group stores it, and it is used when that group's total is converted.
                int precision = AmountUtils.getAmountFieldPrecision(entry,"entryamount");

                // An order without a currency records -1 as the group currency id.
                Long currencyId = orderBill.get("currency") == null? Long.valueOf(-1L) :ErCommonUtils.getPk(orderBill.get("currency"));
                // When the returned map lacks keys, the quote type defaults to "0" and the rate to
                // 1, so the converted amount is computed with a neutral rate.
                Map<String, Object> exchangeMap = ServiceFeeProcessor.resolveExchangeRate(companyId, orderBill, targetBill, orderExpenseDetailContext);
                String quoteType = (String) exchangeMap.getOrDefault("quoteType", "0");
                BigDecimal exchangeRate = (BigDecimal) exchangeMap.getOrDefault("exchangeRate", BigDecimal.ONE);
                // The key pools orders by provider, cost-company name and service deduction rate.
                // Two orders from provider P1 and company C at 0.06 share the key "P1,C,0.06" and
                // their fees add up in one group.
                String key = server + "," + expCommitComNum + "," + serviceDeductRate;

                // Each key holds a list because ServiceFeeGroup.addOrder may return a different
                // group instead of absorbing the order. A key can therefore yield several
                // service-fee rows.
                List<ServiceFeeGroup> groupList = serviceFeeGroups.computeIfAbsent(key, k -> new ArrayList<>());
                if (groupList.isEmpty()) {
                    ServiceFeeGroup g = new ServiceFeeGroup();
                    g.setKey(key);
                    g.setServer(server);
                    g.setExpCommitComNum(expCommitComNum);
                    g.setServiceDeductRate(serviceDeductRate.toString());
                    g.setPrecision(precision);
                    g.setCurrencyId(currencyId);
                    g.setQuoteType(quoteType);
                    g.setExchangeRate(exchangeRate);
                    g.setExpCommitComObj(expCommitComObj);
                    g.setExpCommitDepObj(orderBill.getDynamicObject("expcommitdepnum"));
                    // "SERVICE" is the per-item deductible flag that calculateInvoiceSet stores
                    // for the service-fee setting. It decides the row's offset when the
                    // monthly-offset parameter is 1.
                    g.setServiceDeductible((Boolean) invoiceSetMap.getOrDefault("SERVICE", false));
                    g.setOrderBill(orderBill);
                    // Hotel groups keep the stay dates of the order that opened the group.
                    // generateServiceFeeEntries later writes them to the row's trip dates.
                    if ("er_hotelbill".equals(orderFormId)) {
                        g.setCheckInDate(orderBill.getDate("checkindate"));
                        g.setCheckOutDate(orderBill.getDate("checkoutdate"));
                    }
                    g.addOrder(orderBill, serviceFee, serviceAmountTax, TripBusinessRelatDailyBusinessUtil.getOrderTravelerDynamicObject(orderBill));
                    groupList.add(g);
                } else {
                    // Only the last group under the key is offered the order. If addOrder hands
                    // back another group, that group gets the same attributes as a newly created
                    // one and is appended to the list.
                    ServiceFeeGroup lastGroup = groupList.get(groupList.size() - 1);
                    ServiceFeeGroup res = lastGroup.addOrder(orderBill, serviceFee, serviceAmountTax, TripBusinessRelatDailyBusinessUtil.getOrderTravelerDynamicObject(orderBill));
                    if (res != lastGroup) {
                        res.setKey(key);
                        res.setServer(server);
                        res.setExpCommitComNum(expCommitComNum);
                        res.setServiceDeductRate(serviceDeductRate.toString());
                        res.setPrecision(precision);
                        res.setCurrencyId(currencyId);
                        res.setQuoteType(quoteType);
                        res.setExchangeRate(exchangeRate);
                        res.setExpCommitComObj(expCommitComObj);
                        res.setExpCommitDepObj(orderBill.getDynamicObject("expcommitdepnum"));
                        res.setServiceDeductible((Boolean) invoiceSetMap.getOrDefault("SERVICE", false));
                        res.setOrderBill(orderBill);
                        if ("er_hotelbill".equals(orderFormId)) {
                            res.setCheckInDate(orderBill.getDate("checkindate"));
                            res.setCheckOutDate(orderBill.getDate("checkoutdate"));
                        }
                        groupList.add(res);
                    }
                }
                // The source row is adjusted for every processed order, right after grouping. This
                // also happens when the group later produces no row because its total fee is zero.
                ServiceFeeProcessor.adjustEntryAmounts(entry, serviceFee, serviceAmountTax, isadd, orderFormId, invoiceSetMap, orderBill);
            }
        }
        // Rows are generated only after all detail rows are scanned, so each group's fee, tax and
        // traveler list is complete when it is written.
        generateServiceFeeEntries(serviceFeeGroups, targetBill, targetTripEntry, tripItem,
                pulltravelorder, companyId, reimburseOffset, isDeductible);
    }

    //按服务费分组生成分录
    private static void generateServiceFeeEntries(Map<String, List<ServiceFeeGroup>> groups, DynamicObject targetBill,
                                                  DynamicObject targetTripEntry, DynamicObject tripItem, boolean pullTravelOrder,
                                                  Long companyId, int reimburseOffset, boolean isDeductible) {
        // The new rows take the DynamicObjectType of the first existing row, so nothing can be
        // created when the entry has no rows.
        DynamicObjectCollection entrys = targetTripEntry.getDynamicObjectCollection("entryentity");
        if (entrys == null || entrys.isEmpty()) return;
        // travelerIds is reset for each group, and each row's trip2travelerscount is the number
        // of distinct travelers of its own group. Groups with travelers {A,B} then {B,C} give
        // the first row A and B with count 2, and the second row B and C with count 2.
        Set<Long> travelerIds = new HashSet<>();
        DynamicObjectType dynamicObjectType = entrys.get(0).getDynamicObjectType();
        for (Map.Entry<String, List<ServiceFeeGroup>> ent : groups.entrySet()) {
            for (ServiceFeeGroup group : ent.getValue()) {
                // Groups whose pooled fee is exactly zero produce no row. compareTo ignores scale,
                // so 0.00 also counts as zero.
                if (group.getServiceFee().compareTo(BigDecimal.ZERO) == 0) {
                    continue;
                }
                DynamicObject entry = new DynamicObject(dynamicObjectType);
                entry.set("expenseitem", tripItem);
                entry.set("pic", tripItem.getString("expenseitemicon"));
                // The group stores the rate as a string. It is parsed back and turned into a
                // percentage, so "0.06" becomes 6.00.
                entry.set("taxrate", new BigDecimal(group.getServiceDeductRate()).multiply(BigDecimal.valueOf(100)));
                // With the monthly-offset parameter at 1, each row uses its group's own SERVICE
                // flag. Otherwise isDeductible is used, which is always false in that case, so
                // offset is false.
                entry.set("offset", reimburseOffset == 1 ? group.isServiceDeductible() : isDeductible);
                entry.set("entrycurrency_id", group.getCurrencyId());
                entry.set("exchangerate", group.getExchangeRate());
                entry.set("detailquotetype", group.getQuoteType());
                // The pooled fee and tax are in the order currency. Converted amounts use the
                // group's rate, precision and quote type through AmountUtils.getCurrencyAmount.
                BigDecimal total = group.getServiceFee();
                BigDecimal tax = group.getServiceAmountTax();
                BigDecimal curTotal = AmountUtils.getCurrencyAmount(total, group.getExchangeRate(), group.getPrecision(), group.getQuoteType());
                entry.set("taxamount", tax);
                entry.set("approvetax", tax);
                // Deductible tax equals the tax only when offset is true. For example, a fee of
                // 106 with tax 6 gives notaxamount 100 and price 100 when offset is true, but
                // price 106 when it is false.
                entry.set("deductibletax", entry.getBoolean("offset") ? tax : BigDecimal.ZERO);
                entry.set("orientryamount", total);
                entry.set("entryamount", curTotal);
                entry.set("orientryappamount", total);
                entry.set("entryappamount", curTotal);
                entry.set("serviceamounttax", tax);
                entry.set("notaxamount", total.subtract(tax));
                entry.set("price", total.subtract(entry.getBigDecimal("deductibletax") == null ? BigDecimal.ZERO : entry.getBigDecimal("deductibletax")));
                BigDecimal curPrice = AmountUtils.getCurrencyAmount(entry.getBigDecimal("price"), group.getExchangeRate(), group.getPrecision(), group.getQuoteType());
                entry.set("curprice", curPrice);
                entry.set("travelcostcompany_id", ErCommonUtils.getPk(group.getExpCommitComObj()));
                entry.set("travelcostdept_id", ErCommonUtils.getPk(group.getExpCommitDepObj()));

                // For billkind "0" the row starts with the trip entry's dates. For hotel groups
                // these dates are replaced again after aboutOrder.
                if (org.apache.commons.lang3.StringUtils.equals("0", targetBill.getString("billkind"))) {
                    entry.set("trip2startdate", targetTripEntry.getDate("startdate"));
                    entry.set("trip2enddate", targetTripEntry.getDate("enddate"));
                }
                // With a null order, aboutOrder blanks the order fields, sets settlementtype "2"
                // and clears the travelers. The order number, form id and provider are therefore
                // written again on the lines that follow.
                aboutOrder(companyId, null, entry,"");
                // Hotel group dates are set after aboutOrder, so they override the billkind-based
                // dates.
                if ("er_hotelbill".equals(group.getFormId())) {
                    entry.set("trip2startdate", group.getCheckInDate());
                    entry.set("trip2enddate", group.getCheckOutDate());
                }
                entry.set("ordernum", group.getOrderNum());
                entry.set("orderformid", group.getFormId());
                entry.set("provider", group.getServer());
                entry.set("pulltravelorder", pullTravelOrder);
                // Travelers are rebuilt from the group, skipping null entries and duplicates
                // within the group.
                DynamicObjectCollection tripTravelerColl = entry.getDynamicObjectCollection("trip2travelers");
                tripTravelerColl.clear();
                travelerIds.clear();
                for (DynamicObject traveler : group.getTravelers()) {
                    if (traveler != null && !travelerIds.contains(traveler.getLong("id"))) {
                        DynamicObject newTraveler = tripTravelerColl.addNew();
                        newTraveler.set("fbasedataid_id", traveler.getLong("id"));
                        newTraveler.set("fbasedataid", traveler);
                        travelerIds.add(traveler.getLong("id"));
                    }
                }
                entry.set("trip2travelerscount", travelerIds.size());
                // Fills the happen date, travel expense item and quota-control department from the
                // trip entry where the row lacks them.
                setExpenseItemLqouotactl(targetBill, targetTripEntry, entry);
                // The row is not added directly. updateServiceOrderEntrys merges it into a
                // matching service-fee row or appends it when none matches.
                updateServiceOrderEntrys(targetTripEntry, entry);
            }
        }

    }



    /**
     * 删除订单时，把合并的服务费分录中该订单的部分拆出
     * @param targetBill
     * @param targetTripEntry
     * @param dynamicObject
     * @param ordernumList
     * @param type
     */
    public static List<String> deleteServiceOrderEntrys(DynamicObject targetBill,
                                                        DynamicObject targetTripEntry, DynamicObject dynamicObject, List<String> ordernumList, String type) {
        // Walks the rows and takes one deleted order out of merged service-fee rows. dynamicObject
        // is the detail row of the order being removed. With type "move", rows holding only that
        // order are removed at once. Any other type adds their order number to ordernumList for
        // the caller. The list is returned in every case.
        DynamicObjectCollection entrys = targetTripEntry.getDynamicObjectCollection("entryentity");
        logger.info("删除订单，对应订单信息：{}",dynamicObject.getString("ordernum"));
        // Nothing is done unless the company's ticketservicesplit parameter is 1. The list is then
        // returned unchanged.
        if (1 != SystemParamterUtil.getcheckparamDefaute(ErCommonUtils.getPk(targetBill.getDynamicObject("company")), "ticketservicesplit")) {
            return ordernumList;
        }
        if (entrys.size() == 0) {
            return ordernumList;
        }
        // An explicit Iterator is used because rows are removed while the loop is still walking
        // the collection.
        Iterator<DynamicObject> iterator = entrys.iterator();
        while (iterator.hasNext()) {
            DynamicObject entry = iterator.next();
            //要删除的订单没有订单号时不处理
            if (null == dynamicObject.getString("ordernum") || dynamicObject.getString("ordernum").isEmpty()) {
                continue;

            }
            //如果对应分录中没有对应的订单号，直接滚动到下一个订单号
            List<String> list = Arrays.asList(entry.getString("ordernum").split(","));
            // Service-fee rows hold comma-joined order numbers, so the row's value is split and
            // matched element by element. "A1,A2" matches A2, while "A12" does not.
            if (!list.contains(dynamicObject.getString("ordernum"))) {
                continue;
            }
            logger.info("删除订单，同步删除服务费订单，订单号满足条件：{}",entry.getString("ordernum"));
            //判断是否为服务费，不是服务费循环下一个，是服务费走后面的逻辑
            if (null == entry.getDynamicObject("expenseitem")) {
                continue;
            }
            // The row's expense item is loaded through the per-request cache. Only items whose
            // operationtype contains G are treated as service-fee rows.
            Long id = entry.getDynamicObject("expenseitem").getLong("id");
            DynamicObject tripexpenseitem = (DynamicObject) ActionLocalCache.get().get(TRIPEXPENSEITEM_DYNAMIC_OBJECT_MAP,id + RequestContext.get().getTraceId(),  () -> {
                return BusinessDataServiceHelper.loadSingleFromCache(id,  "er_tripexpenseitem");
            });
            if (null != tripexpenseitem
                    && tripexpenseitem.getString("operationtype").indexOf(AbstractOrderModel.OperationType.G.getKey()) != -1) {
                logger.info("删除订单，同步删除服务费订单，服务费满足条件：{}",dynamicObject.getString("ordernum"));
                //判断分录中的订单号是否为要删除的订单号，是则说明不是合并订单，直接删除该行；不是则进行处理。
                if (entry.getString("ordernum").equals(dynamicObject.getString("ordernum"))) {
                    // The row's number equals the deleted number exactly, so the row holds no
                    // other order and is removed or reported whole.
                    logger.info("删除订单，同步删除服务费订单，iterator.remove();：{}",entry.getString("ordernum"));
                    if ("move".equals(type)) {
                        iterator.remove();
                    }else {
                        ordernumList.add(entry.getString("ordernum"));
                    }
                    continue;
                }
                String orderformid = dynamicObject.getString("orderformid");
                // The order is found by number with only its id, then fully loaded by id. If
                // either step finds nothing, the row is left unchanged.
                DynamicObject orderbill = BusinessDataServiceHelper.loadSingle(orderformid, "id",
                        new QFilter[]{new QFilter("ordernum", "=", dynamicObject.getString("ordernum"))});
                if (null == orderbill) {
                    continue;
                }
                orderbill = BusinessDataServiceHelper.loadSingle(orderbill.getLong("id"), orderformid);
                if (null == orderbill) {
                    continue;
                }
                String server = orderbill.getString("server");
                Long sourcetravelerId = TripBusinessRelatDailyBusinessUtil.getOrderTravelerId(orderbill);
                Map<String, Object> invoiceSetMap = null;
                // `&&` binds tighter than `||`, so the status test applies only to plane bills.
                // Used or changed plane tickets and every hotel, vehicle, train and meal order
                // take all setting items. Refunded plane tickets take only the SERVICE item. Other
                // plane statuses leave the map null and the row untouched.
                if (StringUtils.equals("er_planebill", orderformid) && (StringUtils.equals(orderbill.getString("ticketstatus"), "USED")
                        || StringUtils.equals(orderbill.getString("ticketstatus"), "CHANGED"))
                        || StringUtils.equals("er_hotelbill", orderformid)
                        || StringUtils.equals("er_vehiclebill", orderformid)
                        || StringUtils.equals("er_trainbill", orderformid)
                        || StringUtils.equals("er_mealbill", orderformid)) {
                    // This overload passes no bill. If the order's map is not yet cached, it is
                    // built with the offset and split parameters at 0.
                    invoiceSetMap = getInvoiceInfoByOperation(orderbill, server, null);
                } else if (StringUtils.equals("er_planebill", orderformid) && StringUtils.equals(orderbill.getString("ticketstatus"), "REFOUND")) {
                    invoiceSetMap = getInvoiceInfoByOperation(orderbill, server, Serviceitem.SERVICE);
                }
                if (invoiceSetMap != null) {
                    // The deleted order's fee is taken off every amount field and its service tax
                    // off the tax. A merged row of 212 with tax 12, losing a fee of 106 with tax
                    // 6, ends at 106 with tax 6 and notaxamount 100.
                    BigDecimal servicefee = orderbill.getBigDecimal("servicefee");
                    BigDecimal serviceamounttax = (BigDecimal) invoiceSetMap.getOrDefault("serviceamounttax", "0");
                    //减去取消订单的金额
                    entry.set("taxamount", entry.getBigDecimal("taxamount").subtract(serviceamounttax));
                    entry.set("approvetax", entry.getBigDecimal("taxamount"));
                    entry.set("orientryamount", entry.getBigDecimal("orientryamount").subtract(servicefee));
                    entry.set("entryamount", entry.getBigDecimal("entryamount").subtract(servicefee));
                    entry.set("orientryappamount", entry.getBigDecimal("orientryappamount").subtract(servicefee));
                    entry.set("entryappamount", entry.getBigDecimal("entryappamount").subtract(servicefee));
                    entry.set("notaxamount", (entry.getBigDecimal("entryappamount").subtract(entry.getBigDecimal("taxamount"))) == null ? BigDecimal.ZERO : (entry.getBigDecimal("entryappamount").subtract(entry.getBigDecimal("taxamount"))));
                    entry.set("price", (entry.getBigDecimal("entryappamount").subtract(entry.getBigDecimal("taxamount"))));
                    entry.set("curprice", entry.getBigDecimal("price"));
                    entry.set("deductibletax", entry.getBoolean("offset") ? entry.getBigDecimal("deductibletax").subtract(serviceamounttax) : BigDecimal.ZERO);
                    String ordernum = entry.getString("ordernum");
                    String formid = entry.getString("orderformid");
                    // Both comma lists are rebuilt without the deleted number, keeping each order
                    // number aligned with its form id. Removing A2 from "A1,A2" first gives "A1,",
                    // and the trailing comma is trimmed below.
                    StringBuilder sbnum = new StringBuilder();
                    StringBuilder sbid = new StringBuilder();
                    String nums[] = ordernum.split(",");
                    String ids[] = formid.split(",");
                    for (int i = 0; i < nums.length; i++) {
                        String num = nums[i];
                        if (!num.equals(dynamicObject.getString("ordernum"))) {
                            sbnum.append(num);
                            sbid.append(ids[i]);
                            if (i != nums.length - 1) {
                                sbnum.append(",");
                                sbid.append(",");
                            }
                        }
                    }
                    // A trailing comma is left only when the removed number was last. Numbers
                    // removed in the middle keep the separators correct already.
                    entry.set("ordernum", sbnum.toString().endsWith(",") ? sbnum.substring(0, sbnum.length() - 1) : sbnum.toString());
                    entry.set("orderformid", sbid.toString().endsWith(",") ? sbid.substring(0, sbid.length() - 1) : sbid.toString());


                    DynamicObjectCollection tripTravlerColl = entry.getDynamicObjectCollection("trip2travelers");
                    DynamicObject tripTravler = null;
                    for (DynamicObject travler : tripTravlerColl) {
                        if (null != sourcetravelerId && null != travler.get("fbasedataid_id")
                                && sourcetravelerId.longValue() == travler.getLong("fbasedataid_id")) {
                            tripTravler = travler;
                            break;
                        }
                    }
                    if (null != tripTravler) {
                        tripTravlerColl.remove(tripTravler);
                    }

                    entry.set("trip2travelerscount", entry.getLong("trip2travelerscount") - 1l);
                }
            }
        }
        return ordernumList;
    }

    /**
     * 更新服务费分录，相同订单号的不更新；无可合并的服务费分录时新增一行
     */
    private static void updateServiceOrderEntrys(DynamicObject targetTripEntry,
                                                 DynamicObject dynamicObject) {
        DynamicObjectCollection entrys = targetTripEntry.getDynamicObjectCollection("entryentity");
        // A row counts as a service-fee row when its expense item's type declares an operationtype
        // property and the G key's indexOf in that value is greater than 0. The containsKey check
        // avoids reading a property the item type does not have.
        List<DynamicObject> serviceEntity = entrys.stream().filter(v -> (null != v.get("expenseitem")
                && v.getDynamicObject("expenseitem").getDynamicObjectType().getProperties().containsKey("operationtype")
                && null != v.getDynamicObject("expenseitem").getString("operationtype"))
                && v.getDynamicObject("expenseitem").getString("operationtype").indexOf(AbstractOrderModel.OperationType.G.getKey()) > 0).collect(Collectors.toList());
        // isUpdate becomes true when the row merges into an existing one, or when a matching row
        // already holds this number. The new row is appended only when neither happens.
        Boolean isUpdate = Boolean.FALSE;
        for (DynamicObject entry : serviceEntity) {
            //是否为同种服务费
            if (isServicefee(dynamicObject, entry) == false) {
                // Rows that fail isServicefee (provider, cost company or tax rate differ) are not
                // merged into.
                continue;
            }
            //判断订单号存在直接退出不更新
            if (Arrays.asList(entry.getString("ordernum").split(",")).containsAll(Arrays.asList(dynamicObject.getString("ordernum").split(",")))) {
                // Reached when the number is already in the matching row. The comma-joined list
                // is split and compared number by number.
                isUpdate = Boolean.TRUE;
                continue;
            }
            // Every amount field adds the new row's value. approvetax then follows the summed
            // taxamount, and deductibletax is summed only when the target row's offset is true.
            entry.set("orientryamount", entry.getBigDecimal("orientryamount").add(dynamicObject.getBigDecimal("orientryamount")));
            entry.set("entryamount", entry.getBigDecimal("entryamount").add(dynamicObject.getBigDecimal("entryamount")));
            entry.set("orientryappamount", entry.getBigDecimal("orientryappamount").add(dynamicObject.getBigDecimal("orientryappamount")));
            entry.set("entryappamount", entry.getBigDecimal("entryappamount").add(dynamicObject.getBigDecimal("entryappamount")));
            entry.set("notaxamount", entry.getBigDecimal("notaxamount").add(dynamicObject.getBigDecimal("notaxamount")));
            entry.set("price", entry.getBigDecimal("price").add(dynamicObject.getBigDecimal("price")));
            entry.set("curprice", entry.getBigDecimal("curprice").add(dynamicObject.getBigDecimal("curprice")));
            entry.set("taxamount", entry.getBigDecimal("taxamount").add(dynamicObject.getBigDecimal("taxamount")));
            entry.set("approvetax", entry.getBigDecimal("taxamount"));
            entry.set("deductibletax", entry.getBoolean("offset") ? entry.getBigDecimal("deductibletax").add(dynamicObject.getBigDecimal("deductibletax")) : BigDecimal.ZERO);
            // Order numbers and form ids are appended in the same position.
            // deleteServiceOrderEntrys relies on this to remove a number together with its form
            // id.
            entry.set("ordernum", entry.getString("ordernum") + "," + dynamicObject.getString("ordernum"));
            entry.set("orderformid", entry.getString("orderformid") + "," + dynamicObject.getString("orderformid"));
            DynamicObjectCollection tripTravlerCollNew = dynamicObject.getDynamicObjectCollection("trip2travelers");
            DynamicObjectCollection tripTravlerColl = entry.getDynamicObjectCollection("trip2travelers");
            // Travelers are merged by fbasedataid_id. A traveler already on the target row is not
            // added twice, and entries without an id are ignored.
            List<Long> travlerids = new ArrayList<>(8);
            if (null != tripTravlerColl && !tripTravlerColl.isEmpty()) {
                for (DynamicObject object : tripTravlerColl) {
                    if (null == object.get("fbasedataid_id")) {
                        continue;
                    }
                    travlerids.add(object.getLong("fbasedataid_id"));
                }
            }
            if (null != tripTravlerColl && null != tripTravlerCollNew && !tripTravlerCollNew.isEmpty()) {
                for (DynamicObject travler : tripTravlerCollNew) {
                    if (null == travler.get("fbasedataid_id")) {
                        continue;
                    }
                    Long id = travler.getLong("fbasedataid_id");
                    if (!travlerids.contains(id)) {
                        tripTravlerColl.add(travler);
                        travlerids.add(id);
                    }
                }
            }
            // The count adds the new row's trip2travelerscount to the target's.
            entry.set("trip2travelerscount", entry.getLong("trip2travelerscount") + dynamicObject.getLong("trip2travelerscount"));
            isUpdate = Boolean.TRUE;

        }
        // No matching service-fee row took the new row, so it is appended as its own line.
        if (!isUpdate) {
            entrys.add(dynamicObject);
        }
    }

    /**
     * 判断是否为同种服务费
     */
    private static boolean isServicefee(DynamicObject dynamicObject, DynamicObject entry) {
        //判断是否为服务费
        if (null == entry.getDynamicObject("expenseitem")) {

            logger.info("未匹配差旅项目");
            return false;
        }

        //判断是否为服务费
        DynamicObject tripexpenseitem = entry.getDynamicObject("expenseitem");
        // Rows match only when the existing row's item is of operation type G and both rows have
        // the same provider, cost company and tax rate.
        if (null == tripexpenseitem || null == tripexpenseitem.getString("operationtype")
                || tripexpenseitem.getString("operationtype").indexOf(AbstractOrderModel.OperationType.G.getKey()) == -1) {
            return false;
        }

        //相同服务商
        if (!entry.getString("provider").equals(dynamicObject.getString("provider"))) {
            logger.info("非 相同服务商");
            return false;
        }
        // 相同费用承担公司
        if (null != entry.get("travelcostcompany_id")
                && !entry.get("travelcostcompany_id").equals(dynamicObject.get("travelcostcompany_id"))) {
            logger.info("非 相同费用承担公司");
            return false;
        }
        // 相同税率
        if (entry.getBigDecimal("taxrate").compareTo(dynamicObject.getBigDecimal("taxrate")) != 0) {
            // compareTo ignores scale, so tax rates 6 and 6.00 count as equal here.
            logger.info("非 相同税率");
            return false;
        }
        return true;
    }
    /**
     * Fills travel happen date, travel expense item and quota-control department only where the
     * row has none. Calling it again on the same row keeps values set earlier.
     */
    private static void setExpenseItemLqouotactl(DynamicObject targetBill, DynamicObject targetTripEntry, DynamicObject entry) {
        DynamicObject company = targetBill.getDynamicObject("company");
        DynamicObject dept = targetBill.getDynamicObject("org");

        DynamicObject tripEntryCostdept = targetTripEntry.getDynamicObject("entrycostdept");
        Date tripEntryHappendate = targetTripEntry.getDate("triphappendate");

        if (entry.getDate("travelhappendate") == null) {
            entry.set("travelhappendate", tripEntryHappendate);
        }

        DynamicObject tripEntryExpenseitem = targetTripEntry.getDynamicObject("tripexpenseitem");
        if (entry.getDynamicObject("travelexpenseitem") == null) {
            entry.set("travelexpenseitem", tripEntryExpenseitem);
        }

        if (entry.getDynamicObject("travelquotactldept") == null) {
            // 额度控制部门为空时，按差旅项目、公司、部门计算
            Long quotaCtrlDeptId = QuotaCtrlUtil.getQuotaCtrlDeptId(tripEntryExpenseitem, company, dept, tripEntryCostdept);
            // The quota department is derived from the trip entry's expense item, the bill's
            // company and org, and the trip entry's cost department.
            entry.set("travelquotactldept_id", quotaCtrlDeptId);
        }
    }

    /**
     * 先删除该订单已有的订单来源发票行，再重新添加，避免重复
     * @param targetBill
     * @param orderBill
     * @param orderType
     */
    private static void deleteExistMonthInvoiceEntry(DynamicObject targetBill, DynamicObject orderBill,String orderType) {
        orderBill.getString("ticketnum");
        String orderNum = orderBill.getString("ordernum");
        DynamicObjectCollection invoiceHeadEntrys = targetBill.getDynamicObjectCollection("invoiceentry");
        Iterator<DynamicObject> invoiceEntrys = invoiceHeadEntrys.iterator();
        // Matching rows are collected first and removed afterwards with removeAll, so the
        // collection is not changed while it is being iterated.
        DynamicObjectCollection collection = new DynamicObjectCollection();
        while (invoiceEntrys.hasNext()) {
            DynamicObject invoiceEntry = invoiceEntrys.next();
            String invoiceFrom = invoiceEntry.getString("invoicefrom");
            invoiceEntry.getString("invoiceno");
            String invoiceOrderType = invoiceEntry.getString("orderType");
            String invoiceOrderNum = invoiceEntry.getString("invoiceordernum");
            // "3" is the invoicefrom value fillInvoiceHeadEntry writes for order-sourced invoice
            // rows. Rows must also match the order number and, when not null, the orderType.
            if ("3".equals(invoiceFrom) && org.apache.commons.lang3.StringUtils.equals(invoiceOrderNum, orderNum)) {
                if (invoiceOrderType != null && invoiceOrderType.equals(orderType)) {
                    collection.add(invoiceEntry);
                }
            }
        }
        if (collection.size() > 0) {
            invoiceHeadEntrys.removeAll(collection);
        }
    }

    /**
     * 新增订单投射分录
     * @param orderBill
     * @param targetBill
     * @param targetTripEntry
     * @param montrhEntryMap
     * @param orderExpenseDetailContext
     */
    private static void fillTripOrderMonthEntry(DynamicObject orderBill, DynamicObject targetBill, DynamicObject targetTripEntry, Map<String, Object> montrhEntryMap,boolean pullTravelOrdrs,String formId, OrderExpenseDetailContext orderExpenseDetailContext){
        // Builds one order's detail row in a fixed order: trip-level currency, row reuse or
        // creation, expense item and control method, seat grades, taxes, order currency and
        // converted amounts, dates and day counts, and order fields. The row is appended last. The
        // company id falls back to 0 when the bill has no company.
        DynamicObject company = targetBill.getDynamicObject("company");
        Long companyId = company == null? Long.valueOf(0L) : ErCommonUtils.getPk(company);
        // Marks the trip entry as holding order rows.
        targetTripEntry.set("isexistmonthly", true);

        Object tripCurrency = orderBill.get("currency");
        // The trip-level currency and rate are set only when the order has a currency. Each order
        // overwrites them, so the last processed order decides tripcurrency.
        if(tripCurrency!=null){
            Map<String, Object> exchangeMap = new HashMap<>();
            // With a context, the rate comes only from preloaded ExchangeRates for company, cost
            // company, order currency, bill currency and bizdate. A missing key leaves the map
            // empty, so quote type "0" and rate 1 apply.
            if(null != orderExpenseDetailContext){
               Object costCompany = orderBill.get("expcommitcomnum");
               Long costCompanyId = costCompany ==null? Long.valueOf(0L) :ErCommonUtils.getPk(costCompany);
               Long tripCurrencyId = ErCommonUtils.getPk(tripCurrency);
               DynamicObject targetBillCurrentcy = targetBill.getDynamicObject("currency");
               Long targetBillCurrentcyId = targetBillCurrentcy == null ? Long.valueOf(0L) :ErCommonUtils.getPk(targetBillCurrentcy);
                ExchangeRates exchangeRates = orderExpenseDetailContext.getExchangeRates();
                ExchangeRateDataKey exchangeRateDataKey = new ExchangeRateDataKey(companyId,costCompanyId,tripCurrencyId,targetBillCurrentcyId,(Date) targetBill.get("bizdate"));
                if(exchangeRates.exist(exchangeRateDataKey)){
                    exchangeMap = exchangeRates.get(exchangeRateDataKey).getExchangeRateMap();
                }
            }else{
                // Without a context, the rate is read from system parameters with mode 1 for the
                // trip entry.
                exchangeMap = CommonServiceHelper.getExchangeRateFromSysParams(companyId,
                        orderBill.get("expcommitcomnum"), ErCommonUtils.getPk(tripCurrency), ErCommonUtils.getPk(targetBill.getDynamicObject("currency")), targetTripEntry, targetBill.get("bizdate"),1);
            }
            targetTripEntry.set("tripcurrency", tripCurrency);
            //未取到时默认报价方式0、汇率1
            String quoteType = ObjectUtils.defaultIfNull((String) exchangeMap.get("quoteType"), "0");
            BigDecimal exchangeRate = ObjectUtils.defaultIfNull((BigDecimal) exchangeMap.get("exchangeRate"), BigDecimal.ONE);
            targetTripEntry.set("tripexchangerate", exchangeRate);
            targetTripEntry.set("tripquotetype", quoteType);
        }
        logger.info("差旅报销单新增订单,ordernum匹配：{}",orderBill.getString("ordernum"));
        //明细分錄信息
        DynamicObjectCollection entrys = targetTripEntry.getDynamicObjectCollection("entryentity");

        DynamicObject entry;
        //已有该订单的明细行时复用并先移出分录，否则新建一行，最后统一加入分录
        if (montrhEntryMap != null && montrhEntryMap.get(orderBill.getString("ordernum")) != null) {
            // An existing row for this order number is reused. Service-fee rows holding only this
            // order are deleted with type "move", and the row itself is detached. It is re-added
            // at the end, so it moves to the bottom of the list.
            entry = (DynamicObject) montrhEntryMap.get(orderBill.getString("ordernum"));
            //删除对应合并的订单信息
            deleteServiceOrderEntrys(targetBill,targetTripEntry,entry,new ArrayList<>(),"move");
            entrys.remove(entry);
            logger.info("差旅报销单新增订单,montrhEntryMap匹配：{}",JSON.toJSONString(montrhEntryMap.keySet()));
        } else {
            // addNew creates a row of the collection's type. It receives a generated id and is
            // detached right away, so it is added only once, after filling.
            entry = entrys.addNew();
            long[] longs = DBServiceHelper.genLongIds(entry.getDataEntityType().getAlias(), 1);
            entry.set("id", longs[0]);
            entrys.remove(entry);
        }

        String operationtype = orderBill.getString("operationtype");
        // The trip item is chosen by the order's operation type and the company. It comes from the
        // context map when a context is given, otherwise from a query.
        DynamicObject tripItem = null;
        if(null != orderExpenseDetailContext){
            TripItemDataKey tripItemDataKey = new TripItemDataKey(operationtype,companyId);
            tripItem = orderExpenseDetailContext.getTripItems().get(tripItemDataKey);
        }else {
            tripItem = TripBusinessRelatDailyBusinessUtil.getExpenseitemByOrder(operationtype,companyId);
        }
        //强制覆写" expenseitem"项目字段
        if (tripItem != null) {
            // Without a trip item, a reused row keeps its previous expense item and picture.
            entry.set("expenseitem", tripItem);
            entry.set("pic", tripItem.getString("expenseitemicon"));
        }
        if(tripItem != null){
            // controlmethod is set only for the two attribute groups. Other items keep whatever
            // value the row already had.
            if (Arrays.asList(ACCD_ALLOWANCE_ATTRIBUTE).contains(tripItem.getString("attribute"))) {
                String tripStandardControlMethod = SystemParamterUtil.getTripStandardControlLevel(companyId).getValue();
                entry.set("controlmethod", tripStandardControlMethod);
            } else if (Arrays.asList(VEHIC_ATTRIBUTE).contains(tripItem.getString("attribute"))) {
                String vehicleConType = SystemParamterUtil.getVehicleStdControlLevel(companyId).getValue();
                entry.set("controlmethod", vehicleConType);
            }
        }

        // Seat grades are replaced only when a match is found. Otherwise a reused row keeps its
        // previous grades.
        DynamicObjectCollection mulseatgradeCol = getTripOrderBillMulSeatGrage(targetTripEntry, orderBill, entry);
        if(mulseatgradeCol != null){
            DynamicObjectCollection mulseatgrades = entry.getDynamicObjectCollection("mulseatgrade");
            if(mulseatgrades.size() > 0){
                mulseatgrades.clear();
            }
            for(DynamicObject dynamicObject : mulseatgradeCol){
                DynamicObject mulseatgrade = mulseatgrades.addNew();
                mulseatgrade.set("fbasedataid_id", dynamicObject.get("fbasedataid_id"));
            }
        }


        String server = orderBill.getString("server");
        String orderFormId = orderBill.getDynamicObjectType().getName();
        // totalTax stays zero when no invoice settings apply, so notaxamount then equals the
        // original total.
        BigDecimal totalTax = BigDecimal.ZERO;// 总税额,费用明细分录的税额
        //只有机票、酒店、用车、火车、用餐订单取开票设置
        Map<String, Object> invoiceSetMap = null;
        // Other order forms skip invoice settings here. getInvoiceInfoByOperation would throw for
        // them.
        if (StringUtils.equals("er_planebill", orderFormId)
                || StringUtils.equals("er_hotelbill", orderFormId)
                || StringUtils.equals("er_vehiclebill", orderFormId)
                || StringUtils.equals("er_trainbill", orderFormId)
                || StringUtils.equals("er_mealbill", orderFormId)){
            invoiceSetMap = getInvoiceInfoByOperation(orderBill, server, null,targetBill);
        }
        if(invoiceSetMap != null){
            // totalTax, orderamounttax and serviceamounttax come from the settings map. Refund tax
            // is copied only for plane and train orders.
            totalTax = (BigDecimal) invoiceSetMap.get("totalTax");
            entry.set("orderamounttax", invoiceSetMap.get("orderamounttax"));
            if (StringUtils.equals("er_planebill", orderFormId) || StringUtils.equals("er_trainbill", orderFormId)) {
                // 退票费税额
                entry.set("refundamounttax", invoiceSetMap.get("refundamounttax"));
            }
            entry.set("serviceamounttax", invoiceSetMap.get("serviceamounttax"));
            entry.set("taxamount", totalTax);//税额
            entry.set("approvetax", entry.getBigDecimal("taxamount"));//费用审批行分录税额：取被投影表明细分录的税额
            entry.set("approvetax", totalTax);//费用审批行分录税额：取被投影表明细分录的税额

            // Deductibility from settings counts only when the monthly-offset parameter is 1.
            // Otherwise offset is false and deductibletax is 0. When the map is null, a reused row
            // keeps its old offset and deductibletax.
            int getReimburseMonthlyOffsetValue = SystemParamterUtil.getloancheckparam(companyId, "getreimbursemonthlyoffset");
            Boolean isdeductible = false;
            if (getReimburseMonthlyOffsetValue == 1) {
                isdeductible = (Boolean) invoiceSetMap.get("isdeductible");
            }
            entry.set("offset", isdeductible);//是否允许抵扣
            entry.set("deductibletax", entry.getBoolean("offset") ? totalTax : BigDecimal.ZERO);
        }

        DynamicObject orderCurrency = orderBill.getDynamicObject("currency");
        // An order without a currency falls back to currency id 1 on the row.
        Long entryCurrencyId = ErCommonUtils.getPk(orderCurrency);
        /** 订单币种信息 **/
        entry.set("entrycurrency_id", entryCurrencyId==null?1L:entryCurrencyId);

        // The row-level rate uses mode 2 and the order currency. A missing quote type or rate
        // defaults to "0" and 1.
        Map<String, Object> exchangeMap = CommonServiceHelper.getExchangeRateFromSysParams(companyId,
                orderBill.get("expcommitcomnum"), entryCurrencyId, ErCommonUtils.getPk(targetBill.getDynamicObject("currency")), entry, targetBill.get("bizdate"),2);
        //未取到时默认报价方式0、汇率1
        String quoteType = ObjectUtils.defaultIfNull((String) exchangeMap.get("quoteType"), "0");
        BigDecimal exchangeRate = ObjectUtils.defaultIfNull((BigDecimal) exchangeMap.get("exchangeRate"), BigDecimal.ONE);
        entry.set("exchangerate", exchangeRate);
        entry.set("detailquotetype", quoteType);

        BigDecimal oriTotalAmount = orderBill.getBigDecimal("totalamount");//费用明细分录的金额 totalamount
        // The order currency's amount precision is used, or 4 when the order has no currency.
        int precision = orderCurrency==null?4:orderCurrency.getInt("amtprecision");
        BigDecimal totalAmount = AmountUtils.getCurrencyAmount(oriTotalAmount, exchangeRate, precision, quoteType);//费用明细分录的金额 totalamount

        entry.set("orientryamount", oriTotalAmount);
        entry.set("entryamount", totalAmount);
        entry.set("orientryappamount", oriTotalAmount);
        entry.set("entryappamount", totalAmount);
        // notaxamount subtracts the full tax, while price subtracts only the deductible tax. A
        // total of 1060 with tax 60 gives notaxamount 1000, and price 1000 when offset is true or
        // 1060 when it is false. curprice is that price converted.
        entry.set("notaxamount", oriTotalAmount.subtract(totalTax));
        BigDecimal price = oriTotalAmount.subtract(entry.getBigDecimal("deductibletax")==null?BigDecimal.ZERO:entry.getBigDecimal("deductibletax"));
        entry.set("price", price);
        BigDecimal curPrice = AmountUtils.getCurrencyAmount(price, exchangeRate, precision, quoteType);
        entry.set("curprice", curPrice);

        //billkind 为 0 时取行程的起止日期
        if (org.apache.commons.lang3.StringUtils.equals("0", targetBill.getString("billkind"))) {
            entry.set("trip2startdate", targetTripEntry.getDate("startdate"));
            entry.set("trip2enddate", targetTripEntry.getDate("enddate"));
        }

        // daycount and caldaycount start from the trip entry's days. Attribute "1" items recompute
        // caldaycount through calDaycount. Hotel orders later overwrite caldaycount with the night
        // count in aboutOrder.
        int dayCount = targetTripEntry.getInt("tripday");
        entry.set("daycount", dayCount);
        BigDecimal calDaycount = BigDecimal.valueOf(dayCount);
        // High-season data is computed before aboutOrder, because aboutOrder reads highseason and
        // triparea for hotel orders.
        if(tripItem != null && Arrays.asList(ACCD_ALLOWANCE_ATTRIBUTE).contains(tripItem.getString("attribute"))){
            caculHighDayByOrder(targetTripEntry, entry, companyId, tripItem, orderExpenseDetailContext);
        }
        if(tripItem != null && tripItem.getString("attribute").equals("1")){
            IErTripStdControlService erTripStdControlService = new ErTripStdControlServiceImpl();
            calDaycount = erTripStdControlService.calDaycount(dayCount, companyId);
        }
        entry.set("caldaycount", calDaycount);

        //处理与订单相关信息
        aboutOrder(companyId, orderBill, entry,formId);
        // pulltravelorder records the caller's flag. The cost company and department come from the
        // order and override anything aboutOrder left.
        entry.set("pulltravelorder", pullTravelOrdrs);
        entry.set("travelcostcompany_id", ErCommonUtils.getPk(orderBill.get("expcommitcomnum")));
        entry.set("travelcostdept_id", ErCommonUtils.getPk(orderBill.get("expcommitdepnum")));

        setExpenseItemLqouotactl(targetBill, targetTripEntry, entry);

        // The fully built row is appended at the end. adjuestExpenseDetailOrder re-sorts the list
        // later.
        entrys.add(entry);
    }

    /**
     * Reads the trip entry's date range and travel area, falling back to the area of its arrival
     * city "to". High-season days are computed for the item. When they are positive, the row is
     * flagged and the area is stored back on the trip entry. triparea is always set, possibly to
     * null.
     */
    private static void caculHighDayByOrder(DynamicObject targetTripEntry, DynamicObject entry, Long companyId, DynamicObject tripItem, OrderExpenseDetailContext orderExpenseDetailContext){
        Date begin = targetTripEntry.getDate("startdate");
        Date end = targetTripEntry.getDate("enddate");
        // 行程未填旅行地区时，按到达城市获取
        DynamicObject area = targetTripEntry.getDynamicObject("tripentryarea");
        if(area == null){
            if(null != orderExpenseDetailContext){
                Long cityId = ErCommonUtils.getPk(targetTripEntry.getDynamicObject("to"));
                // With a context, the area's org filter comes from a preloaded map keyed by the
                // company id, and no service lookup is made.
                QFilter tripareaOrgCtrlFilter = orderExpenseDetailContext.getTripAreaOrgCtrlFilterMap().get(ErCommonUtils.getPk(companyId));
                area = TripVhcStdChangeUtils.getTripAreaByCityIdAndCompanyId(cityId, tripareaOrgCtrlFilter);
            }else{
                IErTripStdService stdService = new ErTripStdServiceImp();
                area = stdService.getTripAreaByCityIdAndCompanyId(ErCommonUtils.getPk(targetTripEntry.getDynamicObject("to")), ErCommonUtils.getPk(companyId));
            }
        }
        BigDecimal originHighDay = TripHighSeasonStandardUtil.getHighSeasonDays(companyId, begin, end, area, tripItem);
        // A null or zero result leaves the highseason flag unset, and the trip entry's area is not
        // written back.
        if(originHighDay != null && originHighDay.compareTo(BigDecimal.ZERO) > 0){
            entry.set("highseason", "1");
            entry.set("originhighseasondays", originHighDay);
            targetTripEntry.set("tripentryarea",area);
        }
        entry.set("triparea", area);
    }

    /**
     * Writes order-derived display and link fields on a row. With a null order, all text fields
     * are blank, settlementtype becomes "2" and the traveler list is cleared. Service-fee rows use
     * this case.
     */
    private static void aboutOrder(Long companyId, DynamicObject orderBill, DynamicObject entry, String formId) {
        String fromCity = "";
        String toCity = "";
        String checkinDate = "";
        String checkoutDate = "";
        String orderFormId = "";
        String server = "";
        String ordernum = "";
        String iscancel = "";
        Long sourcetravelerId = 0l;
        Map<String, String> paramMap = new HashMap<>(8);
        // dealOrderBillDetailMsg continues only when formId is one of two grid form ids. With an
        // empty formId, rows keep their dates and cities.
        paramMap.put("formId", formId);
        if (null != orderBill) {
            logger.info("处理订单相关信息:{},{}",companyId,orderBill.getString("ordernum"));
            orderFormId = orderBill.getDynamicObjectType().getName();
            server = orderBill.getString("server");
            ordernum = orderBill.getString("ordernum");
            iscancel = orderBill.getString("ordertype");
            sourcetravelerId = TripBusinessRelatDailyBusinessUtil.getOrderTravelerId(orderBill);

            paramMap.put("orderFormId", orderFormId);
            if (orderFormId.equals("er_planebill")) {
                // 超标说明
                entry.set("overdesc", orderBill.getString("overdesc"));
                fromCity = orderBill.getString("fromcityname");
                toCity = orderBill.getString("tocityname");
                checkinDate = orderBill.getString("takeofftime");
                // substring(5,10) takes the "MM-dd" part of a "yyyy-MM-dd ..." string. Shorter
                // non-null text would throw StringIndexOutOfBoundsException.
                checkinDate = checkinDate!=null?(checkinDate.substring(5,10)):checkinDate;
                checkoutDate = checkinDate;
                BigDecimal airportprice = orderBill.getBigDecimal("airportprice");
                entry.set("airportconstructionfee", airportprice);
                //已使用的机票带出票号
                if(org.apache.commons.lang3.StringUtils.equals(orderBill.getString("ordersort"),"1")
                        && org.apache.commons.lang3.StringUtils.equals(orderBill.getString("ticketstatus"),"USED")){
                    // The ticket number goes into the row's invoice number only for plane orders
                    // with ordersort "1" and status USED.
                    entry.set("invoiceno_entry", orderBill.getString("ticketnum"));
                }

                // 按机票填充出差城市和时间
                paramMap.put("startDate",orderBill.getString("takeofftime"));
                paramMap.put("endDate",orderBill.getString("landingtime"));
                paramMap.put("sourceCity",fromCity);
                paramMap.put("targetCity",toCity);
                dealOrderBillDetailMsg(paramMap,entry);
            } else if (orderFormId.equals("er_hotelbill")) {
                Date sDate = orderBill.getDate("checkindate");
                Date eDate = orderBill.getDate("checkoutdate");
                // Hotel rows use the night count as caldaycount and the stay dates as trip dates.
                // The check-in and check-out strings must be at least ten characters for the
                // substring calls.
                Long hotelNightDays = CommonServiceHelper.calcHotelNightDays(sDate, eDate);
                entry.set("caldaycount",hotelNightDays);
                fromCity = orderBill.getString("cityname");
                toCity = fromCity;
                checkinDate = orderBill.getString("checkindate").substring(5,10);
                checkoutDate = orderBill.getString("checkoutdate").substring(5,10);
                // 超标说明
                entry.set("overdesc", orderBill.getString("overdesc"));
                entry.set("trip2startdate", sDate);
                entry.set("trip2enddate", eDate);
                // High-season days are recomputed over the stay only when caculHighDayByOrder
                // flagged the row, using the area it stored.
                if(entry.getBoolean("highseason")){
                    DynamicObject expenseItem = entry.getDynamicObject("expenseitem");
                    DynamicObject area = entry.getDynamicObject("triparea");
                    BigDecimal originHighDay = TripHighSeasonStandardUtil.getHighSeasonDays(companyId, sDate, eDate, area, expenseItem);
                    entry.set("highseasondaycount", originHighDay);
                }
                // Only the target city is passed for hotels. setDate returns early for hotel
                // orders, so only trip2to can change.
                paramMap.put("targetCity",fromCity);
                dealOrderBillDetailMsg(paramMap,entry);
            } else if (orderFormId.equals("er_vehiclebill")) {
                // 超标说明
                entry.set("overdesc", orderBill.getString("overdesc"));
                fromCity = orderBill.getString("departaddress");
                toCity = orderBill.getString("arriveaddress");
                // A missing use time leaves the check-in text empty. Source and target city both
                // come from the order's single cityname.
                checkinDate = orderBill.getString("usetime") == null ? "" : orderBill.getString("usetime").substring(5, 10);
                checkoutDate = checkinDate;

                paramMap.put("startDate",orderBill.getString("usetime"));
                paramMap.put("endDate",orderBill.getString("usetime"));
                paramMap.put("sourceCity",orderBill.getString("cityname"));
                paramMap.put("targetCity",orderBill.getString("cityname"));
                dealOrderBillDetailMsg(paramMap,entry);
            } else if (orderFormId.equals("er_trainbill")) {
                // 超标说明
                entry.set("overdesc", orderBill.getString("overdesc"));
                fromCity = orderBill.getString("departaddress");
                toCity = orderBill.getString("arriveaddress");
                // Train times are checked with isNotBlank, so blank times leave the month-day text
                // empty and avoid substring errors.
                if (StringUtils.isNotBlank(orderBill.getString("departtime"))) {
                    checkinDate = orderBill.getString("departtime") == null ? "" : orderBill.getString("departtime").substring(5, 10);
                }
                if (StringUtils.isNotBlank(orderBill.getString("arrivetime"))) {
                    checkoutDate = orderBill.getString("arrivetime") == null ? "" : orderBill.getString("arrivetime").substring(5, 10);
                }
                paramMap.put("sourceCity",orderBill.getString("departcity"));
                paramMap.put("targetCity",orderBill.getString("arrivecity"));
                paramMap.put("startDate",orderBill.getString("departtime"));
                paramMap.put("endDate",orderBill.getString("arrivetime"));
                dealOrderBillDetailMsg(paramMap,entry);
            } else if (orderFormId.equals("er_mealbill")) {
                // Meal orders set only the target city. The from-city and month-day texts stay
                // empty.
                toCity = orderBill.getString("mealcityname");
                paramMap.put("targetCity",orderBill.getString("mealcityname"));
                paramMap.put("startDate",orderBill.getString("mealtime"));
                paramMap.put("endDate",orderBill.getString("mealtime"));
                dealOrderBillDetailMsg(paramMap,entry);
            }
        }
        entry.set("orderformid", orderFormId);
        entry.set("fromcity", fromCity);
        entry.set("tocity", toCity);
        entry.set("checkindate", checkinDate);
        entry.set("checkoutdate", checkoutDate);
        entry.set("itemfrom", ItemFrom.TripBusiness.getValue());
        entry.set("provider", server);

        entry.set("orderformid", orderFormId);
        entry.set("ordernum", ordernum);
        // settlementtype "2" marks a row as order-sourced. adjuestExpenseDetailOrder sorts these
        // rows first.
        entry.set("settlementtype", "2");
        // The cancel flag is only ever set to true here. A reused row that was flagged earlier
        // stays flagged.
        if ("T".equalsIgnoreCase(iscancel)) {
            entry.set("iscancelorder", true);
        }

        // 出行人带出
        DynamicObjectCollection tripTravlerColl = entry.getDynamicObjectCollection("trip2travelers");
        // Travelers are replaced by the order's single traveler with count 1. With a null order
        // the list is just emptied.
        if (tripTravlerColl.size() > 0) {
            tripTravlerColl.clear();
        }
        if (null != orderBill) {
            DynamicObject tripTravler = tripTravlerColl.addNew();
            tripTravler.set("fbasedataid_id", sourcetravelerId);
            tripTravler.set("fbasedataid", TripBusinessRelatDailyBusinessUtil.getOrderTravelerDynamicObject(orderBill));
            entry.set("trip2travelerscount", 1);
        }
    }

    /**
     * 获取差旅订单上的舱等/座席
     * @param orderBill
     * @param entry
     */
    private static DynamicObjectCollection getTripOrderBillMulSeatGrage(DynamicObject targetTripEntry, DynamicObject orderBill,DynamicObject entry){
        // Resolves a seat-grade base-data value from the order's cabin class (plane, attribute
        // "2") or seat code (train, attribute "4"). Other forms pass null name and attribute to
        // the fuzzy matcher. Null is returned when nothing matches.
        String orderFormId = orderBill.getDynamicObjectType().getName();
        String attribute = null;
        String vhcName = null;
        DynamicObjectCollection mulseatgradeCol = null;
        if(org.apache.commons.lang3.StringUtils.equals(orderFormId, "er_planebill")){
            vhcName = orderBill.getString("cabinclass");
            attribute = "2";
        }
        if(org.apache.commons.lang3.StringUtils.equals(orderFormId, "er_trainbill")){
            String vhcNumber = orderBill.getString("trainseat");
            ComboProp property = (ComboProp)MetadataServiceHelper.getDataEntityType("er_trainbill").getProperty("trainseat");
            // The train seat is stored as a combo code. The combo's items map each code to its
            // localized name, which is what the fuzzy matcher receives.
            Map<String, LocaleString> trainSeatMap = new HashMap<>(property.getComboItems().size());
            for (ValueMapItem comboItem : property.getComboItems()) {
                String key = comboItem.getValue();
                LocaleString value = comboItem.getName();
                trainSeatMap.put(key, value);
            }
            vhcName = String.valueOf(trainSeatMap.get(vhcNumber));
            attribute = "4";
        }
        String [] vhcSeatGradeArr = TripVhcStdChangeUtils.getFuzzyMatchingVhcSeatGrade(vhcName, attribute);
        if(vhcSeatGradeArr != null && vhcSeatGradeArr.length > 0){
            // The first two elements of the match select the base data. generateMultiPropValue
            // builds the collection that fillTripOrderMonthEntry copies into mulseatgrade.
            DynamicObject mulseatgrade = TripVhcStdChangeUtils.getMulSeatGradeBasedataId(vhcSeatGradeArr[0], vhcSeatGradeArr[1]);
            if(mulseatgrade != null){
                mulseatgradeCol = BillRelateUtils.generateMultiPropValue(targetTripEntry, entry, "mulseatgrade", mulseatgrade);
            }
        }
        return mulseatgradeCol;
    }

    /**
     * 填充发票信息分录，数据来源于订单，不是发票云
     * @param targetBill
     * @param orderBill
     * @param isShowInvoiceEntry
     */
    private static void fillInvoiceHeadEntry(DynamicObject targetBill, DynamicObject orderBill, boolean isShowInvoiceEntry) {
        // Adds an invoice row built from order data only when invoice rows are shown. Only plane
        // orders with ordersort "1" and status USED or CHANGED qualify, and every other order adds
        // nothing.
        if (!isShowInvoiceEntry) {
            return;
        }
        DynamicObjectCollection invoiceHeadEntrys = targetBill.getDynamicObjectCollection("invoiceentry");
        DynamicObject invoiceHeadEntry = new DynamicObject(invoiceHeadEntrys.getDynamicObjectType());
        String orderFormId = orderBill.getDynamicObjectType().getName();
        if (org.apache.commons.lang3.StringUtils.equals("er_planebill", orderFormId) && org.apache.commons.lang3.StringUtils.equals(orderBill.getString("ordersort"), "1")
                && org.apache.commons.lang3.StringUtils.equalsAny(orderBill.getString("ticketstatus"), "USED", "CHANGED")) {
            invoiceHeadEntry.set("invoicetype", "10");//发票类型
            Date itinerarydate = orderBill.getDate("itinerarydate");
            invoiceHeadEntry.set("invoicedate", itinerarydate);//校验需填写
            // Invoice code and number need values to pass validation. The code is the itinerary
            // date as "yyyyMMdd", or "-" without a date, and a blank ticket number becomes "-".
            if (itinerarydate == null) {
                invoiceHeadEntry.set("invoicecode", "-"); //校验需填写
            } else {
                invoiceHeadEntry.set("invoicecode", TripCommonUtil.date2TimeStamp(itinerarydate,"yyyyMMdd")); //校验需填写
            }
            String ticketnum = orderBill.getString("ticketnum");
            if(StringUtils.isBlank(ticketnum)){
                ticketnum = "-";
            }
            invoiceHeadEntry.set("invoiceno", ticketnum); //校验需填写
            invoiceHeadEntry.set("invoiceordernum", orderBill.getString("ordernum"));
            BigDecimal servicefee = orderBill.getBigDecimal("servicefee");
            BigDecimal totalamount = orderBill.getBigDecimal("totalamount");
            // The invoice amount excludes the service fee. An order whose fee equals or exceeds
            // its total adds no invoice row.
            totalamount = totalamount.subtract(servicefee);
            if(totalamount.compareTo(BigDecimal.ZERO) <= 0){
                return;
            }
            invoiceHeadEntry.set("totalamount", totalamount);//明细金额之和
            invoiceHeadEntry.set("passengername", orderBill.getString("travelername"));//乘客姓名
            // Uses the no-bill overload, so a map cached earlier for this order number in the
            // request is reused as is.
            Map<String, Object> invoiceSetMap = getInvoiceInfoByOperation(orderBill, orderBill.getString("server"),null);
            // The itinerary rate becomes a whole percentage by truncation, so 0.09 gives 9.
            int itineraryDeductrate = ((BigDecimal) invoiceSetMap.get("itineraryDeductrate")).multiply(new BigDecimal(100)).intValue();
            invoiceHeadEntry.set("alltaxrate", itineraryDeductrate);//订单税率
            BigDecimal ticketprice = orderBill.getBigDecimal("ticketprice");
            BigDecimal fuelprice = orderBill.getBigDecimal("fuelprice");
            // Tax on ticket plus fuel at the itinerary rate. For example, 1000 plus 90 at 0.09
            // gives 1090 × 0.09 / 1.09 = 90.00, half-up at two places.
            BigDecimal totalTax = ticketprice.add(fuelprice).multiply((BigDecimal) invoiceSetMap.get("itineraryDeductrate"))
                    .divide(BigDecimal.ONE.add((BigDecimal) invoiceSetMap.get("itineraryDeductrate")), 2, RoundingMode.HALF_UP);
            invoiceHeadEntry.set("taxamount_invoice", totalTax);//税额
            // The offset amount equals the tax only when the monthly-offset parameter is 1 and the
            // settings are deductible. Otherwise it is zero.
            int getReimburseMonthlyOffsetValue = SystemParamterUtil.getloancheckparam(ErCommonUtils.getPk(targetBill.getDynamicObject("company")), "getreimbursemonthlyoffset");
            Boolean isdeductible = false;
            if (getReimburseMonthlyOffsetValue == 1) {
                isdeductible = (Boolean) invoiceSetMap.get("isdeductible");
            }
            invoiceHeadEntry.set("offset_invoice", isdeductible);//抵扣
            if(isdeductible){
                invoiceHeadEntry.set("offsetamount", totalTax);//抵扣金额
            }else {
                invoiceHeadEntry.set("offsetamount", BigDecimal.ZERO);//抵扣金额
            }
            invoiceHeadEntry.set("count", 1);//乘客数量

            invoiceHeadEntry.set("frominvoicecloud", false);
            // "3" marks the row as order-sourced. deleteExistMonthInvoiceEntry matches on it
            // before re-adding rows for the same order.
            invoiceHeadEntry.set("invoicefrom", "3");
            invoiceHeadEntry.set("orderType", orderBill.get("orderType"));

            //将机建费带出到发票分录
            invoiceHeadEntry.set("invoiceairportconstfee",orderBill.getBigDecimal("airportprice"));
            invoiceHeadEntry.set("invoicecurrency", orderBill.get("currency"));
            invoiceHeadEntry.set("invoicecurrency_id", ErCommonUtils.getPk(orderBill.get("currency")));
            invoiceHeadEntrys.add(invoiceHeadEntry);
        }
    }

    /**
     * Computes one order's tax breakdown from the provider's invoice settings for its operation
     * type. The whole result is cached under order number plus trace id, so later calls in the
     * same request get the first result even with another server, service item or bill.
     */
    public static Map<String, Object> getInvoiceInfoByOperation(DynamicObject orderBill, String server, Serviceitem serviceitem,DynamicObject targetBill) {
        // 使用本地缓存
        Object returnData = ActionLocalCache.get().get(INVOICESETTING_DYNAMIC_OBJECT_MAP,orderBill.getString("ordernum") + RequestContext.get().getTraceId(),  () -> {
            // Without a target bill, both parameters stay 0. judgeIfContinue then returns false
            // and no billing-type deductibility is applied, and isSplitServiceFee is recorded as
            // 0.
            int getReimburseMonthlyOffsetValue = 0;
            int isSplitServiceFee = 0;
            
            if(targetBill != null) {
                DynamicObject company = targetBill.getDynamicObject("company");
                Long companyId = company == null? Long.valueOf(0L) : ErCommonUtils.getPk(company);
                getReimburseMonthlyOffsetValue = SystemParamterUtil.getloancheckparam(companyId, "getreimbursemonthlyoffset");
                isSplitServiceFee = SystemParamterUtil.getcheckparamDefaute(companyId, "ticketservicesplit");
                // 只有差旅报销单看参数，其他单据默认取1
                boolean tripReimburseBill = ErEntityTypeUtils.isTripReimburseBill( targetBill.getDataEntityType().getName());
                // For bills that are not trip reimbursement bills, the offset value is forced to 1
                // whatever the company parameter says.
                if(!tripReimburseBill) {
                    getReimburseMonthlyOffsetValue = 1;
                }
            }
            
            List<Map<String, String>> invoiceSetting = GenerateInvoicerAssistant.getInvoiceSetting(server, null);
            Map<Object, List<Map<String, String>>> invoiceSetGroup = invoiceSetting.stream().collect(Collectors.groupingBy(v -> v.get("operationtype")));
            // Settings are grouped by their operationtype value and picked by the order's
            // operationtype. When none match, the list is null and calculateInvoiceSet returns
            // zero taxes.
            List<Map<String, String>> invoiceSetByOperation = invoiceSetGroup.get(orderBill.getString("operationtype"));
            BigDecimal totalTax = BigDecimal.ZERO;// 总税额
            BigDecimal ticketAmount = BigDecimal.ZERO;// 车票金额
            String orderFormId = orderBill.getDynamicObjectType().getName();
            Map<String, Object> invoiceSetMap;
            switch (orderFormId) {
                case "er_mealbill":
                case "er_vehiclebill":
                case "er_hotelbill":
                    String producttype = orderBill.getString("producttype");
                    // For hotel, vehicle and meal orders the taxable amount is the total minus the
                    // service fee, but only when producttype is "1". Otherwise it stays 0 and no
                    // order tax arises.
                    if (producttype.equals("1")) {
                        ticketAmount = orderBill.getBigDecimal("totalamount").subtract(orderBill.getBigDecimal("servicefee"));
                    }
                    invoiceSetMap = calculateInvoiceSet(orderBill, invoiceSetByOperation, ticketAmount, totalTax, serviceitem);
                    // 记录是否拆分服务费
                    invoiceSetMap.put("isSplitServiceFee", isSplitServiceFee);
                    // Billing-type deductibility rules run only when judgeIfContinue allows it for
                    // this form and provider.
                    if (judgeIfContinue(orderBill,getReimburseMonthlyOffsetValue)) {
                        //按计费类型判断是否抵扣
                        judgeIsDeductible(invoiceSetMap, orderBill, ticketAmount);
                    }
                    break;
                case "er_planebill":
                    BigDecimal ticketprice = orderBill.getBigDecimal("ticketprice");
                    BigDecimal fuelprice = orderBill.getBigDecimal("fuelprice");
                    String planeProducttype = orderBill.getString("producttype");
                    String pricebillingtype = orderBill.getString("pricebillingtype");
                    BigDecimal endorsementamount = orderBill.getBigDecimal("endorsementamount");
                    // 计费类型为空或9999且配置默认值为1时，按28处理
                    int intValue = TripSyncConfigUtil.getIntValue("defaultvalue_for_invoicetype", 0);
                    // The value 28 is then treated like an explicit 28 below. With the config
                    // value at its default 0, an empty or 9999 type stays as it is.
                    if ((null == pricebillingtype || pricebillingtype.trim().isEmpty() || "9999".equals(pricebillingtype)) && intValue == 1 ){
                        pricebillingtype ="28";
                    }
                    // For producttype "1", ticket price plus fuel is taxed. Type 28 replaces this
                    // amount below.
                    if (planeProducttype.equals("1")) {
                        // 按票价加燃油费计税
                        ticketAmount =  ticketprice.add(fuelprice);
                    }
                    // 计费类型为28时，燃油费单独计税，票价加改签费计税
                    BigDecimal orderamounttax = BigDecimal.ZERO;
                    if (null!=pricebillingtype && pricebillingtype.equals("28")) {
                        // Under billing type 28, fuel is taxed alone first at the same settings.
                        // The ticket amount then becomes ticket price plus endorsement amount.
                        Map<String, Object> invoiceSetMap1 = calculateInvoiceSet(orderBill, invoiceSetByOperation, fuelprice, totalTax, serviceitem);
                        orderamounttax = (BigDecimal) invoiceSetMap1.getOrDefault("orderamounttax", "0");
                        // For ordertype "T", endorsement amounts of "G" orders sharing the same
                        // parentordernum are subtracted first, ignoring nulls.
                        if("T".equals(orderBill.getString("ordertype"))){
                            //扣除同一原订单下改签单的改签费
                            QFilter q1 = new QFilter("parentordernum","=",orderBill.getString("parentordernum"));
                            q1.and("ordertype","=","G");
                            DynamicObjectCollection gorder = QueryServiceHelper.query("er_planebill", "id,ordernum,endorsementamount", new QFilter[]{q1});
                            if(!gorder.isEmpty()){
                                endorsementamount=endorsementamount.subtract(gorder.stream().filter(v -> null != v.get("endorsementamount")).map(v -> v.getBigDecimal("endorsementamount")).reduce(BigDecimal.ZERO, BigDecimal::add));
                            }
                        }
                        ticketAmount = ticketprice.add(endorsementamount);
                    }
                    // The fuel tax is added on top of the ticket's order tax and total. With fuel
                    // 50, ticket 1000, endorsement 90 and a rate of 0.09, this gives 4.13 plus
                    // 90.00, so orderamounttax is 94.13.
                    invoiceSetMap = calculateInvoiceSet(orderBill, invoiceSetByOperation, ticketAmount, totalTax, serviceitem);
                    invoiceSetMap.put("orderamounttax",((BigDecimal)invoiceSetMap.getOrDefault("orderamounttax","0")).add(orderamounttax));
                    invoiceSetMap.put("totalTax",((BigDecimal)invoiceSetMap.getOrDefault("totalTax","0")).add(orderamounttax));
                    break;
                case "er_trainbill":
                    // Train orders with producttype "1" tax the ticket price. Any other product
                    // type leaves the taxable amount at zero.
                    String tproducttype = orderBill.getString("producttype");
                    if (tproducttype.equals("1"))
                        ticketAmount = orderBill.getBigDecimal("ticketprice");
                    invoiceSetMap = calculateInvoiceSet(orderBill, invoiceSetByOperation, ticketAmount, totalTax, serviceitem);
                    BigDecimal changeFee = orderBill.getBigDecimal("endorsementamount");
                    // 改签费税额
                    BigDecimal changeFeeTax = BigDecimal.ZERO;
                    // The change-fee rate comes from the CHANGEFEE setting with operationtype "6",
                    // or from the TICKET setting when none exists. A missing or unparsable rate
                    // leaves 0. A fee of 20 at 0.06 gives a tax of 1.13, added to orderamounttax
                    // and totalTax.
                    if (invoiceSetByOperation != null) {
                        Optional<Map<String, String>> changeFeeData = invoiceSetByOperation.stream()
                                .filter(data -> Serviceitem.CHANGEFEE.equals(Serviceitem.getItem(data.get("serviceitem")))
                                        && ("6".equalsIgnoreCase(data.get("operationtype"))))
                                .findFirst();
                        BigDecimal deductRate = BigDecimal.ZERO;
                        if (changeFeeData.isPresent()) {
                            try {
                                deductRate = new BigDecimal(changeFeeData.get().get("deductrate"));
                            } catch (Exception ex) {
                                logger.error("获取改签费率失败:", ex);
                            }
                        } else {
                            // 如果没有设置改签抵扣，改签费看看是否维护了车票费用
                            Optional<Map<String, String>> ticketSettingData = invoiceSetByOperation.stream()
                                    .filter(data -> Serviceitem.TICKET.equals(Serviceitem.getItem(data.get("serviceitem")))
                                            && ("6".equalsIgnoreCase(data.get("operationtype"))))
                                    .findFirst();
                            if (ticketSettingData.isPresent()) {
                                try {
                                    deductRate = new BigDecimal(ticketSettingData.get().get("deductrate"));
                                } catch (Exception ex) {
                                    logger.error("获取改签费率失败:", ex);
                                }
                            }
                        }
                        changeFeeTax = changeFee.multiply(deductRate).divide(BigDecimal.ONE.add(deductRate), 2, RoundingMode.HALF_UP);
                    }
                    invoiceSetMap.put("orderamounttax", (invoiceSetMap.get("orderamounttax") == null) ? changeFeeTax : changeFeeTax.add((BigDecimal) invoiceSetMap.get("orderamounttax")));
                    invoiceSetMap.put("totalTax", (invoiceSetMap.get("totalTax") == null) ? changeFeeTax : changeFeeTax.add((BigDecimal) invoiceSetMap.get("totalTax")));

                    // For orders involving the special city names, refund and order tax are zeroed
                    // and totalTax keeps only the service-fee tax.
                    boolean containsCity = TripOrderUtil.judgeIsContainsSpecialCityName(orderBill.getString("departcity"), orderBill.getString("arrivecity"));
                    if (containsCity) {
                        //特殊城市的车票只计服务费税额
                        invoiceSetMap.put("refundamounttax", BigDecimal.ZERO);
                        invoiceSetMap.put("orderamounttax", BigDecimal.ZERO);
                        invoiceSetMap.put("totalTax", invoiceSetMap.get("serviceamounttax"));
                    }

                    break;
                default:
                    // Unknown order forms stop processing with KDBizException naming the form id.
                    throw new KDBizException(String.format(ResManager.loadKDString("不存在的订单类型Key: %1$s", "TripReimCreateOrderEntrysUtil_0", "fi-er-business",new Object[0]),orderFormId));
            }
            logger.info("根据 {} 订单类型获取开票设置信息invoiceSetMap:{}", orderBill.getString("ordernum"), JSON.toJSONString(invoiceSetMap));
            return invoiceSetMap;
        });
        return (Map<String, Object>) returnData;
    }
    /**
     * Overload without a bill. It shares the same cache entry, so its result depends on whichever
     * call filled the cache first.
     */
    public static Map<String, Object> getInvoiceInfoByOperation(DynamicObject orderBill, String server, Serviceitem serviceitem) {
        return getInvoiceInfoByOperation(orderBill,server,serviceitem,null);
    }

    /**
     * Walks the settings for one operation and collects tax per item. A non-null item limits the
     * walk to that service item. ITINERARY and TICKET both set orderamounttax from ticketAmount,
     * so a later setting overwrites an earlier one. The totalTax argument is recomputed, not used.
     */
    public static Map<String, Object> calculateInvoiceSet(DynamicObject orderBill, List<Map<String, String>> invoiceSetByOperation, BigDecimal ticketAmount, BigDecimal totalTax, Serviceitem item) {
        Map<String, Object> invoiceSetMap = new HashMap<>(16);
        BigDecimal orderamounttax =  BigDecimal.ZERO;// 订单税额
        BigDecimal itineraryRefundamounttax = BigDecimal.ZERO;// 行程单退款税额
        BigDecimal serviceamounttax =  BigDecimal.ZERO;// 服务费税额
        BigDecimal itineraryDeductrate =  BigDecimal.ZERO;
        BigDecimal serviceDeductrate =  BigDecimal.ZERO;
        BigDecimal ticketDeductrate =  BigDecimal.ZERO;
        BigDecimal itineraryRefundDeductrate =  BigDecimal.ZERO;
        List<String> invoiceTypeTotal = Lists.newArrayListWithCapacity(8);
        boolean isdeductible = false;
        if (invoiceSetByOperation != null) {
            for (Map<String, String> invoiceSet : invoiceSetByOperation) {
                Serviceitem serviceItem = Serviceitem.getItem(invoiceSet.get("serviceitem"));
                if (item != null && !serviceItem.equals(item)) {
                    continue;
                }
                // isdeductible becomes true once any considered setting says so, and it never
                // reverts.
                if (!isdeductible) {
                    isdeductible = Boolean.parseBoolean(invoiceSet.get("isdeductible"));
                }
                if (Serviceitem.ITINERARY.equals(serviceItem)) {// 行程单
                    itineraryDeductrate = new BigDecimal(invoiceSet.getOrDefault("deductrate", "0"));
                    orderamounttax = ticketAmount.multiply(itineraryDeductrate).divide(BigDecimal.ONE.add(itineraryDeductrate),2,RoundingMode.HALF_UP);
                    invoiceSetMap.put("orderamount", ticketAmount);
                } else if (Serviceitem.SERVICE.equals(serviceItem)) {// 服务费
                    serviceDeductrate = new BigDecimal(invoiceSet.getOrDefault("deductrate", "0"));
                    BigDecimal servicefee = orderBill.getBigDecimal("servicefee");
                    serviceamounttax = servicefee.multiply(serviceDeductrate).divide(BigDecimal.ONE.add(serviceDeductrate),2,RoundingMode.HALF_UP);
                    // The SERVICE item's own deductible flag is stored under its value.
                    // fillservicefee and refreshInvoiceSetMap read it.
                    invoiceSetMap.put(serviceItem.getValue(), Boolean.parseBoolean(invoiceSet.get("isdeductible")));
                    invoiceSetMap.put("serviceamount", servicefee);
                } else if (Serviceitem.TICKET.equals(serviceItem)) {// 车票
                    ticketDeductrate = new BigDecimal(invoiceSet.getOrDefault("deductrate", "0"));
                    orderamounttax = ticketAmount.multiply(ticketDeductrate).divide(BigDecimal.ONE.add(ticketDeductrate),2,RoundingMode.HALF_UP);
                    invoiceTypeTotal.add(invoiceSet.get("invoicetype"));
                    // Ticket settings are stored under their invoicetype code as "flag,rate", for
                    // example "true,0.09". judgeIsDeductible looks these up, and
                    // setTitcketDeductrate splits them.
                    invoiceSetMap.put(invoiceSet.get("invoicetype"), invoiceSet.get("isdeductible") + "," + ticketDeductrate.toString());
                    invoiceSetMap.put("orderamount", ticketAmount);
                } else if(Serviceitem.TICKREFUND.equals(serviceItem) && orderBill.getDataEntityType().getProperties().containsKey("refundamount")){// 退票费
                    itineraryRefundDeductrate = new BigDecimal(invoiceSet.getOrDefault("deductrate", "0"));
                    BigDecimal refundamount = orderBill.getBigDecimal("refundamount");
                    itineraryRefundamounttax = refundamount.multiply(itineraryRefundDeductrate).divide(BigDecimal.ONE.add(itineraryRefundDeductrate),2,RoundingMode.HALF_UP);
                    invoiceSetMap.put("refundamount", refundamount);
                }
            }
        }
        // The total is order tax plus service tax plus refund tax. A ticket tax of 90.00 and a fee
        // of 10 at 0.06 (0.57) give 90.57.
        totalTax = orderamounttax.add(serviceamounttax).add(itineraryRefundamounttax);
        BigDecimal totalItineraryRefundTax = itineraryRefundamounttax.add(serviceamounttax);
        invoiceSetMap.put("totalTax", totalTax);
        invoiceSetMap.put("orderamounttax", orderamounttax);
        invoiceSetMap.put("totalItineraryRefundTax", totalItineraryRefundTax);
        invoiceSetMap.put("isdeductible", isdeductible);
        invoiceSetMap.put("itineraryDeductrate", itineraryDeductrate);
        invoiceSetMap.put("ticketDeductrate", ticketDeductrate);
        invoiceSetMap.put("serviceDeductrate", serviceDeductrate);
        invoiceSetMap.put("serviceamounttax", serviceamounttax);
        invoiceSetMap.put("itineraryRefundDeductrate", itineraryRefundDeductrate);
        invoiceSetMap.put("invoiceTypeTotal", invoiceTypeTotal );
        invoiceSetMap.put("refundamounttax", itineraryRefundamounttax);
        return invoiceSetMap;
    }



    /**
     * 调整费用明细分录排序，差旅业务订单在前并按订单类型排序，其后为标准费用
     * @param entrys 费用明细行
     */
    public static void adjuestExpenseDetailOrder(DynamicObjectCollection entrys){
        // Blank settlement types count as "1". Rows with "2" come first, sorted among themselves
        // by orderformid text, and all others follow by settlement type. For example, a standard
        // row, a hotel row and a plane row end up as hotel, plane, standard.
        entrys.sort((a,b)->{
           String aSettlement = org.apache.commons.lang3.StringUtils.defaultIfBlank(a.getString("settlementtype"),"1");
           String bSettlement = org.apache.commons.lang3.StringUtils.defaultIfBlank(b.getString("settlementtype"),"1");
            if(org.apache.commons.lang3.StringUtils.equalsIgnoreCase(aSettlement, bSettlement) && org.apache.commons.lang3.StringUtils.equalsIgnoreCase(aSettlement, "2")){
                String aOrderFormId = org.apache.commons.lang3.StringUtils.defaultIfBlank(a.getString("orderformid"),"");
                String bOrderFormId = org.apache.commons.lang3.StringUtils.defaultIfBlank(b.getString("orderformid"),"");
                return aOrderFormId.compareTo(bOrderFormId);
            }else{
                if(aSettlement.equalsIgnoreCase("2")){
                    return -1;
                }else if(bSettlement.equalsIgnoreCase("2")){
                    return 1;
                }
            }
            return aSettlement.compareTo(bSettlement);
        });
        // seq is renumbered from 1 after sorting, so it always matches list position.
        for (int i = 0; i < entrys.size(); i++) {
            DynamicObject entry = entrys.get(i);
            entry.set("seq", i+1);
        }
    }

    /**
     * Full entry point. It filters orders, builds rows and invoice rows, splits service fees,
     * updates trip totals, sorts the rows and fills cities and areas. It then invokes extension
     * plugins. Only orders that actually got a row are returned, and an empty or null order list
     * returns an empty list at once.
     */
    public static List<DynamicObject> initOrderEntrys(DynamicObject targetBill, DynamicObject targetTripEntry, Set<Long> travelerIdSet, List<DynamicObject> tripOrders,
                                               boolean isShowInvoiceEntry, boolean pullTravelOrders, Map<String, Object> existMontrhEntryMap,
                                               DynamicObject reqBill, String formId,OrderExpenseDetailContext orderExpenseDetailContext){
        List<DynamicObject> successInitOrderBills = new ArrayList<>();
        if (tripOrders == null || tripOrders.isEmpty()) {
            return successInitOrderBills;
        }
        DynamicObject company = targetBill.getDynamicObject("company");
        Long companyId = ErCommonUtils.getPk(company);
        // Orders not owned by the applicant may be dropped first, depending on the company
        // parameters.
        tripOrders = filterApplicantOwnOrder(tripOrders, companyId, pullTravelOrders, targetBill);
        //各类订单是否允许报销的参数
        int ordertripreimburse = SystemParamterUtil.getcheckparamDefaute(companyId, "ordertripreimburse");
        // A parameter value of 0 excludes that order family: plane, train and hotel orders for
        // ordertripreimburse, vehicle orders for this one and meal orders for the next.
        int carordertripreimburse = SystemParamterUtil.getcheckparamDefaute(companyId, "carordertripreimburse");
        int mealOrderTripReimburse = SystemParamterUtil.getcheckparamDefaute(companyId, "mealordertripreimburse");
        for (DynamicObject orderBill : tripOrders) {
            // 按参数过滤不允许报销的订单
            String orderFormId = orderBill.getDynamicObjectType().getName();
            if ((org.apache.commons.lang3.StringUtils.equalsIgnoreCase(orderFormId, "er_planebill")
                    || org.apache.commons.lang3.StringUtils.equalsIgnoreCase(orderFormId, "er_trainbill")
                    || org.apache.commons.lang3.StringUtils.equalsIgnoreCase(orderFormId, "er_hotelbill"))
                    && ordertripreimburse == 0) {
                logger.info("商旅集成,botp配置插件中,过滤" + ordertripreimburse + "订单信息 orderBill" + orderBill.getString("ordernum"));
                continue;
            }
            if (org.apache.commons.lang3.StringUtils.equalsIgnoreCase(orderFormId, "er_vehiclebill")
                    && carordertripreimburse == 0) {
                logger.info("商旅集成,botp配置插件中,过滤" + carordertripreimburse + "订单信息 orderBill" + orderBill.getString("ordernum"));
                continue;
            }
            if (org.apache.commons.lang3.StringUtils.equalsIgnoreCase(orderFormId, "er_mealbill")
                    && mealOrderTripReimburse == 0) {
                logger.info("商旅集成,botp配置插件中,过滤" + mealOrderTripReimburse + "订单信息 orderBill" + orderBill.getString("ordernum"));
                continue;
            }
            logger.info("商旅集成,botp配置插件中,获取关联订单信息 orderBill" + orderBill.getString("ordernum"));
            // Earlier order-sourced invoice rows for this plane order are removed first, so
            // re-adding the order does not duplicate them.
            if (isShowInvoiceEntry && org.apache.commons.lang3.StringUtils.equalsIgnoreCase(orderFormId, "er_planebill")) {
                deleteExistMonthInvoiceEntry(targetBill, orderBill, orderBill.getString("ordertype"));
            }
            if (TripNotReimbursedOrderUtil.checkAvailableOrder(orderBill)) {
                //过滤不可用的订单
                Long sourcetravelerId = TripBusinessRelatDailyBusinessUtil.getOrderTravelerId(orderBill); // 获取出行人的信息
                logger.info("差旅报销单新增订单,出行人匹配：{},{}",travelerIdSet,sourcetravelerId);
                // An order is accepted when its traveler is in travelerIdSet or it has no traveler
                // (null or 0). With an empty set, only orders without a traveler pass.
                if ((CollectionUtils.isNotEmpty(travelerIdSet) && travelerIdSet.contains(sourcetravelerId))|| sourcetravelerId == null || sourcetravelerId.compareTo(0L) == 0) {
                    fillTripOrderMonthEntry(orderBill, targetBill, targetTripEntry, existMontrhEntryMap, pullTravelOrders, formId,orderExpenseDetailContext);
                    fillInvoiceHeadEntry(targetBill, orderBill, isShowInvoiceEntry);
                    successInitOrderBills.add(orderBill);
                }
            }
        }

        // The bill-level offset total is recomputed over all invoice rows, including those added
        // above.
        if(targetBill.containsProperty("invoiceoffsetamount")){
            BigDecimal invoiceOffsetAmount = targetBill.getDynamicObjectCollection("invoiceentry").stream().map(v -> v.getBigDecimal("offsetamount")).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
            targetBill.set("invoiceoffsetamount", invoiceOffsetAmount);
        }

        // The whole filtered order list is passed, but fillservicefee starts from rows and looks
        // orders up by number, so only orders with rows are split.
        fillservicefee(targetBill, targetTripEntry,tripOrders,pullTravelOrders,true,orderExpenseDetailContext);
        // Trip totals are updated after the service-fee split, so they reflect the final rows, and
        // sorting then follows.
        TripReimburseServiceHelper.updateTripEntryAmount(targetTripEntry);
        // 调整费用明细分录排序，支持差旅业务订单和标准费用
        adjuestExpenseDetailOrder(targetTripEntry.getDynamicObjectCollection("entryentity"));

        if (reqBill != null) {//根据订单tripid找差旅申请单行程分录，把出发城市、到达城市、天数填到分录上
            String orgType =  ErCommonUtils.getTripAreaOrgType();
            DynamicObject areaUseOrg = targetBill.getDynamicObject(orgType);
            DynamicObjectCollection reqBillTripEntrys = reqBill.getDynamicObjectCollection("tripentry");
            // When two orders in the list share an order number, the first one is kept.
            Map<String, DynamicObject> newOrderMap = tripOrders.stream().collect(Collectors.toMap(v -> v.getString("ordernum"), v -> v, (a, b) -> a));
            for (DynamicObject entry : targetTripEntry.getDynamicObjectCollection("entryentity")) {
                String ordernum = entry.getString("ordernum");
                if (org.apache.commons.lang3.StringUtils.isNotEmpty(ordernum)) {
                    // Merged service-fee rows are matched through their first order number only.
                    ordernum = ordernum.split(",")[0];
                    DynamicObject order = newOrderMap.get(ordernum);
                    if (null == order) {
                        continue;
                    }
                    // The order's tripid is compared with each request trip entry's primary key as
                    // text. Only the first match is used.
                    String tripId = order.getString("tripid");
                    for (DynamicObject srcEntry : reqBillTripEntrys) {
                        String reqTripEntryid = String.valueOf(srcEntry.getPkValue());
                        if (org.apache.commons.lang3.StringUtils.equals(tripId, reqTripEntryid)) {
                            Object from = srcEntry.get("from");
                            Object to = srcEntry.get("to");
                            int tripDay = (int) srcEntry.get("tripday");

                            entry.set("trip2from_id", ErCommonUtils.getPk(from));
                            entry.set("trip2to_id", ErCommonUtils.getPk(to));
                            entry.set("daycount", tripDay);

                            //标准维度
                            DynamicObject tripArea = null;
                            if(null != orderExpenseDetailContext){
                                QFilter tripareaOrgCtrlFilter = orderExpenseDetailContext.getTripAreaOrgCtrlFilterMap().get(ErCommonUtils.getPk(areaUseOrg));
                                tripArea = TripVhcStdChangeUtils.getTripAreaByCityIdAndCompanyId(ErCommonUtils.getPk(to), tripareaOrgCtrlFilter);
                            }else{
                                IErTripStdService stdService = new ErTripStdServiceImp();
                                tripArea = stdService.getTripAreaByCityIdAndCompanyId(ErCommonUtils.getPk(to), ErCommonUtils.getPk(areaUseOrg));
                            }
                            // The travel area comes from the arrival city and the org chosen by
                            // getTripAreaOrgType, through the context filter when one is given.
                            entry.set("triparea_id", ErCommonUtils.getPk(tripArea));
                            break;
                        }
                    }

                    //billkind 为 1 时按订单重新补充出差时间、城市及旅行地区
                    Object value = targetBill.get("billkind");
                    // For billkind "1", dates and cities are re-derived from the order. formId is
                    // forced to the grid form so dealOrderBillDetailMsg does not return early.
                    if (value != null && "1".equals(value.toString())) {
                        Map<String, String> paramMap = constructParamMap(order, entry);
                        paramMap.put("formId","er_tripreimbill_grid");
                        Long expenseitemId = ErCommonUtils.getPk(entry.get("expenseitem"));
                        if (expenseitemId != null) {
                            // 使用本地缓存
                            DynamicObject dynamicObject = (DynamicObject) ActionLocalCache.get().get(TRIPEXPENSEITEM_DYNAMIC_OBJECT_MAP,expenseitemId + RequestContext.get().getTraceId(),  () -> {
                                return BusinessDataServiceHelper.loadSingleFromCache(expenseitemId,  "er_tripexpenseitem");
                            });
                            String operationtype = dynamicObject.getString("operationtype");
                            // Items whose operationtype contains "7" get their dates, cities and
                            // area cleared. The cost fallbacks below are then skipped for that
                            // row.
                            if (operationtype.contains("7")) {
                                // 业务类型包含7时不替换，并清空出差时间、城市和旅行地区
                                entry.set("trip2startdate", "");
                                entry.set("trip2enddate", "");
                                entry.set("trip2to_id", 0L);
                                entry.set("trip2from_id", 0L);
                                entry.set("triparea_id", 0L);
                                continue;
                            }
                        }
                        // The area is recomputed from the trip2to that dealOrderBillDetailMsg may
                        // just have changed.
                        dealOrderBillDetailMsg(paramMap,entry);
                        DynamicObject tripArea = null;
                        if(null != orderExpenseDetailContext){
                            QFilter tripareaOrgCtrlFilter = orderExpenseDetailContext.getTripAreaOrgCtrlFilterMap().get(ErCommonUtils.getPk(areaUseOrg));
                            tripArea = TripVhcStdChangeUtils.getTripAreaByCityIdAndCompanyId(ErCommonUtils.getPk(entry.get("trip2to")), tripareaOrgCtrlFilter);
                        }else{
                            IErTripStdService stdService = new ErTripStdServiceImp();
                            tripArea = stdService.getTripAreaByCityIdAndCompanyId(ErCommonUtils.getPk(entry.get("trip2to")), ErCommonUtils.getPk(areaUseOrg));
                        }
                        entry.set("triparea_id", ErCommonUtils.getPk(tripArea));
                    }
                    // Cost company and department fall back to the trip entry's values only where
                    // the row has none.
                    DynamicObject tripEntryCostcompany = targetTripEntry.getDynamicObject("entrycostcompany");
                    if (entry.getDynamicObject("travelcostcompany") == null) {
                        // 分录的费用承担公司为空时，取行程分录的费用承担公司
                        entry.set("travelcostcompany", tripEntryCostcompany);
                    }

                    // 分录的费用承担部门为空时，取行程分录的费用承担部门
                    DynamicObject tripEntryCostdept = targetTripEntry.getDynamicObject("entrycostdept");
                    if (entry.getDynamicObject("travelcostdept") == null) {
                        entry.set("travelcostdept", tripEntryCostdept);
                    }
                    setExpenseItemLqouotactl(targetBill, targetTripEntry, entry);
                }
            }
        } else {
            // Without a request bill, only billkind "1" rows are touched. Items whose
            // operationtype contains "7" are cleared. Non-vehicle rows get their area from
            // trip2to, always through the service and never through the context.
            Object value = targetBill.get("billkind");
            if (value != null && "1".equals(value.toString())) {
                String orgType =  ErCommonUtils.getTripAreaOrgType();
                DynamicObject areaUseOrg = targetBill.getDynamicObject(orgType);
                for (DynamicObject entry : targetTripEntry.getDynamicObjectCollection("entryentity")) {
                    Long expenseitemId = ErCommonUtils.getPk(entry.get("expenseitem"));
                    if (expenseitemId != null) {
                        // 使用本地缓存
                        DynamicObject dynamicObject = (DynamicObject) ActionLocalCache.get().get(TRIPEXPENSEITEM_DYNAMIC_OBJECT_MAP,expenseitemId + RequestContext.get().getTraceId(),  () -> {
                            return BusinessDataServiceHelper.loadSingleFromCache(expenseitemId,  "er_tripexpenseitem");
                        });
                        String operationtype = dynamicObject.getString("operationtype");
                        if (operationtype.contains("7")) {
                            // 业务类型包含7时不替换，并清空出差时间、城市和旅行地区
                            entry.set("trip2startdate", "");
                            entry.set("trip2enddate", "");
                            entry.set("trip2to_id", 0L);
                            entry.set("trip2from_id", 0L);
                            entry.set("triparea_id", 0L);
                            continue;
                        }
                        if (!"er_vehiclebill".equals(entry.getString("orderformid"))) {
                            //标准维度
                            IErTripStdService stdService = new ErTripStdServiceImp();
                            // 非用车订单按到达城市获取旅行地区
                            DynamicObject tripArea = stdService.getTripAreaByCityIdAndCompanyId(ErCommonUtils.getPk(entry.get("trip2to")), ErCommonUtils.getPk(areaUseOrg));
                            entry.set("triparea_id", ErCommonUtils.getPk(tripArea));
                        }
                    }
                }
            }
        }
        // The extension point FI_ER_TRIP_ORDERUPDATEREIM lets registered plugins adjust the bill
        // after all rows are built. Its return value is ignored.
        PluginProxy<ITripOrderUpdateReimService> tripOrderUpdateReimServicePluginProxy = PluginProxy.create(null, ITripOrderUpdateReimService.class, "FI_ER_TRIP_ORDERUPDATEREIM", null);
        tripOrderUpdateReimServicePluginProxy.callReplace(service ->{
            service.orderUpdateReim(targetBill);
            return null;
        });
        return successInitOrderBills;
    }

    private static List<DynamicObject>  filterApplicantOwnOrder(List<DynamicObject> tripOrders, Long companyId, boolean pullTravelOrders, DynamicObject targetBill){
        // Orders pulled by hand are never filtered. Otherwise filtering needs both
        // applicantownorder and reqbilltoreimbursecount to be non-zero, and then keeps only orders
        // whose real traveler is the bill's applier.
        if(pullTravelOrders){
            //手工拉单不过滤申请人自己的订单
            return tripOrders;
        }
        int ownOrderParam = SystemParamterUtil.getcheckparamDefaute(companyId, "applicantownorder");
        int reimburseCount = SystemParamterUtil.getloancheckparam(companyId,"reqbilltoreimbursecount");
        if(ownOrderParam != 0 && reimburseCount != 0){
            //出行人 = 申请人
            Long applier = targetBill.getLong("applier_id");
            return tripOrders.stream().filter(object -> applier.equals(TripBusinessRelatDailyBusinessUtil.getRealUseOrderTravelerId(object))).collect(Collectors.toList());
        }
        return tripOrders;
    }

    /**
     * 按订单信息填充分录的出差时间和城市
     */
    @SdkDeprecated
    public static void dealOrderBillDetailMsg(Map<String, String> paramMap, DynamicObject entry) {
        // It returns only when formId is present and is not one of the two grid forms. A map
        // without a formId key still goes on to fill dates and cities.
        if(paramMap.containsKey("formId") && !Arrays.asList("er_tripreimbill_grid","er_tripreim_grid_mb").contains(paramMap.get("formId"))){
            return;
        }
        setDate(paramMap, entry);
        setCity(paramMap, entry);
    }

    private static void setCity(Map<String, String> paramMap, DynamicObject entry) {
        // Both names are normalized with judgeCityName before querying and again for each result.
        // The query uses name-prefix LIKE filters joined with OR, and the match is exact after
        // normalization.
        String sourceCity = StringUtils.isEmpty(paramMap.get("sourceCity")) ? ("") : paramMap.get("sourceCity");
        String targetCity = StringUtils.isEmpty(paramMap.get("targetCity")) ? ("") : paramMap.get("targetCity");
        // 规范城市名称
        sourceCity = TripCityUtil.judgeCityName(sourceCity);
        targetCity = TripCityUtil.judgeCityName(targetCity);
        QFilter sourceCityfilter = null;
        QFilter targetCityfilter = null;
        QFilter cityfilter = null;
        if (sourceCity != null && !sourceCity.trim().isEmpty()) {
            sourceCityfilter = new QFilter("name", "like", sourceCity + "%");
        }
        if (targetCity != null && !targetCity.trim().isEmpty()) {
            targetCityfilter = new QFilter("name", "like", targetCity + "%");
        }
        if (null != sourceCityfilter) {
            cityfilter = sourceCityfilter;
            if (null != targetCityfilter) {
                cityfilter.or(targetCityfilter);
            }
        } else if (null != targetCityfilter) {
            cityfilter = targetCityfilter;
        }
        // With neither city given there is no filter, and the row is left unchanged.
        if (null == cityfilter) {
            return;
        }

        QFilter filter = new QFilter("iscity", "=", "1");
        filter.and(cityfilter);
        // 只取启用的城市
        QFilter enableFilter =  new QFilter("enable", "=", "1");
        // Only enabled records flagged as cities in bd_admindivision are read, through the cache.
        // An empty result changes nothing.
        Map<Object, DynamicObject> bdAdmindivision = BusinessDataServiceHelper.loadFromCache("bd_admindivision", org.apache.commons.lang3.StringUtils.join(new String[]{"id,name"}, ","), new QFilter[]{filter,enableFilter});
        if(null == bdAdmindivision || bdAdmindivision.isEmpty()){
            return;
        }
        DynamicObject[] allCityList = bdAdmindivision.values().toArray(new DynamicObject[0]);

        // Every loaded city is checked against both names. When several normalize to the same
        // name, the last one in map order wins.
        for (int i = 0; i < allCityList.length; i++) {
            DynamicObject dynamicObject = allCityList[i];
            String cityName = dynamicObject.getString("name");
            if (!org.apache.commons.lang3.StringUtils.isEmpty(cityName)) {
                // 规范城市名称
                cityName = TripCityUtil.judgeCityName(cityName);
                if (cityName.equals(sourceCity)) {
                    entry.set("trip2from", dynamicObject);
                }
                if (cityName.equals(targetCity)) {
                    entry.set("trip2to", dynamicObject);
                }
            }
        }
    }

    private static void setDate(Map<String, String> paramMap, DynamicObject entry) {
        //酒店的订单的出差时间已经在创建分录行的时候填充了
        if("er_hotelbill".equals(paramMap.get("orderFormId"))){
            // The hotel check relies on the "orderFormId" key, which aboutOrder and
            // constructParamMap put in the map.
            return;
        }
        // Missing or unparsable text gives null, and the row keeps its previous date in that case.
        Date startDate = parseDate(paramMap.get("startDate"));
        Date endDate = parseDate(paramMap.get("endDate"));
        entry.set("trip2startdate", startDate == null ? entry.get("trip2startdate") : startDate);
        entry.set("trip2enddate", endDate == null ? entry.get("trip2enddate") : endDate);
    }

    private static Date parseDate(String dateText){
        Date returnDate = null;
        if(StringUtils.isEmpty(dateText)){
            return returnDate;
        }
        // parse reads only the leading "yyyy-MM-dd", so a time after it is ignored. A bare "MM-dd"
        // text fails, is logged, and yields null.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        try {
            returnDate = format.parse(dateText);
        } catch (ParseException e) {
            logger.info("日期转换失败"+dateText);
        }
        return returnDate;
    }

    private static Map<String, String> constructParamMap(DynamicObject order,DynamicObject entry){
        Map<String,String> paramMap = new HashMap<>(8);
        String orderformid = entry.getString("orderformid");
        paramMap.put("orderFormId",orderformid);
        // Keys mirror the ones aboutOrder builds per form. Hotel dates are "MM-dd" substrings,
        // which setDate never parses because it returns early for hotels. A null orderformid would
        // throw NullPointerException in this switch, and unknown forms get only orderFormId.
        switch (orderformid){
            case "er_planebill":
                paramMap.put("startDate",order.getString("takeofftime"));
                paramMap.put("endDate",order.getString("landingtime"));
                paramMap.put("sourceCity",order.getString("fromcityname"));
                paramMap.put("targetCity",order.getString("tocityname"));
                break;
            case "er_hotelbill":
                paramMap.put("targetCity",order.getString("cityname"));
                paramMap.put("startDate",order.getString("checkindate").substring(5,10));
                paramMap.put("endDate",order.getString("checkoutdate").substring(5,10));
                break;
            case "er_trainbill":
                paramMap.put("sourceCity",order.getString("departcity"));
                paramMap.put("targetCity",order.getString("arrivecity"));
                paramMap.put("startDate",order.getString("departtime"));
                paramMap.put("endDate",order.getString("arrivetime"));
                break;
            case "er_mealbill":
                paramMap.put("targetCity",order.getString("mealcityname"));
                paramMap.put("startDate",order.getString("mealtime"));
                paramMap.put("endDate",order.getString("mealtime"));
                break;
            case "er_vehiclebill":
                paramMap.put("startDate",order.getString("usetime"));
                paramMap.put("endDate",order.getString("usetime"));
                paramMap.put("sourceCity",order.getString("cityname"));
                paramMap.put("targetCity",order.getString("cityname"));
                break;
        }
        return paramMap;
    }
    /**
     * 处理已取消用车订单分录的税额
     * @param targetTripEntry
     * @param targetBill
     * @param orderExpenseDetailContext
     */
    private static void judgeIsVehicleOrder(DynamicObject targetTripEntry, DynamicObject targetBill, OrderExpenseDetailContext orderExpenseDetailContext) {
        // Processes vehicle-order rows, leaving out the G service-fee rows, whose vehicle bill has
        // status "Canceled" in any case. With ticketservicesplit 0, tax is recomputed from the
        // service fee alone. Otherwise tax, deductible tax and approved tax are zeroed. curprice
        // then becomes the converted original amount minus tax.
        DynamicObjectCollection entrys = targetTripEntry.getDynamicObjectCollection("entryentity");
        //收集用车订单号，后面按 ordernum in 查询
        Set<String> orderNumsSet =new HashSet<>(entrys.size());

        DynamicObject company = targetBill.getDynamicObject("company");
        Long companyId = company == null? Long.valueOf(0L) : ErCommonUtils.getPk(company);

        // The service-fee item id identifies service-fee rows, so they are excluded both when
        // collecting order numbers and when rewriting taxes.
        DynamicObject tripItem = null;
        if(null != orderExpenseDetailContext){
            TripItemDataKey tripItemDataKey = new TripItemDataKey(AbstractOrderModel.OperationType.G.getKey(),companyId);
            tripItem = orderExpenseDetailContext.getTripItems().get(tripItemDataKey);
        }else{
            tripItem = TripBusinessRelatDailyBusinessUtil.getExpenseitemByOrder(AbstractOrderModel.OperationType.G.getKey(),companyId);
        }
        Long feeId = null;
        if (tripItem != null) {
            feeId = ErCommonUtils.getPk(tripItem);
        }
        for (int i = 0; i < entrys.size(); i++) {
            DynamicObject dynamicObject = entrys.get(i);
            String orderFormId = dynamicObject.getString("orderformid");
            if (org.apache.commons.lang3.StringUtils.equals("er_vehiclebill", orderFormId)) {
                // 服务费分录不包含在内
                Long pk = ErCommonUtils.getPk(dynamicObject.get("expenseitem"));
                if (pk != null && pk.equals(feeId)) {
                    logger.info("fee entry tax" +  dynamicObject.get("taxamount"));
                    continue;
                }
                String orderNum = dynamicObject.getString("ordernum");
                logger.info("Line 1374 orderNum" + orderNum);
                orderNumsSet.add(orderNum);
            }
        }
        // All collected order numbers are queried at once with an "in" filter, fetching only the
        // fields needed.
        DynamicObjectCollection vehicleBills = QueryServiceHelper.query("er_vehiclebill","id,orderstatus,ordernum,servicefee,server,producttype,totalamount,operationtype",new QFilter[]{new QFilter("ordernum","in",orderNumsSet)});
        if(CollectionUtils.isNotEmpty(vehicleBills)){
            //筛选已取消的用车订单
            List<String> vehicleOrderNums = vehicleBills.stream().filter(dynamicObject -> org.apache.commons.lang3.StringUtils.isNotEmpty(dynamicObject.getString("orderstatus")) && "Canceled".equalsIgnoreCase(dynamicObject.getString("orderstatus"))).map(dynamicObject -> dynamicObject.getString("ordernum")).collect(Collectors.toList());
            //匹配服务费,把值写入分录
            for (DynamicObject entry : entrys) {
                String entryOrderNum = entry.getString("ordernum");
                if(!vehicleOrderNums.contains(entryOrderNum)){
                    continue;
                }
                // 服务费分录不包含在内
                Long pk = ErCommonUtils.getPk(entry.get("expenseitem"));
                if (pk != null && pk.equals(feeId)) {
                    logger.info("fee entry tax" +  entry.get("taxamount"));
                    continue;
                }
                // 是否拆分服务费
                int ticketservicesplit = SystemParamterUtil.getcheckparamDefaute(companyId, "ticketservicesplit");
                // The split parameter is read for each canceled row, inside the loop.
                if(ticketservicesplit == 0){
                    // 不拆分服务费时按服务费计算税额
                    calcServiceFee(vehicleBills, entryOrderNum, entry);
                }else{
                    entry.set("deductibletax", BigDecimal.ZERO);
                    entry.set("taxamount", BigDecimal.ZERO);//税额
                    entry.set("approvetax", entry.getBigDecimal("taxamount"));//费用审批行分录税额：取被投影表明细分录的税额
                    //不含税金额
                    entry.set("notaxamount", (entry.getBigDecimal("orientryamount").subtract(entry.getBigDecimal("taxamount"))));
                }
                int precision = AmountUtils.getAmountFieldPrecision(entry,"entryamount");
                // Precision comes from the row's entryamount field. The row's own rate and quote
                // type convert the tax-free amount.
                BigDecimal curprice = AmountUtils.getCurrencyAmount(entry.getBigDecimal("orientryamount").subtract(entry.getBigDecimal("taxamount")), entry.getBigDecimal("exchangerate"), precision, entry.getString("detailquotetype"));
                entry.set("curprice", curprice);
            }
        }
    }

    private static void calcServiceFee(DynamicObjectCollection vehicleBills, String entryOrderNum, DynamicObject entry) {
        // For every vehicle bill with the row's number, only the SERVICE setting is used. Tax
        // becomes the service-fee tax, and notaxamount and price become the original amount minus
        // that tax. A fee of 10 at 0.06 on a row of 110 gives tax 0.57 and 109.43.
        List<DynamicObject> vehicleBill = vehicleBills.stream().filter(dynamicObject -> dynamicObject != null && dynamicObject.getString("ordernum").equals(entryOrderNum)).collect(Collectors.toList());
        for(DynamicObject orderBill : vehicleBill){
            List<Map<String, String>> invoiceSetting =  GenerateInvoicerAssistant.getInvoiceSetting(orderBill.getString("server"), null);
            Map<Object, List<Map<String, String>>> invoiceSetGroup = invoiceSetting.stream().collect(Collectors.groupingBy(v -> v.get("operationtype")));
            List<Map<String, String>> invoiceSetByOperation = invoiceSetGroup.get(orderBill.getString("operationtype"));
            BigDecimal totalTax = BigDecimal.ZERO;// 总税额
            BigDecimal ticketAmount = BigDecimal.ZERO;// 车票金额
            String producttype = orderBill.getString("producttype");
            if (producttype.equals("1")) {
                ticketAmount = orderBill.getBigDecimal("totalamount").subtract(orderBill.getBigDecimal("servicefee"));
            }
            // 只取服务费的开票设置
            Map<String,Object> invoiceSetMap = calculateInvoiceSet(orderBill, invoiceSetByOperation, ticketAmount, totalTax,Serviceitem.SERVICE);

            BigDecimal taxamount = BigDecimal.ZERO;
            BigDecimal totalamount = entry.getBigDecimal("orientryamount");
            BigDecimal serviceamounttax = (BigDecimal) invoiceSetMap.getOrDefault("serviceamounttax","0");
            taxamount = serviceamounttax;
            entry.set("taxamount", taxamount);
            entry.set("approvetax", taxamount);
            entry.set("deductibletax", entry.getBoolean("offset") ? taxamount : BigDecimal.ZERO);  // 抵扣税额当税额;deductibletax
            entry.set("notaxamount", (totalamount.subtract(taxamount)));
            entry.set("price", (totalamount.subtract(taxamount)));
        }
    }

    private static boolean judgeIfContinue(DynamicObject orderBill, int type) {
        // type is the monthly-offset value, and 0 disables the rules. Otherwise this returns true
        // only for hotel or vehicle orders from the listed providers whose er_biz_info
        // billingandtax is set and not "0". Vehicle orders from the four providers named in the
        // next method are excluded.
        if(type == 0) {
            return false;
        }
        String orderFormId = orderBill.getDynamicObjectType().getName();
        String server = orderBill.getString("server");
        return !judgeIfContinue(orderFormId, server);
    }

    private static boolean judgeIfContinue(String orderFormId, String server) {
        if (!org.apache.commons.lang3.StringUtils.equals("er_hotelbill", orderFormId) && !org.apache.commons.lang3.StringUtils.equals("er_vehiclebill", orderFormId)) {
            return true;
        }
        // Providers outside this fixed list of codes, and all other forms, make the caller skip
        // the billing-type rules.
        if (!org.apache.commons.lang3.StringUtils.equalsAny(server, "XIECHENG", "CHAILVYIHAO", "TONGCHENG", "ALI", "MEIYA", "QICHENG", "FANJIA", "DIDI")) {
            return true;
        }
        List<String> servers = Arrays.asList("XIECHENG", "TONGCHENG", "ALI","DIDI");
        if(org.apache.commons.lang3.StringUtils.equals("er_vehiclebill", orderFormId) && servers.contains(server)){
            return true;
        }
        // The provider's record is read by number from the cache, and its billingandtax decides
        // the result for the remaining cases.
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache("er_biz_info", new QFilter[]{new QFilter("number", "=", server)});
        String billingAndTax = dynamicObject.getString("billingandtax");
        return org.apache.commons.lang3.StringUtils.isEmpty(billingAndTax) || "0".equals(billingAndTax);
    }

    private static void judgeIsDeductible(Map<String, Object> invoiceSetMap, DynamicObject orderBill, BigDecimal ticketAmount) {
        // The billing type is read as an int. Type 1 uses ticket settings under invoice types "0"
        // or "2", type 2 uses "1" or "6", and any other type drops the order tax.
        int priceBillingType = orderBill.getInt("pricebillingtype");
        Object invoiceType = invoiceSetMap.getOrDefault("invoiceTypeTotal", 0);
        List<String> invoiceTypeList = Lists.newArrayListWithCapacity(16);
        if(invoiceType instanceof List) {
            invoiceTypeList = (List<String>) invoiceType;
        }
        switch (priceBillingType) {
            // When both invoice-type keys exist, the second call recomputes everything, so its
            // rate and flag win. A false flag, or no matching key, removes the order tax through
            // refreshInvoiceSetMap.
            case 1:
                Boolean deductible2 = Boolean.FALSE;
                if (invoiceTypeList.contains("0") || invoiceTypeList.contains("2")) {
                    Object o = invoiceSetMap.get("0");
                    boolean totalTmp = Boolean.FALSE;
                    if (o != null) {
                        totalTmp = setTitcketDeductrate(invoiceSetMap, o, ticketAmount);
                    }
                    Object o1 = invoiceSetMap.get("2");
                    if (o1 != null) {
                        totalTmp = setTitcketDeductrate(invoiceSetMap, o1, ticketAmount);
                    }
                    deductible2 = totalTmp;
                }
                if (deductible2 == false) {
                    refreshInvoiceSetMap(invoiceSetMap, deductible2);
                }
                break;
            // With "1" set to "true,0.06" and a ticket amount of 100, orderamounttax becomes 5.66
            // and the map keeps it because the flag is true.
            case 2:
                Boolean deductible = Boolean.FALSE;
                if (invoiceTypeList.contains("1") || invoiceTypeList.contains("6")) {
                    Object o = invoiceSetMap.get("1");
                    boolean totalTmp = Boolean.FALSE;
                    if (o != null) {
                        totalTmp = setTitcketDeductrate(invoiceSetMap, o, ticketAmount);
                    }
                    Object o1 = invoiceSetMap.get("6");
                    if (o1 != null) {
                        totalTmp = setTitcketDeductrate(invoiceSetMap, o1, ticketAmount);
                    }
                    deductible = totalTmp;
                }
                if (deductible == false) {
                    refreshInvoiceSetMap(invoiceSetMap, deductible);
                }
                break;
            // Unknown billing types, including 0 for an empty value, always remove the order tax.
            default:
                refreshInvoiceSetMap(invoiceSetMap, Boolean.FALSE);
                break;
        }
    }

    /**
     * Splits a "flag,rate" string. It recomputes ticketDeductrate and orderamounttax from the
     * ticket amount and returns the flag.
     */
    private static boolean setTitcketDeductrate(Map<String, Object> invoiceSetMap, Object o, BigDecimal ticketAmount) {
        String objStr = o.toString();
        String[] split = objStr.split(",");
        boolean deductible = Boolean.parseBoolean(split[0]);

        BigDecimal deductRate = new BigDecimal(split[1]);
        invoiceSetMap.put("ticketDeductrate", deductRate);

        // The order tax is amount × rate / (1 + rate), rounded half-up to two places.
        BigDecimal afterTicketAmount = ticketAmount.multiply(deductRate).divide(BigDecimal.ONE.add(deductRate),2,RoundingMode.HALF_UP);
        invoiceSetMap.put("orderamounttax", afterTicketAmount);
        BigDecimal serviceamounttax = (BigDecimal) invoiceSetMap.get("serviceamounttax");
        // totalTax is rebuilt as order tax plus service tax only.
        invoiceSetMap.put("totalTax", afterTicketAmount.add(serviceamounttax));
        return deductible;
    }

    private static void refreshInvoiceSetMap(Map<String, Object> invoiceSetMap,Boolean deductible) {
        // Takes the order tax out of the total and zeroes the order tax and ticket rate. For
        // example, a total of 6.23 with order tax 5.66 becomes 0.57.
        BigDecimal totalTax = (BigDecimal) invoiceSetMap.get("totalTax");
        BigDecimal orderamounttax = (BigDecimal) invoiceSetMap.get("orderamounttax");
        invoiceSetMap.put("totalTax", totalTax.subtract(orderamounttax));
        invoiceSetMap.put("orderamounttax", BigDecimal.ZERO);
        // isdeductible is rewritten only when the map carries isSplitServiceFee.
        // getInvoiceInfoByOperation always stores it for hotel, vehicle and meal orders.
        if(invoiceSetMap.containsKey("isSplitServiceFee")){
            int isSplitServiceFee = (int) invoiceSetMap.get("isSplitServiceFee");
            // When the service fee is not split, the row stays deductible if the service-fee
            // setting itself is deductible, even though the order amount is not.
            if(isSplitServiceFee == 0){
                // 不拆分服务费，设定订单金额非抵扣，服务费要看服务费的抵扣属性
                invoiceSetMap.put("isdeductible", deductible || (invoiceSetMap.containsKey("SERVICE") && (Boolean) invoiceSetMap.get("SERVICE")));
            }else {
                invoiceSetMap.put("isdeductible", deductible);
            }
        }
        invoiceSetMap.put("ticketDeductrate", BigDecimal.ZERO);
    }
}
