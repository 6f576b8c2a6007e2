/*
 * Builds one confirmation entry per bill for the CHAILVYIHAO supplier, then posts the whole batch
 * in one request and maps the reply back to per-bill results. buildConfirmedBodyParam is called
 * once per bill and appends to the shared requestArray. process is then called once with that
 * array: it adds a login token, posts it, and fills resultMap with "success" or a failure message
 * keyed by bill number. It also appends a single sync log record for the batch, so that record's
 * bill number and status show the last bill written to it.
 */
package kd.fi.er.business.trip.checkingbillconfirm;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.CollectionUtils;
import kd.fi.er.business.log.ObfuscationUtil;
import kd.fi.er.business.servicehelper.HttpServiceHelper;
import kd.fi.er.business.trip.exception.TripSyncLogParam;
import kd.fi.er.business.trip.supplier.Supplier;
import kd.fi.er.business.trip.supplier.travelno1.systemexternal.TravelNoOneSync;
import kd.fi.er.business.trip.util.TripCommonUtil;
import kd.fi.er.business.trip.util.TripSyncConfigUtil;

/**
 * 差旅壹号账单确认处理器
 */
public class TravelNoOneCheckingBillConfirmProcessor implements CheckingBillConfirmProcessor{
    /**
     * Shared by all instances; the factory keeps one instance per supplier name.
     */
    private static Log logger = LogFactory.getLog(TravelNoOneCheckingBillConfirmProcessor.class);

    @Override
    public void buildConfirmedBodyParam(Map<String, Object> needParamMap, JSONArray requestArray, Map<String, String> resultMap) {
        String billNum = (String) needParamMap.get("billNum");
        List<DynamicObject> bills = (List<DynamicObject>) needParamMap.get("bills");
        // A missing count becomes 0; the value is only sent when the order-bill totals switch is
        // on.
        int count = needParamMap.get("travelNoOneCount") == null ? 0 : (int) needParamMap.get("travelNoOneCount");
        requestArray.add(buildTravelNoOneConfrimBodyParams(billNum, bills, count));
    }

    @Override
    public void process(JSONArray requestArray, Map<String, String> resultMap, List<TripSyncLogParam> tripSyncLogParams) {
        TripSyncLogParam tripSyncLogParam = initSyncLogParam(Supplier.CHAILVYIHAO.name());
        JSONObject jsonObject = new JSONObject();
        // A token is fetched on every batch post, not once per bill.
        jsonObject.put("access_token", TravelNoOneSync.getLoginToken());
        jsonObject.put("data", requestArray);
        logger.info("商旅集成,差旅壹号确认账单,上送数据postdata: " + ObfuscationUtil.obfuscateToBase64(SerializationUtils.toJsonString(jsonObject)));
        String url = TripCommonUtil.getTravelNoOneApiUrl("batchConfirmCheckingBillUrlKey");
        tripSyncLogParam.setRequesturl(url);
        tripSyncLogParam.setRequestdata(JSON.toJSONString(jsonObject));
        // The body is serialized a second time here; it carries the same token and data as the
        // logged copy.
        String responseData = HttpServiceHelper.PostData(url, SerializationUtils.toJsonString(jsonObject));
        tripSyncLogParam.setResponsedata(responseData);
        logger.info("差旅壹号确认账单返回{}", ObfuscationUtil.obfuscateToBase64(responseData));
        // If the reply cannot be parsed into an object, dealTravelNoOneResult adds nothing to
        // resultMap for these bills.
        JSONObject travelNoOneJson = JSONObject.parseObject(responseData);
        dealTravelNoOneResult(requestArray, tripSyncLogParam, resultMap, travelNoOneJson);
        // The log record is added after the result handling so it carries the final bill number,
        // status and message.
        tripSyncLogParams.add(tripSyncLogParam);
    }

    /**
     * 获取商旅壹号 账单确认 参数
     */
    private JSONObject buildTravelNoOneConfrimBodyParams(String billNum, List<DynamicObject> dynamicObjects, Integer count) {
        // The supplier configuration is read again for every bill; "orationid" supplies the corpNo
        // value.
        final Map<String, String> supplierMap = TripCommonUtil.getTripServiceInfo(Supplier.CHAILVYIHAO.name());
        String companyId = supplierMap.get("orationid");
        JSONObject dataObject = new JSONObject();
        
        dataObject.put("billNo", billNum);
        // ②确认类型 = 1
        dataObject.put("confirmType", 1);
        // ④确认状态 1 已确认
        dataObject.put("confirmState", 1);
        // ⑦确认人
        dataObject.put("corpConfirmName", RequestContext.get().getUserName());
        // 企业id
        dataObject.put("corpNo", companyId);
        // The order count and the total amount are added only when this switch is on.
        if (TripSyncConfigUtil.getBoolean("ttrip_orderbill_confirm")) {
            //消费订单总数
            dataObject.put("totalConsumeNum", count);
            //消费总金额
            Optional<BigDecimal> result = dynamicObjects.stream().map(v -> v.getBigDecimal("settlementamount")).reduce(BigDecimal::add);
            // This requires a non-empty bill list, because an empty stream leaves the Optional
            // empty and get() then throws.
            BigDecimal settlementAmount = result.get();
            // compareTo ignores scale, so a sum of 0.00 is sent as plain 0, while 12.50 is sent
            // unchanged.
            dataObject.put("consumeMoney", BigDecimal.ZERO.compareTo(settlementAmount) == 0 ? BigDecimal.ZERO : settlementAmount);
        }
        return dataObject;
    }

    private void dealTravelNoOneResult(JSONArray jsonArray, TripSyncLogParam tripSyncLogParam, Map<String, String> resultMap, JSONObject travelNoOneJson) {
        // Bill numbers are de-duplicated, so a bill sent twice gets one result.
        Set<String> billNoSet = Sets.newHashSetWithExpectedSize(16);
        for (int i = 0; i < jsonArray.size(); i++) {
            String billNo = jsonArray.getJSONObject(i).getString("billNo");
            billNoSet.add(billNo);
        }
        List<String> billNoList = new ArrayList<>(billNoSet);
        if (travelNoOneJson != null) {
            // "result" is read as a map keyed by bill number; each value has "left", which is
            // "true" on success, and "right", which holds the failure message.
            Object result = travelNoOneJson.get("result");
            // With no result map, every bill in the request is marked failed and nothing is
            // written to the log record.
            if (result == null) {
                logger.info("返参解析异常{}", travelNoOneJson);
                for (String billNo : billNoList) {
                    resultMap.put(billNo, String.format(ResManager.loadKDString("账单确认失败。",
                            "CheckingBillConfirmOp_02", "fi-er-formplugin"), billNo));
                }
                return;
            }
            Map<String, JSONObject> returnResultMap = (Map<String, JSONObject>) result;
            Set<Map.Entry<String, JSONObject>> entries = returnResultMap.entrySet();
            for (Map.Entry<String, JSONObject> entry : entries) {
                String billNo = entry.getKey();
                JSONObject value = entry.getValue();
                String left = value.getString("left");
                if ("true".equals(left)) {
                    tripSyncLogParam.setBillno(billNo);
                    tripSyncLogParam.setStatus("A");
                    // The same bill number is set twice; the log record keeps only the last bill
                    // and status processed.
                    tripSyncLogParam.setBillno(billNo);
                    resultMap.put(billNo, "success");
                } else {
                    String right = value.getString("right");
                    // 返回已确认或已锁定的账单也视为确认成功
                    if (right.contains(ResManager.loadKDString("已确认", "OrderBillListForEM_11",
                            "fi-er-formplugin")) || right.contains(ResManager.loadKDString("已锁定", "CheckingBillConfirmOp_03",
                                    "fi-er-formplugin"))) {
                        resultMap.put(billNo, "success");
                    } else {
                        resultMap.put(billNo, right);
                        tripSyncLogParam.setBillno(billNo);
                        tripSyncLogParam.setStatus("B");
                        tripSyncLogParam.setMessage(right);
                    }
                }
            }
            // Any bill already in resultMap counts as answered, including entries made before this
            // call. For example, if A, B and C are sent and the reply covers only A and B, C gets
            // the failure message.
            Set<String> resultBillNos = resultMap.keySet();
            billNoList.removeAll(resultBillNos);
            // 返回结果没有该账单确认结果的默认确认失败
            if (CollectionUtils.isNotEmpty(billNoList)) {
                billNoList.forEach(v -> resultMap.put(v, ResManager.loadKDString("账单确认失败。",
                        "CheckingBillConfirmOp_02", "fi-er-formplugin")));
            }
        }
    }
}
