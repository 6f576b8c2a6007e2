/*
 * Supplies field values for a business-travel supplier sync. These are an access token kept in the
 * app cache, a rank label, cost-centre organisation ids, city name and code strings, traveler
 * lists and split bill numbers. Most public methods take a parameter map and a log parameter, and
 * read "bill", "billValue" or "params" from the map. getCacheToken is the entry point for the
 * token and calls the private getToken only when the cache is blank. ActionLocalCache memoises the
 * rank setting and per-department cost centres for the current action.
 */
package kd.fi.er.business.trip.v2.plugin.alitrip;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.er.business.log.ObfuscationUtil;
import kd.fi.er.business.servicehelper.CoreBaseBillServiceHelper;
import kd.fi.er.business.trip.dao.UserDao;
import kd.fi.er.business.trip.exception.TripSyncLogParam;
import kd.fi.er.business.trip.supplier.Supplier;
import kd.fi.er.business.trip.util.TripCommonUtil;
import kd.fi.er.business.trip.util.TripSyncConfigUtil;
import kd.fi.er.business.trip.v2.plugin.UserPlugin;
import kd.fi.er.business.trip.v2.plugin.alitrip.model.TokenResult;
import kd.fi.er.business.utils.ActionLocalCache;
import kd.fi.er.business.utils.ErCommonUtils;

import org.apache.commons.lang3.StringUtils;

/**
  * @Title: ALiTripPlugin  
  * @Package kd.fi.er.business.trip.v2.plugin.alitrip  
  * @Description: 阿里商旅
 */
public class ALiTripPlugin {

	/**
	 * Prefix of the app-cache key; getCacheToken appends the app key so each app key has its own
	 * entry.
	 */
	private static final String cacheKey = "er.trip.ali.token";
	private static final Log logger = LogFactory.getLog(ALiTripPlugin.class);
	/**
	 * Upper bound, in seconds, on how long a fetched token stays cached, whatever expiry the
	 * supplier reports.
	 */
	private static final int TIME_OUT = 1200; // 过期时间,20分钟
	
	/**
	 * Returns the cached token for appKey, fetching and caching a new one only when the cache
	 * holds a blank value. If fetching fails, the blank value read from the cache is returned
	 * instead of an exception. appKey is used only in the cache key; getToken itself takes no key.
	 */
	public static String getCacheToken(String appKey) {
		String cacheKeyWithAppKey = cacheKey + appKey; 
		String strCache = ErCommonUtils.getKeyValueFromAppCache(cacheKeyWithAppKey, String.class);
		if (StringUtils.isBlank(strCache)) {
			TokenResult tokenResult = getToken();
			if (tokenResult == null || StringUtils.isBlank(tokenResult.getToken())) {
                return strCache;
            }
            
            long expireMillis = tokenResult.getExpire(); // 毫秒数
            if (expireMillis <= 0) {
                logger.info("{}: Invalid expireMillis: {}", ObfuscationUtil.obfuscateToBase64(cacheKeyWithAppKey), expireMillis);
                return strCache;
            }

            // 默认最大缓存 TIME_OUT 秒
            int cacheSeconds;
            // The supplier expiry is converted from milliseconds and capped. For example,
            // 7,200,000 ms exceeds 1,200,000 ms and is cached for 1200 s, while 300,000 ms is
            // cached for 300 s.
            if (expireMillis > TIME_OUT * 1000L) {
                cacheSeconds = TIME_OUT;
            } else {
                cacheSeconds = (int) (expireMillis / 1000L);
            }

            // An expiry under 1000 ms truncates to 0 seconds. In that case the new token is
            // neither cached nor returned, and the blank value goes back to the caller.
            if (cacheSeconds > 0) {
                strCache = tokenResult.getToken();
                ErCommonUtils.putKeyValueToAppCache(cacheKeyWithAppKey, strCache, cacheSeconds);
                logger.info("{}: {}, cacheSeconds: {}",
                        ObfuscationUtil.obfuscateToBase64(cacheKeyWithAppKey),
                        ObfuscationUtil.obfuscateToBase64(strCache),
                        cacheSeconds);
            } else {
                logger.info("{}: Token expire too short ({} ms), not caching.",
                        ObfuscationUtil.obfuscateToBase64(cacheKeyWithAppKey),
                        expireMillis);
			}
		}
		return strCache;
	}
	

	private static TokenResult getToken() {
		// Invokes the supplier ALI with action "er_biz_info" and an empty parameter map. Only a
		// List result is treated as a response.
		Object result = TripCommonUtil.invoke(Supplier.ALI.getValue(), "er_biz_info", null, null,
				new HashMap<String, Object>());
		String token = "";
		if (result instanceof List) {
			@SuppressWarnings("unchecked")
			List<Map<String, Object>> resultList = (List<Map<String, Object>>) result;
			if (CollectionUtils.isEmpty(resultList)) {
				return null;
			}
			Map<String, Object> resultMap = resultList.get(0);
			// The first result must be non-empty and carry success true, otherwise no token is
			// produced.
			if (resultMap.isEmpty() || !Boolean.TRUE.equals(resultMap.get("success"))) {
				return null;
			}
			Object data = resultMap.get("data");
			JSONArray dataArray = JSON.parseArray(JSON.toJSONString(data));
			if (dataArray.isEmpty()) {
				return null;
			}

			JSONObject dataJson = dataArray.getJSONObject(0);
			JSONObject module = dataJson.getJSONObject("module");
			if (module == null) {
				return null;
			}
			token = module.getString("token");
			// getLongValue yields 0 when "expire" is absent, which getCacheToken rejects as an
			// invalid expiry.
			long expire = module.getLongValue("expire");
			return new TokenResult(token, expire);
		}
		return null;
	}
	
	/**
	  * @Title: getPositionLevelName  
	  * @Description: 获取阿里商旅职级名称
	  * @param @param map
	  * @param @param logParam
	  * @param @return
	  * @return Object 
	 */
	@Deprecated
	public Object getPositionLevelName(Map<String, Object> map, TripSyncLogParam logParam) {
		DynamicObject user = (DynamicObject) map.get("bill");
		String employeeNumber =  user.getString("number");
		Object dept = map.get("billValue");
		// The user's number must exist and billValue must be a Long department id, otherwise an
		// empty string is returned.
		if (employeeNumber == null || !(dept instanceof Long)) {
			logger.info("未获取到员工{}或者部门{}", employeeNumber, dept);
			return "";
		}
		Map<String, Object> paramMap = Maps.newHashMapWithExpectedSize(2);
		long userId = user.getLong("id");
		paramMap.put("id", userId);
        // The company is derived from the department. It feeds both the reimbursement-level lookup
        // and the company number used in the label.
        Long companyId = CoreBaseBillServiceHelper.initCompanyByDept((Long) dept);
        paramMap.put("companyId", companyId);

        Map<Long, String> reimburseLevelMap = UserDao.getReimburseLevelNew(Collections.singletonList(paramMap));
        if (reimburseLevelMap.isEmpty()) {
			logger.info("日志记录排查:对应员工ID{}公司ID{}未获取到报销级别数据", userId, companyId);
		}
        DynamicObject company = BusinessDataServiceHelper.loadSingleFromCache("bos_org", "id,name,number",
                new QFilter[] { new QFilter("id", "in", companyId) });
        if (company == null) {
        	logger.info("日志记录排查:员工{}根据公司ID{}未获取到公司数据", employeeNumber, companyId);
        }
		String result = "";
		// The label format comes from the "atrip_personnel_rank" setting, default 2, read once per
		// action through ActionLocalCache.
		int intValue = (int) ActionLocalCache.get().get("atrip_personnel_rank", "atrip_personnel_rank", () -> {
			return TripSyncConfigUtil.getIntValue("atrip_personnel_rank", 2);
		});
        
		// Each mode picks a fallback when the level or the company is missing. For example, with
		// company number "C01" and level "L3", mode 1 gives "C01-L3" and mode 2 gives "L3". With
		// no level, modes 1 and 2 give "".
		switch (intValue) {
		// 公司编码-报销级别
		case 1:
			if (!reimburseLevelMap.isEmpty() && StringUtils.isNotEmpty(reimburseLevelMap.get(userId)) && company != null) {
				result = company.getString("number") + "-" + reimburseLevelMap.get(userId);
			}
			break;
		/**
		 * @Description: 报销级别
		 */
		case 2:
			if (!reimburseLevelMap.isEmpty() && StringUtils.isNotEmpty(reimburseLevelMap.get(userId))) {
				result = reimburseLevelMap.get(userId);
			}
			break;
		/**
		 * @Description: 公司编码-报销级别>公司编码-普通员工
		 */
		case 3:
			if (!reimburseLevelMap.isEmpty() && StringUtils.isNotEmpty(reimburseLevelMap.get(userId)) && company != null) {
				result = company.getString("number") + "-" + reimburseLevelMap.get(userId);
			} else if (company != null) {
				// With a company but no level, the localised template is filled with the company
				// number. If the company is also missing, the result stays "".
				result = String.format(ResManager.loadKDString("%s-普通员工", "UserPlugin_0",
	                    "fi-er-business", new Object[0]), company.getString("number"));
			}
			break;
		/**
		 * @Description: 报销级别>普通员工
		 */
		case 4:
			if (!reimburseLevelMap.isEmpty() && StringUtils.isNotEmpty(reimburseLevelMap.get(userId))) {
				result = reimburseLevelMap.get(userId);
			} else {
				// Mode 4 never returns empty: a missing level falls back to the localised
				// ordinary-employee label.
				result = ResManager.loadKDString("普通员工", "MTripPlugin_1", "fi-er-business", new Object[0]);
			}
			break;
		/**
		 * @Description: 公司编码-报销级别>普通员工
		 */
		case 5:
			if (!reimburseLevelMap.isEmpty() && StringUtils.isNotEmpty(reimburseLevelMap.get(userId)) && company != null) {
				result = company.getString("number") + "-" + reimburseLevelMap.get(userId);
			} else {
				result = ResManager.loadKDString("普通员工", "MTripPlugin_1", "fi-er-business", new Object[0]);
			}
			break;
		// Unknown mode values behave like mode 2.
		default:
			if (!reimburseLevelMap.isEmpty() && StringUtils.isNotEmpty(reimburseLevelMap.get(userId))) {
				result = reimburseLevelMap.get(userId);
			}
			break;
		}
		
		return result;
	}
	
	
	/**
	  * @Title: getCostCenter  
	  * @Description: 获取阿里商旅成本中心
	  * @param @param map
	  * @param @param logParam
	  * @param @return
	  * @return Object
	 */
	public Object getCostCenter(Map<String, Object> map, TripSyncLogParam logParam) {
		Object deptId = map.get("billValue");
		// A non-Long billValue returns 0L instead of null.
		if (!(deptId instanceof Long)) {
			return 0L;
		}
		// Results are memoised per department id under "aliCostCenterMap", so repeated departments
		// within one action call getAccountOrgId once.
		return ActionLocalCache.get().get("aliCostCenterMap", deptId,
				() -> CoreBaseBillServiceHelper.getAccountOrgId((Long) deptId, true));
	}
	
	
	/**
	  * @Title: getTripCityNameStr  
	  * @Description: 获取出差城市名称
	  * @param @param map
	  * @param @param logParam
	  * @param @return
	  * @return Object 
	 */
	public Object getTripCityNameStr(Map<String, Object> map, TripSyncLogParam logParam) {
		DynamicObject req = (DynamicObject) map.get("bill");
		if (null == req) {
			return null;
		}
		// A missing bill gives null, but a bill without trip entries gives an empty string.
		DynamicObjectCollection tripentry = req.getDynamicObjectCollection("tripentry");
		if (tripentry == null) {
            return "";
        }
		StringBuilder stringBuilder = new StringBuilder();
		for (DynamicObject entry : tripentry) {
			// A missing from or to city contributes an empty name and still appends a separator.
			// For example, A→null gives "A，" after trimming.
			String fromName = entry.getDynamicObject("from") != null
					? entry.getDynamicObject("from").getString("name")
					: "";
			String toName = entry.getDynamicObject("to") != null ?
					entry.getDynamicObject("to").getString("name")
					: "";
			stringBuilder.append(fromName).append("，");
			stringBuilder.append(toName).append("，");
		}
		// Only the final full-width comma is removed. Two entries A→B and B→C give "A，B，B，C", so
		// repeated cities are kept.
		if (stringBuilder.toString().contains("，")) {
			stringBuilder.deleteCharAt(stringBuilder.lastIndexOf("，"));
		}
		return stringBuilder.toString();
	}
	
	
	/**
	  * @Title: getTripCityCodeStr  
	  * @Description: 获取出差城市编码
	  * @param @param map
	  * @param @param logParam
	  * @param @return
	  * @return Object 
	 */
	public Object getTripCityCodeStr(Map<String, Object> map, TripSyncLogParam logParam) {
		DynamicObject req = (DynamicObject) map.get("bill");
		if (null == req) {
			return null;
		}
		DynamicObjectCollection tripentry = req.getDynamicObjectCollection("tripentry");
		if (tripentry == null) {
            return "";
        }
		StringBuilder stringBuilder = new StringBuilder();
		for (DynamicObject entry : tripentry) {
			String fromCode = entry.getDynamicObject("from") != null
					? entry.getDynamicObject("from").getString("areacode")
					: "";
			String toCode = entry.getDynamicObject("to") != null ?
					entry.getDynamicObject("to").getString("areacode")
					: "";
			// Unlike the name version, blank area codes are skipped, so no empty slots appear
			// between separators.
			if (StringUtils.isNotBlank(fromCode)) {
				stringBuilder.append(fromCode).append("，");
			}
			if (StringUtils.isNotBlank(toCode)) {
				stringBuilder.append(toCode).append("，");
			}
		}
		if (stringBuilder.toString().contains("，")) {
			stringBuilder.deleteCharAt(stringBuilder.lastIndexOf("，"));
		}
		return stringBuilder.toString();
	}
	
	

	/**
	 * @Title: getTravelerList
	 * @Description: 出行同行人信息
	 * @param @param map
	 * @param @param logParam
	 * @param @return
	 * @return Object
	 */
	public Object getTravelerList(Map<String, Object> map, TripSyncLogParam logParam) {
		JSONArray result = new JSONArray();
		List<String> numberList = getAllTravelersNumberList(map, logParam);
		for (String number: numberList) {
			JSONObject jsonObject = new JSONObject();
			// Each distinct traveler number becomes one {"user_id": number} object.
			jsonObject.put("user_id", number);
			result.add(jsonObject);
		}
		return result;
	}

	
	public List<String> getAllTravelersNumberList(Map<String, Object> map, TripSyncLogParam logParam) {
		List<String> numberList = new ArrayList<>();
		DynamicObject req = (DynamicObject) map.get("bill");
		if (null == req) {
			logger.info("getFirstTripEntryId req为空");
			return numberList;
		}
		DynamicObjectCollection tripentry = req.getDynamicObjectCollection("tripentry");
		if (tripentry == null) {
            return numberList;
        }
		// The set removes duplicates across trip entries, so the returned list order is not tied
		// to entry order.
		HashSet<String> travelerSet = new HashSet<>();
		for (DynamicObject entry : tripentry) {
			DynamicObjectCollection travelers = entry.getDynamicObjectCollection("travelers");
			if (travelers == null) {
                continue;
            }
			for (DynamicObject traveler : travelers) {
				DynamicObject user = traveler.getDynamicObject("fbasedataid");
				if (user != null) {
					travelerSet.add(user.getString("number"));
				}
			}
		}
		// Users with an empty or null number are excluded after collection.
		travelerSet.remove("");
		travelerSet.remove(null);
		numberList.addAll(travelerSet);
		return numberList;
	}
	
	

	/**
	 * @Title: getLoginCostCenter
	 * @Description: 如果传入了出差申请单号则取该申请单的费用承担公司, 若没有则取登录人所属部门的核算组织
	 */
	public Object getLoginCostCenter(Map<String, Object> map, TripSyncLogParam logParam) {
		Object params = map.get("params");
		if (params != null) {
			@SuppressWarnings("unchecked")
			Map<String, Object> paramsMap = (Map<String, Object>) params;
			// The applyBillNumber value is cast to String, so it must be text when present.
			if (paramsMap.get("applyBillNumber") != null && StringUtils.isNotBlank((String) paramsMap.get("applyBillNumber"))) {
				Object billno = paramsMap.get("applyBillNumber");
				// The cost company is read from the travel request with that bill number. If no
				// bill matches, the current-user branch below is used.
				DynamicObject reqBill = QueryServiceHelper.queryOne("er_tripreqbill", "costcompany", new QFilter[] {
						new QFilter("billno", "=", billno)
				});
				if (reqBill != null) {
					return ErCommonUtils.getPk(reqBill.get("costcompany"));
				}
			}
		}
		// Fallback: the accounting organisation of the logged-in user's department, as resolved by
		// UserPlugin.getDept.
		long currUserId = RequestContext.get().getCurrUserId();
		DynamicObject user = BusinessDataServiceHelper.loadSingleFromCache(currUserId, "bos_user");
		Long deptId = UserPlugin.getDept(user);
		return CoreBaseBillServiceHelper.getAccountOrgId(deptId, true);
	}
	
	

	/**
	 * @Title: getSettleMain
	 * @Description: 预充值主体 
	 */
	public Object getSettleMain(Map<String, Object> map, TripSyncLogParam logParam) {
		Object params = map.get("params");
		if (params != null) {
			@SuppressWarnings("unchecked")
			Map<String, Object> paramsMap = (Map<String, Object>) params;
			// The value under "king_dee_corp_id" is turned into text with String.valueOf.
			return String.valueOf(paramsMap.get("king_dee_corp_id"));
		}
		return "";
	}
	
	/**
	 * @Title: getBillnum
	 * @Description: 获取分割后数据 
	 */
	@SuppressWarnings("unchecked")
	public Object getBillnum (Map<String, Object> map, TripSyncLogParam logParam) {
		// "params" must be present, because it is dereferenced without a check.
		Map<String, Object> params = (Map<String, Object>) map.get("params");
		Object billnumObj = params.get("billnum");
		if(billnumObj instanceof String){
			// The "$" is escaped because split takes a regex. For example, "A$B" yields the array
			// ["A","B"]. A non-String value returns "" instead of an array.
			return ((String) billnumObj).split("\\$");			
		}else{
			return "";
		}
	}

}
