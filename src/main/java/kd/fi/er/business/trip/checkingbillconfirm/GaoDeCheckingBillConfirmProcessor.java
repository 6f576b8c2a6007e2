/*
 * Handles Gaode invoice applications only. buildConfirmedBodyParam adds one request per entry when
 * "functionType" in needParamMap is "CHECK_ONLY_INVOICE", and process sends each request through
 * the "G_InvoiceRequest" field mapping when resultMap carries the same flag. specialResultDeal
 * turns each response, keyed "billNum#serialNo", into a per-bill outcome. Outside invoice mode,
 * neither build nor process adds or sends anything.
 */
package kd.fi.er.business.trip.checkingbillconfirm;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.fi.er.business.trip.exception.TripSyncLogParam;
import kd.fi.er.business.trip.supplier.Supplier;

/**
 * @Description: 高德处理器
 */
public class GaoDeCheckingBillConfirmProcessor implements CheckingBillConfirmProcessor{

	@Override
	public void buildConfirmedBodyParam(Map<String, Object> needParamMap, JSONArray requestArray, Map<String, String> resultMap) {
		// 判断是否仅开票操作
		if (needParamMap.containsKey("functionType") &&
				"CHECK_ONLY_INVOICE".equals(needParamMap.get("functionType"))){
			DynamicObjectCollection entryEntity = (DynamicObjectCollection) needParamMap.get("entryData");
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
			for (DynamicObject entry : entryEntity) {
				// Example: billnum "A-3" gives serialNo "A-3-" plus the timestamp, mon "A" (the
				// text before the first hyphen, or the whole number if it has none), and
				// billNumAndInvoiceNo "A-3#A-3-" plus the timestamp.
				String billNum = entry.getString("billnum");
				JSONObject requestJson = new JSONObject();
				// 设置发票申请流水号 发票申请号-日期(yyyyMMddHHmmss)
				String invoiceNo = billNum + "-" + dateFormat.format(new Date());
				// 请求实体标识
				requestJson.put("invoiceReceiverCode",entry.getString("invoiceentityno"));
				// 发票请求流水号
				requestJson.put("serialNo",invoiceNo);
				// 开票月份 账单所在月份
				requestJson.put("mon",billNum.split("-")[0]);
				// 设置请求参数 账单流水号
				requestJson.put("billnum",billNum);
				// 设置请求账单单号+开票流水号
				requestJson.put("billNumAndInvoiceNo",billNum+"#"+invoiceNo);
				// 待请求集合中添加开票申请信息
				requestArray.add(requestJson);
			}
		}
	}

	@Override
	public void process(JSONArray requestArray, Map<String, String> resultMap, List<TripSyncLogParam> tripSyncLogParams) {
		// 判断是否开票操作
		if (resultMap.containsKey("functionType") &&
				"CHECK_ONLY_INVOICE".equals(resultMap.get("functionType"))){
			// 高德开票申请
			Map<String, Object> fieldResultMap=new HashMap<>(16);
			for (Object requestObj : requestArray) {
				JSONObject json = (JSONObject) requestObj;
				// Every request uses the same field mapping. Results are keyed by
				// billNumAndInvoiceNo, and a repeated key keeps only the later result.
				Object result  = fieldMappingServerSendRequestAndCommonResultDeal(
						Supplier.GAODE.name(),"G_InvoiceRequest",json);
				// 以billNumAndInvoiceNo 为请求标识 将处理的结果集合放入
				fieldResultMap.put(json.getString("billNumAndInvoiceNo"),result);
			}
			// 做开票申请 字段映射结果处理
			dealInvoiceRequestFieldMappingResult(fieldResultMap,resultMap);
		}
	}

	@Override
	public void specialResultDeal(String billNum, JSONObject resultJson, Map<String, String> resultMap) {
		// 处理开票申请返回数据
		if (resultJson.containsKey("function") && "invoice_request".equals(resultJson.getString("function"))){
			// 存放开票数据
			Map<String, Tuple<String, String>> billNumRelateDataMap=new HashMap<>(16);
			String code = resultJson.getString(getErrorCodeKey());
			// 开票申请时所使用的单号
			String trueBillNum="";
			// 开票申请流水号
			String invoiceRequestNo="";
			// A key that does not split into exactly two parts leaves both values as empty
			// strings.
			String[] split = billNum.split("#");
			if (split.length==2){
				trueBillNum=split[0];
				invoiceRequestNo=split[1];
			}
			// Here code "1" means success: data is read as the invoice id text and saved with the
			// serial number. Any other code stores message as the outcome.
			if ("1".equals(code)){
				resultMap.put(trueBillNum,"success");
				String invoiceId = resultJson.getString("data");
				billNumRelateDataMap.put(trueBillNum,Tuple.create(invoiceRequestNo,invoiceId));
			}else{
				resultMap.put(trueBillNum,resultJson.getString("message"));
			}
			// 保存开票申请多KEY MAP
			saveInvoiceRequestResult(billNumRelateDataMap);
		}
	}
}
