/*
 * Confirms monthly checking bills with the ALI supplier. buildConfirmedBodyParam groups the loaded
 * bills by settlement subject and writes one JSON request body per subject into requestArray.
 * process sends each body through the ALI_ConfirmBill field mapping and gives the one response to
 * every bill number that body covered. The interface's dealFieldMappingResult then calls back into
 * specialResultDeal here, which turns the supplier's code and message into a per-bill outcome in
 * resultMap. The two steps share only requestArray, so process must run after
 * buildConfirmedBodyParam has filled it.
 */
package kd.fi.er.business.trip.checkingbillconfirm;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.fi.er.business.trip.exception.TripSyncLogParam;
import kd.fi.er.business.trip.supplier.Supplier;
import kd.fi.er.business.utils.ErCommonUtils;

import org.apache.commons.lang3.StringUtils;

public class ALiCheckingBillConfirmProcessor implements CheckingBillConfirmProcessor {

    @Override
    public void buildConfirmedBodyParam(Map<String, Object> needParamMap, JSONArray requestArray, Map<String, String> resultMap) {
        logger.info("阿里商旅账单确认构造请求体");
        Object billNum = needParamMap.get("billNum");
        // needParamMap must hold the bill list under "bills"; if that entry is missing, the stream
        // call below throws a NullPointerException.
        List<DynamicObject> bills = (List)needParamMap.get("bills");
        // Bills whose settlemain has no primary key are left out. The rest are grouped by that
        // key, so three bills on two settlement subjects give two groups.
        Map<Long, List<DynamicObject>> sameSettleMainMap = bills.stream().filter((obj) -> ErCommonUtils.getPk(obj.get("settlemain")) != null).collect(Collectors.groupingBy((obj) -> ErCommonUtils.getPk(obj.get("settlemain"))));

        for (Map.Entry<Long, List<DynamicObject>> entry : sameSettleMainMap.entrySet()) {
            Long settleMain = entry.getKey();
            List<DynamicObject> value = entry.getValue();
            if (value != null && !value.isEmpty()) {
                JSONObject dataJson = new JSONObject();
                dataJson.put("mail_bill_date", billNum);
                dataJson.put("king_dee_corp_id", settleMain);
                // bill numbers of the same settlement subject are sent joined by "$"
                Set<String> biillNumSet = value.stream().map((obj) -> obj.getString("billnum")).collect(Collectors.toSet());
                dataJson.put("billnum", StringUtils.join(biillNumSet.toArray(), "$"));
                // The confirming user is the user of the current request context, not a value
                // taken from the bills.
                dataJson.put("user_id", RequestContext.get().getCurrUserId());
                requestArray.add(dataJson);
            }
        }
    }

    @Override
    public void process(JSONArray requestArray, Map<String, String> resultMap, List<TripSyncLogParam> tripSyncLogParams) {
        if (requestArray != null && !requestArray.isEmpty()) {
            Map<String, Object> fieldResultMap = new HashMap(16);

            for(int i = 0; i < requestArray.size(); ++i) {
                JSONObject dataJson = requestArray.getJSONObject(i);
                String billNum = dataJson.getString("billnum");
                Object result = this.fieldMappingServerSendRequestAndCommonResultDeal(Supplier.ALI.name(), "ALI_ConfirmBill", dataJson);
                // A "$" means one request covered several bills. For example, "B1$B2" splits into
                // B1 and B2, and both are mapped to the same response.
                if (billNum.contains("$")) {
                    String[] split = billNum.split("\\$");

                    for (String originBillNum : split) {
                        fieldResultMap.put(originBillNum, result);
                    }
                } else {
                    fieldResultMap.put(billNum, result);
                }
            }

            // Each bill number is a key in fieldResultMap, so the shared interface logic records
            // one outcome per bill.
            this.dealFieldMappingResult(fieldResultMap, resultMap);
        } else {
            logger.info("请求体为空,无需发起请求");
        }
    }

    @Override
    public void specialResultDeal(String billNum, JSONObject resultJson, Map<String, String> resultMap) {
        // The status is read under getErrorCodeKey, which is "code" unless an implementation
        // overrides it.
        String code = resultJson.getString(this.getErrorCodeKey());
        if ("success".equals(code)) {
            resultMap.put(billNum, "success");
        } else if (resultJson.containsKey("message")) {
            String errmsg = resultJson.getString("message");
            // If the message contains the localized already-closed or already-confirmed text, the
            // bill is recorded as "success" rather than as an error.
            if (StringUtils.isNotEmpty(errmsg) && (errmsg.contains(ResManager.loadKDString("已关账", "ConfirmBillResut_0", "fi-er-formplugin", new Object[0])) || errmsg.contains(ResManager.loadKDString("已确认", "OrderBillListForEM_11", "fi-er-formplugin", new Object[0])))) {
                resultMap.put(billNum, "success");
            } else {
                resultMap.put(billNum, errmsg);
            }
        } else {
            // A non-success code with no "message" field gets the generic confirmation-failure
            // text.
            resultMap.put(billNum, ResManager.loadKDString("账单确认失败。", "CheckingBillConfirmOp_02", "fi-er-formplugin", new Object[0]));
        }

    }
}
