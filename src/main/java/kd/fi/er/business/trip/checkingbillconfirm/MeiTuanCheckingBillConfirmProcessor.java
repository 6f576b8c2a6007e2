/*
 * Confirms Meituan bills through the "MT_ConfirmBill" field mapping. buildConfirmedBodyParam adds
 * one object per call; process sends each one and hands the results, keyed by bill number, to
 * dealFieldMappingResult. specialResultDeal reads "status" to record "success" or the message for
 * each bill.
 */
package kd.fi.er.business.trip.checkingbillconfirm;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.fi.er.business.trip.exception.TripSyncLogParam;
import kd.fi.er.business.trip.supplier.Supplier;

import org.apache.commons.lang3.StringUtils;

/**
 * @Description: 美团处理器
 */
public class MeiTuanCheckingBillConfirmProcessor implements CheckingBillConfirmProcessor{

	@Override
	public void buildConfirmedBodyParam(Map<String, Object> needParamMap, JSONArray requestArray,
			Map<String, String> resultMap) {
		String billNum = (String) needParamMap.get("billNum");
		List<DynamicObject> bills = (List<DynamicObject>)needParamMap.get("bills");
		// The first bill's billnum, when present and non-empty, takes precedence over the
		// "billNum" parameter.
		String fullBillNum = billNum;
		if (bills != null && !bills.isEmpty()) {
            DynamicObject billEntity = bills.get(0);
            String firstBillNum = billEntity.getString("billnum");
            if (StringUtils.isNotEmpty(firstBillNum)) {
				fullBillNum = firstBillNum;
			}
        }
		JSONObject dataJson = new JSONObject();
        dataJson.put("billnum", fullBillNum);
        // The same number is also stored under the literal key "content.billNo", a dotted name
        // rather than a nested object.
        dataJson.put("content.billNo", fullBillNum);
        requestArray.add(dataJson);
	}

	@Override
	public void process(JSONArray requestArray, Map<String, String> resultMap, List<TripSyncLogParam> tripSyncLogParams) {
		if (requestArray == null || requestArray.isEmpty()){
			logger.info("请求体为空,无需发起请求");
			return;
		}
		logger.info("美团组装请求以及发起请求");
		Map<String, Object> fieldResultMap=new HashMap<>(16);
		for (int i = 0; i < requestArray.size(); i++) {
			JSONObject dataJson = requestArray.getJSONObject(i);
            String billNum = dataJson.getString("billnum");
            Object result = fieldMappingServerSendRequestAndCommonResultDeal(
                    Supplier.MEITUAN_NEW.name(), "MT_ConfirmBill", dataJson);
            // Results are keyed by the text before the first hyphen, so "M77-1" becomes "M77"; two
            // bills with the same prefix leave only the later result.
            String keyBillNum = billNum;
            if (billNum.contains("-")) {
				keyBillNum = billNum.substring(0, billNum.indexOf("-"));
			}
            fieldResultMap.put(keyBillNum, result);
        }
		dealFieldMappingResult(fieldResultMap, resultMap);
	}

	@Override
	public String getErrorCodeKey() {
		return "status";
	}

	@Override
	public void specialResultDeal(String billNum, JSONObject resultJson, Map<String, String> resultMap) {
		String code = resultJson.getString(getErrorCodeKey());
		// Status "0" is success. Otherwise, a msg containing the localized "already closed" or
		// "already confirmed" text also counts as success, and any other msg is stored as the
		// outcome.
		if ("0".equals(code)){
			resultMap.put(billNum,"success");
		}else {
			String errmsg = resultJson.getString("msg");
			if (errmsg.contains(ResManager.loadKDString("已关账","ConfirmBillResut_0", "fi-er-formplugin", new Object[0])) ||
					errmsg.contains(ResManager.loadKDString("已确认", "OrderBillListForEM_11", "fi-er-formplugin", new Object[0]))){
				resultMap.put(billNum,"success");
			}else {
				resultMap.put(billNum,errmsg);
			}
		}

	}
}
