/*
 * Builds a plain-text preview of a travel request bill for the assistant and returns it under
 * billText. The bill is loaded by billId from er_tripreqbill, or from the entity named in the
 * entityId parameter. Each trip line contributes its number, route, dates and vehicle names, and
 * its estimated amount depending on the forecast config and the level parameter. A closing note
 * names the forecast fields, and a prompt for the next step ends the text, shortened when
 * cycleNumber is "3".
 */
package kd.fi.er.business.ai.cosmic.action.tripreq;

import java.util.HashMap;
import java.util.Map;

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
import kd.fi.er.business.utils.ErAIUtils;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErStdConfig;

import org.apache.commons.lang3.StringUtils;

public class CosmicGetTripReqBillTextAction implements IGPTAction {
    private final static Log logger = LogFactory.getLog(CosmicGetTripReqBillTextAction.class);

    @Override
    public Map<String, String> invokeAction(String action, Map<String, String> params) {
        // Returned empty when billId is blank or no bill is found; those failures are only logged.
        Map<String, String> returnParams = new HashMap<>(16);
        String billId = params.get("billId");
        if (StringUtils.isBlank(billId)) {
            logger.info("获取出差申请单信息的文字预览失败，未能从大模型获取到单据ID,请重试。");
            return returnParams;
        }

        String entityId = "er_tripreqbill";
        if(StringUtils.isNotBlank(params.get("entityId"))){
            entityId = params.get("entityId");
        }
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(billId, entityId);
        if (bill == null) {
            logger.info("获取出差申请单信息的文字预览失败，根据单据ID没有查询到单据，请重试。");
            return returnParams;
        }
        // Every line of the preview ends with CRLF.
        StringBuilder billText = new StringBuilder();
        billText.append(ResManager.loadKDString("申请事由：", "CosmicGetTripReqBillTextAction_2", "fi-er-business"))
                .append(bill.getString("description")).append("\r\n");
        // 取出差类型
        billText.append(ResManager.loadKDString("出差类型：", "CosmicGetTripReqBillTextAction_13", "fi-er-business"))
                .append(ErCommonUtils.getDynObjLocalName(bill.getDynamicObject("triptype"))).append("\r\n");
        // 取出差行程的记录
        DynamicObjectCollection tripEntries = bill.getDynamicObjectCollection("tripentry");
        // 获取交通工具的所有枚举选项，后面遍历用
        DynamicObjectType tripType = tripEntries.getDynamicObjectType();
        // The combo is read from the entry collection's row type so that stored vehicle values can
        // be shown as its item names.
        ComboProp vehiclesProp = (ComboProp) tripType.getProperty("vehicle");
        boolean needForcastAmount = false;
        String forecast = ErStdConfig.getCosmicTripReqForecast();
        // Amount lines are added only for config "1" or "3"; the same config value later picks the
        // footnote.
        if (StringUtils.equals(forecast, "1") || StringUtils.equals(forecast, "3")) {
            needForcastAmount = true;
        }
        // 遍历出差行程
        for (int j = 0; j < tripEntries.size(); j++) {
            DynamicObject entry = tripEntries.get(j);
            // 取行程序号
            billText.append(ResManager.loadKDString("行程", "CosmicGetTripReqBillTextAction_3", "fi-er-business"))
                    .append(j + 1).append("：\r\n");
            // 取出差城市，显示 出发城市->目的城市
            String fromCityName = ErCommonUtils.getDynObjLocalName(entry.getDynamicObject("from"));
            String toCityName = ErCommonUtils.getDynObjLocalName(entry.getDynamicObject("to"));
            billText.append(ResManager.loadKDString("出差城市：", "CosmicGetTripReqBillTextAction_4", "fi-er-business"))
                    .append(fromCityName).append(" -> ").append(toCityName).append("\r\n");
            // 取行程日期，显示 开始日期 -> 结束日期
            String fromDate = entry.getDate("startdate") == null ? "" : TripCommonUtil.DateToShortStr(entry.getDate("startdate"));
            // A missing start or end date prints as an empty string on its side of the arrow.
            String toDate = entry.getDate("enddate") == null ? "" : TripCommonUtil.DateToShortStr(entry.getDate("enddate"));
            billText.append(ResManager.loadKDString("行程日期：", "CosmicGetTripReqBillTextAction_5", "fi-er-business"))
                    .append(fromDate).append(" -> ").append(toDate).append("\r\n");
            // 取交通工具
            String vehiclesStr = entry.getString("vehicles");
            if (StringUtils.isNotBlank(vehiclesStr)) {
                StringBuilder vsb = new StringBuilder();
                // The field can hold several comma-separated values. For example, "1, 2" gives two
                // trimmed lookups joined by a full-width comma, and blank pieces are skipped.
                String[] vhStr = vehiclesStr.split(",");
                for (String s : vhStr) {
                    if (StringUtils.isNotBlank(s.trim())) {
                        vsb.append(vehiclesProp.getItemByName(s.trim())).append("，");
                    }
                }
                if (StringUtils.isNotBlank(vsb.toString())) {
                    // Removes the trailing separator; the vehicle line is left out entirely when
                    // no piece was non-blank.
                    vsb.deleteCharAt(vsb.lastIndexOf("，"));
                    billText.append(ResManager.loadKDString("交通工具：", "CosmicGetTripReqBillTextAction_6", "fi-er-business")).append(vsb).append("\r\n");
                }
            }
            // Level L5 drops the amount line for every trip, even when the config asks for it.
            if ("L5".equals(params.get("level"))) {
                continue;
            }
            if (needForcastAmount) {
                // 预计金额
                String amount = ErAIUtils.getAmountStr(entry, "tripcurrency", "triporiaccappamount");
                // The amount string is built by ErAIUtils from the trip's currency and amount
                // fields.
                billText.append(ResManager.loadKDString("预计金额：", "CosmicGetTripReqBillTextAction_7", "fi-er-business")).append(amount).append("\r\n");
            }
        }
        // The default footnote covers both fields. "2" narrows it to the vehicle and "3" to the
        // amount, so any other value, including "1" or null, keeps the default.
        String text = ResManager.loadKDString("其中，预计金额和交通工具字段由苍穹AI根据历史报销记录结合系统配置预估生成。", "CosmicGetTripReqBillTextAction_8", "fi-er-business");
        if (StringUtils.equals(forecast, "2")) {
            text = ResManager.loadKDString("其中，交通工具字段由苍穹AI根据历史报销记录结合系统配置预估生成。", "CosmicGetTripReqBillTextAction_9", "fi-er-business");
        } else if (StringUtils.equals(forecast, "3")) {
            text = ResManager.loadKDString("其中，预计金额字段由苍穹AI根据历史报销记录结合系统配置预估生成。", "CosmicGetTripReqBillTextAction_10", "fi-er-business");
        }
        billText.append(text).append("\r\n");
        String message = ResManager.loadKDString("请告知我您的下一步动作，编辑、提交、新增其他行程信息。", "CosmicGetTripReqBillTextAction_11", "fi-er-business");
        String cycleNumber = params.get("cycleNumber");
        // cycleNumber 为 3 时不再提示新增其他行程
        if ("3".equals(cycleNumber)) {
            message = ResManager.loadKDString("请告知我您的下一步动作，编辑、提交。", "CosmicGetTripReqBillTextAction_12", "fi-er-business");
        }
        billText.append(message).append("\r\n");
        // The whole preview is returned as a single string under billText.
        returnParams.put("billText", billText.toString());
        return returnParams;
    }

}
