/*
 * Keeps the er_city travel city records in step with enabled administrative divisions and reads
 * supplier city identifiers from them. An er_city id equals its administrative division id, so
 * division ids are used directly as lookup keys and as new row ids. getDynamicObjects matches
 * supplier city JSON against cached cities and stamps code, city ID and pinyin onto them;
 * saveTripCityData then saves those in batches through groupPostDataMap. The lookup methods choose
 * between fullcityid and cityid using the flag "Ctrip_obtain_full_Interface". The two
 * judgeCityName methods strip administrative suffixes from a city name.
 */
package kd.fi.er.business.trip.util;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.sdk.annotation.SdkDeprecated;

import org.apache.commons.lang3.StringUtils;

/**
 *
 * 商旅集成，城市信息构建
 *
 */
public class TripCityUtil {
	private static Log logger = LogFactory.getLog(TripCityUtil.class);
	/**
	 * Batch threshold. A list of at least this many entries is saved in groups of this size;
	 * smaller lists are saved in groups of 1000.
	 */
	private static int eachLen = 1000000;

	/**
	 * @Title
	 * @Description 获取商旅城市DO, 匹配上的城市均追加编码、城市ID和拼音
	 * @return
	 */
	@Deprecated
	public static List<DynamicObject> getDynamicObjects(JSONArray cropCityJsonArrays) {
		List<DynamicObject> cityDynamicObjectList = new ArrayList<>();
		String setectProperties = "id,nameen,admindivisionid.country.name,admindivisionid.fullspell,code,cityID,namePinyin";
		// An empty filter array loads every er_city record, and every incoming JSON entry is
		// compared against all of them.
		Map<Object, DynamicObject> objectDynamicObjectMap = BusinessDataServiceHelper.loadFromCache(
				"er_city", setectProperties, new QFilter[] {});
		for (int i = 0; i < cropCityJsonArrays.size(); i++) {
			JSONObject cityJson = (JSONObject) cropCityJsonArrays.get(i);
			String name_En = cityJson.getString("name_En");
			String countryName = cityJson.getString("countryName");
			String code = cityJson.getString("code");
			Integer cityid = cityJson.getInteger("cityID");
			String namepinyin = cityJson.getString("namePinyin");
			String name = cityJson.getString("name");
			// Punctuation is stripped before comparison with fullspell, so "Xi'an" compares as
			// "Xian". A JSON entry without name_En throws NullPointerException here.
			name_En = name_En.replaceAll("[\\pP\\p{Punct}]", "");
			for (DynamicObject value : objectDynamicObjectMap.values()) {
				// A match needs all three cached values non-null and each equal, ignoring case, to
				// the English name, country name and name from the JSON. One JSON entry can match
				// several cities, and a city matched by several entries is added once per match.
				if (null != value.getString("admindivisionid.fullspell")
						&& null != value.getString("admindivisionid.country.name")
						&& null != value.getString("admindivisionid.name")
						&& value.getString("admindivisionid.fullspell").equalsIgnoreCase(name_En)
						&& value.getString("admindivisionid.country.name").equalsIgnoreCase(countryName)
						&& value.getString("admindivisionid.name").equalsIgnoreCase(name)) {
					value.set("code", code);
					value.set("cityid", cityid);
					value.set("namepinyin", namepinyin);
					cityDynamicObjectList.add(value);
				}
			}
		}
		return cityDynamicObjectList;
	}

	/**
	 * @Title
	 * @Description 数据保存,分批保存
	 * @param cityDynamicObjectList
	 */
	public static void saveTripCityData(List<DynamicObject> cityDynamicObjectList) {
		// Any exception is only logged, so the caller gets no sign that a save failed.
		try {
			if (null != cityDynamicObjectList && cityDynamicObjectList.size() > 0) {
				int tmpEachLen = eachLen;
				int parSize;
				// Example: 2500 entries are below eachLen, so parSize is 1000 and groupPostDataMap
				// returns groups of 1000, 1000 and 500.
				if (cityDynamicObjectList.size() >= tmpEachLen) {
					parSize = tmpEachLen;
				} else {
					parSize = 1000;
				}
				Map<Integer, List<DynamicObject>> cityDynamicObjectMaps = groupPostDataMap(cityDynamicObjectList,
						parSize);
				for (List<DynamicObject> cityGroupList : cityDynamicObjectMaps.values()) {
					SaveServiceHelper.save(cityGroupList.toArray(new DynamicObject[cityGroupList.size()]));
					// Saved entries are removed from the caller's list. After a full run the list
					// is empty; after a failure it holds only the entries not yet saved.
					cityDynamicObjectList.removeAll(cityGroupList);
				}
			}
		} catch (Exception e) {
			logger.error("商旅集成,更新商旅城市信息失败:", e);
		}
	}

	/**
	 * @Title
	 * @Description 大量数据保存 数据按eachLen条拆分成多组
	 * @return
	 */
	private static Map<Integer, List<DynamicObject>> groupPostDataMap(List dynamicObjectList, int eachLen) {
		// The group count is n / eachLen + 1. For 2000 entries at 1000 that is 3 groups, the last
		// one empty.
		int size = dynamicObjectList.size() / eachLen + 1;
		Map<Integer, List<DynamicObject>> map = new HashMap<>(size);
		for (int i = 0; i < size; i++) {
			map.put(i, new ArrayList<DynamicObject>(eachLen));
		}
		for (int i = 0; i < dynamicObjectList.size(); i++) {
			// Integer division places entry i in group i / eachLen, so every group except the last
			// holds exactly eachLen entries.
			int index = i / eachLen;
			map.get(index).add((DynamicObject) dynamicObjectList.get(i));
		}
		return map;
	}

	/**
	 * @Title
	 * @Description 同步行政区划ID,行政区划是城市,更新,否则删除
	 */
	public static void updateAdmindivisionIDList() {
		// The source set is the administrative divisions that are both flagged as cities and
		// enabled.
		QFilter filter = new QFilter("iscity", "=", Boolean.TRUE);
		QFilter enableFilter = new QFilter("enable", "=", Boolean.TRUE);
		filter = filter.and(enableFilter);
		QFilter[] filters = new QFilter[] { filter };
		DynamicObjectCollection admindivisionIdsCol = QueryServiceHelper.query("bd_admindivision", "id", filters);
		Set<Long> admindivisionIds = new HashSet<>();
		for (DynamicObject admindivisionObj : admindivisionIdsCol) {
			admindivisionIds.add(admindivisionObj.getLong("id"));
		}

		// 获取er_city中已启用的城市ID
		QFilter[] filters1 = new QFilter[] { new QFilter("enable", "=", Boolean.TRUE) };
		DynamicObjectCollection cityIdsCol = QueryServiceHelper.query("er_city", "id", filters1);
		Set<Long> cityIds = new HashSet<>();
		Set<Long> cityIds1 = new HashSet<>();
		for (DynamicObject cityObj : cityIdsCol) {
			cityIds.add(cityObj.getLong("id"));
		}
		// Collects every er_city id, enabled or not, so that no existing id is inserted again.
		for (DynamicObject cityObj : QueryServiceHelper.query("er_city", "id", new QFilter[] {})) {
			cityIds1.add(cityObj.getLong("id"));
		}
		// 差集
		cityIds.removeAll(admindivisionIds);
		admindivisionIds.removeAll(cityIds1);

		String insertSql = "INSERT INTO T_ER_TRIPCITY (FID, FSTATUS, FENABLE, FCREATETIME, FMODIFYTIME, FADMINDIVISIONID) VALUES(?, ?, ?, ?, ?, ?)";
		List<Object[]> insertParamsList = new ArrayList<>(admindivisionIds.size());
		for (Long id : admindivisionIds) {
			// The division id is written as both FID and FADMINDIVISIONID, which keeps the er_city
			// id equal to the division id. New rows get status "C" and enable "1".
			insertParamsList.add(new Object[] { id, "C", "1", new Date(), new Date(), id });
		}
		// The delete runs before the insert. If it throws, the insert is skipped and the error is
		// logged and rethrown.
		try {
			if (cityIds.size() > 0)
				DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType("er_city"), cityIds.toArray());
			if (admindivisionIds.size() > 0)
				DB.executeBatch(new DBRoute("er"), insertSql, insertParamsList);
		} catch (Exception e) {
			logger.error("商旅集成,更新行政区划ID出现异常:", e);
			throw new RuntimeException(e);
		}
	}

	/**
	 * 获取城市信息 通过缓存获取fullCity
	 * 
	 */
	public static Map<String, String> getCityInfo(Object fromAdmindivisionID, Object toAdmindivisionID) {
		// A null origin returns an empty map even when a destination is given. A null destination
		// only leaves out the to* keys.
		Map<String, String> cityMap = new HashMap<>();
		// 如果参数为空,则不进行查询, 直接返回
		if (null == fromAdmindivisionID) {
			return cityMap;
		}
		Object[] ids = new Object[] { fromAdmindivisionID, toAdmindivisionID };
		QFilter noFilter = new QFilter("id", "in", ids);
		QFilter[] qFilters = new QFilter[] { noFilter };

		Map<Object, DynamicObject> map = BusinessDataServiceHelper.loadFromCache("er_city",
				"code,cityid,namepinyin,fullcityid", qFilters);
		// The cache map is keyed by Long, so ids are converted through toString. A non-numeric id
		// throws NumberFormatException.
		DynamicObject fromObject = map.get(Long.parseLong(fromAdmindivisionID.toString()));
		DynamicObject toObject = null == toAdmindivisionID ? null
				: map.get(Long.parseLong(toAdmindivisionID.toString()));

		boolean paramValue = TripSyncConfigUtil.getBoolean("Ctrip_obtain_full_Interface");

		if (null != fromObject) {
			if (paramValue) {
				cityMap.put("fromFullCityID", fromObject.getString("fullcityid"));
			}
			cityMap.put("fromCode", fromObject.getString("code"));
			cityMap.put("fromPinyin", fromObject.getString("namepinyin"));
		}

		if (null != toObject) {
			if (paramValue) {
				// toID carries fullcityid when the flag is on and cityid when it is off. The
				// origin side has no matching fromID key.
				cityMap.put("toID", toObject.getString("fullcityid"));
				cityMap.put("toFullCityID", toObject.getString("fullcityid"));
			} else {
				cityMap.put("toID", toObject.getString("cityid"));
			}
			cityMap.put("toCode", toObject.getString("code"));
			cityMap.put("toPinyin", toObject.getString("namepinyin"));
		}
		// isUsedFullCityId is always present, as "true" or "false", so callers can tell which id
		// kind toID holds.
		cityMap.put("isUsedFullCityId", Boolean.toString(paramValue));
		return cityMap;
	}

	/**
	 * 
	 * 据行政区划IDList获取商旅城市编码ID集合
	 * 
	 * @param admindivisionIDs
	 * @return
	 */
	@SdkDeprecated
	public static List<Set<String>> getCityCodeAndIds(Set<Long> admindivisionIDs) {
		QFilter noFilter = new QFilter("id", "in", admindivisionIDs);
		QFilter[] qFilters = new QFilter[] { noFilter };
		// Returns exactly two sets: codes at index 0 and city ids at index 1.
		List<Set<String>> list = new ArrayList<>(2);
		Map<Object, DynamicObject> map = BusinessDataServiceHelper.loadFromCache("er_city",
				"code,cityid,fullcityid", qFilters);
		Set<String> codes = new LinkedHashSet<>(map.size());
		Set<String> cityids = new LinkedHashSet<>(map.size());
		boolean paramValue = TripSyncConfigUtil.getBoolean("Ctrip_obtain_full_Interface");
		for (Long admindivisionID : admindivisionIDs) {
			DynamicObject dynamicObject = map.get(admindivisionID);
			if (null == dynamicObject) {
				continue;
			}
			// With the flag on, codes stays empty and cities whose fullcityid is "0" are skipped.
			if (paramValue) {
				if ("0".equals(dynamicObject.getString("fullcityid"))) {
					continue;
				}
				cityids.add(dynamicObject.getString("fullcityid"));
			} else {
				// The code is added before the "0" check, so a city whose cityid is "0" still adds
				// its code but no city id.
				codes.add(dynamicObject.getString("code"));
				if ("0".equals(dynamicObject.getString("cityid"))) {
					continue;
				}
				cityids.add(dynamicObject.getString("cityid"));
			}
		}
		list.add(codes);
		list.add(cityids);
		return list;
	}

	/**
	 * 
	 * 据行政区划IDList获取商旅城市ID集合
	 * 
	 * @param admindivisionIDs
	 * @return
	 */
	public static Set<String> getCityIds(Set<Long> admindivisionIDs) {
		QFilter noFilter = new QFilter("id", "in", admindivisionIDs);
		QFilter[] qFilters = new QFilter[] { noFilter };
		Map<Object, DynamicObject> map = BusinessDataServiceHelper.loadFromCache("er_city",
				"code,cityid,fullcityid", qFilters);
		boolean paramValue = TripSyncConfigUtil.getBoolean("Ctrip_obtain_full_Interface");
		Set<String> cityids = new LinkedHashSet<>(map.size());

		// Reads a single field for every city: fullcityid when the flag is on, otherwise cityid.
		// Missing cities and "0" values are skipped, and the insertion-ordered set keeps the input
		// iteration order without duplicates.
		String billfield = "cityid";
		if (paramValue) {
			billfield = "fullcityid";
		}
		for (Long admindivisionID : admindivisionIDs) {
			DynamicObject dynamicObject = map.get(admindivisionID);
			if (null == dynamicObject || "0".equals(dynamicObject.getString(billfield))) {
				continue;
			}
			cityids.add(dynamicObject.getString(billfield));
		}
		return cityids;
	}

	/**
	 * 根据行政区划ID获取滴滴城市ID
	 * 
	 * @param admindivisionID
	 * @return
	 */
	public static Map<Long, Object> getDiDiCityId(Long admindivisionID) {
		QFilter noFilter = new QFilter("id", "=", admindivisionID);
		QFilter[] qFilters = new QFilter[] { noFilter };
		Map<Object, DynamicObject> map = BusinessDataServiceHelper.loadFromCache("er_city",
				"id,didicityid", qFilters);
		// Holds at most one entry, keyed by the given division id. It is empty when no er_city
		// record has that id.
		Map<Long, Object> cityidMap = new HashMap<>(map.size());
		for (DynamicObject dobject : map.values()) {
			cityidMap.put(admindivisionID, dobject.getLong("didicityid"));
		}
		return cityidMap;
	}

	/**
	 * Strips a one-character suffix (市, 区, 县) or a three-character one (自治州, 自治区, 自治县). A name
	 * ending in 自治区 also ends in 区, so the second check runs later and raises the count from 1 to
	 * 3. The counts are fixed, while the suffix text comes from ResManager; the length guard keeps
	 * a short name from producing a negative substring end.
	 */
	public static String judgeCityName(String cityName) {
		if (StringUtils.isBlank(cityName)) {
			return cityName;
		}
		int needSubIndex = 0;
		if (cityName.endsWith(ResManager.loadKDString("市", "CitySuffix_0", "fi-er-business"))
				|| cityName.endsWith(ResManager.loadKDString("区", "CitySuffix_1", "fi-er-business"))
				|| cityName.endsWith(ResManager.loadKDString("县", "CitySuffix_2", "fi-er-business"))) {
			needSubIndex = 1;
		}
		if (cityName.endsWith(ResManager.loadKDString("自治州", "CitySuffix_4", "fi-er-business"))
				|| cityName.endsWith(ResManager.loadKDString("自治区", "CitySuffix_3", "fi-er-business"))
				|| cityName.endsWith(ResManager.loadKDString("自治县", "CitySuffix_5", "fi-er-business"))) {
			needSubIndex = 3;
		}
		int length = cityName.length();
		if (length >= needSubIndex) {
			cityName = cityName.substring(0, length - needSubIndex);
		}
		return cityName;
	}

	/**
	 * Same as judgeCityName except that 县 is not stripped. A name ending in 县 is returned
	 * unchanged unless it ends in 自治县, which still loses three characters.
	 */
	public static String judgeCityNameNew(String cityName) {
		if (StringUtils.isBlank(cityName)) {
			return cityName;
		}
		int needSubIndex = 0;
		if (cityName.endsWith(ResManager.loadKDString("市", "CitySuffix_0", "fi-er-business"))
				|| cityName.endsWith(ResManager.loadKDString("区", "CitySuffix_1", "fi-er-business"))) {
			needSubIndex = 1;
		}
		if (cityName.endsWith(ResManager.loadKDString("自治州", "CitySuffix_4", "fi-er-business"))
				|| cityName.endsWith(ResManager.loadKDString("自治区", "CitySuffix_3", "fi-er-business"))
				|| cityName.endsWith(ResManager.loadKDString("自治县", "CitySuffix_5", "fi-er-business"))) {
			needSubIndex = 3;
		}
		int length = cityName.length();
		if (length >= needSubIndex) {
			cityName = cityName.substring(0, length - needSubIndex);
		}
		return cityName;
	}
}
