/*
 * Builds a plain-text preview of a trip request bill for an AI action and returns it in the map
 * under "billText". invokeAction loads the bill named by the billId parameter, then appends the
 * application reason, the trip type and, for each trip entry, its cities, dates and vehicles.
 * Unless the level parameter is "L5", each trip also gets forecast expense subtotals and a total,
 * and the text ends with the bill amount, a note and a next-step prompt. A blank billId or a bill
 * that cannot be loaded yields an empty map, with the failure only logged.
 */
package kd.fi.er.business.ai.cosmic.action.tripreq;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.property.ComboProp;
import kd.bos.form.gpt.IGPTAction;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.er.business.trip.util.TripCommonUtil;
import kd.fi.er.business.utils.AmountFormatsUtil;
import kd.fi.er.business.utils.ErCommonUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * 获取申请单详情插件
 */
public class CosmicGetTripReqInterBillTextAction implements IGPTAction {

    private static final Log logger = LogFactory.getLog(CosmicGetTripReqInterBillTextAction.class);

    @Override
    public Map<String, String> invokeAction(String action, Map<String, String> params) {
        Map<String, String> returnParams = new HashMap<>(16);
        String billId = params.get("billId");
        if (StringUtils.isBlank(billId)) {
            logger.info("获取出差申请单信息的文字预览失败，未能从大模型获取到单据ID,请重试。");
            // Callers get a map with no billText key here, so they must treat a missing key as
            // failure.
            return returnParams;
        }

        // The default entity is replaced only when a non-blank entityId is passed, so the same
        // action can read other trip request bill types.
        String entityId = "er_tripreqbill_inter";
        if (StringUtils.isNotBlank(params.get("entityId"))) {
            entityId = params.get("entityId");
        }
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(billId, entityId);
        if (bill == null) {
            logger.info("获取出差申请单信息的文字预览失败，根据单据ID没有查询到单据，请重试。");
            return returnParams;
        }

        // The user id and the bill currency are read once and reused by every formatMoneyByUser
        // call below, so all amounts share one format.
        long currUserId = RequestContext.get().getCurrUserId();
        DynamicObject currency = bill.getDynamicObject("currency");
        StringBuilder builder = new StringBuilder();
        //申请事由
        builder.append(ResManager.loadKDString("申请事由：", "CosmicGetTripReqBillTextAction_2", "fi-er-business"))
                .append(bill.getString("description")).append("\r\n");
        // 出差类型
        builder.append(ResManager.loadKDString("出差类型：", "CosmicGetTripReqBillTextAction_13", "fi-er-business"))
                .append(ErCommonUtils.getDynObjLocalName(bill.getDynamicObject("triptype"))).append("\r\n");
        // 切分行程数据
        DynamicObjectCollection tripEntry = bill.getDynamicObjectCollection("tripentry");
        DynamicObjectType dynamicObjectType = tripEntry.getDynamicObjectType();
        // The vehicle combo property comes from the entry type so that stored vehicle values can
        // be turned into their combo display items.
        ComboProp vehicleProp = (ComboProp) dynamicObjectType.getProperty("vehicle");
        for (int i = 0; i < tripEntry.size(); i++) {
            // Trips are numbered from 1 in the text, so the first entry prints as trip 1.
            DynamicObject entry = tripEntry.get(i);
            //行程
            builder.append(ResManager.loadKDString("行程", "CosmicGetTripReqBillTextAction_3", "fi-er-business")).append(i + 1).append("：\r\n");
            //行程 出差城市
            String from = entry.getDynamicObject("from") == null ? "" : entry.getDynamicObject("from").getLocaleString("name").getLocaleValue();
            String to = entry.getDynamicObject("to") == null ? "" : entry.getDynamicObject("to").getLocaleString("name").getLocaleValue();
            builder.append(ResManager.loadKDString("出差城市：", "CosmicGetTripReqBillTextAction_4", "fi-er-business"))
                    .append(from).append(" -> ").append(to).append("\r\n");
            //行程日期
            String startDate = entry.getDate("startdate") == null ? "" : TripCommonUtil.DateToShortStr(entry.getDate("startdate"));
            // Missing dates print as empty on their side of the arrow, like missing cities.
            String endDate = entry.getDate("enddate") == null ? "" : TripCommonUtil.DateToShortStr(entry.getDate("enddate"));
            builder.append(ResManager.loadKDString("行程日期：", "CosmicGetTripReqBillTextAction_5", "fi-er-business"))
                    .append(startDate).append(" -> ").append(endDate).append("\r\n");
            //交通工具
            String vhStr = entry.getString("vehicles");
            // The vehicles value is a comma-separated list; for example "a, ,b" skips the blank
            // item, trims the rest, looks each up and joins them with full-width commas.
            if (StringUtils.isNotBlank(vhStr)) {
                StringBuilder vehiclesStr = new StringBuilder();
                String[] vehicles = vhStr.split(",");
                for (String vehicle : vehicles) {
                    if (StringUtils.isNotBlank(vehicle.trim())) {
                        vehiclesStr.append(vehicleProp.getItemByName(vehicle.trim())).append("，");
                    }
                }
                if (StringUtils.isNotBlank(vehiclesStr.toString())) {
                    // The guard above means at least one item and its full-width comma were
                    // appended, so lastIndexOf finds the trailing comma to strip.
                    vehiclesStr.deleteCharAt(vehiclesStr.lastIndexOf("，"));
                    builder.append(ResManager.loadKDString("交通工具：", "CosmicGetTripReqBillTextAction_6", "fi-er-business"))
                            .append(vehiclesStr).append("\r\n");
                }
            }

            // At level "L5" the expense forecast for this trip is skipped and only route, dates
            // and vehicles are printed.
            if ("L5".equals(params.get("level"))) {
                continue;
            }

            // 切分 费用预测数据
            DynamicObjectCollection entryentity = entry.getDynamicObjectCollection("entryentity");
            // The four sums start at zero for each trip, so each forecast covers only that trip's
            // own expense rows.
            BigDecimal flightAmount = BigDecimal.ZERO, trainAmount = BigDecimal.ZERO, vehicleAmount = BigDecimal.ZERO, hotelAmount = BigDecimal.ZERO;
            for (DynamicObject entity : entryentity) {
                DynamicObject expenseitem = entity.getDynamicObject("expenseitem");
                // Rows without an expense item add nothing, as do rows whose attribute matches no
                // case below.
                if (expenseitem == null) continue;
                String attribute = expenseitem.getString("attribute");
                // The expense item's attribute picks the sum; for example two rows with attribute
                // "2" and amounts 300 and 200 give flightAmount 500.
                switch (attribute) {
                    case "2":
                        flightAmount = flightAmount.add(entity.getBigDecimal("orientryamount"));
                        break;
                    case "4":
                        trainAmount = trainAmount.add(entity.getBigDecimal("orientryamount"));
                        break;
                    case "3":
                        vehicleAmount = vehicleAmount.add(entity.getBigDecimal("orientryamount"));
                        break;
                    case "5":
                        hotelAmount = hotelAmount.add(entity.getBigDecimal("orientryamount"));
                        break;
                }
            }
            builder.append(ResManager.loadKDString("预测差旅费：", "CosmicGetTripReqBillTextAction_14", "fi-er-business")).append("\r\n");
            // A category is printed only when its sum is above zero, but the total line is always
            // printed; with flight 500 and the others 0, only the flight line appears and the
            // total is 500.
            if (flightAmount.compareTo(BigDecimal.ZERO) > 0) {
                builder.append(ResManager.loadKDString("机票：", "CosmicGetTripReqBillTextAction_16", "fi-er-business"))
                        .append(AmountFormatsUtil.formatMoneyByUser(currUserId, currency, flightAmount)).append("\r\n");
            }
            if (trainAmount.compareTo(BigDecimal.ZERO) > 0) {
                builder.append(ResManager.loadKDString("火车：", "CosmicGetTripReqBillTextAction_17", "fi-er-business"))
                        .append(AmountFormatsUtil.formatMoneyByUser(currUserId, currency, trainAmount)).append("\r\n");
            }
            if (hotelAmount.compareTo(BigDecimal.ZERO) > 0) {
                builder.append(ResManager.loadKDString("住宿：", "CosmicGetTripReqBillTextAction_18", "fi-er-business"))
                        .append(AmountFormatsUtil.formatMoneyByUser(currUserId, currency, hotelAmount)).append("\r\n");
            }
            if (vehicleAmount.compareTo(BigDecimal.ZERO) > 0) {
                builder.append(ResManager.loadKDString("汽车：", "CosmicGetTripReqBillTextAction_19", "fi-er-business"))
                        .append(AmountFormatsUtil.formatMoneyByUser(currUserId, currency, vehicleAmount)).append("\r\n");
            }
            builder.append(ResManager.loadKDString("合计：", "CosmicGetTripReqBillTextAction_20", "fi-er-business"))
                    .append(AmountFormatsUtil.formatMoneyByUser(currUserId, currency, vehicleAmount.add(hotelAmount).add(trainAmount).add(flightAmount))).append("\r\n");
        }
        // At level "L5" the text ends after the trips; otherwise it goes on with the bill's own
        // amount field, which is read directly rather than summed from the per-trip totals.
        if ("L5".equals(params.get("level"))) {
            returnParams.put("billText", builder.toString());
            return returnParams;
        }
        //本次出行总金额
        builder.append(ResManager.loadKDString("本次出行总金额：", "CosmicGetTripReqBillTextAction_21", "fi-er-business"))
                .append(AmountFormatsUtil.formatMoneyByUser(currUserId, currency, bill.getBigDecimal("amount"))).append("\r\n");
        String txt = ResManager.loadKDString("其中，预计金额和交通工具字段由苍穹AI结合商旅平台与历史报销记录结合系统配置预估生成。", "CosmicGetTripReqBillTextAction_15", "fi-er-business");
        builder.append(txt).append("\r\n");
        String nextText = ResManager.loadKDString("请告知我您的下一步动作，编辑、提交、新增其他行程信息。", "CosmicGetTripReqBillTextAction_11", "fi-er-business");
        String cycleNumber = params.get("cycleNumber");
        // When cycleNumber is "3" the prompt offers only edit and submit, dropping the option to
        // add another trip.
        if ("3".equals(cycleNumber)) nextText = ResManager.loadKDString("请告知我您的下一步动作，编辑、提交。", "CosmicGetTripReqBillTextAction_12", "fi-er-business");
        builder.append(nextText).append("\r\n");
        // Every line in the text ends with "\r\n", including the last.
        returnParams.put("billText", builder.toString());
        return returnParams;
    }
}
