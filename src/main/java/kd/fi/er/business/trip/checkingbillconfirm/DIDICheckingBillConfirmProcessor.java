/*
 * Prepares and sends DiDi requests in one of two modes, chosen by a "functionType" value of
 * "CHECK_ONLY_INVOICE": invoice applications, or a single bill confirmation.
 * buildConfirmedBodyParam reads the flag from needParamMap, and process reads it from resultMap,
 * so the caller must set it in both maps for the two steps to agree. In invoice mode each request
 * goes through the field mapping chosen by its settle type, and the raw results are keyed by
 * "billNum#invoiceNo"; specialResultDeal later turns each invoice response back into a per-bill
 * outcome in resultMap. In confirmation mode the first request object is posted directly, and the
 * call is recorded in a TripSyncLogParam.
 */
package kd.fi.er.business.trip.checkingbillconfirm;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.servicehelper.HttpServiceHelper;
import kd.fi.er.business.trip.exception.TripSyncLogParam;
import kd.fi.er.business.trip.supplier.Supplier;
import kd.fi.er.business.trip.supplier.didi.systemexternal.DiDiServiceUtil;
import kd.fi.er.business.trip.util.TripCommonUtil;
import kd.fi.er.business.trip.v2.plugin.ctrip.mapper.BusinessTypeMapper;
import kd.fi.er.common.ExternalConstants;

import org.apache.commons.lang3.StringUtils;

/**
 * @Description: 滴滴处理器
 */
public class DIDICheckingBillConfirmProcessor implements CheckingBillConfirmProcessor {

    private static final Log logger = LogFactory.getLog(DIDICheckingBillConfirmProcessor.class);
    /**
     * Field mapping numbers passed to fieldMappingServerSendRequestAndCommonResultDeal; the two
     * are told apart only by the settle types listed for them below.
     */
    private final static String INVOICE_REQUEST_VEHICLE = "D_InvoiceRequest_Vehicle";
    private final static String INVOICE_REQUEST_TRIP = "D_InvoiceRequest_Trip";
    /**
     * 开票申请 字段映射与结算类型关系 map
     */
    private final static Map<String, List<String>> fieldMappingAndSettleTypeMap=new HashMap<>();
    static {
        // process picks the key whose list holds a request's settle_type. The two lists share no
        // value, so at most one key matches, and a settle type found in neither list gets no
        // request and no result entry.
        fieldMappingAndSettleTypeMap.put(INVOICE_REQUEST_TRIP,Arrays.asList("201","202","203","204","205"));
        fieldMappingAndSettleTypeMap.put(INVOICE_REQUEST_VEHICLE,Arrays.asList("1","40","100"));
    }

    /**
     * In invoice mode this adds one request per entry of "entryData". Otherwise it adds a single
     * signed confirmation object built from "billNum" and "businessType". resultMap is not used
     * here.
     */
    @Override
    public void buildConfirmedBodyParam(Map<String, Object> needParamMap, JSONArray requestArray,Map<String, String> resultMap) {
        // 判断是否仅开票操作 正常滴滴确认账单,否则开票操作
        if (needParamMap.containsKey("functionType") &&
                "CHECK_ONLY_INVOICE".equals(needParamMap.get("functionType"))){
            // entryData must be a DynamicObjectCollection whose rows carry billnum, operationtype,
            // email and invoicetitle, and for most operation types also contact, phone and
            // address.
            DynamicObjectCollection entryEntity = (DynamicObjectCollection) needParamMap.get("entryData");
            BusinessTypeMapper mapper = new BusinessTypeMapper();
            // One formatter serves the whole loop, but new Date() is read for each entry, so
            // entries handled in different seconds get different suffixes.
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
            for (DynamicObject entry : entryEntity) {
                String billNum = entry.getString("billnum");
                String operationType = entry.getString("operationtype");
                // Example: billnum "X1-02" gives bill_id "X1" (the text before the first hyphen),
                // invoice_no "X1-02-" plus the timestamp, and billNumAndInvoiceNo "X1-02#X1-02-"
                // plus the timestamp; a billnum without a hyphen is used whole as bill_id.
                JSONObject requestJson = new JSONObject();
                // 设置发票申请流水号 发票申请号-日期(yyyyMMddHHmmss)
                String invoiceNo = billNum + "-" + dateFormat.format(new Date());
                // 获取系统 转换类型
                String settleType="";
                // operationtype goes through Integer.parseInt, so an empty or non-numeric value
                // throws NumberFormatException and ends the whole loop. The number is mapped
                // through fromSystemB and then toSystemA, and the resulting settle_type later
                // selects the field mapping in process.
                settleType = mapper.toSystemA(
                            BusinessTypeMapper.fromSystemB(Integer.parseInt(operationType), Supplier.DIDI.name()));
                requestJson.put("settle_type", settleType);
                requestJson.put("receiver_email",entry.getString("email"));
                requestJson.put("invoice_title",entry.getString("invoicetitle"));
                // 开票账单号
                requestJson.put("bill_id",billNum.contains("-")? billNum.substring(0,billNum.indexOf("-")):billNum);
                // 开票申请流水号 规则 :单据编号+日期(yyyyMMddHHmmss)
                requestJson.put("invoice_no",invoiceNo);
                // 判断是必输字段
                if (!StringUtils.equalsAny(operationType, "3", "9", "10")) {
                    // Receiver name, phone, address and specification "1" are sent only for
                    // operation types other than 3, 9 and 10.
                    requestJson.put("receiver",entry.getString("contact"));
                    requestJson.put("receiver_phone",entry.getString("phone"));
                    requestJson.put("receiver_address",entry.getString("address"));
                    requestJson.put("specification","1");
                }
                // 设置请求参数 账单流水号
                requestJson.put("billnum",billNum);
                // 设置请求账单单号+开票流水号
                requestJson.put("billNumAndInvoiceNo",billNum+"#"+invoiceNo);
                // 待请求集合中添加滴滴开票申请信息
                requestArray.add(requestJson);
            }
        }else {
            // Confirmation mode: needParamMap must carry billNum and businessType as strings, and
            // exactly one object is added to requestArray.
            String billNum = (String) needParamMap.get("billNum");
            // 滴滴账单类别
            String businessType = (String)needParamMap.get("businessType");
            // 构建确认滴滴账单请求参数
            requestArray.add(buildDiDiConfrimBodyParams(billNum,businessType));
        }
    }

    /**
     * Invoice mode sends one field-mapping request per array element, then passes the collected
     * raw results with resultMap to dealInvoiceRequestFieldMappingResult. Confirmation mode posts
     * to the configured DiDi URL and writes "success" or the error text into resultMap under the
     * request's bill_id.
     */
    @Override
    public void process(JSONArray requestArray, Map<String, String> resultMap,List<TripSyncLogParam> tripSyncLogParams) {
        // 判断是否字段映射请求
        if (resultMap.containsKey("functionType") && "CHECK_ONLY_INVOICE".equals(resultMap.get("functionType"))){
            // 开票申请 字段映射请求处理 根据结算类型 发起请求
            // Keyed by billNumAndInvoiceNo; if two requests share a key, only the later result is
            // kept.
            Map<String, Object> fieldResultMap=new HashMap<>(16);
            for (Object requestObj : requestArray) {
                JSONObject json = (JSONObject) requestObj;
                // 结算类型 确定字段映射
                String settleType = json.getString("settle_type");
                String fieldMappingNumber="";
                 for (Map.Entry<String, List<String>> entry : fieldMappingAndSettleTypeMap.entrySet()) {
                     List<String> settleTypeList = entry.getValue();
                     if (!settleTypeList.contains(settleType)){
                         continue;
                     }
                     fieldMappingNumber=entry.getKey();
                 }
                 // A request whose settle_type matched no list is skipped and gets no entry in
                 // fieldResultMap.
                 if (StringUtils.isNotEmpty(fieldMappingNumber)){
                     // 服务调用发起请求并且未处理的结果
                     Object result  = fieldMappingServerSendRequestAndCommonResultDeal(
                             Supplier.DIDI.name(),fieldMappingNumber,json);
                     // 以billNumAndInvoiceNo 为请求标识 将处理的结果集合放入
                     fieldResultMap.put(json.getString("billNumAndInvoiceNo"),result);
                 }
            }
            // 做开票申请 字段映射结果处理
            dealInvoiceRequestFieldMappingResult(fieldResultMap,resultMap);
        }else {
            // The log record is added to tripSyncLogParams whatever the outcome.
            TripSyncLogParam tripSyncLogParam=initSyncLogParam(Supplier.DIDI.name());
            //jsonarray转字符串
            String postData = SerializationUtils.toJsonString(requestArray.getJSONObject(0));
            String errMsgKey = "errmsg";
            String errcodeKey = "errno";
            //向滴滴发送确认请求
            String url = ExternalConstants.DIDIURLMAP.get("billConfirmKey");
            tripSyncLogParam.setRequesturl(url);
            // 日志中隐藏令牌
            JSONObject logData = JSONObject.parseObject(postData);
            logData.put("access_token", "******");
            tripSyncLogParam.setRequestdata(JSON.toJSONString(logData.toJSONString()));
            String responseData = HttpServiceHelper.PostData(url, postData);
            tripSyncLogParam.setResponsedata(responseData);
            logger.info("滴滴确认账单返回{}",responseData);
            JSONObject didiJson = null;
            try {
                didiJson = JSONObject.parseObject(responseData);
            } catch (JSONException e) {
                logger.error("滴滴确认账单返回数据解析失败", e);
            }
            JSONObject requestJson = JSONObject.parseObject(postData);
            // bill_id is read back from the posted body and is the key under which the outcome
            // lands in resultMap.
            String bill_id = requestJson.getString("bill_id");
            // Any errno other than "0" is a failure, except that an errmsg containing the
            // localized "already confirmed" text counts as success with status "A". Other failures
            // store the message with status "B".
            if (didiJson!=null && !didiJson.getString(errcodeKey).equals("0")){
                String errmsg = didiJson.getString("errmsg");
                if (errmsg.contains(ResManager.loadKDString("已确认", "OrderBillListForEM_11", "fi-er-formplugin", new Object[0]))){
                    //已确认也作为成功
                    resultMap.put(bill_id, "success");
                    tripSyncLogParam.setStatus("A");
                    tripSyncLogParam.setBillno(bill_id);
                }else {
                    //确认失败，返回报错信息
                    resultMap.put(bill_id, didiJson.getString(errMsgKey));
                    tripSyncLogParam.setStatus("B");
                    tripSyncLogParam.setMessage(didiJson.getString(errMsgKey));
                    tripSyncLogParam.setBillno(bill_id);
                }

            }else {
                //成功
                if (didiJson!=null) {
                    resultMap.put(bill_id, "success");
                    tripSyncLogParam.setStatus("A");
                    tripSyncLogParam.setBillno(bill_id);
                } else {
                    String errmsg = ResManager.loadKDString("滴滴确认账单失败，无法解析滴滴返回数据。", "DIDICheckingBillConfirmProcessor_0", "fi-er-business", new Object[0]);
                    resultMap.put(bill_id, errmsg);
                    tripSyncLogParam.setStatus("B");
                    tripSyncLogParam.setMessage(errmsg);
                    tripSyncLogParam.setBillno(bill_id);
                }
            }
            tripSyncLogParams.add(tripSyncLogParam);
        }

    }

    /**
     * Builds the signed confirmation body from the DiDi service settings: appkey becomes
     * client_id, orationid becomes company_id, and reservedfield1 is the key given to genSign.
     */
    private JSONObject buildDiDiConfrimBodyParams(String billNum,String businessType) {
        Map<String, String> supplierMap = TripCommonUtil.getTripServiceInfo(Supplier.DIDI.name());
        String client_id = supplierMap.get("appkey");
        String company_id = supplierMap.get("orationid");
        // Unix time in whole seconds; for example, 12345678 ms gives "12345".
        String timestamp = String.valueOf(System.currentTimeMillis() / 1000);
        
        JSONObject jsonObject = new JSONObject();
        String signKey = supplierMap.get("reservedfield1");
        String access_token = DiDiServiceUtil.getCacheToken(new Date());
        // Without a cached token no body is built, and the KDBizException ends the confirmation.
        if (access_token == null){
            throw new KDBizException(ResManager.loadKDString("商旅集成，无法获取滴滴token，请检查配置。", "CheckingBillConfirmOp_12", "fi-er-opplugin", new Object[0]));
        }
        jsonObject.put("bill_id", billNum);
        jsonObject.put("client_id",  client_id);
        jsonObject.put("company_id",  company_id);
        jsonObject.put("access_token", access_token);
        jsonObject.put("timestamp",  timestamp);
        jsonObject.put("business_type", businessType);
        // The sign is computed from the fields put so far and added afterwards, so any field put
        // after genSign is not part of its input.
        String sign = DiDiServiceUtil.genSign(jsonObject,signKey);

        jsonObject.put("sign", sign);
        // 日志中隐藏令牌
        JSONObject logJson = new JSONObject(jsonObject);
        logJson.put("access_token", "******");
        logger.info("商旅集成,滴滴确认账单,上送数据postdata: "+ SerializationUtils.toJsonString(logJson));
        return jsonObject;
    }

    /**
     * specialResultDeal reads the response code from this key.
     */
    @Override
    public String getErrorCodeKey() {
        return "errno";
    }

    /**
     * 此处需要注意，当前滴滴各类请求以及  与处理器都是公用一套 仅抽象了方法；
     * 当前方法 多次调用 所以 需注意 扩展/数据覆盖等问题
     */
    @Override
    public void specialResultDeal(String billNum, JSONObject resultJson, Map<String, String> resultMap) {
        // 处理开票申请返回数据
        if (resultJson.containsKey("function") && "invoice_request".equals(resultJson.getString("function"))){
            // 存放开票数据
            Map<String, Tuple<String, String>> billNumRelateDataMap=new HashMap<>(16);
            // 开票申请时所使用的单号
            String trueBillNum="";
            // 开票申请流水号
            String invoiceRequestNo="";
            // 滴滴开票申请处理
            String[] split = billNum.split("#");
            // Only responses whose "function" is "invoice_request" reach here. The key is expected
            // in the "billNum#invoiceNo" form written into billNumAndInvoiceNo; with any other
            // number of parts, both values stay empty strings.
            if (split.length==2){
                trueBillNum=split[0];
                invoiceRequestNo=split[1];
            }
            String code = resultJson.getString(getErrorCodeKey());
            // errno "0" first records "success", and the steps below may overwrite it with an
            // error text.
            if ("0".equals(code)){
                resultMap.put(trueBillNum,"success");
                Object o1 = resultJson.get("data");
                // data may be an array of invoice records or a single object. For any other type,
                // success stands and nothing is collected for saving.
                if (o1 instanceof JSONArray){
                    // data为数组 情况
                    JSONArray returnDataArray = resultJson.getJSONArray("data");
                    JSONArray jsonArray = new JSONArray();
                    // 过滤数据 只保留本次开票申请流水号的数据
                    for (int i = 0; i < returnDataArray.size(); i++) {
                        JSONObject dataJson = returnDataArray.getJSONObject(i);
                        // Only records whose invoice_no equals this request's serial number are
                        // kept; records for other serial numbers are dropped.
                        if (invoiceRequestNo.equals(dataJson.getString("invoice_no"))){
                            jsonArray.add(dataJson);
                        }
                    }
                    // If no record matches, success is replaced by a failure message and the
                    // method returns before saveInvoiceRequestResult, so nothing is saved for this
                    // bill.
                    if (jsonArray.isEmpty()){
                        resultMap.put(trueBillNum,ResManager.loadKDString("滴滴开票申请失败，无法获取滴滴返回数据，请检查滴滴返回数据。","CheckingBillConfirmOp_14",
                                "fi-er-opplugin",new Object[]{}));
                        return;
                    }
                    StringBuilder errorMsg=new StringBuilder();
                    for (int i = 0; i < jsonArray.size(); i++) {
                        JSONObject jsonObject = jsonArray.getJSONObject(i);
                        // Each kept record whose status is not "0" adds its errmsg and a newline
                        // to errorMsg.
                        String trueStatus = jsonObject.getString("status");
                        // 若真实开票状态为0 则为 成功
                        if ("0".equals(trueStatus)) {
                            // 开票成功时 ,处理字段
                            billNumRelateDataMap.merge(trueBillNum,
                                    Tuple.create(invoiceRequestNo,jsonObject.getString("invoice_id")), (newData, existData) -> {
                                        // Map.merge passes the stored tuple first, so ids I1 and
                                        // then I2 give (serial number, "I1,I2"), and item1 keeps
                                        // the serial number.
                                        String newItem = newData.item2;
                                        String existItem = existData.item2;
                                        String joinItem = StringUtils.joinWith(",",newItem,existItem);
                                        return Tuple.create(newData.item1,joinItem);
                                    });
                        }else {
                            // 开票失败时做好报错信息提醒
                            errorMsg.append(jsonObject.getString("errmsg")).append("\n");
                        }
                    }
                    // 对返回的报错信息统一做汇总提醒
                    if (StringUtils.isNotEmpty(errorMsg)){
                        // Any failed record replaces the success entry with all collected
                        // messages, even if other records succeeded; their invoice ids are still
                        // saved.
                        resultMap.put(trueBillNum,errorMsg.toString());
                    }
                }else if (o1 instanceof JSONObject){
                    // data为JsonObject 情况
                    JSONObject dataJson = resultJson.getJSONObject("data");
                    String invoiceId = dataJson.getString("invoice_id");
                    // The map is empty at this point, so merge simply stores the tuple.
                    billNumRelateDataMap.merge(trueBillNum,Tuple.create(invoiceRequestNo,invoiceId), (newData, existData) -> {
                        String newItem = newData.item2;
                        String existItem = existData.item2;
                        String joinItem = StringUtils.joinWith(",",newItem,existItem);
                        return Tuple.create(newData.item1,joinItem);
                    });
                }
            }else{
                // A non-zero errno stores errmsg for the bill; saveInvoiceRequestResult is still
                // called, with an empty map.
                resultMap.put(trueBillNum,resultJson.getString("errmsg"));
            }
            // 保存开票申请多KEY MAP
            saveInvoiceRequestResult(billNumRelateDataMap);
        }
    }
}
