/*
 * Turns trip orders pulled into a reimbursement bill into rows of the bill's order entry, and
 * folds their amounts into one expense entry and into the bill's monthly settlement amount.
 * initOrderEntrys drives the work: for each order it fills a row through getTraveMap,
 * getTicketPrice, getRefundAmount, getPremium and getCombofieldName, and collects deductible tax
 * from TripReimCreateOrderEntrysUtil. It then sets currency and rate on the expense entry and adds
 * the totals through getAmountAddNew. The expense entry's isexistmonthly flag is state shared
 * between calls: it decides whether amounts are reset first, and it is set to true afterwards. The
 * other helpers build order-number strings for an expense entry id and group orders by form id.
 */
package kd.fi.er.business.trip.dailybiz;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.ComboProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.fi.er.business.servicehelper.CommonServiceHelper;
import kd.fi.er.business.trip.context.OrderExpenseDetailContext;
import kd.fi.er.business.trip.supplier.ctrip.invoke.convert.ConvertUtil;
import kd.fi.er.business.utils.AmountUtils;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.SystemParamterUtil;
import kd.sdk.annotation.SdkDeprecated;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 商旅引入创建订单分录
 */
public class DailyReimCreateOrderEntrysUtil {
    private static final Log logger = LogFactory.getLog(DailyReimCreateOrderEntrysUtil.class);

    /**
     * These are exactly the expense-entry amount fields that initOrderEntrys later accumulates.
     * They are zeroed only on the first call for an entry, so orders replace the entry's earlier
     * amounts instead of adding to them.
     */
    private static final String[] setZeroField = new String[]{"tripbookamount", "tripbookcuramount", "expenseamount", "currexpenseamount", "expeapproveamount", "expeapprovecurramount", "taxamount", "approvetax", "orientryamount", "price", "deductibletax"};

    /**
     * 根据商旅订单创建订单分录，并将订单金额累加到费用分录和单据上。
     */
    @SdkDeprecated
    public static void initOrderEntrys(DynamicObject targetBill, DynamicObject expenseEntry,
                                       DynamicObjectCollection orderEntries, List<DynamicObject> tripOrders, boolean pullTravelOrders, Map<String, Object> existMontrhEntryMap, DynamicObject applyBill, String formId, OrderExpenseDetailContext orderExpenseDetailContext) {
        // Returns before touching the bill, so an empty order list leaves the expense entry's
        // amounts and flags unchanged.
        if (tripOrders == null || tripOrders.isEmpty()) {
            // 没有商旅订单时不处理
            return;
        }
        logger.info("商旅集成,botp配置插件中,获取关联订单信息 orderBill size : " + tripOrders.size());
        DynamicObject company = targetBill.getDynamicObject("company");
        // A missing company gives id 0, which is still passed to the exchange-rate and parameter
        // lookups.
        Long companyId = company == null ? Long.valueOf(0L) : ErCommonUtils.getPk(company);

        if (tripOrders == null || tripOrders.size() < 1) {
            return;
        }
        // Holds the rows created here, so the total is summed only over this call's rows and not
        // over rows already in orderEntries.
        List<DynamicObject> successInitOrderEntries = new ArrayList<>(tripOrders.size());

        // Running deductible tax over all orders. It feeds taxamount, approvetax and
        // deductibletax, and it is taken off the total for the net price.
        BigDecimal totalTax = BigDecimal.ZERO;
        //预置费用分录pk，否则订单分录无法与分录进行关联。
        if (ErCommonUtils.getPk(expenseEntry.getPkValue()) == 0) {
            // Must run before the loop, because each new row stores this primary key in
            // ordexpenseentryid.
            ORM.create().setPrimaryKey(expenseEntry);
        }
        for (DynamicObject orderBill : tripOrders) {
            // 表单id
            String orderFormId = orderBill.getDynamicObjectType().getName();
            // One row per order, in the order of tripOrders.
            DynamicObject orderEntry = orderEntries.addNew();
            // These values are copied unchanged, so the order and the entry must use these same
            // property names.
            for (String s : Arrays.asList("server", "operationtype", "oabillnum", "orderdate", "sourcebookedid", "parentordernum", "ordertype", "servicefee")) {
                orderEntry.set(s, orderBill.get(s));
            }
            // 订单总金额，订单金额为初始值时设置为0

            if (orderBill.getBigDecimal("totalamount").compareTo(ConvertUtil.getOrderAmountInit()) == 0) {
                // A zero row total keeps the unset marker out of the row and out of the sum below.
                orderEntry.set("ordertotalamount", BigDecimal.ZERO);
            } else {
                orderEntry.set("ordertotalamount", orderBill.getBigDecimal("totalamount"));
            }
            // 订单号
            orderEntry.set("ordernumber", orderBill.getString("ordernum"));
            // 订单表单id
            orderEntry.set("orderformid", orderFormId);

            // 订单登记部门
            orderEntry.set("orderbookeddept", orderBill.getDynamicObject("bookeddept"));
            // 订单币种
            orderEntry.set("ordercurrency", orderBill.getDynamicObject("currency"));
            // 订单登记公司
            orderEntry.set("ordercompany", orderBill.getDynamicObject("company"));
            // 订单费用承担部门
            orderEntry.set("ordercostdept", orderBill.getDynamicObject("expcommitdepnum"));
            // 订单费用承担公司
            orderEntry.set("ordercostcompany", orderBill.getDynamicObject("expcommitcomnum"));
            String orderstatus = orderBill.getString("orderstatus");
            // The raw status key is turned into its localized combo label from the order form's
            // metadata.
            orderEntry.set("orderstatusstr", getCombofieldName(orderstatus, orderFormId, "orderstatus"));
            // 票据价格,住宿的房费，用车的用车费用。
            orderEntry.set("ticketprice", getTicketPrice(orderBill, orderFormId));
            // 退订费
            orderEntry.set("refundamount", getRefundAmount(orderBill, orderFormId));
            // 保险金额
            orderEntry.set("assuranceamount", getPremium(orderBill, orderFormId));
            // Only travelerName, from, to, beginTime and endTime are used here; vendorname and
            // traveler are ignored.
            Map<String, Object> travelmap = getTraveMap(orderBill, orderFormId);
            // 出行人姓名
            orderEntry.set("travelername", travelmap.get("travelerName"));
            // 起始地
            orderEntry.set("fromplace", travelmap.get("from"));
            // 目的地
            orderEntry.set("toplace", travelmap.get("to"));
            // 开始时间
            orderEntry.set("begintime", travelmap.get("beginTime"));
            // 结束时间
            orderEntry.set("endtime", travelmap.get("endTime"));
            // 费用分录id
            orderEntry.set("ordexpenseentryid", ErCommonUtils.getPk(expenseEntry.getPkValue()));
            //机票状态
            if ("er_planebill".equals(orderFormId)) {
                // Only plane orders carry these fields, and the price parts are read as strings.
                orderEntry.set("ticketstatus", orderBill.getString("ticketstatus"));
                orderEntry.set("airportprice", orderBill.getString("airportprice"));
                orderEntry.set("fuelprice", orderBill.getString("fuelprice"));
                orderEntry.set("endorsementamount", orderBill.getString("endorsementamount"));
            }
            // 检查是否推送价税分离分录
            Map<String, Object> invoiceSetMap = null;
            // 供应商标识
            String server = orderBill.getString("server");
            // 机票、酒店、用车、火车、用餐订单取价税信息
            if (StringUtils.equals("er_planebill", orderFormId) || StringUtils.equals("er_hotelbill", orderFormId) || StringUtils.equals("er_vehiclebill", orderFormId) || StringUtils.equals("er_trainbill", orderFormId) || StringUtils.equals("er_mealbill", orderFormId)) {
                // Any other form id leaves invoiceSetMap null, so its row gets no deductible tax
                // and adds nothing to totalTax.
                invoiceSetMap = TripReimCreateOrderEntrysUtil.getInvoiceInfoByOperation(orderBill, server, null, targetBill);
            }
            if (invoiceSetMap != null) {
                // 订单可抵扣税额
                BigDecimal ordertotalTax = (BigDecimal) invoiceSetMap.get("totalTax");
                // Example: two orders with totalTax 6 and 3 give a running totalTax of 9.
                totalTax = totalTax.add(ordertotalTax);
                orderEntry.set("orderdeductibletax", ordertotalTax);
                // Missing parts default to zero, while totalTax is taken exactly as returned.
                orderEntry.set("ticketpricedeductibletax", invoiceSetMap.getOrDefault("orderamounttax", BigDecimal.ZERO));
                orderEntry.set("servicefeedeductibletax", invoiceSetMap.getOrDefault("serviceamounttax", BigDecimal.ZERO));   //服务费
                // Refund tax is stored only for plane and train rows.
                if (StringUtils.equals("er_planebill", orderFormId) || StringUtils.equals("er_trainbill", orderFormId)) {  //机票、火车退票费
                    orderEntry.set("refundamounttax", invoiceSetMap.getOrDefault("refundamounttax", BigDecimal.ZERO));
                }

            }
            successInitOrderEntries.add(orderEntry);
        }
        // 订单币种
        DynamicObject entrycurrency = tripOrders.get(0).getDynamicObject("currency");
        // 第一条订单的币种作为费用分录币种
        if (entrycurrency != null) {
            // The rate and quote type are refreshed only when the first order has a currency.
            // Otherwise the values already on the expense entry are read back below.
            expenseEntry.set("entrycurrency", entrycurrency);
            Map<String, Object> exchangeMap = CommonServiceHelper.getExchangeRateFromSysParams(companyId,
                    expenseEntry.getDynamicObject("entrycostcompany"),
                    ErCommonUtils.getPk(entrycurrency),
                    ErCommonUtils.getPk(targetBill.getDynamicObject("currency")),
                    expenseEntry,
                    targetBill.get("bizdate"),
                    0);
            // Defaults when the lookup omits them are quote type "0" and rate 1.
            String quoteType = (String) ObjectUtils.defaultIfNull(exchangeMap.get("quoteType"), "0");
            BigDecimal exchangeRate = (BigDecimal) ObjectUtils.defaultIfNull(exchangeMap.get("exchangeRate"), BigDecimal.ONE);
            expenseEntry.set("exchangerate", exchangeRate);
            expenseEntry.set("expquotetype", quoteType);
        }

        boolean expenseAmountEdit = SystemParamterUtil.getExpenseAmountEdit(companyId);
        // The reset happens only when expense amounts are not editable for the company and this
        // entry has not yet received orders. On later calls isexistmonthly is true, so the totals
        // add to what is already there.
        if (!expenseAmountEdit && !expenseEntry.getBoolean("isexistmonthly")) {
            for (String field : setZeroField) {
                expenseEntry.set(field, BigDecimal.ZERO);
            }
        }
        // 订单总金额
        BigDecimal totalamount = successInitOrderEntries.stream()
                .filter(m -> m.getBigDecimal("ordertotalamount") != null && ConvertUtil.getOrderAmountInit().compareTo(m.getBigDecimal("ordertotalamount")) != 0)
                .map(v -> v.getBigDecimal("ordertotalamount"))
                .reduce(BigDecimal.ZERO, BigDecimal::add);
        DynamicObject entryCurrency = expenseEntry.getDynamicObject("entrycurrency");
        // 汇率
        BigDecimal exchangeRate = expenseEntry.getBigDecimal("exchangerate");
        // 汇率类型
        String quoteType = expenseEntry.getString("expquotetype");

        // Precision falls back to 4 when there is no entry currency. The bill currency's precision
        // overrides it for the converted amount.
        int precision = (entryCurrency == null) ? 4 : entryCurrency.getInt("amtprecision");
        int curPrecision = precision;
        DynamicObject currency = targetBill.getDynamicObject("currency");
        if (currency != null) {
            curPrecision = AmountUtils.getCurrencyPrecision(currency.getPkValue());
        }
        // Converts totalamount into the bill currency using the entry's rate, the quote type and
        // the precision above; totalamount sums this call's row totals, skipping nulls and the
        // initial-value marker. The result feeds the cur fields and monthsettleamount.
        BigDecimal totalcurAmount = AmountUtils.getCurrencyAmount(totalamount, exchangeRate, curPrecision, quoteType);
        // Each field gets its old value plus the new total. Example: totalamount 150 and totalTax
        // 9 add 150 to the amount fields, 9 to the tax fields and 141 to orientryamount and price.
        expenseEntry.set("tripbookamount", getAmountAddNew(expenseEntry, "tripbookamount", totalamount));
        expenseEntry.set("tripbookcuramount", getAmountAddNew(expenseEntry, "tripbookcuramount", totalcurAmount));
        expenseEntry.set("expenseamount", getAmountAddNew(expenseEntry, "expenseamount", totalamount));
        expenseEntry.set("currexpenseamount", getAmountAddNew(expenseEntry, "currexpenseamount", totalcurAmount));
        expenseEntry.set("expeapproveamount", getAmountAddNew(expenseEntry, "expeapproveamount", totalamount));
        expenseEntry.set("expeapprovecurramount", getAmountAddNew(expenseEntry, "expeapprovecurramount", totalcurAmount));
        expenseEntry.set("taxamount", getAmountAddNew(expenseEntry, "taxamount", totalTax));
        expenseEntry.set("approvetax", getAmountAddNew(expenseEntry, "approvetax", totalTax));
        expenseEntry.set("orientryamount", getAmountAddNew(expenseEntry, "orientryamount", totalamount.subtract(totalTax)));
        expenseEntry.set("price", getAmountAddNew(expenseEntry, "price", totalamount.subtract(totalTax)));
        expenseEntry.set("deductibletax", getAmountAddNew(expenseEntry, "deductibletax", totalTax));

        // Marks the entry so that a later call for it skips the zero reset and accumulates
        // instead.
        expenseEntry.set("isexistmonthly", true);
        expenseEntry.set("itemfrom", "3");

        // Checked after accumulation, so tax already on the entry counts as well as this call's
        // tax.
        if (expenseEntry.getBigDecimal("taxamount").compareTo(BigDecimal.ZERO) > 0) {
            expenseEntry.set("is_special_invoice", true);
            expenseEntry.set("offset", true);
        }
        // The bill total grows by the converted amount on every call, with no reset.
        targetBill.set("monthsettleamount", getAmountAddNew(targetBill, "monthsettleamount", totalcurAmount));
    }

    /**
     * 获取相关订单 供应商名称，关于出行人 出发城市 目的地，出发时间 到达时间
     */
    public static Map<String, Object> getTraveMap(DynamicObject orderBill, String orderFormId) {
        // Strings default to empty, and dates, vendorname and traveler default to null. An unknown
        // form id returns just these defaults.
        Map<String, Object> map = new HashMap<>();
        String from = "";
        String to = "";
        String travelerName = "";
        Date beginTime = null;
        Date endTime = null;
        String vendorname = null;
        DynamicObject traveler = null;
        // Each order type fills only the fields it has. Hotel and meal orders have no origin,
        // vehicle orders have no end time, and meal orders have only an end time, taken from
        // mealtime.
        switch (orderFormId) {
            case "er_planebill":
                from = orderBill.getString("fromcityname");
                to = orderBill.getString("tocityname");
                travelerName = orderBill.getString("travelername");
                beginTime = orderBill.getDate("takeofftime");
                endTime = orderBill.getDate("landingtime");
                vendorname = orderBill.getString("airlinename");
                traveler = orderBill.getDynamicObject("sourcetravelerid");
                break;
            case "er_hotelbill":
                to = orderBill.getString("cityname");
                travelerName = orderBill.getString("travelername");
                beginTime = orderBill.getDate("checkindate");
                endTime = orderBill.getDate("checkoutdate");
                vendorname = orderBill.getString("hotelname");
                traveler = orderBill.getDynamicObject("sourcetravelerid");
                break;
            case "er_trainbill":
                from = orderBill.getString("departcity");
                to = orderBill.getString("arrivecity");
                beginTime = orderBill.getDate("departtime");
                endTime = orderBill.getDate("arrivetime");
                travelerName = orderBill.getString("passegername");
                traveler = orderBill.getDynamicObject("passeger");
                // 乘车人为空时取 sourcebookedid 作为出行人
                if (traveler == null) {
                    traveler = orderBill.getDynamicObject("sourcebookedid");
                }
                break;
            case "er_vehiclebill":
                from = orderBill.getString("departaddress");
                to = orderBill.getString("arriveaddress");
                beginTime = orderBill.getDate("usetime");
                travelerName = orderBill.getString("passegername");
                traveler = orderBill.getDynamicObject("passeger");
                break;
            case "er_mealbill":
                to = orderBill.getString("mealcityname");
                travelerName = orderBill.getString("bookedname");
                endTime = orderBill.getDate("mealtime");
                traveler = orderBill.getDynamicObject("sourcebookedid");
                break;
            default:
               break;
        }
        map.put("from", from);
        map.put("to", to);
        map.put("travelerName", travelerName);
        map.put("beginTime", beginTime);
        map.put("endTime", endTime);
        map.put("vendorname", vendorname);
        map.put("traveler", traveler);
        return map;
    }

    /**
     * 保险
     */
    public static BigDecimal getPremium(DynamicObject orderBill, String orderFormId) {
        // Only plane and train orders have a premium, and train orders read it from dealamount.
        // Any other form id gives zero.
        BigDecimal premium = BigDecimal.ZERO;
        switch (orderFormId) {
            case "er_planebill":
                premium = orderBill.getBigDecimal("assuranceamount");
                break;
            case "er_trainbill":
                premium = orderBill.getBigDecimal("dealamount");
                break;
            default:
                break;
        }
        return premium;
    }

    /**
     * 退订费
     */
    public static BigDecimal getRefundAmount(DynamicObject orderBill, String orderFormId) {
        // Hotel orders read unbookfee, plane and train orders read refundamount, and any other
        // form id gives zero.
        BigDecimal refundamount = BigDecimal.ZERO;
        switch (orderFormId) {
            case "er_hotelbill":
                refundamount = orderBill.getBigDecimal("unbookfee");
                break;
            case "er_trainbill":
                refundamount = orderBill.getBigDecimal("refundamount");
                break;
            case "er_planebill":
                refundamount = orderBill.getBigDecimal("refundamount");
                break;
            default:
                break;
        }
        return refundamount;
    }

    /**
     * 票据价格
     */
    public static BigDecimal getTicketPrice(DynamicObject orderBill, String orderFormId) {
        // The field that holds the price depends on the order type; an unknown form id gives zero.
        BigDecimal ticketprice = BigDecimal.ZERO;
        switch (orderFormId) {
            case "er_hotelbill":
                ticketprice = orderBill.getBigDecimal("roomamount");
                break;
            case "er_mealbill":
                // The meal price leaves out the service fee, so totalamount 120 and servicefee 20
                // give 100.
                ticketprice = orderBill.getBigDecimal("totalamount").subtract(orderBill.getBigDecimal("servicefee"));
                break;
            case "er_vehiclebill":
                ticketprice = orderBill.getBigDecimal("dealamount");
                break;
            case "er_trainbill":
                ticketprice = orderBill.getBigDecimal("ticketprice");
                break;
            case "er_planebill":
                ticketprice = orderBill.getBigDecimal("ticketprice");
                break;
            default:
                break;
        }
        return ticketprice;
    }

    /**
     * 订单状态
     */
    public static String getCombofieldName(String orderstatus, String orderFormId, String itemName) {
        String orderstatusName = "";
        ComboProp property = (ComboProp) MetadataServiceHelper.getDataEntityType(orderFormId).getProperty(itemName);
        // Scans every combo item. If several share the key, the last one's localized name wins; no
        // match gives an empty string.
        for (ValueMapItem comboItem : property.getComboItems()) {
            String key = comboItem.getValue();
            if (StringUtils.equals(key, orderstatus)) {
                orderstatusName = comboItem.getName().getLocaleValue();
            }
        }
        return orderstatusName;
    }

    /**
     * 金额求和
     */
    public static BigDecimal getAmountAddNew(DynamicObject entry, String fieldName, BigDecimal amount) {
        // Only computes the sum, so callers must set it back on the entry themselves.
        BigDecimal oldAmount = entry.getBigDecimal(fieldName);
        BigDecimal newAmount = oldAmount.add(amount);
        return newAmount;
    }

    /**
     * 获取预定单号串
     */
    public static String getOrderNumStr(DynamicObjectCollection orderEntrys, Long detailid) {
        // Collects the order numbers of rows linked to detailid, joined by fullwidth commas and
        // cut after the first three.
        StringBuilder builder = new StringBuilder();
        int i = 0;
        for (DynamicObject orderEntry : orderEntrys) {
            if (detailid.longValue() == orderEntry.getLong("ordexpenseentryid")) {
                builder.append(orderEntry.getString("ordernumber")).append("，");
                i++;
            }
            // Example: rows A, B, C and D for the id give "A，B，C...". The check runs after every
            // row, so the loop stops at the third match.
            if (i == 3) {
                int lastSeparator = builder.lastIndexOf("，");
                builder.deleteCharAt(lastSeparator);
                builder.append("...");
                return builder.toString();
            }
        }
        // Drops the trailing separator. With no match the builder is empty and stays empty.
        int index = builder.lastIndexOf("，");
        if (index > 0) {
            builder.deleteCharAt(builder.lastIndexOf("，"));
        }
        return builder.toString();
    }

    /**
     * 全部订单号码
     */
    @SdkDeprecated
    public static String getAllOrderNumStr(DynamicObjectCollection orderEntrys, Long detailid) {
        // Same as getOrderNumStr but without the three-number limit.
        StringBuilder builder = new StringBuilder();
        for (DynamicObject orderEntry : orderEntrys) {
            if (detailid.longValue() == orderEntry.getLong("ordexpenseentryid")) {
                builder.append(orderEntry.getString("ordernumber")).append("，");
            }
        }
        int index = builder.lastIndexOf("，");
        if (index > 0) {
            builder.deleteCharAt(builder.lastIndexOf("，"));
        }
        return builder.toString();
    }

    /**
     * 获取关联订单的订单号串和表单id串
     */
    public static Map<String, String> getRelationOrderMap(DynamicObjectCollection orderEntrys, Long detailid) {
        // Joins the order numbers and form ids of rows linked to detailid with plain commas, in
        // matching order, so position i in both strings refers to the same row. Example: two rows
        // give orderNum "A,B" and orderFormid "er_planebill,er_hotelbill".
        Map<String, String> orderMap = new HashMap<>();
        StringBuilder orderNum = new StringBuilder();
        StringBuilder orderFormid = new StringBuilder();
        for (DynamicObject orderEntry : orderEntrys) {
            if (detailid.longValue() == orderEntry.getLong("ordexpenseentryid")) {
                orderNum.append(orderEntry.getString("ordernumber")).append(",");
                orderFormid.append(orderEntry.getString("orderformid")).append(",");
            }
        }
        if (orderNum.lastIndexOf(",") > 0) {
            orderNum.deleteCharAt(orderNum.lastIndexOf(","));
        }
        if (orderFormid.lastIndexOf(",") > 0) {
            orderFormid.deleteCharAt(orderFormid.lastIndexOf(","));
        }
        // 订单号
        orderMap.put("orderNum", orderNum.toString());
        // 表单id
        orderMap.put("orderFormid", orderFormid.toString());
        return orderMap;
    }

    /**
     * Groups orders by entity type name, and each list keeps the input order.
     */
    public static Map<String, List<DynamicObject>> groupByFormId(List<DynamicObject> notReimbursedOrderList) {
        Map<String, List<DynamicObject>> orderMap = new HashMap<>();
        for (DynamicObject order : notReimbursedOrderList) {
            String orderFormId = order.getDataEntityType().getName();
            if (orderMap.get(orderFormId) == null) {
                List<DynamicObject> orderList = new ArrayList<>();
                orderList.add(order);
                orderMap.put(orderFormId, orderList);
                continue;
            }
            orderMap.get(orderFormId).add(order);
        }
        return orderMap;
    }

}
