/*
 * Builds and sends DiDi approval requests for a daily vehicle bill, and records the link between
 * the bill number and the approval id DiDi returns. convert picks a push or a cancel payload from
 * the "syncStatus" parameter ("1" or "2"). batPushProcess posts that payload and parses the reply.
 * When DiDi answers errno 50506, it saves the approval id found in errmsg, builds the payload
 * again in update mode and posts it to the update URL. Both steps share the inherited
 * tripSyncLogParam: conversion records failures there as status "B", and batPushProcess reads that
 * status when it is handed a null payload.
 */
package kd.fi.er.business.trip.supplier.didi.invoke;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.fi.er.business.servicehelper.HttpServiceHelper;
import kd.fi.er.business.trip.exception.TripSyncLogParam;
import kd.fi.er.business.trip.exception.TripSyncLogUtils;
import kd.fi.er.business.trip.model.DailyVehicleBillModel;
import kd.fi.er.business.trip.model.TripSyncDataMappingModel;
import kd.fi.er.business.trip.service.function.AbstractDailyVehicleBillInvoke;
import kd.fi.er.business.trip.supplier.Supplier;
import kd.fi.er.business.trip.supplier.didi.systemexternal.DiDiServiceUtil;
import kd.fi.er.business.trip.supplier.didi.systemexternal.DiDiTripCarRegulationUtil;
import kd.fi.er.business.trip.util.TripCityUtil;
import kd.fi.er.business.trip.util.TripCommonUtil;
import kd.fi.er.business.trip.util.TripSyncConfigUtil;
import kd.fi.er.business.trip.util.TripSyncDataMappingUtil;
import kd.fi.er.common.ExternalConstants;
import kd.sdk.annotation.SdkDeprecated;

import org.apache.commons.lang.StringUtils;

/**
 * 推送滴滴企业专车行前/用车申请
 */
@SdkDeprecated
public class DiDiTripDailyVehicleBillInvoke extends AbstractDailyVehicleBillInvoke<JSONObject> {
	private static final Log logger = LogFactory.getLog(DiDiTripDailyVehicleBillInvoke.class);
	// 默认审批单类型（2）
	private static int APPROVAL_TYPE = 2;

	/**
	 * Every mapping and config lookup in this class is keyed by this supplier name.
	 */
	@Override
	protected String supplier() {
		return Supplier.DIDI.name();
	}

	/**
	 * Any syncStatus other than "1" or "2" yields null, which batPushProcess turns into a status
	 * code without sending a request.
	 */
	@Override
	protected Object convert(Object value) {
		String syncStatus = (String) getParams().get("syncStatus");
		switch (syncStatus) {
			// 推送行程创建
			case "1":
				return convertPushBill(value, false);
			// 撤销行程
			case "2":
				return convertCloseBill(value);
			default:
				return null;
		}
	}

	/**
	 * Shortcut for a create request; it never looks up an existing approval id.
	 */
	protected JSONObject convertPushBill(Object info) {
		return convertPushBill(info, false);
	}

	/**
	 * Returns null, with tripSyncLogParam set to status "B" and a message, when the token or the
	 * car regulation id is missing. A token call that throws is logged and rethrown wrapped as a
	 * KDBizException. With updateFlag true it adds the approval_id stored for this bill number, if
	 * there is one. The signature is computed over signMap. signMap must carry the same fields as
	 * the request object, except "sign" itself.
	 */
	protected JSONObject convertPushBill(Object info, boolean updateFlag) {
		DailyVehicleBillModel reqbill = (DailyVehicleBillModel) info;

		// ****************必填字段开始
		String out_approval_id = reqbill.getBillNo(); // 该字段作为滴滴审批单的主键，值传用车申请单的单据编号。
		logger.info("商旅集成,滴滴用车申请单,推送单据,开始数据转换,出差单号:" + out_approval_id);
		// client_id, company_id and the signing key (reservedfield1) all come from this supplier
		// config map.
		Map<String, String> supplierMap = TripCommonUtil.getTripServiceInfo(supplier());
		// 商旅集成获取滴滴appkey
		String client_id = supplierMap.get("appkey");
		// 商旅集成获取滴滴orgId
		String company_id = supplierMap.get("orationid");

		String access_token = null;
		// A failed token fetch records the token URL on the log and aborts the whole conversion by
		// rethrowing.
		try {
			access_token = DiDiServiceUtil.getCacheToken(new Date());
		} catch (KDBizException e) {
			tripSyncLogParam.setRequesturl(TripCommonUtil.getTravelNoOneApiUrl("tokenurlkey"));
			tripSyncLogParam.setStatus("B");
			throw new KDBizException(new ErrorCode("doPost", String.format(ResManager.loadKDString("执行请求过程中出现异常。%s", "DiDiTripDailyVehicleBillInvoke_0", "fi-er-business"), e)));
		}
		if (null == access_token) {
			tripSyncLogParam.setMessage(String.format(ResManager.loadKDString("商旅集成,用车单号:%s,获取滴滴token为空,请检查配置!", "DiDiTripDailyVehicleBillInvoke_1", "fi-er-business"), out_approval_id));
			tripSyncLogParam.setStatus("B");
			return null;
		}
		// A number with dashes becomes "+" plus the number with dashes turned into spaces, e.g.
		// "86-138..." becomes "+86 138...". The regulation lookup below receives the rewritten
		// form.
		String phone = reqbill.getApplyEmpPhone();
		// 带“-”的电话号码加“+”
		if (phone != null && phone.contains("-")) {
			phone = "+" + phone.replace("-", " ");
		}

		String vehicletype = reqbill.getVehicletype();
		// vehicletype "2" maps to approval type 2 and "4" maps to 3. Any other value keeps the
		// default of 2.
		int approval_type = APPROVAL_TYPE; // 2.差旅用车,3.自驾用车,目前默认采用差旅
		if ("2".equals(vehicletype)) {
			approval_type = 2;
		} else if ("4".equals(vehicletype)) {
			approval_type = 3;
		}
		// The regulation id depends on both the phone and the approval type, so it has to be
		// fetched after both are settled.
		String regulation_id = DiDiTripCarRegulationUtil.getUserTripCarRegulationByVehicle(phone, approval_type);
		if (StringUtils.isBlank(regulation_id)) {
			tripSyncLogParam.setMessage(String.format(ResManager.loadKDString("商旅集成,用车单号:%s,获取出差用车制度为空,请检查配置!", "DiDiTripDailyVehicleBillInvoke_2", "fi-er-business"), out_approval_id));
			tripSyncLogParam.setStatus("B");
			return null;
		}
		if (phone != null && phone.contains("-")) {
			phone = "+" + phone.replace("-", " ");
		}
		String reason = reqbill.getDesc();
		// ******************必传字段结束

		String timestamp = String.valueOf(System.currentTimeMillis() / 1000L);
		HashMap<String, Object> signMap = new HashMap<>();

		// ******************其他必传字段开始
		signMap.put("client_id", client_id);
		signMap.put("company_id", company_id);
		signMap.put("access_token", access_token);
		signMap.put("regulation_id", regulation_id);
		signMap.put("out_approval_id", out_approval_id);
		// The phone for the signature is rebuilt from the original applicant phone with the same
		// rule, so it matches the rewritten phone put in the request.
		if (reqbill.getApplyEmpPhone() != null && reqbill.getApplyEmpPhone().contains("-")) {
			phone = "+" + reqbill.getApplyEmpPhone().replace("-", " ");
			signMap.put("phone", phone);
		} else {
			signMap.put("phone", reqbill.getApplyEmpPhone());
		}
		// 申请类型
		signMap.put("type", 1);

		// 获取预算数据
		QFilter uFilter = new QFilter("server", "=", supplier());
		// Only org mappings of type bos_org for this supplier are read, keyed by internal id and
		// giving the external id.
		uFilter.and(new QFilter("datatype", "=", "bos_org"));
		// 集合中包含所有需要查映射关系的单据头金蝶值
		Set<Long> orgIds = new HashSet<>(8);
		// The HashSet removes duplicates, so a company that also serves as the cost company is
		// queried once.
		orgIds.add(reqbill.getCompanyId());
		orgIds.add(reqbill.getDeptId());
		orgIds.add(reqbill.getCostCompanyId());
		orgIds.add(reqbill.getCostdeptId());
		uFilter.and(new QFilter("innerdataid", "in", orgIds));
		Map<Object, Object> dataOrgMappingMap = TripSyncDataMappingUtil.getDataMappingMapByFilter(uFilter, "innerdataid", "outdataid");
		// 预算单元ID
		Object budgetCenterId = null;
		// With no org mapping at all, the budget center lookup is skipped and budget_center_id is
		// left out of both the signature and the request.
		if (dataOrgMappingMap != null && dataOrgMappingMap.size() > 0) {
			budgetCenterId = TripSyncDataMappingUtil.getBudgetCenterId(reqbill, null, dataOrgMappingMap);
		}
		if (budgetCenterId != null) {
			signMap.put("budget_center_id", budgetCenterId);
		}
		signMap.put("approval_type", approval_type);
		signMap.put("reason", reason.trim());
		JSONObject jsonObject = converTravelDetailInfo(reqbill, approval_type);
		// The trip detail is signed as its JSON string but sent as a nested object, which is the
		// serialized form of the same content.
		signMap.put("business_trip_detail", jsonObject.toString());
		signMap.put("timestamp", timestamp);
		// 核算实体
		JSONArray budgetCenterListJson = setAccountEntity(reqbill);
		if (budgetCenterListJson != null) {
			signMap.put("budget_center_list", budgetCenterListJson);
		}
		// *******************其他必传字段结束
		JSONObject tripReqObj = new JSONObject();
		// Update mode looks up the outdataid stored under this bill number for the er_dailyvehicle
		// type. batPushProcess saves that row before it calls back in here.
		if (updateFlag) {
			QFilter updateFilter = new QFilter("server", "=", supplier());
			updateFilter.and(new QFilter("datatype", "=", "er_dailyvehicle"));
			updateFilter.and(new QFilter("number", "=", out_approval_id));
			Map<Object, Object> updateDataOrgMappingMap = TripSyncDataMappingUtil.getDataMappingMapByFilter(updateFilter, "number", "outdataid");
			logger.info("out_approval_id{}", out_approval_id);
			Object existingApprovalId = updateDataOrgMappingMap.get(out_approval_id);
			if (existingApprovalId != null) {
				signMap.put("approval_id", existingApprovalId);
				tripReqObj.put("approval_id", existingApprovalId);
			}
		}

		// The signature covers only the fields put into signMap so far. A field added to
		// tripReqObj alone would not be signed.
		String tripreqSignKey = DiDiServiceUtil.genSign(signMap, supplierMap.get("reservedfield1"));
		tripReqObj.put("client_id", client_id);
		tripReqObj.put("company_id", company_id);
		tripReqObj.put("access_token", access_token);
		tripReqObj.put("timestamp", timestamp);
		tripReqObj.put("regulation_id", regulation_id);
		tripReqObj.put("out_approval_id", out_approval_id);
		if (phone != null && phone.contains("-")) {
			phone = "+" + phone.replace("-", " ");
		}
		tripReqObj.put("phone", phone);
		// 2.差旅用车,3.自驾用车,目前默认采用差旅
		tripReqObj.put("approval_type", approval_type);

		// 申请类型
		tripReqObj.put("type", 1);
		if (budgetCenterId != null) {
			tripReqObj.put("budget_center_id", budgetCenterId);
		}
		tripReqObj.put("reason", reason.trim());
		tripReqObj.put("business_trip_detail", jsonObject);
		if (budgetCenterListJson != null) {
			tripReqObj.put("budget_center_list", budgetCenterListJson);
		}
		// The signature is added last so it is never part of the signed map.
		tripReqObj.put("sign", tripreqSignKey);
		return tripReqObj;
	}

	/**
	 * Type 2 sends a start and end time, departure and destination cities and a trip count. Type 3
	 * sends start and end times plus a trips array. Any other type returns an empty object. City
	 * ids are looked up through TripCityUtil, using the map it returns keyed by the same city id.
	 */
	private JSONObject converTravelDetailInfo(DailyVehicleBillModel reqbill, int approval_type) {
		JSONObject travelDetailInfo = new JSONObject();
		Date startDate = reqbill.getStartdate();
		Date endDate = reqbill.getEnddate();
		// 2.差旅用车,3.自驾用车,目前默认采用差旅
		Calendar calendar = Calendar.getInstance();
		// The end date is moved to 23:59:59 on its own day, so the whole last day is covered.
		calendar.setTimeInMillis(endDate.getTime());
		calendar.set(Calendar.HOUR_OF_DAY, 23);
		calendar.set(Calendar.MINUTE, 59);
		calendar.set(Calendar.SECOND, 59);
		Date time = calendar.getTime(); // 结束日期当天最后一秒
		if (approval_type == 2) {
			travelDetailInfo.put("start_time", TripCommonUtil.date2TimeStamp(startDate, "yyyy-MM-dd HH:mm:ss"));
			travelDetailInfo.put("end_time", TripCommonUtil.date2TimeStamp(time, "yyyy-MM-dd HH:mm:ss"));
			travelDetailInfo.put("departure_city_id", TripCityUtil.getDiDiCityId(reqbill.getVehiclecity()).get(reqbill.getVehiclecity()));
			travelDetailInfo.put("departure_city", reqbill.getVehiclecityName());
			if (StringUtils.isEmpty(reqbill.getDestinationCity())) {
				// With no destination city, the vehicle city is sent as both departure and
				// destination.
				travelDetailInfo.put("destination_city_id", TripCityUtil.getDiDiCityId(reqbill.getVehiclecity()).get(reqbill.getVehiclecity()));
				travelDetailInfo.put("destination_city", reqbill.getVehiclecityName());
			} else {
				travelDetailInfo.put("destination_city_id", TripCityUtil.getDiDiCityId(reqbill.getDestinationId()).get(reqbill.getDestinationId()));
				travelDetailInfo.put("destination_city", reqbill.getDestinationCity());
			}

			travelDetailInfo.put("trip_times", reqbill.getVehiclenumber());
		} else if (approval_type == 3) {
			Calendar instance = Calendar.getInstance();
			instance.setTime(time);
			// Adding 6 hours and 1 second to 23:59:59 gives 06:00:00 on the following day as the
			// end time for type 3.
			instance.add(Calendar.HOUR_OF_DAY, 6);
			instance.add(Calendar.SECOND, 1);
			Date newEndDate = instance.getTime();
			travelDetailInfo.put("start_time", TripCommonUtil.date2TimeStamp(startDate, "yyyy-MM-dd HH:mm:ss"));
			travelDetailInfo.put("end_time", TripCommonUtil.date2TimeStamp(newEndDate, "yyyy-MM-dd HH:mm:ss"));
			JSONArray trips = new JSONArray();
			// The destination city, when present, goes first in trips, followed by the vehicle
			// city.
			if (StringUtils.isNotEmpty(reqbill.getDestinationCity())) {
				JSONObject destinationTrips = new JSONObject();
				destinationTrips.put("city_id", TripCityUtil.getDiDiCityId(reqbill.getDestinationId()).get(reqbill.getDestinationId()));
				destinationTrips.put("city", reqbill.getDestinationCity());
				trips.add(destinationTrips);
			}
			JSONObject vehicleTrips = new JSONObject();
			vehicleTrips.put("city_id", TripCityUtil.getDiDiCityId(reqbill.getVehiclecity()).get(reqbill.getVehiclecity()));
			vehicleTrips.put("city", reqbill.getVehiclecityName());
			trips.add(vehicleTrips);
			travelDetailInfo.put("trips", trips);
		}
		return travelDetailInfo;
	}

	/**
	 * Returns "200" on success and "300" on failure. A null value means conversion stopped early,
	 * so the code comes from the log status instead of a request.
	 */
	@Override
	protected String batPushProcess(Object value) {
		if (value == null) {
			String code = "200";
			if (tripSyncLogParam.getStatus().equals("B")) {
				code = "300";
			}
			return code;
		}
		// Turning off circular-reference detection keeps fastjson from writing "$ref" markers when
		// one object appears twice in the payload.
		String jsonStr = JSON.toJSONString(value, SerializerFeature.DisableCircularReferenceDetect);
		String url = "";
		String syncStatus = (String) getParams().get("syncStatus");
		// For a syncStatus other than "1" or "2", url stays an empty string.
		switch (syncStatus) {
			// 推送行程创建
			case "1":
				url = ExternalConstants.DIDIURLMAP.get("approvalAddKey");
				break;
			case "2":
				url = ExternalConstants.DIDIURLMAP.get("approvalCancelKey");
				break;
		}
		// 日志入库
		tripSyncLogParam.setRequestdata(value);
		tripSyncLogParam.setRequesturl(url);
		// 请求
		String result = HttpServiceHelper.PostData(url, jsonStr);
		tripSyncLogParam.setResponsedata(result);
		JSONObject resultJsonObject = JSONObject.parseObject(result);
		List dataMappingList = new ArrayList<>();
		// Only errno 0 and 50506 count as accepted. A missing, unparseable or other reply sets
		// status "B" and returns "300".
		if (resultJsonObject != null && (resultJsonObject.getIntValue("errno") == 0 || resultJsonObject.getIntValue("errno") == 50506)) {
			// 如果单号在滴滴系统存在，则调用更新
			if (resultJsonObject.getIntValue("errno") == 50506) {
				logger.info("didi update api");
				String errmsg = resultJsonObject.getString("errmsg");
				if ( null == errmsg) {
					logger.info("商旅集成，滴滴用车申请单同步：{}", resultJsonObject.toJSONString());
					return "300";
				}
				// The id is taken from the last parenthesised part of errmsg. substring keeps the
				// "(" but drops the ")", and the digit filter below removes the rest. For example,
				// "...(id:123)" gives "(id:123" and then "123".
				int idStart = errmsg.lastIndexOf("(");
				int idEnd = errmsg.lastIndexOf(")");
				errmsg = idStart >= 0 && idEnd > idStart ? errmsg.substring(idStart, idEnd) : null;
				if ( null == errmsg) {
					logger.info("商旅集成，滴滴用车申请单同步：{}", resultJsonObject.toJSONString());
					return "300";
				}
				StringBuilder sb = new StringBuilder();
				// If the bracket holds no digits, outdataid is empty and Long.parseLong throws.
				for (char c : errmsg.toCharArray()) {
					if (Character.isDigit(c)) {
						sb.append(c);
					}
				}
				// The old mapping for this bill number is deleted before the new one is saved, so
				// only one row per number is kept.
				dealData(jsonStr);
				TripSyncDataMappingModel TripSyncDataMappingObj = new TripSyncDataMappingModel("er_dailyvehicle", supplier());
				String outdataid = sb.toString();
				JSONObject reqJson = JSONObject.parseObject(jsonStr);
				String out_approval_id = reqJson.getString("out_approval_id");
				TripSyncDataMappingObj.setNumber(out_approval_id);
				TripSyncDataMappingObj.setOutdataid(Long.parseLong(outdataid));
				dataMappingList.add(TripSyncDataMappingObj);
				// The mapping has to be saved before redealJson runs, because update mode reads
				// approval_id from this stored row.
				TripSyncDataMappingUtil.saveTripSyncDataMapping(dataMappingList);
				// 重新调原有逻辑
				Object updateValue = redealJson();
				String updateJsonStr = JSON.toJSONString(updateValue, SerializerFeature.DisableCircularReferenceDetect);
				// The update request gets its own log entry, saved directly, with status "A" only
				// when its errno is 0. The main log status and the returned code follow the update result.
				TripSyncLogParam updateTripSyncLogParam = new TripSyncLogParam(RequestContext.get().getTraceId(), supplier(), function());
				String updateUrl = ExternalConstants.DIDIURLMAP.get("approvalUpdateKey");
				// 日志入库
				updateTripSyncLogParam.setRequestdata(updateValue);
				updateTripSyncLogParam.setRequesturl(updateUrl);
				// 请求
				String updateResult = HttpServiceHelper.PostData(updateUrl, updateJsonStr);
				updateTripSyncLogParam.setResponsedata(updateResult);
				JSONObject updateResultJsonObject = JSONObject.parseObject(updateResult);
				if (updateResultJsonObject != null && updateResultJsonObject.getIntValue("errno") == 0) {
					updateTripSyncLogParam.setStatus("A");
				} else {
					updateTripSyncLogParam.setStatus("B");
				}
				// 日志入库
				TripSyncLogUtils.saveErrorLog(Collections.singletonList(updateTripSyncLogParam));
				tripSyncLogParam.setStatus(updateTripSyncLogParam.getStatus());
				return "A".equals(updateTripSyncLogParam.getStatus()) ? "200" : "300";
			}
			tripSyncLogParam.setStatus("A");
			// 单保存
			if (StringUtils.equals(syncStatus, "1")) {
				// Only a create stores a mapping, using data.approval_id from the reply. A cancel
				// reaches the save below with an empty list.
				dealData(jsonStr);
				TripSyncDataMappingModel TripSyncDataMappingObj = new TripSyncDataMappingModel("er_dailyvehicle", supplier());
				JSONObject data = JSON.parseObject(JSON.toJSONString(resultJsonObject.get("data")));
				String outdataid = data.getString("approval_id");
				// The bill number is read back from the payload that was sent, not from the bill
				// model.
				String billNo = JSON.parseObject(JSON.toJSONString(value)).getString("out_approval_id");
				TripSyncDataMappingObj.setNumber(billNo);
				TripSyncDataMappingObj.setOutdataid(Long.parseLong(outdataid));
				dataMappingList.add(TripSyncDataMappingObj);
			}
			TripSyncDataMappingUtil.saveTripSyncDataMapping(dataMappingList);
		} else {
			tripSyncLogParam.setStatus("B");
			return "300";
		}
		return "200";
	}

	/**
	 * Deletes every datamapping row for this supplier and the payload's out_approval_id. A payload
	 * that cannot be parsed leaves the table unchanged.
	 */
	private void dealData(String jsonStr) {
		JSONObject jsonObject = JSONObject.parseObject(jsonStr);
		if (jsonObject != null) {
			String applyNumber = jsonObject.getString("out_approval_id");
			DeleteServiceHelper.delete("er_tripsync_datamapping", new QFilter[]{new QFilter("server", "=", supplier()), new QFilter("number", "=", applyNumber)});
		}
	}

	private static String gbEncoding(final String s) {
		StringBuilder buf = new StringBuilder();
		char[] c = s.toCharArray();
		for (char tmp : c) {
			if (tmp > 255) {
				buf = buf.append("\\u").append(Integer.toHexString(tmp));
			} else {
				buf = buf.append(tmp);
			}
		}
		return buf.toString();
	}


	/**
	 * Builds the cancel request. It carries client_id, access_token, timestamp, company_id and the
	 * stored approval_id, all signed. It returns null with status "B" when the token is missing.
	 */
	private Object convertCloseBill(Object value) {
		DailyVehicleBillModel reqbill = (DailyVehicleBillModel) value;
		String out_approval_id = reqbill.getBillNo();
		Map<String, String> supplierMap = TripCommonUtil.getTripServiceInfo(supplier());
		// 商旅集成获取滴滴appkey
		String client_id = supplierMap.get("appkey");
		String access_token = null;
		try {
			access_token = DiDiServiceUtil.getCacheToken(new Date());
		} catch (KDBizException e) {
			tripSyncLogParam.setRequesturl(TripCommonUtil.getTravelNoOneApiUrl("tokenurlkey"));
			tripSyncLogParam.setStatus("B");
			throw new KDBizException(new ErrorCode("doPost", String.format(ResManager.loadKDString("执行请求过程中出现异常。%s", "DiDiTripDailyVehicleBillInvoke_0", "fi-er-business"), e)));
		}
		if (null == access_token) {
			tripSyncLogParam.setMessage(String.format(ResManager.loadKDString("商旅集成,用车单号:%s,获取滴滴token为空,请检查配置!", "DiDiTripDailyVehicleBillInvoke_1", "fi-er-business"), out_approval_id));
			tripSyncLogParam.setStatus("B");
			return null;
		}
		String timestamp = String.valueOf(System.currentTimeMillis() / 1000L);
		String company_id = supplierMap.get("orationid");
		HashMap<String, Object> signMap = new HashMap<>();
		JSONObject tripReqObj = new JSONObject();
		signMap.put("client_id", client_id);
		signMap.put("access_token", access_token);
		signMap.put("timestamp", timestamp);
		signMap.put("company_id", company_id);
		// If no mapping exists for this bill number, approval_id is left out of both the signature
		// and the request.
		QFilter updateFilter = new QFilter("server", "=", supplier());
		updateFilter.and(new QFilter("datatype", "=", "er_dailyvehicle"));
		updateFilter.and(new QFilter("number", "=", out_approval_id));
		Map<Object, Object> updateDataOrgMappingMap = TripSyncDataMappingUtil.getDataMappingMapByFilter(updateFilter, "number", "outdataid");
		logger.info("out_approval_id{}" , out_approval_id);
		Object existingApprovalId = updateDataOrgMappingMap.get(out_approval_id);
		if (existingApprovalId != null) {
			signMap.put("approval_id", existingApprovalId);
			tripReqObj.put("approval_id", existingApprovalId);
		}
		String tripreqSignKey = DiDiServiceUtil.genSign(signMap, supplierMap.get("reservedfield1"));
		tripReqObj.put("client_id", client_id);
		tripReqObj.put("access_token", access_token);
		tripReqObj.put("timestamp", timestamp);
		tripReqObj.put("company_id", company_id);
		tripReqObj.put("sign", tripreqSignKey);
		return tripReqObj;
	}

	/**
	 * Rebuilds the push payload from the inner data in update mode, so the approval id just saved
	 * is included.
	 */
	private Object redealJson() {
		// 重新执行一遍转换
		Object innerData = getInnerData();
		// 数据转换,执行参数修改过程
		return convertPushBill(innerData, true);
	}

	/**
	 * Returns null, meaning budget_center_list is omitted, when the bill is null or the config
	 * value is 0. Only 0 and 1 are allowed values, and 0 is the default.
	 */
	private JSONArray setAccountEntity(DailyVehicleBillModel reqbill) {
		if (reqbill == null) {
			return null;
		}
		// 是否传递核算体直接到滴滴，默认0不传递
		int paramValue = TripSyncConfigUtil.getIntValue("Dtrip_Accounting_entity_synchronization", 0, Arrays.asList(0, 1));
		// When enabled, the list holds one entry: the cost company name as value and its id as
		// code, with a fixed sequence of 3.
		if (paramValue == 0) {
			return null;
		}
		JSONArray list = new JSONArray();
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("sequence", 3);
		jsonObject.put("value", reqbill.getCostCompany());
		jsonObject.put("code", reqbill.getCostCompanyId());
		list.add(jsonObject);
		return list;
	}
}
