/*
 * Converts user and bill records into the values a trip-supplier sync expects. Each public method
 * takes the same parameter map and log parameter. It reads the record under "bill", a raw value
 * under "billValue" and a "params" map whose "fieldmap" entry names the server. Local ids are
 * turned into supplier ids through TripSyncDataMappingUtil. getDataMappingIdByIdQ falls back to a
 * live TripCommonUtil.invoke query when no mapping exists. Results are mostly one-element lists or
 * lists of maps, and null means no value could be produced.
 */
package kd.fi.er.business.trip.v2.plugin.aliqiyema;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.trip.exception.TripSyncLogParam;
import kd.fi.er.business.trip.supplier.Supplier;
import kd.fi.er.business.trip.util.TripCommonUtil;
import kd.fi.er.business.trip.util.TripSyncDataMappingUtil;
import kd.fi.er.business.trip.v2.plugin.UserPlugin;
import kd.fi.er.business.trip.v2.server.number.TripMappingNumber;
import kd.fi.er.business.utils.ErCommonUtils;

/**
  * @Title: ALiQiYeMaPlugin  
  * @Package kd.fi.er.business.trip.v2.plugin.aliqiyema  
  * @Description: 阿里 钱企业码 数据转换插件
 */
public class ALiQiYeMaPlugin {


	private static final Log logger = LogFactory.getLog(ALiQiYeMaPlugin.class);
	
	
	/**
	  * @Title: getPartJobCompanyId  
	  * @Description: （bos_user）兼职公司id，存储内码 
	  * @param @param map
	  * @param @param logParam
	  * @param @return
	  * @return Object 
	 */
	public Object getPartJobCompanyId(Map<String, Object> map, TripSyncLogParam logParam) {
		UserPlugin userPlugin = UserPlugin.getInstance();
		String partJobCompanyId = userPlugin.getPartJobCompanyId(map, logParam);
		Set<Long> ids = new HashSet<Long>(1);
		// The id returned by UserPlugin must be numeric text: a null or non-numeric string makes
		// parseLong throw instead of returning null.
		ids.add(Long.parseLong(partJobCompanyId));
		Map<Object, Object> dataMappingMap = TripSyncDataMappingUtil
				.getNumbersDataMappingMapById(Supplier.ALIQIYEMA.getValue(), 
						"bos_org", ids);
		// An organisation with no mapped value under the ALIQIYEMA supplier gives null, not an
		// empty list.
		if (null == dataMappingMap.get(Long.valueOf(partJobCompanyId))) {
			return null;
		}
		List<String> list = new ArrayList<>(1);
		list.add(dataMappingMap.get(Long.valueOf(partJobCompanyId)).toString());
		return list;
	}
	
	
	/**
	  * @Title: getUserLable  
	  * @Description: 获取用户标签信息
	  * @param @param map
	  * @param @param logParam
	  * @param @return
	  * @return List<String> 
	 */
	public Object getUserLable(Map<String, Object> map, TripSyncLogParam logParam) {
		DynamicObject bill = (DynamicObject) map.get("bill");
		List<String> list = new ArrayList<String>(1);
		// A user counts as disabled when "enable" is the text "0" or "isforbidden" is true. For
		// example, enable "1" with isforbidden false gives ["enable"].
		if ( "0".equals(bill.getString("enable")) || bill.getBoolean("isforbidden")) {
			list.add("disable");
		} else {
			list.add("enable");
		}
		return list;
	}
	
	
	
	
	
			/**
		  * @Title: getDataMappingIdById  
		  * @Description: 申请单对应的费用申请单映射id
		  * @param @param map
		  * @param @param logParam
		  * @param @return
		  * @return Object 
		 */
		public Object getDataMappingIdById(Map<String, Object> map, TripSyncLogParam logParam) {
			DynamicObject user = (DynamicObject) map.get("bill");
			if (null == user) {
				return null;
			}
			if (null == map.get("billValue")) {
				return null;
			}
			// The toString of billValue must parse as a long, for example "123" becomes 123L.
			Long pk =  Long.valueOf(map.getOrDefault("billValue","").toString());
			if (null == pk) {
				return null;
			}
			Set<Long> ids = new HashSet<Long>();
			ids.add(pk);
			Object paramsob = map.get("params");
			@SuppressWarnings("unchecked")
			Map<String,Object> params = (Map<String,Object>)paramsob;
			// The "fieldmap" inside params must hold a "server" object; its number selects which
			// supplier's mapping table is searched.
			DynamicObject fieldmapping = (DynamicObject)params.get("fieldmap");
			
			DynamicObject server = fieldmapping.getDynamicObject("server");
			HashMap<Object, Object> functionMap = TripSyncDataMappingUtil
					.getNumbersDataMappingMapById(server.getString("number"),
							"er_dailyapplybill_rule",ids);
			List<Object> list = new ArrayList<Object>(1);
			// A bill id with no mapping still returns a one-element list whose element is null.
			// This differs from the null returned for a missing bill or billValue.
			list.add(functionMap.get(pk));
			return list;
		}
		
		
		
		
		/**
		  * @Title: getDataMappingIdByIdQ  
		  * @Description: 申请单对应的费用申请单映射id, 如果无映射id, 则访问钱企服务查询.
		  * @param @param map
		  * @param @param logParam
		  * @param @return
		  * @return Object 
		 */
		public Object getDataMappingIdByIdQ(Map<String, Object> map, TripSyncLogParam logParam) {
			DynamicObject user = (DynamicObject) map.get("bill");
			if (null == user) {
				return null;
			}
			if (null == map.get("billValue")) {
				return null;
			}
			Long pk =  Long.valueOf(map.getOrDefault("billValue","").toString());
			if (null == pk) {
				return null;
			}
			Set<Long> ids = new HashSet<Long>();
			ids.add(pk);
			Object paramsob = map.get("params");
			@SuppressWarnings("unchecked")
			Map<String,Object> params = (Map<String,Object>)paramsob;
			DynamicObject fieldmapping = (DynamicObject)params.get("fieldmap");
			DynamicObject server = fieldmapping.getDynamicObject("server");
			// Unlike getDataMappingIdById, the mapped entity comes from the fieldmap's "function"
			// number rather than a fixed entity name.
			String function = fieldmapping.getDynamicObject("function").getString("number");
			HashMap<Object, Object> functionMap = TripSyncDataMappingUtil
					.getNumbersDataMappingMapById(server.getString("number"),
							function,ids);
			
			Object o = functionMap.get(pk);
			// A mapping value that is null, the text "0" or empty counts as unmapped and triggers
			// the remote query.
			if (null == o || o.toString().equals("0") || o.toString().isEmpty()) {
				// 如果无映射id, 则访问钱企服务查询
				Map<String,Object> userMap = new HashMap<>();
				userMap.put("id", pk);
				// The query uses the ALIQYM_SYNCUSER_QUERY code with the bill id under "id". Only
				// a List result is processed further.
				Object list = TripCommonUtil.invoke(server.getString("number"), null, null,
						TripMappingNumber.ALIQYM_SYNCUSER_QUERY.getCode(), userMap);
				if (null == list || !(list instanceof List) || ((List<?>)list).isEmpty()) {
					return null;
				}
				@SuppressWarnings("unchecked")
				List<Map<String,Object>> ls = (List<Map<String,Object>>)list;
				Map<String, Object> map1 = ls.get(0);
				if (null == map1) {
					return null;
				}
				// A missing "success" flag defaults to false, so the method returns null.
				if (!(Boolean)map1.getOrDefault("success", false)) {
					return null;
				}
				Object success = map1.get("success");
				Object data = map1.get("data");
				if (null == success || !(success instanceof Boolean) || null == data) {
					return null;
				}
				// The data is serialised and parsed again with fastjson so its first element can
				// be read as a JSONObject.
				JSONArray jsona = JSON.parseArray(JSON.toJSONString(data));
				if  (jsona.isEmpty()) {
					return null;
				}
				JSONObject json = jsona.getJSONObject(0);
				JSONObject alipay_commerce_ec_employee_info_query_response = json.getJSONObject("alipay_commerce_ec_employee_info_query_response");
				// The employee id is used only when the response msg is exactly "Success" and
				// employee_info is present.
				if (!"Success".equals(alipay_commerce_ec_employee_info_query_response.getString("msg")) || null ==alipay_commerce_ec_employee_info_query_response.get("employee_info")) {
					return null;
				}
				JSONObject employee_info = alipay_commerce_ec_employee_info_query_response.getJSONObject("employee_info");
				o = employee_info.getString("employee_id");
			}
			// The result is a bare value, either the mapped id or the queried employee_id, not a
			// list as in getDataMappingIdById.
			return o;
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
		DynamicObject req = (DynamicObject) map.get("bill");
		if (null == req) {
			return null;
		}
		String billfield = map.getOrDefault("billfield","").toString();
		Object ctx =  TripCommonUtil.getDValueByfield(req, billfield);
		if (null == ctx) {
			return null;
		}
		// The billfield path must resolve to an Object[]. Only its DynamicObjectCollection
		// elements are read, and each row's "fbasedataid" user supplies a primary key.
		if (!(ctx instanceof Object[])) {
			return null;
		}
		Object[] os = (Object[])ctx;
		// A set is used so a traveler appearing in several rows is looked up once.
		Set<Long> set = new HashSet<Long>(64);
		for (Object o: os) {
			if (o instanceof  DynamicObjectCollection) {
				DynamicObjectCollection travelers = (DynamicObjectCollection)o;
				for (DynamicObject traveler: travelers) {
					DynamicObject user = traveler.getDynamicObject("fbasedataid");
					Long pk = ErCommonUtils.getPk(user);
					set.add(pk);
				}
			}
		}
		Object paramsob = map.get("params");
		@SuppressWarnings("unchecked")
		Map<String,Object> params = (Map<String,Object>)paramsob;
		DynamicObject fieldmapping = (DynamicObject)params.get("fieldmap");
		
		DynamicObject server = fieldmapping.getDynamicObject("server");
		HashMap<Object, Object> functionMap = TripSyncDataMappingUtil
				.getNumbersDataMappingMapById(server.getString("number"),
						"bos_user",set);
		// No traveler with a bos_user mapping gives null rather than an empty list.
		if (null == functionMap || functionMap.isEmpty()) {
			return null;
		}
		
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>(functionMap.size());
		// Only the mapped values are iterated, so travelers without a mapping are dropped
		// silently. For example, three travelers with two mappings yield two {"employee_id":
		// value} maps.
		for (Object value: functionMap.values()) {
			 Map<String, Object>  user = new HashMap<>(8);
			 user.put("employee_id", value);
			 list.add(user);
		}
		return list;
	}
	
	 
	
}
