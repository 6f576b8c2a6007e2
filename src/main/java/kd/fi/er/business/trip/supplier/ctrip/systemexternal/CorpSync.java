/*
 * Helpers for the travel supplier integration: they get and cache an auth ticket, pull city data,
 * start settlement sync for each main account, and build composite order numbers. Auth runs
 * through getTicket, which posts the configured app key and secret and reads the ticket from the
 * response. getAuthentification pairs that ticket with the app key, and getCacheAuthentification
 * keeps the pair in the app cache as a JSON string. Settlement sync reads the corp account setting
 * for the server held in the action-local cache. It then sends each main account either to the
 * supplier trip service or to a field-mapping invoke.
 */
package kd.fi.er.business.trip.supplier.ctrip.systemexternal;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.er.business.servicehelper.HttpRetryServiceHelper;
import kd.fi.er.business.trip.service.factory.TripServiceFactory;
import kd.fi.er.business.trip.service.iservice.ITripService;
import kd.fi.er.business.trip.supplier.Supplier;
import kd.fi.er.business.trip.supplier.ctrip.context.CtripContext;
import kd.fi.er.business.trip.util.TripCommonUtil;
import kd.fi.er.business.utils.ActionLocalCache;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.MapBuilder;
import kd.sdk.annotation.SdkDeprecated;

import org.apache.commons.lang3.StringUtils;

/**
 * 携程 通讯类
 */
public class CorpSync {
	
	private static Log logger =  LogFactory.getLog(CorpSync.class);
	/**
	 * Response field name read as a boolean, either at the top level of the authorize response or
	 * inside its Status object.
	 */
	private static final String SUCCESS = "Success";//认证成功返回标识
	/**
	 * 业务类型与字段映射编号的对应关系
	 */
	private static final Map<String, String> BUSINESSTYPE_FIELDMAPPINGNUMBER_MAP = MapBuilder.of(
			"HOTELORDER", "TripBiz_SyncHotelOrder_List",
			"PLANEORDER", "TripBiz_SyncPlaneOrder_List",
			"TRAINORDER", "TripBiz_SyncTrainOrder_List",
			"HOTELCHECKINGORDER", "TripBiz_SyncHotelChecking_List",
			"PLANECHECKINGORDER", "TripBiz_SyncPlaneChecking_List",
			"TRAINCHECKINGORDER", "TripBiz_SyncTrainChecking_List"

	);




	/**
	 * 首先判断缓存中是否有鉴权信息
	 * @param key 缓存键
	 * @return 鉴权信息
	 */
	public static JSONObject getCacheAuthentification(String key) {

		// 第一步 首先，判断缓存中是否有可用的鉴权信息
		String strCache = ErCommonUtils.getKeyValueFromAppCache(key, String.class);

		// 第二步 若无可用的鉴权信息，则需要从携程获取；同时更新到缓存
		if (StringUtils.isBlank(strCache)) {
			// On a miss, a fresh ticket is fetched and, when one is returned, stored as a JSON string
			// with a lifetime of 1800, so later calls with the same key parse that string instead of
			// posting again until the cache drops it.
			JSONObject cacheToken = getAuthentification();
			strCache = JSONObject.toJSONString(cacheToken);
			if (cacheToken.getString("Ticket") != null) {
				ErCommonUtils.putKeyValueToAppCache(key, strCache, 1800);
			}
		}

		// Both the cache-hit and the freshly fetched paths converge here by parsing the stored
		// string.
		JSONObject cacheToken = JSONObject.parseObject(strCache, JSONObject.class);

		return cacheToken;
	}

	/**
	 * 获取携程鉴权信息(Ticket 与 AppKey)
	 */
	@SdkDeprecated
	public static JSONObject getAuthentification() {
		JSONObject auth = new JSONObject();
		// Reads the single default supplier configuration; the multi-company overload below falls
		// back to this method when no per-company setting matches.
		Map<String, String> corpMap = TripCommonUtil.getTripServiceInfo(Supplier.XIECHENG.name());
		String token = getTicket("https://ct.ctrip.com/SwitchAPI/Order/Ticket", corpMap);
		auth.put("Ticket", token);
		auth.put("AppKey", corpMap.get("appkey"));
		return auth;
	}

	@SdkDeprecated
	public static String getTicket(String url, Map<String, String> corpMap) {
		String token = null;
		JSONObject postJson = new JSONObject();
		postJson.put("appKey", corpMap.get("appkey"));
		postJson.put("appSecurity", corpMap.get("appsecurity"));
		String postString = postJson.toJSONString();
		String result = HttpRetryServiceHelper.PostData(url, postString);
		logger.info("商旅集成,携程获取门票,URL:"+ url);
		// A null parse result skips both branches and leaves token null, so callers receive a null
		// Ticket rather than an exception.
		JSONObject jsonObject = JSONObject.parseObject(result);
		if (jsonObject != null) {
			// 授权接口返回Token，其余接口在Status中返回结果并返回Ticket
			if(url.equals("https://ct.ctrip.com/corpservice/authorize/getticket")){
				if(jsonObject.getBoolean(SUCCESS)) {
					token = jsonObject.getString("Token");
				}
			}else{
				// For every URL other than the authorize one, the success flag sits under Status
				// and the value comes from Ticket.
				JSONObject status = jsonObject.getJSONObject("Status");
				if(status != null && status.getBoolean(SUCCESS)) {
					token = jsonObject.getString("Ticket");
				}
			}
		}
		return token;
	}

	@Deprecated
	public static JSONArray getCropCity() {
		JSONArray dataArray = new JSONArray();
		JSONObject postJson = new JSONObject();
		// Fetches a fresh ticket on every call instead of going through the cached authentication.
		postJson.put("Auth", getAuthentification());
		logger.info("商旅集成,携程获取城市,开始调用接口");
		String result = HttpRetryServiceHelper.PostData("https://corpsz.ctrip.com/flightBaseData/queryCity", postJson.toJSONString());
		JSONObject jsonObject  = JSONObject.parseObject(result);
		JSONObject jsonStatusObject = jsonObject.getJSONObject("status");
		logger.info("商旅集成,携程获取城市,接口返回结果:" + jsonStatusObject.toString());
		String errorCode = jsonStatusObject.getString("errorCode");
		// Only errorCode "0" copies the datas array; any other code, or a missing datas array,
		// returns an empty array.
		if(errorCode.equals("0")) {
			JSONArray currDataArray = jsonObject.getJSONArray("datas");
			if(currDataArray != null)
				dataArray.addAll(currDataArray);
		}
		return dataArray;
	}

	/**
	 * 根据批次号,获取携程生成的配账单
	 * @param businessType 业务类型
	 */
	public static void getCheckingBillByBatchNo(String businessType) {

		String startDate = getLastMonthContractDate(); // 根据当前日期获取上个月的账单日作为startDate
		// The server falls back to the supplier's enum name when no value has been placed in the
		// action-local cache; both the query filter and the branches below depend on it.
		Object server = ActionLocalCache.get().getDefaultIfNull("kd.fi.er.business.trip.task.tripbiz.TripBizSyncOrderTask.execute.server", Supplier.XIECHENG.name());
		QFilter qFilter = new QFilter("server", "=", server);
		DynamicObject mainAccountObject = BusinessDataServiceHelper.loadSingleFromCache("er_corpaccountsetting",
				"id,number,entryentity,entryentity.mainaccountname,accountnumber",
				new QFilter[] {qFilter});
		// Without a corp account setting for this server nothing can be synced, so the whole run
		// aborts with a business exception.
		if(mainAccountObject == null){
			throw new KDBizException(ResManager.loadKDString("根据批次号获取携程结算单数据，主账户为空。", "CorpSync_0",
					"fi-er-business", new Object[0]));
		}
		DynamicObjectCollection mainAccountEntry =
				mainAccountObject.getDynamicObjectCollection("entryentity");
		// The set only feeds the size log, so duplicate names collapse there while every entry row
		// is still processed in the loop below.
		Set<String> mainaccountList = new HashSet<>();
		for(DynamicObject accountObject : mainAccountEntry){
			String mainaccountname = accountObject.getString("mainaccountname");
			mainaccountList.add(mainaccountname);
		}
		logger.info("商旅集成,携程结算单,主账户集合大小:"+mainaccountList.size());
		// Cleared once before the loop, not once per account.
		ErCommonUtils.removeKeyFromAppCache("CTripCheckingInvoke");
		for(DynamicObject mainAccount : mainAccountEntry) {
			Map<String, Object> params = new HashMap<>();
			// Example: accountnumber A01, main account M1 and a bill day of 15 give A01_M1_
			// followed by the 15th of last month in yyyyMMdd.
			String batchNo = mainAccount.getString("accountnumber") + "_" + mainAccount.getString("mainaccountname")
					+ "_" + startDate;
			params.put("BatchNo", batchNo);
			params.put("businessType", businessType);
			//携程配账单，orationId保存主账户编号
			params.put("orationId", mainAccount.getString("accountnumber"));
			if (Supplier.XIECHENG.name().equals(server.toString())) {
				ITripService tripService = TripServiceFactory.getTripService("CTripService");
				//同步结算单
				try {
					tripService.synSettlementsFromTrip(params);
				} catch (Exception e) {
					//异常时记录日志，继续处理下一个主账户
					logger.error("商旅集成,携程结算单,获取对账单异常:", e);
				}
				// Skips the field-mapping branch; a server that matches neither branch sends
				// nothing for that account.
				continue;
			}
			// 差旅壹网通按字段映射同步
			if (Supplier.TRIPBIZ.getValue().equals(server.toString())) {
				params.put("DateFrom",null);
				params.put("DateTo",null);
				params.put("OrderId",null);
				params.put("isScheduledTask",true); //标识定时任务同步
				// The mapping number is looked up by business type, for example PLANEORDER gives
				// the plane order list mapping; a type missing from the map passes null.
				TripCommonUtil.invoke(Supplier.TRIPBIZ.getValue(), null, null, BUSINESSTYPE_FIELDMAPPINGNUMBER_MAP.get(businessType), params);
			}
		}

	}

	/**
	 * 携程 根据当前日期获取上个月的账单日
	 * @return 上个月账单日, 格式 yyyyMMdd
	 */
	private static String getLastMonthContractDate(){

		// 查询携程配置"账单日"
		Map<String, String> serviceInfoMap = TripCommonUtil.getTripServiceInfo(Supplier.XIECHENG.name());
		// reservedfield2 holds the configured bill day; a blank or missing value defaults to day
		// 1, and a non-numeric value makes parseInt throw.
		String contractDateStr = serviceInfoMap.get("reservedfield2");

		if (null == contractDateStr || StringUtils.isBlank(contractDateStr)){
			contractDateStr = "1";
		}

		int contractDate = Integer.parseInt(contractDateStr);

		Calendar cal = Calendar.getInstance();
		// The month is moved back first and the day set afterwards, so a bill day of 15 yields the
		// 15th of the previous month in yyyyMMdd.
		cal.add(Calendar.MONTH, -1);
		cal.set(Calendar.DAY_OF_MONTH, Math.min(contractDate, cal.getActualMaximum(Calendar.DAY_OF_MONTH)));

		return new SimpleDateFormat("yyyyMMdd").format(cal.getTime());  // 上一个月的账单日

	}
	/***
	 *
	 * @param orderId 订单号
	 * @param passagerName 乘车人
	 * @param toCity 目的地
	 */
	@SdkDeprecated
	public static String splicOrderNumNotype(String orderId, String passagerName, String toCity){
		// Example: order 100, passenger P and city C give 100-P-C; without a city the result is
		// 100-P.
		if(toCity == null){
			return orderId + "-" + passagerName;//无目的地
		}
		return orderId + "-" + passagerName + "-" + toCity;
	}


	/****
	 *
	 * @param orderId  订单号
	 * @param ticketNum  票号
	 * @param OrderType 订单实体类型
	 */
	public static String splicOldOrderNum(String orderId, String ticketNum, String OrderType) {
		// O marks a single order: order 100 with ticket T gives 100-T, while any other type X
		// gives 100-T-X.
		if("O".equals(OrderType)){
			return orderId + "-" + ticketNum;//单订单无订单实体
		}
		return orderId + "-" + ticketNum + "-" + OrderType;
	}

	/**
	 * 开启多公司配置时，按账套实体分组返回服务的账套配置
	 */
	public static Map<Long, List<DynamicObject>> returnSettingsByMultiCompany(String server) {

		// An empty map means multi-company is off for this server or it has no account rows, so
		// callers can fall back to the single configuration.
		boolean exists = QueryServiceHelper.exists("er_biz_info", new QFilter[]{new QFilter("multicompanyid", "=", "1"), new QFilter("number", "=", server)});
		if (!exists) {
			return new HashMap<>();
		}

		// 查询服务的账套配置
		DynamicObjectCollection settingData = QueryServiceHelper.query("er_biz_info", "accountupholdentity.accountentity accountentity,accountupholdentity.entryappkey " +
						"appkey,accountupholdentity.entryappsecurity appsecurity,accountupholdentity.entryorationid orationid,accountupholdentity.entryreservedfield1 reservedfield1,accountupholdentity.entryreservedfield2 " +
						"reservedfield2,accountupholdentity.entryreservedfield3 reservedfield3", new QFilter[]{new QFilter("number", "=", server)});
		if (settingData.isEmpty()) {
			return new HashMap<>();
		}
		// Each row is one account entry of the server's setting, grouped by its accountentity id;
		// several rows with the same id stay together in one list.
		return settingData.stream().collect(Collectors.groupingBy(obj->obj.getLong("accountentity")));
	}


	/**
	 * 多公司账套开关控制获取规则是按人员还是按公司获取
	 */
	@SdkDeprecated
	public static JSONObject getAuthentification(Long applierCompanyId, Long accountId) {

		CtripContext context = CtripContext.getInstance(true);

		JSONObject auth = new JSONObject();
		Map<String, String> corpMap;
		if (context.isMultiCompanyId()) {
			boolean isCompanyMode = "company".equals(context.getAccountUphold());
			// In company mode the applier's company is always used; otherwise accountId is used,
			// with the applier company only as the fallback when accountId is null.
			Long companyId = isCompanyMode ? applierCompanyId : (accountId == null ? applierCompanyId: accountId);
			Map<Long, Map<String, String>> corpSettingMap = context.getCorpSettingMap();
			// An id without a setting falls back to the default single-account ticket.
			if (!corpSettingMap.containsKey(companyId)) {
				return getAuthentification();
			}
			corpMap = corpSettingMap.get(companyId);
			// A key mapped to null uses the default supplier info instead.
			corpMap = null == corpMap ? TripCommonUtil.getTripServiceInfo(Supplier.XIECHENG.name()) : corpMap;
		} else {
			corpMap = TripCommonUtil.getTripServiceInfo(Supplier.XIECHENG.name());
		}
		// Guarantees a non-null map, so getTicket and the AppKey lookup read absent values instead
		// of failing.
		corpMap = null == corpMap ? new HashMap<>() : corpMap;
		String token = getTicket("https://ct.ctrip.com/SwitchAPI/Order/Ticket", corpMap);
		auth.put("Ticket", token);
		auth.put("AppKey", corpMap.get("appkey"));
		return auth;
	}

}
