/*
 * Confirms monthly checking bills with the travel supplier's settlement API in two phases.
 * buildConfirmedBodyParam turns one group of selected bills into a request object holding the
 * batch number, the sub-batch number and the summed settlement amount, and stores the settlement
 * entity id in resultMap. process then queries each batch and hands a successful query result to
 * dealXieChengResult, which compares amounts and posts a batch or sub-batch confirmation.
 * resultMap is shared state: it carries "settleMainId" between the two calls and collects one
 * outcome message per batch or sub-batch key, so buildConfirmedBodyParam must run before process.
 */
package kd.fi.er.business.trip.checkingbillconfirm;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.er.business.servicehelper.HttpRetryServiceHelper;
import kd.fi.er.business.trip.exception.TripSyncLogParam;
import kd.fi.er.business.trip.supplier.Supplier;
import kd.fi.er.business.trip.supplier.ctrip.systemexternal.CorpSync;
import kd.fi.er.business.trip.util.TripClassUtil;
import kd.fi.er.business.trip.util.TripSyncConfigUtil;
import kd.fi.er.business.trip.v2.utils.TripDataDealUtils;
import kd.fi.er.business.utils.ErCommonUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * 月结账单确认，携程处理类
 */
public class CtripCheckingBillConfirmProcessor implements CheckingBillConfirmProcessor {
    private static final Log logger = LogFactory.getLog(CtripCheckingBillConfirmProcessor.class);

    /**
     * Expects needParamMap to hold a non-empty "bills" list, since bills.get(0) throws on an empty
     * one. Only the first bill's type, bill number and settlement entity are used for the whole
     * group. Each call appends exactly one object to requestArray, and that object is empty when
     * no settlement record is found.
     */
    @Override
    public void buildConfirmedBodyParam(Map<String, Object> needParamMap, JSONArray requestArray, Map<String, String> resultMap) {
        String billNum = (String) needParamMap.get("billNum");
        List<DynamicObject> bills = (List<DynamicObject>) needParamMap.get("bills");
        // 拼装请求参数
        JSONObject jsonObject = buildXieChengConfrimBodyParams(billNum, bills);
        requestArray.add(jsonObject);
        // 记录结算主体，用于获取携程认证信息
        DynamicObject checkingBill = bills.get(0);
        // Stores an empty string when the bill has no settlement entity, and process then
        // authenticates with id 0.
        resultMap.put("settleMainId", ErCommonUtils.getPk(checkingBill.get("settlemain")) == null ? "" : String.valueOf(ErCommonUtils.getPk(checkingBill.get("settlemain"))));
    }

    /**
     * For each request object that has a batch number, this posts a batch query, logs the outcome
     * and, when ErrorCode is "0", passes the returned check-info list to dealXieChengResult. On
     * any other code the supplier message is put into resultMap under the batch number. The query
     * gets its own log entry, separate from the entry added later for the confirm call.
     */
    @Override
    public void process(JSONArray requestArray, Map<String, String> resultMap, List<TripSyncLogParam> tripSyncLogParams) {
        // 结算方式
        int paramValue = TripSyncConfigUtil.getIntValue("Ctrip_Billing_method", 1);
        // Read once before the loop. dealXieChengResult reads the same key from resultMap for
        // every batch, so the key is removed only after the loop ends.
        String settleMainId = resultMap.get("settleMainId");
        for (int i = 0; i < requestArray.size(); i++) {
            JSONObject data = requestArray.getJSONObject(i);
            String batchNo = data.getString("batchNo");
            // Empty request objects built when the settlement record was not found are skipped
            // here, with no resultMap entry and no log entry.
            if (StringUtils.isBlank(batchNo)) { //批次号为空，跳过
                continue;
            }
            // A new log parameter is made for each batch and reused by dealXieChengResult for the
            // confirm call, so every append below adds a clone instead of the live object.
            TripSyncLogParam tripSyncLogParam = initSyncLogParam(Supplier.XIECHENG.name());
            // 携程认证
            JSONObject postJson = new JSONObject();
            // A blank settleMainId is authenticated with 0L. A non-numeric value would make
            // Long.parseLong throw NumberFormatException.
            postJson.put("Auth",  CorpSync.getAuthentification(StringUtils.isEmpty(settleMainId) ? 0L : Long.parseLong(settleMainId), null));
            // 批次号
            postJson.put("BatchNo", batchNo);
            logger.info("账单确认，携程结算批次查询接口请求数据：{}", postJson.toJSONString());
            // 拼装日志入参
            tripSyncLogParam.setRequesturl("https://ct.ctrip.com/SwitchApi/CorpSettlement/GetCorpAccountAccCheck");
            tripSyncLogParam.setRequestdata(postJson.toJSONString());
            // 远程调用结算批次查询,调用携程批次查询接口
            String responseData = HttpRetryServiceHelper.PostData("https://ct.ctrip.com/SwitchApi/CorpSettlement/GetCorpAccountAccCheck", postJson.toJSONString());
            tripSyncLogParam.setResponsedata(responseData);
            JSONObject backJson = JSONObject.parseObject(responseData);
            // A response that parses to null skips the batch without a resultMap entry or an
            // appended log entry.
            if (backJson == null) {
                logger.info("账单确认，携程结算批次查询接口请求数据，backJson为空");
                continue;
            }
            logger.info("账单确认，携程结算批次{}查询接口返回数据：{}",batchNo, backJson.toJSONString());
            // A missing Status becomes an empty object, so ErrorCode is null and the batch takes
            // the failure branch with a null message.
            JSONObject responseStatus = (JSONObject) backJson.getOrDefault("Status", new JSONObject());
            if ("0".equals(responseStatus.getString("ErrorCode"))) {
                // 批次查询成功，可以进行批次确认
                tripSyncLogParam.setBillno(batchNo);
                tripSyncLogParam.setStatus("A");
                // The successful query is recorded before confirmation starts, because
                // dealXieChengResult then overwrites the request URL, request data and response on
                // the same object.
                tripSyncLogParams.add(tripSyncLogParam.clone());
                dealXieChengResult(data, backJson.getJSONArray("CorpAccountAccCheckInfoList"), paramValue,resultMap, tripSyncLogParam, tripSyncLogParams);
            } else {
                // 批次查询不成功，此处给前端返回错误信息
                resultMap.put(batchNo, responseStatus.getString("Message"));
                tripSyncLogParam.setBillno(batchNo);
                tripSyncLogParam.setStatus("B");
                tripSyncLogParam.setMessage(responseStatus.getString("Message"));
                tripSyncLogParams.add(tripSyncLogParam.clone());
            }
        }
        // Removed so that the map returned to the caller holds only per-batch outcome messages.
        resultMap.remove("settleMainId");
    }

    /**
     * 获取携程请求信息body
     */
    private JSONObject buildXieChengConfrimBodyParams(String billNum, List<DynamicObject> dynamicObjects) {
        // Only the first bill's formid and billnum are used to find the settlement record.
        // queryOne returns null when no record carries that checking bill number.
        DynamicObject checkingBill = dynamicObjects.get(0);
        // 通过 账单号 获取批次号和子批次号
        DynamicObject dynamicObject = QueryServiceHelper.queryOne(checkingBill.getString("formid"), "batchno,subbatchno",
                new QFilter[]{new QFilter("checkingbillnum", "=", checkingBill.getString("billnum"))});
        JSONObject jsonObject = new JSONObject();
        if (dynamicObject == null) {
            logger.info("账单确认，根据月结账单号查询结算单未查询到，结算单类型为：{},月结账单号为:{}", checkingBill.getString("formid"), checkingBill.getString("billnum"));
            // The empty object reaches process, which skips it because batchNo is blank.
            return jsonObject;
        }
        // 批次号
        jsonObject.put("batchNo", dynamicObject.getString("batchno"));
        // The lowercase key "subbatchno" must match what dealXieChengResult reads in sub-batch
        // mode.
        jsonObject.put("subbatchno", dynamicObject.getString("subbatchno"));
        // 获取当前结算单下面选中账单的结算金额，来计算总金额
        BigDecimal settlementAmount = dynamicObjects.stream().map(v -> v.getBigDecimal("settlementamount")).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
        // 请求确认时金额
        jsonObject.put("consumeMoney", settlementAmount);
        // consumeMoney is the sum of settlementamount over every selected bill, for example 100.00
        // + 50.50 = 150.50. It is later compared with the supplier's amount. An empty stream would
        // give zero, but get(0) above already requires at least one bill.
        return jsonObject;
    }

    /**
     * Handles the query result for one batch. In mode 2 it finds the check-info entry whose
     * BatchNo equals the request's batch number, compares amounts and posts a batch confirmation.
     * In mode 3 it finds the matching sub-batch entry and posts a sub-batch confirmation. Any
     * other mode posts nothing, and its outcome in resultMap is set only when a list is empty or
     * no entry matches. Outcomes are written to resultMap under logBatchNo.
     */
    private void dealXieChengResult(JSONObject data, JSONArray checkInfoList, int paramValue, Map<String, String> resultMap, TripSyncLogParam tripSyncLogParam,List<TripSyncLogParam> tripSyncLogParamList) {
        String batchNo = data.getString("batchNo");
        String logBatchNo = batchNo;
        // In sub-batch mode outcomes are keyed by the sub-batch number. For example, batch "B1"
        // with sub-batch "S1" reports under "S1", while every other mode reports under "B1".
        if (paramValue == 3) {
            logBatchNo = data.getString("subbatchno");
        }
        if (checkInfoList == null || checkInfoList.isEmpty()) {
            logger.info("账单确认，携程结算批次确认，CorpAccountAccCheckInfoList为空");
            resultMap.put(logBatchNo, ResManager.loadKDString("账单确认失败。", "CheckingBillConfirmOp_4", "fi-er-opplugin", new Object[0]));
            return;
        }
        // 垫付服务费时是否按调整应收金额比对
        int paymentServiceFee = TripSyncConfigUtil.getIntValue("Ctrip_advance_payment_sevicefee", 0, Arrays.asList(0, 1));
        // Still present because process removes this key only after all batches are handled.
        String settleMainId = resultMap.get("settleMainId");
        // Each outer entry is searched on its own. A successful batch confirmation returns from
        // the whole method, so later entries are never examined.
        for (int i = 0; i < checkInfoList.size(); i++) {
            JSONObject checkInfo = checkInfoList.getJSONObject(i);
            JSONArray accCheckInfoList = checkInfo.getJSONArray("AccCheckInfoList");
            if (accCheckInfoList == null || accCheckInfoList.isEmpty()) {
                logger.info("账单确认，携程结算批次，AccCheckInfoList为空");
                resultMap.put(logBatchNo, ResManager.loadKDString("账单确认失败。", "CheckingBillConfirmOp_4", "fi-er-opplugin", new Object[0]));
                continue;
            }
            JSONObject accCheckInfo = null;
            for (int j = 0; j < accCheckInfoList.size(); j++) {
                JSONObject jsonObject = accCheckInfoList.getJSONObject(j);
                // batchNo is non-null here because process skips blank batch numbers. Only the
                // first entry with an equal BatchNo is used.
                if (batchNo.equals(jsonObject.getString("BatchNo"))) {
                    accCheckInfo = jsonObject;
                    break;
                }
            }
            if (accCheckInfo == null) {
                logger.info("账单确认，携程返回数据中没有找到与批次号：{}相同的数据，checkInfoList：{}", batchNo, checkInfo.toJSONString());
                resultMap.put(logBatchNo, ResManager.loadKDString("账单确认失败。", "CheckingBillConfirmOp_4", "fi-er-opplugin", new Object[0]));
            } else {
                JSONObject postJson = new JSONObject();
                postJson.put("Auth", CorpSync.getAuthentification(StringUtils.isEmpty(settleMainId) ? 0L : Long.parseLong(settleMainId), null));
                // The configured amount is compared in this mode. Posting happens only when it
                // equals the bill total, so a mismatch never reaches the confirm endpoint.
                if (paramValue == 2) {
                    // 携程方账单金额字段名
                    String jsonKey = "ConsumeMoney";
                    // 如果启用 垫付 服务费 调整应收现金
                    if (1 == paymentServiceFee) {
                        // The setting is read with default 0 and the allowed values 0 and 1. At 1,
                        // the adjusted receivable amount replaces ConsumeMoney in the comparison.
                        jsonKey = "AdjedReceiveMoney";
                    }
                    // A missing field yields zero, so a bill group whose total is also zero still
                    // counts as matching.
                    BigDecimal consumeMoney = TripDataDealUtils.getValue(accCheckInfo, jsonKey, BigDecimal.ZERO, BigDecimal::new);
                    // compareTo ignores scale, so 150.5 and 150.50 match where equals would not.
                    if (data.getBigDecimal("consumeMoney").compareTo(consumeMoney) == 0) {
                        JSONArray batchEntityList = new JSONArray();
                        JSONObject batchEntity = new JSONObject();
                        batchEntity.put("BatchNo", batchNo);
                        batchEntity.put("ConfirmStatus", 1);
                        batchEntityList.add(batchEntity);
                        // 账户号
                        String accountID = batchNo.substring(batchNo.indexOf("_") + 1, batchNo.lastIndexOf("_"));
                        // The account id is the text between the first and the last underscore of
                        // the batch number, for example "X_1001_07" gives "1001". The batch number
                        // therefore needs at least two underscores, or substring throws.
                        postJson.put("AccountID", accountID);
                        // 0为批次确认，1为子批次确认
                        postJson.put("ConfirmType", 0);
                        postJson.put("BatchEntityList", batchEntityList);
                        logger.info("账单确认，携程结算批次确认接口请求数据：{}", postJson.toJSONString());
                        // 拼装日志入参
                        tripSyncLogParam.setRequesturl("https://ct.ctrip.com/SwitchApi/CorpSettlement/ConfirmAccCheck");
                        tripSyncLogParam.setRequestdata(postJson.toJSONString());
                        // The confirm call reuses the Auth already placed in postJson, together
                        // with the account id, a ConfirmType of 0 and the single batch entity.
                        String str = HttpRetryServiceHelper.PostData("https://ct.ctrip.com/SwitchApi/CorpSettlement/ConfirmAccCheck", postJson.toJSONString());
                        tripSyncLogParam.setResponsedata(str);
                        JSONObject backJson2 = JSONObject.parseObject(str);
                        // A null parse result ends the method with the generic failure message.
                        if (backJson2 == null) {
                            logger.info("账单确认，携程结算批次{}确认接口请求数据，backJson为空", batchNo);
                            resultMap.put(logBatchNo, ResManager.loadKDString("账单确认失败。", "CheckingBillConfirmOp_4", "fi-er-opplugin", new Object[0]));
                            return;
                        }
                        logger.info("账单确认，携程结算批次{}确认接口返回数据：{}", batchNo, backJson2.toJSONString());
                        // An ErrorCode of "0" means the supplier accepted the confirmation. The
                        // result then returns at once, ending the search over the remaining
                        // check-info entries.
                        JSONObject status = backJson2.getJSONObject("Status");
                        //如果请求成功保留请求信息并返回调用结果
                        if (status != null && "0".equals(status.getString("ErrorCode"))) {
                            tripSyncLogParam.setBillno(logBatchNo);
                            tripSyncLogParam.setStatus("A");
                            resultMap.put(logBatchNo, "success");
                            tripSyncLogParamList.add(tripSyncLogParam.clone());
                            return;
                        }
                        // When Status is absent, neither the log status nor resultMap changes at
                        // this point.
                        if (status != null) {
                            tripSyncLogParam.setBillno(logBatchNo);
                            tripSyncLogParam.setStatus("B");
                            tripSyncLogParam.setMessage(status.getString("Message"));
                            resultMap.put(logBatchNo, ResManager.loadKDString("账单确认失败。", "CheckingBillConfirmOp_4", "fi-er-opplugin", new Object[0]));
                        }
                    } else {
                        // On an amount mismatch the message fills %1$s with logBatchNo, so the
                        // user sees the key under which the result is reported.
                        tripSyncLogParam.setBillno(logBatchNo);
                        tripSyncLogParam.setStatus("B");
                        tripSyncLogParam.setMessage(String.format(ResManager.loadKDString("账单%1$s的“结算金额”和携程方账单金额不一致，请核对。", "CheckingBillConfirmOp_3", "fi-er-opplugin", new Object[0]), logBatchNo));
                        logger.info("账单确认，{}携程返回金额和账单金额合计不一致，账单金额：{}，携程返回金额：{}", batchNo, data.getBigDecimal("consumeMoney"), consumeMoney);
                        resultMap.put(logBatchNo, String.format(ResManager.loadKDString("账单%1$s的“结算金额”和携程方账单金额不一致，请核对。", "CheckingBillConfirmOp_3", "fi-er-opplugin", new Object[0]), logBatchNo));

                    }
                    // Appends a clone that holds the state of the confirmation attempt or the
                    // mismatch, as this branch left it.
                    tripSyncLogParamList.add(tripSyncLogParam.clone());
                } else if (paramValue == 3) {
                    String subBatchNo = data.getString("subbatchno");
                    // Sub-batch mode needs a sub-batch number from the settlement record. Without
                    // one, the method ends with the generic failure.
                    if (StringUtils.isBlank(subBatchNo)) {
                        logger.info("账单确认，按子批次确认时，子批次号为空");
                        resultMap.put(logBatchNo, ResManager.loadKDString("账单确认失败。", "CheckingBillConfirmOp_4", "fi-er-opplugin", new Object[0]));
                        return;
                    }
                    JSONArray subAccCheckInfoList = accCheckInfo.getJSONArray("SubAccCheckInfoList");
                    // A missing sub-batch list fails only this check-info entry, and the loop
                    // moves on to the next one.
                    if (subAccCheckInfoList == null || subAccCheckInfoList.isEmpty()) {
                        logger.info("账单确认，按子批次确认时，{}携程返回SubAccCheckInfoList为空,accCheckInfo：{}", subBatchNo, accCheckInfo.toJSONString());
                        resultMap.put(logBatchNo, ResManager.loadKDString("账单确认失败。", "CheckingBillConfirmOp_4", "fi-er-opplugin", new Object[0]));
                        continue;
                    }
                    // Entries with a different sub-batch number write a failure message. A later
                    // matching entry overwrites it, and a successful confirm ends the method so
                    // no later entry can overwrite "success".
                    for (int s = 0; s < subAccCheckInfoList.size(); s++) {
                        JSONObject subAccCheckInfo = subAccCheckInfoList.getJSONObject(s);
                        if (subAccCheckInfo != null && subBatchNo.equals(subAccCheckInfo.getString("SubAccCheckBatchNo"))) {
                            // 调整应收金额，默认为 0
                            BigDecimal adjedReceiveMoney = TripClassUtil.getDefaultBigDecimal(subAccCheckInfo.getBigDecimal("AdjedReceiveMoney"));
                            // Sub-batch mode always compares AdjedReceiveMoney, with null treated
                            // as zero, whatever the service-fee setting is.
                            if (data.getBigDecimal("consumeMoney").compareTo(adjedReceiveMoney) == 0) {
                                JSONArray subBatchEntityList = new JSONArray();
                                JSONObject batchEntity = new JSONObject();
                                batchEntity.put("BatchNo", subBatchNo);
                                batchEntity.put("ConfirmStatus", 1);
                                subBatchEntityList.add(batchEntity);

                                // ConfirmType 1 selects sub-batch confirmation. Unlike batch mode,
                                // no AccountID is added to the request.
                                postJson.put("ConfirmType", 1);
                                postJson.put("SubBatchEntityList", subBatchEntityList);
                                logger.info("账单确认，携程结算子批次确认接口请求数据：{}", postJson.toJSONString());

                                // 拼装日志入参
                                tripSyncLogParam.setRequesturl("https://ct.ctrip.com/SwitchApi/CorpSettlement/ConfirmAccCheck");
                                tripSyncLogParam.setRequestdata(postJson.toJSONString());
                                String str = HttpRetryServiceHelper.PostData("https://ct.ctrip.com/SwitchApi/CorpSettlement/ConfirmAccCheck", postJson.toJSONString());
                                tripSyncLogParam.setResponsedata(str);
                                JSONObject backJson2 = JSONObject.parseObject(str);
                                if (backJson2 == null) {
                                    logger.info("账单确认，携程子结算批次{}确认接口请求数据，backJson为空", subBatchNo);
                                    resultMap.put(logBatchNo, ResManager.loadKDString("账单确认失败。", "CheckingBillConfirmOp_4", "fi-er-opplugin", new Object[0]));
                                    // A null parse result here moves on to the next sub-batch
                                    // entry instead of ending the method.
                                    continue;
                                }
                                logger.info("账单确认，携程结算批次{}确认接口返回数据：{}", subBatchNo, backJson2.toJSONString());
                                JSONObject status = backJson2.getJSONObject("Status");
                                if (status != null && "0".equals(status.getString("ErrorCode"))) {
                                    resultMap.put(logBatchNo, "success");
                                    //如果请求成功保留请求信息并返回调用结果
                                    tripSyncLogParam.setBillno(logBatchNo);
                                    tripSyncLogParam.setStatus("A");
                                    tripSyncLogParamList.add(tripSyncLogParam.clone());
                                    // Ends the method, so no later check-info entry can
                                    // overwrite the result.
                                    return;
                                }
                                if (status != null) {
                                    tripSyncLogParam.setStatus("B");
                                    tripSyncLogParam.setMessage(status.getString("Message"));
                                    resultMap.put(logBatchNo, ResManager.loadKDString("账单确认失败。", "CheckingBillConfirmOp_4", "fi-er-opplugin", new Object[0]));
                                }
                            } else {
                                // 记录失败的日志
                                tripSyncLogParam.setBillno(logBatchNo);
                                tripSyncLogParam.setStatus("B");
                                tripSyncLogParam.setMessage(String.format(ResManager.loadKDString("账单%1$s的“结算金额”和携程方账单金额不一致，请核对。", "CheckingBillConfirmOp_3", "fi-er-opplugin", new Object[0]), logBatchNo));
                                logger.info("账单确认，携程返回金额和账单金额合计不一致{}，账单金额：{}，携程返回金额：{}", subBatchNo, data.getBigDecimal("consumeMoney"), adjedReceiveMoney);
                                resultMap.put(logBatchNo, String.format(ResManager.loadKDString("账单%1$s的“结算金额”和携程方账单金额不一致，请核对。", "CheckingBillConfirmOp_3", "fi-er-opplugin", new Object[0]), logBatchNo));
                            }
                            // Appends a clone holding the state reached after the amount check for
                            // this matching sub-batch entry.
                            tripSyncLogParamList.add(tripSyncLogParam.clone());
                        } else {
                            logger.info("账单确认，按子批次确认时，{}携程返回SubAccCheckBatchNo和子批次号不等,accCheckInfo：{}", subBatchNo, accCheckInfo.toJSONString());
                            resultMap.put(logBatchNo, ResManager.loadKDString("账单确认失败。", "CheckingBillConfirmOp_4", "fi-er-opplugin", new Object[0]));
                        }
                    }
                }
            }
        }
    }

}
