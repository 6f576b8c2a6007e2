/*
 * Supplies value hooks for trip-sync field mapping. Each public method takes a shared context map
 * (bill, billValue, params, billfield, jsonfield, jsonvalue) plus a log parameter and returns one
 * derived value. Callers reach them through a single instance held in a nested holder class. City
 * lookups run from getIdStrByBill through getBillCityIds and getCityIdInfo, which collect
 * admin-division ids from both trip ends, and then through getAreacodeCityIds, which turns those
 * ids into cityId/cityName maps from cached bd_admindivision data. The other hooks read the bill's
 * traveler and expense entries or the request params to build staff lists, approval totals, status
 * codes, check bill numbers and paging cursors.
 */
package kd.fi.er.business.trip.v2.plugin.mttrip;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.er.business.trip.exception.TripSyncLogParam;
import kd.fi.er.business.trip.util.TripCommonUtil;
import kd.fi.er.business.trip.v2.plugin.UserPlugin;
import kd.fi.er.business.trip.v2.plugin.req.ReqBillPlugin;
import kd.fi.er.business.utils.ErCommonUtils;

import org.apache.commons.lang3.StringUtils;

public class MTtripPlugin {

    private static final Log logger = LogFactory.getLog(ReqBillPlugin.class);
    public static final String REQ_BILL_DYNAMIC_OBJECT_ID = "kd.fi.er.business.trip.v2.plugin.mttrip.MTtripPlugin.REQ_BILL_DYNAMIC_OBJECT_ID";


    /**
     * Holder class: the JVM creates the instance when getInstance first touches this class, so
     * creation needs no locking.
     */
    private static class loadClass {
        private static MTtripPlugin service = new MTtripPlugin();
    }

    public static MTtripPlugin getInstance() {
        return MTtripPlugin.loadClass.service;
    }

    /**
     * The syncsetting key is written into the caller's map before delegating, so that map still
     * holds meituan_personnel_rank after the call.
     */
    public Object getPositionLevelName(Map<String, Object> map, TripSyncLogParam tripSyncLogParam) {
        UserPlugin userPlugin = UserPlugin.getInstance();
        map.put("syncsetting", "meituan_personnel_rank");
        return userPlugin.getPositionLevelName(map, tripSyncLogParam);
    }

    /**
     * billValue may be one value or an Object[], and only DynamicObjectCollection values in it are
     * read. Each traveler's fbasedataid user supplies staffName and staffIdentifier. The method
     * returns null only when there is no bill; otherwise it returns a list, which may be empty.
     */
    public Object repastPersonList(Map<String, Object> map, TripSyncLogParam tripSyncLogParam) {
        DynamicObject bill = (DynamicObject)map.get("bill");
        if (null == bill) {
            return null;
        }
        List<Object> billValues = new ArrayList<Object>(8);
        if (map.get("billValue") instanceof Object[]) {
            Object[] valueArray = (Object[])map.get("billValue");
            billValues.addAll(Arrays.asList(valueArray));
        } else {
            billValues.add(map.get("billValue"));
        }
        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>(64);
        Object[] os = billValues.toArray();
        List<String> staffNumbers = new ArrayList<String>(64);
        for (Object o : os) {
            if (o instanceof DynamicObjectCollection) {
                DynamicObjectCollection travelers = (DynamicObjectCollection)o;
                for (DynamicObject traveler : travelers) {
                    Map<String, Object> staff = new HashMap<>(2);
                    DynamicObject user = traveler.getDynamicObject("fbasedataid");
                    // Users are deduplicated by number, and the first occurrence wins. For
                    // example, numbers A, A and a blank one yield a single entry for A.
                    if (!staffNumbers.contains(user.getString("number")) && !user.getString("number").trim().isEmpty()) {
                        staffNumbers.add(user.getString("number"));
                        staff.put("staffName", user.getString("name"));
                        staff.put("staffIdentifier", user.getString("number"));
                        list.add(staff);
                    }
                }
            }
        }
        return list;
    }

    /**
     * Sums expeapproveamount over expense entries whose treatway is "1". For example, rows (1,
     * 100), (2, 50) and (1, 30) give 130. The result is zero when there is no bill, no entries or
     * no matching row.
     */
    public Object limitAmount(Map<String, Object> map, TripSyncLogParam tripSyncLogParam) {
        BigDecimal amount = BigDecimal.ZERO;
        DynamicObject bill = (DynamicObject)map.get("bill");
        if (null == bill) {
            return amount;
        }
        DynamicObjectCollection expenseentryentity = bill.getDynamicObjectCollection("expenseentryentity");
        if (null != expenseentryentity && expenseentryentity.size() != 0) {
            for (DynamicObject dynamicObject : expenseentryentity) {
                if ("1".equals(dynamicObject.getString("treatway"))) {
                    amount = amount.add(dynamicObject.getBigDecimal("expeapproveamount"));
                }
            }
            return amount;
        }
        return amount;
    }

    /**
     * Returns null when there is no bill or the configured field yields nothing; otherwise it
     * returns the area-code maps for every city found at either trip end.
     */
    public Object getIdStrByBill(Map<String, Object> map, TripSyncLogParam tripSyncLogParam) {
        //key:  数据实体key ；请求参数，需要处理的字段
        DynamicObject req = (DynamicObject)map.get("bill");
        if (null == req) {
            return null;
        }
        //不同的接口，提取城市的字段可能不一样，需要按不同业务进行处理
        Set<Long> ids = getBillCityIds(req, map);
        if (ids == null) {
            return null;
        }
        //根据ids，查询地区代码
        return getAreacodeCityIds(ids);
    }

    /**
     * Each loaded division becomes a map of cityId (its areacode) and its localized name. The
     * LinkedHashSet keeps load order and drops any map equal to one already added.
     */
    public static Set<Map<String, Object>> getAreacodeCityIds(Set<Long> admindivisionIDs) {
        QFilter noFilter = new QFilter("id", "in", admindivisionIDs);
        QFilter[] qFilters = { noFilter };
        Map<Object, DynamicObject> map = BusinessDataServiceHelper.loadFromCache("bd_admindivision",
                "id,code,areacode,name", qFilters);
        Set<Map<String, Object>> areacodes = new LinkedHashSet<Map<String, Object>>(map.size());
        for (DynamicObject dobject : map.values()) {
            Map<String, Object> adMap = new HashMap<String, Object>(8);
            adMap.put("cityId", dobject.getString("areacode"));
            adMap.put("cityName", dobject.getLocaleString("name").getLocaleValue());
            areacodes.add(adMap);
        }
        return areacodes;
    }

    /**
     * A null value for the configured field aborts with null, even when the opposite trip end
     * holds cities.
     */
    private Set<Long> getBillCityIds(DynamicObject req, Map<String, Object> map) {

        String field = map.getOrDefault("billfield", "").toString();
        Object ctx = TripCommonUtil.getDValueByfield(req, field);
        if (ctx == null) {
            return null;
        }
        Set<Long> cityIds1 = new HashSet<>(16);
        Set<Long> cityIds3 = new HashSet<>(16);
        if (ctx != null && !ctx.toString().isEmpty()) {
            cityIds1 = getCityIdInfo(ctx);
        }
        //另取出发/目的中的另一城市id
        String field3 = "";
        // Pairs the configured field with the other trip end. tripentry.to.id adds
        // tripentry.from.id, and any other field, including tripentry.from.id, adds
        // tripentry.to.id.
        if ("tripentry.to.id".equals(field)) {
            field3 = "tripentry.from.id";
        } else {
            field3 = "tripentry.to.id";
        }
        Object ctx3 = TripCommonUtil.getDValueByfield(req, field3);
        if (ctx3 != null && !ctx3.toString().isEmpty()) {
            cityIds3 = getCityIdInfo(ctx3);
        }
        Set<Long> ids = new HashSet<>(64);
        ids.addAll(cityIds1);
        ids.addAll(cityIds3);
        return ids;
    }

    //从数组中提取Long类型的城市id
    private Set<Long> getCityIdInfo(Object ctx) {

        // Only an Object[] value is read, and only its Long elements are kept. A lone Long or any
        // other type yields an empty set.
        if (ctx instanceof Object[]) {
            Object[] os = (Object[])ctx;
            Set<Long> ids = new HashSet<Long>(os.length);
            for (Object o : os) {
                if (o instanceof Long) {
                    ids.add(Long.valueOf(o.toString()));
                }
            }
            return ids;
        }
        return new HashSet<Long>();
    }

    /**
     * A missing params map, a missing status or a status of "1" all give "1". Any other status,
     * e.g. 0, gives "-1".
     */
    public Object getStatusByParams(Map<String, Object> map, TripSyncLogParam tripSyncLogParam) {
        Map<String, Object> params = (Map<String, Object>)map.get("params");
        if (null == params) {
            return "1";
        }
        if (null == params.get("status")) {
            return "1";
        }
        if ("1".equals(params.get("status").toString())) {
            return "1";
        }
        return "-1";
    }

    /**
     * Returns "" unless params holds both keys. Otherwise it builds jsonvalue-operationType with
     * -01 appended for first business type 010, -02 for 020, and nothing for other types; e.g.
     * jsonvalue B1, operationType 2 and type 010 give B1-2-01. A null jsonvalue or operationType
     * appears as the text null.
     */
    public Object getCheckBillNo(Map<String, Object> map, TripSyncLogParam tripSyncLogParam) {
        Map<String, Object> params = (Map<String, Object>)map.get("params");
        if (params == null) {
            return "";
        }
        if (!params.containsKey("content.firstBusinessType") || !params.containsKey("operationType")) {
            return "";
        }
        Object billNo = map.get("jsonvalue");
        Object businessType = params.get("content.firstBusinessType");
        Object operationType = params.get("operationType");
        if (businessType != null && "010".equals(businessType.toString())) {
            return billNo + "-" + operationType + "-01";
        }
        if (businessType != null && "020".equals(businessType.toString())) {
            return billNo + "-" + operationType + "-02";
        }
        return billNo + "-" + operationType;
    }

    /**
     * Returns "" when there is no field mapping or no params, and "-1" when the cache holds no
     * non-blank value for the key.
     */
    public Object getNextStartId(Map<String, Object> map, TripSyncLogParam tripSyncLogParam) {
        DynamicObject fieldmapping = TripCommonUtil.getFieldmap(map, tripSyncLogParam);
        String nextStartId = "";
        if (null == fieldmapping) {
            return nextStartId;
        }
        Map<String, Object> params = (Map<String, Object>)map.get("params");
        if (null == params) {
            return nextStartId;
        }
        // The key is the one MTTripInterFace.buildPageCacheKey stores the cursor under: the mapping
        // number and the trace id joined with an underscore, the first business type with no
        // separator, then "_" and the bill number when there is one. For example, number M, trace T
        // and type 010 give M_T010.
        Object billNo = params.get("content.billNo");
        String lastidkey = fieldmapping.getString("number") + "_" + tripSyncLogParam.getTraceid() + params.get(
                "content.firstBusinessType") + (billNo == null || billNo.toString().isEmpty() ? "" : "_" + billNo);
        nextStartId = ErCommonUtils.getKeyValueFromAppCache(lastidkey, String.class);
        if (StringUtils.isNotBlank(nextStartId)) {
            return nextStartId;
        }
        return "-1";
    }

    /**
     * Returns whichever params entry the jsonfield key names, not only the business type. The
     * result is "" when params is absent or the key is missing. Null is possible only when the key
     * maps to null, and that case is logged and turned into "".
     */
    public Object getFirstBusinessType(Map<String, Object> map, TripSyncLogParam tripSyncLogParam) {
        if (null == map.get("params")) {
            return "";
        }
        Map<String, Object> params = (Map<String, Object>)map.get("params");
        Object o = params.getOrDefault(map.getOrDefault("jsonfield", ""), "");
        if (o == null) {
            logger.info("字段映射插件，getJValueByParams，未获取到参数{}", map.getOrDefault("jsonfield", ""));
            return "";
        }
        return o;
    }

}
