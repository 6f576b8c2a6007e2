/*
 * Fills fields of trip checking (reconciliation) statements during a field-mapping sync, one
 * public method per target field, all reached through the shared instance from getInstance. Each
 * method reads the same context map: "dynamicObject" is the checking record, "pkvalue" its key,
 * "jsonvalue" the raw mapped value, and "params" holds pre-built "orderMapping", "allorderMapping"
 * and "invoiceSetting" data. Tax rates come from invoice settings grouped by business type; the
 * tax amounts then use those rates as amount × rate / (1 + rate). Mapping order matters: business
 * type, service fee, settlement amount and fee pay type must already be set on the record, or a
 * method marks the log param "B" with a message and returns zero. Results for the same trace are
 * cached in ActionLocalCache.
 */
package kd.fi.er.business.trip.v2.plugin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.er.business.servicehelper.invoice.Serviceitem;
import kd.fi.er.business.trip.exception.TripSyncLogParam;
import kd.fi.er.business.trip.model.TripType;
import kd.fi.er.business.trip.supplier.Supplier;
import kd.fi.er.business.trip.util.TripSyncConfigUtil;
import kd.fi.er.business.trip.util.TripVerifyComparator;
import kd.fi.er.business.trip.v2.plugin.req.ReqBillPlugin;
import kd.fi.er.business.utils.ActionLocalCache;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErCostCenterUtil;
import kd.fi.er.business.utils.TripOrderUtil;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;

/**
 * @描述: 校验类
 **/
public class CheckingPlugin {
    private static final Log logger = LogFactory.getLog(CheckingPlugin.class);

    /**
     * Cache region name under which getRefunddeductrate stores its rate, keyed by pkvalue plus
     * trace id, so repeated field mappings for one record in one trace reuse a single computed
     * rate.
     */
    public static final String CHECKINGPLUGIN_TAX_RE_OBJECT_MAP = "kd.fi.er.business.trip.v2.plugin.CheckingPlugin.CHECKINGPLUGIN_TAX_RE_OBJECT_MAP";

    /**
     * Holder idiom: the JVM creates the single instance only when getInstance first touches this
     * nested class, and class initialisation makes that creation happen once.
     */
    private static class loadClass {
        private static CheckingPlugin service = new CheckingPlugin();
    }

    public static CheckingPlugin getInstance() {
        return loadClass.service;
    }

    /**
     * Each inner array names one property the comparator checks on both the checking record and
     * its matched order: order number, settlement amount, supplier and business type.
     */
    private static final String[][] compareProps = {
            { "ordernum" },
            { "totalamount" },
            { "server" },
            { "operationtype" }
    };
    private static final TripVerifyComparator verifyComparator = new TripVerifyComparator(compareProps);

    /**
     * Public mapping entry point; the log parameter is accepted for the uniform plugin signature
     * but not used, and the result is the "1"/"2" string from the private overload.
     */
    public Object getIsbalance(Map<String, Object> map, TripSyncLogParam tripSyncLogParam) {
        /**
         * 1、取到对账单
         * 2、取到关联订单
         * 3、校验
         */
        return getIsbalance(map);
    }

    /**
     * Returns "2" (not balanced) on every early exit and "1" only when an order is found for
     * pkvalue and all compared properties agree.
     */
    private String getIsbalance(Map<String, Object> map) {
        String isBalance = "2";
        // The "params" entry is shared by all plugin methods; without it, or without the order
        // lookup inside it, no comparison is possible.
        Map<String, Object> params = (Map<String, Object>) map.get("params");
        if (null == params || null == params.get("orderMapping")) {
            return isBalance;
        }
        String pkvalue = (String)map.get("pkvalue");
        Map<String, DynamicObject> orderMapping = (Map<String, DynamicObject>)params.get("orderMapping");
        DynamicObject order = orderMapping.get(pkvalue);
        if(null == order){
            return isBalance;
        }
        //外部对账单
        DynamicObject checking=(DynamicObject)map.get("dynamicObject");
        if(null == checking){
            return isBalance;
        }
        // A record with product type "2" whose service fee pay type is also "2" is never marked
        // balanced, even if its properties match the order.
        if ("2".equalsIgnoreCase(checking.getString("producttype")) &&
                "2".equalsIgnoreCase(checking.getString("servicefeepaytype"))) {
            return isBalance;
        }

        // Any non-zero result, for example a differing totalamount, leaves the record unbalanced.
        int ret = verifyComparator.compare(checking,order);
        if (ret != 0) {
            return isBalance;
        }

        isBalance = "1";

        return isBalance;
    }

    /**
     * 获取当前对账单关联订单的id
     * @param map
     * @param tripSyncLogParam
     * @return
     */
    public Object allOrderId(Map<String, Object> map, TripSyncLogParam tripSyncLogParam) {
        // Looks up the matching order in "allorderMapping", which is separate from the
        // "orderMapping" used by the other lookups, and returns 0L when nothing matches.
        Map<String, Object> params = (Map<String, Object>) map.get("params");
        if (null == params || null == params.get("allorderMapping")) {
            return 0L;
        }
        // The params check runs first, so the "B" status and message are set only when params
        // exist but the key field has not been mapped yet.
        if (null == map.get("pkvalue")) {
            tripSyncLogParam.setStatus("B");
            String msg = ResManager.loadKDString("字段映射，主键为空或者未提前获取，请保证主键在字段映射优先执行。",
                    "CheckingPlugin_01", "fi-er-business");
            tripSyncLogParam.setMessage(msg);
            return 0L;
        }
        String pkvalue = (String)map.get("pkvalue");
        Map<String, DynamicObject> orderMapping = (Map<String, DynamicObject>)params.get("allorderMapping");
        DynamicObject allorder = orderMapping.get(pkvalue);
        if(null == allorder){
            return 0L;
        }

        // The order's primary key is returned as a long, so a match always gives a non-zero id
        // only if the order has one.
        return allorder.getLong("id");
    }
    /**
     * Boolean view of the same balance check: true exactly when getIsbalance yields "1".
     */
    public Object getIsreconciliation(Map<String, Object> map, TripSyncLogParam tripSyncLogParam) {
        String isbalance = getIsbalance(map);
        return "1".equals(isbalance);
    }

    /**
     * Returns null when no record is present, so the caller can tell "no data" apart from false.
     */
    public Boolean getIsdeductible(Map<String, Object> map, TripSyncLogParam tripSyncLogParam) {
        if (null == map.get("dynamicObject")) {
            return null;
        }
        DynamicObject dynamicObject = (DynamicObject)map.get("dynamicObject");
        if (null == dynamicObject) {
            return null;
        }

        // The two suppliers in this list always skip the raw jsonvalue and go straight to the
        // invoice-setting calculation; every other supplier may use the raw value.
        boolean isExtServer = StringUtils.equalsAny(dynamicObject.getString("server"),
                new CharSequence[] {Supplier.FANJIA.getValue(),Supplier.QICHENG.getValue()});
        if(!isExtServer) {
            if (null != map.get("jsonvalue") && !map.get("jsonvalue").toString().trim().isEmpty()) {
                // Only an actual Boolean is taken over; a string such as "true" falls through to
                // the invoice settings.
                if (map.get("jsonvalue") instanceof Boolean) {
                    return (Boolean)map.get("jsonvalue");
                }
            }
        }
        // Starts false, and the first setting whose "isdeductible" parses as true flips it; later
        // settings are then skipped, so the result is true if any setting for this business type
        // is deductible.
        Boolean isdeductible = Boolean.FALSE;
        List<Map<String, String>> invoiceSetByOperation = getInvoiceSetByOperation(map, tripSyncLogParam);
        if (invoiceSetByOperation != null) {
            for (Map<String, String> invoiceSet : invoiceSetByOperation) {
                if (!isdeductible) {
                    isdeductible = Boolean.parseBoolean(invoiceSet.get("isdeductible"));
                    logger.info("商旅集成,根据订单类型获取开票设置信息,getInvoiceInfoByOperation isdeductible:" + isdeductible);
                }
            }
        }
        return isdeductible;
    }

    /**
     * Returns the invoice settings whose "operationtype" equals the record's business type, or
     * null when settings, the record or a matching group are missing.
     */
    private List<Map<String, String>> getInvoiceSetByOperation(Map<String, Object> map, TripSyncLogParam tripSyncLogParam) {
        Map<String, Object> params = (Map<String, Object>) map.get("params");
        if (null == params || null == params.get("invoiceSetting")) {
            return null;
        }
        List<Map<String, String>> invoiceSetting = (List<Map<String, String>>) params.get("invoiceSetting");
        if (null == invoiceSetting) {
            return null;
        }
        if (null == map.get("dynamicObject")) {
            return null;
        }
        DynamicObject dynamicObject = (DynamicObject) map.get("dynamicObject");
        if (null == dynamicObject) {
            return null;
        }
        // Business type must already be mapped; this is why the business-type mapping has to run
        // before any deductible or rate mapping.
        if (dynamicObject.containsProperty("operationtype")
                && null != dynamicObject.getString("operationtype")) {

            // Grouping is rebuilt on every call; with settings of types A, A and B, a record of
            // type A gets the two A entries.
            Map<Object, List<Map<String, String>>> invoiceSetGroup =
                    invoiceSetting.stream().collect(Collectors.groupingBy(v -> v.get("operationtype")));
            return invoiceSetGroup.get(dynamicObject.getString("operationtype"));

        } else {
            // Missing business type marks the sync log "B" and yields null, which callers treat as
            // "no settings" and fall back to zero or false.
            tripSyncLogParam.setStatus("B");
            String msg = ResManager.loadKDString("字段映射：业务类型为空或未提前获取，请检查“业务类型”字段映射，并确保在执行“可抵扣”前。",
                    "CheckingPlugin_02", "fi-er-business");
            tripSyncLogParam.setMessage(msg);
            return null;
        }
    }

    /**
     * Returns the ticket tax rate as a percentage, e.g. an invoice setting "deductrate" of "0.06"
     * gives 6.00; zero is the default on every early exit.
     */
    public BigDecimal getOrderdeductrate(Map<String, Object> map, TripSyncLogParam tripSyncLogParam) {
        BigDecimal deductrate = BigDecimal.ZERO;
        if (null == map.get("dynamicObject")) {
            return deductrate;
        }
        DynamicObject dynamicObject = (DynamicObject)map.get("dynamicObject");
        if (null == dynamicObject) {
            return deductrate;
        }

        // Same supplier rule as getIsdeductible: other suppliers may pass a numeric jsonvalue,
        // which is returned unchanged as the percentage.
        boolean isExtServer = StringUtils.equalsAny(dynamicObject.getString("server"),
                new CharSequence[] {Supplier.FANJIA.getValue(),Supplier.QICHENG.getValue()});
        if(!isExtServer) {
            if (null != map.get("jsonvalue") && !map.get("jsonvalue").toString().trim().isEmpty()) {
                if (NumberUtils.isCreatable(map.get("jsonvalue").toString())) {
                    return new BigDecimal(map.get("jsonvalue").toString());
                }
            }
        }

        // Checked again here so the missing-business-type message is logged even when invoice
        // settings are absent.
        if (!dynamicObject.containsProperty("operationtype") || null == dynamicObject.getString("operationtype")) {
            tripSyncLogParam.setStatus("B");
            String msg = ResManager.loadKDString("字段映射：业务类型为空或未提前获取，请检查“业务类型”字段映射，并确保在执行“可抵扣”前。",
                    "CheckingPlugin_02", "fi-er-business");
            tripSyncLogParam.setMessage(msg);
            return deductrate;
        }

        //设置取票务还是行程
        Serviceitem item = null;
        //从开票设置取
        List<Map<String, String>> invoiceSetByOperation = getInvoiceSetByOperation(map, tripSyncLogParam);
        // Picks the itinerary service item if any setting for this business type is configured for
        // itinerary; otherwise the ticket item is used below.
        if (invoiceSetByOperation != null) {
            for (Map<String, String> invoiceSet : invoiceSetByOperation) {
                Serviceitem serviceItem = Serviceitem.getItem(invoiceSet.get("serviceitem"));
                if (null != serviceItem && Serviceitem.ITINERARY.getValue().equals(serviceItem.getValue())) {
                    item = Serviceitem.ITINERARY;
                    break;
                }
            }
        }
        if (null == item) {
            item = Serviceitem.TICKET;
        }
        // Takes the rate as a fraction for the chosen service item.
        deductrate = getDeductrate(map, tripSyncLogParam, item);
        // For train records, a departure or arrival city flagged as special forces a zero rate
        // regardless of settings; otherwise the fraction is scaled by 100 for display.
        if (TripType.TRAIN.getOperationtype().equals(dynamicObject.getString("operationtype"))) {
            BigDecimal zero = calcTrainSpecialData(dynamicObject);
            if (zero != null) {
                return zero;
            }
        }
        //转为100%的显示
        return deductrate.multiply(new BigDecimal(100));
    }

    /**
     * Computes the ticket-part tax of an order; a numeric jsonvalue from a non-listed supplier
     * short-circuits the calculation.
     */
    public BigDecimal getOrderamounttax(Map<String, Object> map, TripSyncLogParam tripSyncLogParam) {
        if (null == map.get("dynamicObject")) {
            return null;
        }
        DynamicObject dynamicObject = (DynamicObject)map.get("dynamicObject");
        if (null == dynamicObject) {
            return null;
        }

        boolean isExtServer = StringUtils.equalsAny(dynamicObject.getString("server"),
                new CharSequence[] {Supplier.FANJIA.getValue(),Supplier.QICHENG.getValue()});
        if(!isExtServer) {
            if (null != map.get("jsonvalue") && !map.get("jsonvalue").toString().trim().isEmpty()) {
                if (NumberUtils.isCreatable(map.get("jsonvalue").toString())) {
                    return new BigDecimal(map.get("jsonvalue").toString());
                }
            }
        }

        BigDecimal orderamounttax = BigDecimal.ZERO;
        // Gets the percentage from getOrderdeductrate and turns it back into a fraction, e.g. 6.00
        // becomes 0.06; this call may already mark the log "B" if business type is missing.
        BigDecimal deductrate = getOrderdeductrate(map,tripSyncLogParam).divide(new BigDecimal(100), RoundingMode.CEILING);
        if (null == map.get("dynamicObject")) {
            tripSyncLogParam.setStatus("B");
            String msg = ResManager.loadKDString("“星瀚对接功能”实体为空，请联系管理员。",
                    "CheckingPlugin_08", "fi-er-business");
            tripSyncLogParam.setMessage(msg);
            return orderamounttax;
        }

        // Service fee, settlement amount and fee pay type must all be mapped before this field;
        // each missing one logs its own message and returns zero.
        if (!dynamicObject.containsProperty("servicefee") || null == dynamicObject.getString("servicefee")) {
            tripSyncLogParam.setStatus("B");
            String msg = ResManager.loadKDString("字段映射：服务费为空或未提前获取，请检查“服务费”字段，并确保在“票价税额”之前执行。",
                    "CheckingPlugin_03", "fi-er-business");
            tripSyncLogParam.setMessage(msg);
            return orderamounttax;
        }
        if (!dynamicObject.containsProperty("totalamount") || null == dynamicObject.getString("totalamount")) {
            tripSyncLogParam.setStatus("B");
            String msg = ResManager.loadKDString("结算金额为空或者未提前获取，请检查字段映射“结算金额”，确保在“票价税额”前执行。",
                    "CheckingPlugin_04", "fi-er-business");
            tripSyncLogParam.setMessage(msg);
            return orderamounttax;
        }
        if (!dynamicObject.containsProperty("servicefeepaytype") || null == dynamicObject.get("servicefeepaytype")) {
            tripSyncLogParam.setStatus("B");
            String msg = ResManager.loadKDString("字段映射：服务费类型为空或未提前获取，请检查“服务费类型”字段，并确保在“票价税额”之前执行。",
                    "CheckingPlugin_05", "fi-er-business");
            tripSyncLogParam.setMessage(msg);
            return orderamounttax;
        }

        // Stays zero for business types not handled below, so their tax is zero.
        BigDecimal orderamount = BigDecimal.ZERO;
        //机票
        if (TripType._PLANE.getOperationtype().equals(dynamicObject.getString("operationtype"))
                || TripType.PLANE.getOperationtype().equals(dynamicObject.getString("operationtype"))) {
            // Flight orders: price billing type decides whether fuel is taxed separately from
            // ticket and change fees.
            String pricebillingtype = dynamicObject.getString("pricebillingtype");
            BigDecimal ticketAmount = BigDecimal.ZERO;
            BigDecimal ticketprice = dynamicObject.getBigDecimal("ticketprice");
            BigDecimal fuelprice = dynamicObject.getBigDecimal("fuelprice");
            BigDecimal endorsementamount = dynamicObject.getBigDecimal("endorsementamount");
            // Config "defaultvalue_for_invoicetype" set to 1 makes a blank or "9999" billing type
            // behave like "28"; with the default 0 they take the combined path.
            int intValue = TripSyncConfigUtil.getIntValue("defaultvalue_for_invoicetype", 0);
            if ((null == pricebillingtype || pricebillingtype.trim().isEmpty() ||
                    "9999".equals(pricebillingtype)) && intValue == 1) {
                pricebillingtype = "28";
            }
            // 票价税额
            BigDecimal tickettax = BigDecimal.ZERO;
            // Type "28": fuel tax and ticket-plus-change-fee tax are each rounded to two places
            // and then added, e.g. fuel 106 at 0.06 gives 6.00.
            if (null != pricebillingtype && pricebillingtype.equals("28")) {
                BigDecimal fueltax = fuelprice.multiply(deductrate).divide(BigDecimal.ONE.add(deductrate), 2,
                        RoundingMode.HALF_UP);
                // T单需减去同一父订单下G单的改签费
                if ("T".equals(dynamicObject.getString("ordertype"))) {
                    // A "T" order shares change fees with "G" orders under the same parent order
                    // number; their change fees are read from er_planecheckingbill so they are not
                    // counted twice.
                    QFilter q1 = new QFilter("parentordernum", "=", dynamicObject.getString("parentordernum"));
                    q1.and("ordertype", "=", "G");
                    DynamicObjectCollection gorder = QueryServiceHelper.query("er_planecheckingbill",
                            "id,ordernum,endorsementamount",
                            new QFilter[] { q1 });
                    if (!gorder.isEmpty()) {
                        // Subtracts the summed change fees of those G orders, skipping nulls, e.g.
                        // 50 minus G orders 20 and 10 leaves 20.
                        endorsementamount = endorsementamount
                                .subtract(gorder.stream()
                                        .filter(v -> null != v.get("endorsementamount"))
                                        .map(v -> v.getBigDecimal("endorsementamount"))
                                        .reduce(BigDecimal.ZERO, BigDecimal::add));
                    }
                }
                ticketAmount = ticketprice.add(endorsementamount);

                // Tax is the tax-inclusive share: 520 at 0.06 gives 520 × 0.06 / 1.06 = 29.43
                // after HALF_UP rounding to two places.
                tickettax = ticketAmount.multiply(deductrate).divide(BigDecimal.ONE.add(deductrate), 2,
                        RoundingMode.HALF_UP);
                tickettax = fueltax.add(tickettax);
            } else {
                // Other billing types tax ticket price and fuel together and ignore the change
                // fee.
                ticketAmount = ticketprice.add(fuelprice);
                tickettax = ticketAmount.multiply(deductrate).divide(BigDecimal.ONE.add(deductrate), 2,
                        RoundingMode.HALF_UP);
            }
            return tickettax;
        }

        //酒店、用车、用餐
        if (TripType._HOTEL.getOperationtype().equals(dynamicObject.getString("operationtype"))
                || TripType.HOTEL.getOperationtype().equals(dynamicObject.getString("operationtype"))
                || TripType.CAR.getOperationtype().equals(dynamicObject.getString("operationtype"))
                || TripType.MEAL.getOperationtype().equals(dynamicObject.getString("operationtype"))) {

            //服务费类型为1时扣除服务费
            BigDecimal servicefee = BigDecimal.ZERO;
            // Pay type "1" means the service fee is part of totalamount and is removed before
            // taxing, e.g. 212 total with 12 fee taxes 200.
            if ("1".equals(dynamicObject.getString("servicefeepaytype"))) {
                servicefee = dynamicObject.getBigDecimal("servicefee");
            }
            orderamount = dynamicObject.getBigDecimal("totalamount").subtract(servicefee);
        }
        // Train orders: a special city returns zero tax; otherwise ticket price and change fee are
        // taxed separately.
        if (TripType.TRAIN.getOperationtype().equals(dynamicObject.getString("operationtype"))) {
            BigDecimal zero = calcTrainSpecialData(dynamicObject);
            if (zero!= null) {
                return zero;
            }
            orderamount = dynamicObject.getBigDecimal("ticketprice");
            orderamounttax = orderamount.multiply(deductrate).divide(BigDecimal.ONE.add(deductrate),2,RoundingMode.HALF_UP);
            BigDecimal changeFee = dynamicObject.getBigDecimal("endorsementamount");
            BigDecimal changeDeductrate = BigDecimal.ZERO;
            // A change fee uses the change-fee service item rate, and falls back to the ticket
            // rate when that setting gives zero.
            if (!BigDecimal.ZERO.equals(changeFee)) {
                changeDeductrate = getDeductrate(map, tripSyncLogParam, Serviceitem.CHANGEFEE);
                changeDeductrate = BigDecimal.ZERO.equals(changeDeductrate)?deductrate:changeDeductrate;
            }
            // Example: ticket 106 at 0.06 gives 6.00, change fee 10.60 at 0.06 adds 0.60, total
            // 6.60.
            return orderamounttax.add(changeFee.multiply(changeDeductrate).divide(BigDecimal.ONE.add(changeDeductrate), 2, RoundingMode.HALF_UP));
        }

        // Hotel, car and meal orders reach here with totalamount less any service fee; all other
        // types tax zero.
        orderamounttax = orderamount.multiply(deductrate).divide(BigDecimal.ONE.add(deductrate),2,RoundingMode.HALF_UP);
        return orderamounttax;
    }

    /**
     * Returns the service-fee tax rate as a percentage; null when no record is present.
     */
    public BigDecimal getServicedeductrate(Map<String, Object> map, TripSyncLogParam tripSyncLogParam) {
        if (null == map.get("dynamicObject")) {
            return null;
        }
        DynamicObject dynamicObject = (DynamicObject)map.get("dynamicObject");
        if (null == dynamicObject) {
            return null;
        }

        boolean isExtServer = StringUtils.equalsAny(dynamicObject.getString("server"),
                new CharSequence[] {Supplier.FANJIA.getValue(),Supplier.QICHENG.getValue()});
        if(!isExtServer) {
            if (null != map.get("jsonvalue") && !map.get("jsonvalue").toString().trim().isEmpty()) {
                if (NumberUtils.isCreatable(map.get("jsonvalue").toString())) {
                    return new BigDecimal(map.get("jsonvalue").toString());
                }
            }
        }

        // Uses the invoice setting for the service item; no setting for it yields zero.
        BigDecimal deductrate = getDeductrate(map, tripSyncLogParam, Serviceitem.SERVICE);
        deductrate = deductrate.multiply(new BigDecimal(100)); //转为100%的显示
        return deductrate;
    }

    /**
     * Returns a rate as a fraction (e.g. 0.06) for the given service item within the record's
     * business type, or zero when nothing positive is configured.
     */
    private BigDecimal getDeductrate(Map<String, Object> map, TripSyncLogParam tripSyncLogParam, Serviceitem item) {
        BigDecimal deductrate = BigDecimal.ZERO;
        List<Map<String, String>> invoiceSetByOperation = getInvoiceSetByOperation(map, tripSyncLogParam);
        DynamicObject dynamicObject = (DynamicObject) map.get("dynamicObject");
        // Only hotel ticket rates consult the supplier's "billingandtax" flag, which is loaded
        // once per supplier and trace from er_biz_info through the local cache.
        if (Serviceitem.TICKET == item && TripType.HOTEL.getOperationtype().equals(dynamicObject.getString("operationtype"))) {
            //酒店：按服务商的billingandtax配置决定是否按订单计税类型取税率
            String billingAndTax =
                    (String) ActionLocalCache.get().get("billingandtax_" + dynamicObject.getString("server"),
                            "billingandtax" + tripSyncLogParam.getTraceid(),
                            () -> {
                                DynamicObject server = BusinessDataServiceHelper.loadSingleFromCache("er_biz_info",
                                        new QFilter[] { new QFilter("number", "=", dynamicObject.getString("server")) });
                                return server.getString("billingandtax");
                            });
            // With the flag "1", the order's own price billing type chooses the rate before the
            // general settings are consulted.
            if ("1".equals(billingAndTax)) {
                if (invoiceSetByOperation != null) {
                    //看订单计税类型
                    String pricebillingtype = dynamicObject.getString("pricebillingtype");
                    switch (pricebillingtype) {
                        case "1":
                        case "9999":
                            // Billing types "1" and "9999" mean no deductible tax, so the rate is
                            // zero without looking at settings.
                            return BigDecimal.ZERO;
                        case "2":
                            // Type "2" uses only ticket settings whose invoice type is "1" or "6".
                            List<Map<String, String>> specialInvoiceList =
                                    invoiceSetByOperation.stream().filter(invoiceSet -> {
                                                //取开票设置中发票类型为1或6的票务设置
                                                return StringUtils.equalsAny(invoiceSet.get("invoicetype"), "1", "6")
                                                        && Serviceitem.TICKET.equals(
                                                        Serviceitem.getItem(invoiceSet.get("serviceitem")));
                                            })
                                            .collect(Collectors.toList());
                            if (CollectionUtils.isEmpty(specialInvoiceList)) {
                                return BigDecimal.ZERO;
                            }
                            // When several such settings exist, the first in list order is used.
                            Map<String, String> invoiceSet = specialInvoiceList.get(0);
                            deductrate = new BigDecimal(invoiceSet.getOrDefault("deductrate", "0"));
                            if (BigDecimal.ZERO.compareTo(deductrate) < 0) {
                                return deductrate;
                            }
                            // A zero or negative rate from that setting drops to the general
                            // lookup below instead of returning.
                            break;
                        default:
                            break;
                    }
                }
            }

        }
        // No break: for several positive rates on the same service item the last one wins, e.g.
        // settings 0.03 then 0.09 give 0.09.
        if (invoiceSetByOperation != null) {
            for (Map<String, String> invoiceSet : invoiceSetByOperation) {
                Serviceitem serviceItem = Serviceitem.getItem(invoiceSet.get("serviceitem"));
                BigDecimal rate = new BigDecimal(invoiceSet.getOrDefault("deductrate", "0"));
                if (null != item && item.equals(serviceItem) && BigDecimal.ZERO.compareTo(rate) < 0) {
                    deductrate = rate;
                }
            }
        }

        return deductrate;
    }

    /**
     * Unlike the other rate methods, any non-blank numeric jsonvalue is returned as is, whatever
     * the supplier.
     */
    public BigDecimal getRefunddeductrate(Map<String, Object> map, TripSyncLogParam tripSyncLogParam) {
        if (null != map.get("jsonvalue") && !map.get("jsonvalue").toString().trim().isEmpty()) {
            if (NumberUtils.isCreatable(map.get("jsonvalue").toString())) {
                return new BigDecimal(map.get("jsonvalue").toString());
            }
        }
        // Computed once per record and trace; a second mapping of the same record returns the
        // cached percentage without rereading settings.
        return (BigDecimal) ActionLocalCache.get().get(CHECKINGPLUGIN_TAX_RE_OBJECT_MAP,map.get("pkvalue") + tripSyncLogParam.getTraceid(),()-> {
            DynamicObject dynamicObject = (DynamicObject)map.get("dynamicObject");
            // A special-city train record caches zero so refund tax for it stays zero.
            if (TripType.TRAIN.getOperationtype().equals(dynamicObject.getString("operationtype"))) {
                BigDecimal zero = calcTrainSpecialData(dynamicObject);
                if (zero!= null) {
                    return zero;
                }
            }
            // Refund rate comes from the refund service item setting, scaled by 100 for display.
            BigDecimal deductrate = getDeductrate(map, tripSyncLogParam, Serviceitem.TICKREFUND);
            deductrate = deductrate.multiply(new BigDecimal(100)); //转为100%的显示
            return deductrate;
        });
    }

    /**
     * Tax on the service fee; non-listed suppliers may pass the amount directly through jsonvalue.
     */
    public BigDecimal getServiceamounttax(Map<String, Object> map, TripSyncLogParam tripSyncLogParam) {
        if (null == map.get("dynamicObject")) {
            return null;
        }
        DynamicObject dynamicObject = (DynamicObject)map.get("dynamicObject");
        if (null == dynamicObject) {
            return null;
        }

        boolean isExtServer = StringUtils.equalsAny(dynamicObject.getString("server"),
                new CharSequence[] {Supplier.FANJIA.getValue(),Supplier.QICHENG.getValue()});
        if(!isExtServer) {
            if (null != map.get("jsonvalue") && !map.get("jsonvalue").toString().trim().isEmpty()) {
                if (NumberUtils.isCreatable(map.get("jsonvalue").toString())) {
                    return new BigDecimal(map.get("jsonvalue").toString());
                }
            }
        }

        // The service rate percentage is turned back into a fraction before use, e.g. 6.00 becomes
        // 0.06.
        BigDecimal serviceamounttax = BigDecimal.ZERO;
        //取抵扣税率
        BigDecimal deductrate = getServicedeductrate(map, tripSyncLogParam).divide(new BigDecimal(100), RoundingMode.CEILING);

        // Missing service fee or fee pay type logs "B" and returns zero.
        if (!dynamicObject.containsProperty("servicefee") || null == dynamicObject.getString("servicefee")) {
            tripSyncLogParam.setStatus("B");
            String msg = ResManager.loadKDString("字段映射：服务费为空或未提前获取，请检查“服务费”字段，并确保在“票价税额”之前执行。",
                    "CheckingPlugin_03", "fi-er-business");
            tripSyncLogParam.setMessage(msg);
            return serviceamounttax;
        }
        if (!dynamicObject.containsProperty("servicefeepaytype") || null == dynamicObject.get("servicefeepaytype")) {
            tripSyncLogParam.setStatus("B");
            String msg = ResManager.loadKDString("字段映射：服务费类型为空或未提前获取，请检查“服务费类型”字段，并确保在“票价税额”之前执行。",
                    "CheckingPlugin_05", "fi-er-business");
            tripSyncLogParam.setMessage(msg);
            return serviceamounttax;
        }

        //服务费类型为1时取服务费
        BigDecimal servicefee = BigDecimal.ZERO;
        // Only pay type "1" taxes the fee; other pay types give zero, e.g. fee 10.60 at 0.06 gives
        // 0.60.
        if ("1".equals(dynamicObject.getString("servicefeepaytype"))) {
            servicefee = dynamicObject.getBigDecimal("servicefee");
        }
        serviceamounttax = servicefee.multiply(deductrate).divide(BigDecimal.ONE.add(deductrate),2,RoundingMode.HALF_UP);;

        return serviceamounttax;
    }

    /**
     * Tax on the refund fee; a numeric jsonvalue from any supplier is returned directly.
     */
    public BigDecimal getRefundamounttax(Map<String, Object> map, TripSyncLogParam tripSyncLogParam) {
        if (null != map.get("jsonvalue") && !map.get("jsonvalue").toString().trim().isEmpty()) {
            if (NumberUtils.isCreatable(map.get("jsonvalue").toString())) {
                return new BigDecimal(map.get("jsonvalue").toString());
            }
        }

        // The refund rate is fetched before the field checks, so it is cached even if a check
        // below fails.
        BigDecimal refundamounttax = BigDecimal.ZERO;
        //取抵扣税率
        BigDecimal deductrate = getRefunddeductrate(map, tripSyncLogParam).divide(new BigDecimal(100), RoundingMode.CEILING);
        DynamicObject dynamicObject = (DynamicObject)map.get("dynamicObject");
        // Refund fee and fee pay type must already be mapped on the record.
        if (!dynamicObject.containsProperty("refundamount") || null == dynamicObject.getString("refundamount")) {
            tripSyncLogParam.setStatus("B");
            String msg = ResManager.loadKDString("字段映射：退票费为空或未提前获取，请检查“退票费”字段，并确保在“退票税额”之前执行。",
                    "CheckingPlugin_13", "fi-er-business");
            tripSyncLogParam.setMessage(msg);
            return refundamounttax;
        }
        if (!dynamicObject.containsProperty("servicefeepaytype") || null == dynamicObject.get("servicefeepaytype")) {
            tripSyncLogParam.setStatus("B");
            String msg = ResManager.loadKDString("字段映射：服务费类型为空或未提前获取，请检查“服务费类型”字段，并确保在“票价税额”之前执行。",
                    "CheckingPlugin_05", "fi-er-business");
            tripSyncLogParam.setMessage(msg);
            return refundamounttax;
        }

        // Special-city train records give zero refund tax.
        if (TripType.TRAIN.getOperationtype().equals(dynamicObject.getString("operationtype"))) {
            BigDecimal zero = calcTrainSpecialData(dynamicObject);
            if (zero!= null) {
                return zero;
            }
        }
        //服务费类型为1时取退票费
        BigDecimal refundamount = BigDecimal.ZERO;
        // Refund fee is taxed only under pay type "1"; otherwise the tax is zero.
        if ("1".equals(dynamicObject.getString("servicefeepaytype"))) {
            refundamount = dynamicObject.getBigDecimal("refundamount");
        }
        refundamounttax = refundamount.multiply(deductrate).divide(BigDecimal.ONE.add(deductrate),2,RoundingMode.HALF_UP);;

        return refundamounttax;
    }

    /**
     * Adds the three tax fields already stored on the record, so it must be mapped after service,
     * order and refund tax.
     */
    public BigDecimal getTotaltax(Map<String, Object> map, TripSyncLogParam tripSyncLogParam) {
        BigDecimal totaltax = BigDecimal.ZERO;
        if (null == map.get("dynamicObject")) {
            return totaltax;
        }
        DynamicObject dynamicObject = (DynamicObject)map.get("dynamicObject");
        if (null == dynamicObject) {
            return totaltax;
        }

        boolean isExtServer = StringUtils.equalsAny(dynamicObject.getString("server"),
                new CharSequence[] {Supplier.FANJIA.getValue(),Supplier.QICHENG.getValue()});
        if(!isExtServer) {
            if (null != map.get("jsonvalue") && !map.get("jsonvalue").toString().trim().isEmpty()) {
                if (NumberUtils.isCreatable(map.get("jsonvalue").toString())) {
                    return new BigDecimal(map.get("jsonvalue").toString());
                }
            }
        }

        BigDecimal serviceamounttax = BigDecimal.ZERO;
        BigDecimal orderamounttax = BigDecimal.ZERO;
        BigDecimal refundamounttax = BigDecimal.ZERO;
        // Each missing or null tax field counts as zero, e.g. 0.60 + 6.00 + null gives 6.60.
        if (dynamicObject.containsProperty("serviceamounttax") && null != dynamicObject.get("serviceamounttax")) {
            serviceamounttax = dynamicObject.getBigDecimal("serviceamounttax");
        }
        if (dynamicObject.containsProperty("orderamounttax") && null != dynamicObject.get("orderamounttax")) {
            orderamounttax = dynamicObject.getBigDecimal("orderamounttax");
        }
        if (dynamicObject.containsProperty("refundamounttax") && null != dynamicObject.get("refundamounttax")) {
            refundamounttax = dynamicObject.getBigDecimal("refundamounttax");
        }

        totaltax = serviceamounttax.add(orderamounttax).add(refundamounttax);

        return totaltax;
    }

    /**
     * Returns the project key of the matched order, or 0L when the record, params or order is
     * missing.
     */
    public Object getProject(Map<String, Object> map, TripSyncLogParam tripSyncLogParam) {
        //外部对账单
        DynamicObject checking=(DynamicObject)map.get("dynamicObject");
        if(null == checking){
            return 0L;
        }
        Map<String, Object> params = (Map<String, Object>) map.get("params");
        if (null == params || null == params.get("orderMapping")) {
            return 0L;
        }
        String pkvalue = (String)map.get("pkvalue");
        Map<String, DynamicObject> orderMapping = (Map<String, DynamicObject>)params.get("orderMapping");
        DynamicObject order = orderMapping.get(pkvalue);
        if(null == order){
            return 0L;
        }
        return ErCommonUtils.getPk(order.get("std_project"));
    }

    /**
     * Resolves a cost center in order of priority: matched order, then the raw mapped value, then
     * the cost center of the settlement department; 0L when all fail.
     */
    public Object getCostCenter(Map<String, Object> map, TripSyncLogParam tripSyncLogParam) {
        Long std_costcenter = 0L;
        // getValueForOrder returns 0L on a failed lookup, so only a real non-zero key from the
        // order wins here.
        Long orderValue = ErCommonUtils.getPk(this.getValueForOrder(map, "std_costcenter"));
        if (orderValue != null && orderValue != 0L) {
            return orderValue;
        }
        if (null != map.get("jsonvalue") && !map.get("jsonvalue").toString().trim().isEmpty()) {
            // A non-zero numeric value is taken as the cost center id directly.
            if (NumberUtils.isCreatable(map.get("jsonvalue").toString())
                    && NumberUtils.toLong(map.get("jsonvalue").toString()) != 0L) {
                return NumberUtils.toLong(map.get("jsonvalue").toString());
            } else {
                // A JSON object carrying "stdCostcenterId" supplies the id; a numeric zero also
                // lands here.
                String jsonvalue = map.get("jsonvalue").toString();
                if (jsonvalue.contains("stdCostcenterId") && jsonvalue.contains("{")) {
                    JSONObject json = JSON.parseObject(jsonvalue);
                    return json.getOrDefault("stdCostcenterId", 0L);
                }
                // Otherwise the raw value is treated as a cost center number and looked up.
                DynamicObject costCenterByCostDept = ReqBillPlugin.getCostcenterByNumber(jsonvalue);
                if (costCenterByCostDept != null) {
                    return ErCommonUtils.getPk(costCenterByCostDept);
                }
            }
        }

        // Last resort: the settlement department from OrgPlugin, mapped to its cost center.
        OrgPlugin orgplugin = OrgPlugin.getInstance();
        Object deptId = orgplugin.getSettleDept(map, tripSyncLogParam);
        if (deptId == null) {
            return std_costcenter;
        }
        // Uses the same cache region as ReqBillPlugin, keyed by request trace id plus department
        // id, so both plugins share one lookup per department within a request.
        DynamicObject costCenterByCostDept = (DynamicObject) ActionLocalCache.get().get(
                "kd.fi.er.business.trip.v2.plugin.req.ReqBillPlugin.REQ_BILL_DYNAMIC_OBJECT_COSTTENTER",
                RequestContext.get().getTraceId() + deptId,
                () -> ErCostCenterUtil.getCostCenterByCostDept(
                        Long.parseLong(deptId.toString())));
        // A department without a cost center yields 0L.
        return null == costCenterByCostDept ? std_costcenter.longValue() : costCenterByCostDept.getLong("id");
    }

    /**
     * 返回订单单据某个字段值
     * @param map
     * @param billField 单据字段
     * @return
     */
    public Object getValueForOrder(Map<String, Object> map, String billField) {
        //外部对账单
        DynamicObject checking=(DynamicObject)map.get("dynamicObject");
        // Returns 0L, not null, when the record, params or matched order is missing, so callers
        // can tell lookup failure from a null field.
        if(null == checking){
            return 0L;
        }
        Map<String, Object> params = (Map<String, Object>) map.get("params");
        if (null == params || null == params.get("orderMapping")) {
            return 0L;
        }
        String pkvalue = (String)map.get("pkvalue");
        Map<String, DynamicObject> orderMapping = (Map<String, DynamicObject>)params.get("orderMapping");
        DynamicObject order = orderMapping.get(pkvalue);
        if(null == order){
            return 0L;
        }
        // Returns the raw field value of the matched order, which may itself be null.
        return order.get(billField);
    }

    /**
     * Reads the order field named by the "billfield" entry of the context map and returns it as a
     * string, or null when no order matches.
     */
    public Object getDownloadlink(Map<String, Object> map, TripSyncLogParam tripSyncLogParam) {
        //外部对账单
        DynamicObject checking=(DynamicObject)map.get("dynamicObject");
        if(null == checking){
            return null;
        }
        Map<String, Object> params = (Map<String, Object>) map.get("params");
        if (null == params || null == params.get("orderMapping")) {
            return null;
        }
        String pkvalue = (String)map.get("pkvalue");
        String billfield = (String)map.get("billfield");
        Map<String, DynamicObject> orderMapping = (Map<String, DynamicObject>)params.get("orderMapping");
        DynamicObject order = orderMapping.get(pkvalue);
        if(null == order){
            return null;
        }
        return order.getString(billfield);
    }

    /**
     * Same lookup as getDownloadlink: returns the "billfield" value of the matched order as a
     * string, or null.
     */
    public Object getBillValueByOrder(Map<String, Object> map, TripSyncLogParam tripSyncLogParam) {
        //外部对账单
        DynamicObject checking=(DynamicObject)map.get("dynamicObject");
        if(null == checking){
            return null;
        }
        Map<String, Object> params = (Map<String, Object>) map.get("params");
        if (null == params || null == params.get("orderMapping")) {
            return null;
        }
        String pkvalue = (String)map.get("pkvalue");
        String billfield = (String)map.get("billfield");
        Map<String, DynamicObject> orderMapping = (Map<String, DynamicObject>)params.get("orderMapping");
        DynamicObject order = orderMapping.get(pkvalue);
        if(null == order){
            return null;
        }
        return order.getString(billfield);
    }

    /**
     * 有流水号时标识为1，其他为0
     * @param map
     * @param tripSyncLogParam
     * @return
     */
    public Object getInvoiceidentityflag(Map<String, Object> map, TripSyncLogParam tripSyncLogParam) {
        DynamicObject checking=(DynamicObject)map.get("dynamicObject");
        if(null == checking){
            return 0;
        }

        // A blank or whitespace-only serial number counts as absent and gives 0.
        String serialno = checking.getString("serialno");
        if (serialno == null || serialno.trim().isEmpty()) {
            return 0;
        }
        return 1;
    }

    /**
     * 火车特殊数据：出发或到达城市为特殊城市时返回0，否则返回null
     * @param dynamicObject
     * @return
     */
    private static BigDecimal calcTrainSpecialData(DynamicObject dynamicObject) {
        String departCity = dynamicObject.getString("departcity");
        String arriveCity = dynamicObject.getString("arrivecity");
        // Callers treat a non-null result as the final answer and stop, while null lets the normal
        // rate or tax calculation continue.
        boolean containsCity = TripOrderUtil.judgeIsContainsSpecialCityName(departCity,arriveCity);
        if (containsCity) {
            return BigDecimal.ZERO;
        }
        return null;
    }
}
