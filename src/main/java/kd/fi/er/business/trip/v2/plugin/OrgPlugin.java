/*
 * Resolves organisation fields for trip orders and checking bills: settlement department,
 * settlement company, a user's department and company, and organisation entities. getSettleDept
 * and getSettleMain follow one precedence. First comes the application bill found through
 * params.billMapping, read per trip entry for trip request bills. Next is the jsonvalue
 * expression, taken as an id, JSON text or organisation name. Last is the department of the
 * order's passenger, traveler or booker. Users, companies and organisations are memoised in
 * ActionLocalCache, mostly keyed with the request trace id, so repeated fields in one sync share
 * one lookup.
 */
package kd.fi.er.business.trip.v2.plugin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.er.business.servicehelper.CoreBaseBillServiceHelper;
import kd.fi.er.business.trip.exception.TripSyncLogParam;
import kd.fi.er.business.trip.v2.plugin.req.ReqBillPlugin;
import kd.fi.er.business.utils.ActionLocalCache;
import kd.fi.er.business.utils.ErCommonUtils;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;

/**
 * <p>Description ：部门的插件</p>
 */
public class OrgPlugin {

    private static final Log logger = LogFactory.getLog(OrgPlugin.class);
    
    /**
     * The JVM initializes this holder on the first getInstance call, creating the single shared
     * instance lazily.
     */
    private static class loadClass {
        private static OrgPlugin service = new OrgPlugin();
    }

    public static OrgPlugin getInstance() {
        return loadClass.service;
    }
    
    //用户缓存
    public static final String USER_DYNAMIC_OBJECT_MAP = "kd.fi.er.business.trip.v2.plugin.OrgPlugin.USER_DYNAMIC_OBJECT_MAP";
    // 用户缓存公司
    public static final String USER_COMPANY_DYNAMIC_OBJECT_MAP = "kd.fi.er.business.trip.v2.plugin.OrgPlugin.USER_DYNAMIC_OBJECT_MAP";
    //部门缓存
    public static final String ORG_COMPANY_DYNAMIC_OBJECT_ORG = "kd.fi.er.business.trip.v2.plugin.OrgPlugin.ORG_COMPANY_DYNAMIC_OBJECT_ORG";
    /**
     * <p>获取公司</p>
     * @param map
     * @param param
     * @return Long
     */
    public Long getCompany(Map<String, Object> map, TripSyncLogParam param) {
        // billvalue carries the user's number or id; when it is missing, "0" is used.
        String usernumber = map.getOrDefault("billvalue", 0).toString(); // 工号/ID
        Map<String, Object> params = (Map<String, Object>) map.get("params");
        UserPlugin userPlugin = UserPlugin.getInstance();
        // The user is cached under the bare usernumber here, whereas getDept prefixes the trace
        // id; both use the same cache region.
        DynamicObject user = (DynamicObject) ActionLocalCache.get().get(OrgPlugin.USER_DYNAMIC_OBJECT_MAP,
                usernumber, () -> userPlugin.getUser(usernumber, params));
        // The company is derived from the user's department rather than from a field on the user.
        Long deptId = UserPlugin.getDept(user);
        return OrgPlugin.getCompanyByDeptId(deptId, param.getTraceid());
    }

    /**
     * 通过部门id查询可使用公司
     * 
     * @param deptId
     * @param traceid
     * @return Long
     */
    public static Long getCompanyByDeptId(Long deptId, String traceid) {
        // Company ids are cached per department id plus trace id, so initCompanyByDept runs once
        // per key within the region.
        Long companyId = (Long) ActionLocalCache.get().get(OrgPlugin.USER_DYNAMIC_OBJECT_MAP,
                deptId + traceid, () -> CoreBaseBillServiceHelper.initCompanyByDept(deptId));
        return companyId;
    }

    //得到部门id
    public Long getDept(Map<String, Object> map, TripSyncLogParam param) {
        String usernumber = map.getOrDefault("billvalue", 0).toString(); // 工号/ID
        Map<String, Object> params = (Map<String, Object>) map.get("params");
        UserPlugin userPlugin = UserPlugin.getInstance();
        // The key prefixes the request trace id, so the user is loaded once per request.
        DynamicObject user = (DynamicObject) ActionLocalCache.get().get(OrgPlugin.USER_DYNAMIC_OBJECT_MAP,
                (RequestContext.get().getTraceId() + usernumber), () -> userPlugin.getUser(usernumber, params));
        return UserPlugin.getDept(user);
    }
    
    /**
     * <p>Description ：交通下载接口上传部门，转换成核算部门</p>
     * @param number 组织名称
     * @return DynamicObject
     */
    public static DynamicObject getOrgByNumber(String number) {
        // The argument is matched against org.name in bos_org_structure, not against an
        // organisation number. Results are cached per trace id and name, and callers treat null as
        // not found.
        DynamicObject dynamicObject = (DynamicObject) ActionLocalCache.get().get(ORG_COMPANY_DYNAMIC_OBJECT_ORG,
            (RequestContext.get().getTraceId()+number), () -> BusinessDataServiceHelper.loadSingleFromCache(
                "bos_org_structure", new QFilter[] { new QFilter("org.name", "=", number) }));
        return dynamicObject;
    }

    /**
    * <p>Description ：获取订单部门或其它</p>
     * @param map
     * @return Object
     */
    public Object getSettleDept(Map<String, Object> map, TripSyncLogParam param) {
        Long settleDeptId = 0L;
        // With no order, status "B" and a localized message are recorded on param, and 0L is
        // returned without any lookup.
        if (null == map.get("dynamicObject")) {
            param.setStatus("B");
            String msg = ResManager.loadKDString("“星瀚对接功能”实体为空，请联系管理员。", "CheckingPlugin_08",
                "fi-er-business", new Object[0]);
            param.setMessage(msg);
            return settleDeptId;
        }
        
        // A non-zero costdept from the application bill wins over every other source.
        settleDeptId = this.getApplyBillOrgId(map, "costdept");
        if (0L != settleDeptId) {
            return settleDeptId;
        }
        // 没有申请单取默认取值表达式
        if (null == map.get("jsonvalue") || map.get("jsonvalue").toString().trim().isEmpty()) {
            // With a blank expression, the department comes from the passenger or traveler, and
            // from the booker when neither gives a user.
            settleDeptId = this.getUserDeptId(map, false);
            return settleDeptId;
        } else {
            if (NumberUtils.isCreatable(map.get("jsonvalue").toString())) {
                // Any numeric expression is parsed and returned, including "0"; one that is no
                // whole number gives 0.
                return NumberUtils.toLong(map.get("jsonvalue").toString());
            }
            String jsonvalue = map.get("jsonvalue").toString();
            // JSON text naming deptId returns the parsed value as is, which may be null;
            // getSettleMain checks for that.
            if (jsonvalue.contains("deptId") && jsonvalue.contains("{")) {
                JSONObject json = JSON.parseObject(jsonvalue);
                return json.get("deptId");
            }
            
            // Otherwise the expression is taken as an organisation name; when no organisation
            // matches, the result stays 0L.
            DynamicObject org = getOrgByNumber(jsonvalue);
            return org == null ? settleDeptId : ErCommonUtils.getPk(org);
        }
    }
    
    // 得到用户部门id(可自定义传参租户)
  public static Long getUserDeptId(Map<String, Object> map, Boolean isBookUserId) {
    // Expects a non-null dynamicObject; getSettleDept checks for this before calling.
    Map<String, Object> params = (Map<String, Object>) map.get("params");
    DynamicObject dynamicObject =  (DynamicObject) map.get("dynamicObject");
    String userid = null;
    UserPlugin userPlugin = UserPlugin.getInstance();
    // 赋值用户工号id
    if (!isBookUserId) {
        // 先取乘客，再取乘机人
        if (dynamicObject.containsProperty("passeger")
            && null != dynamicObject.get("passeger")) {
            logger.info("字段映射，费用承担公司乘客工号或ID：{}", dynamicObject.get("passeger"));
            // The passenger pk is tried first. A null or "0" result counts as absent, so
            // sourcetravelerid is tried next. With isBookUserId true, both are skipped and only
            // the booker is used.
            Long pk = ErCommonUtils.getPk(dynamicObject.get("passeger"));
            userid = pk==null?null:pk.toString();
        }
        if ((null == userid || userid.equals("0")) && dynamicObject.containsProperty("sourcetravelerid")
            && null != dynamicObject.get("sourcetravelerid")) {
            logger.info("字段映射，费用承担公司乘机人工号或ID：{}", dynamicObject.get("sourcetravelerid"));
            Long pk = ErCommonUtils.getPk(dynamicObject.get("sourcetravelerid"));
            userid = pk==null?null:pk.toString();
        }
    }
    // 预定人赋值
    if ((null == userid || userid.equals("0")) && dynamicObject.containsProperty("sourcebookedid")
        && null != dynamicObject.get("sourcebookedid")) {
        logger.info("字段映射，费用承担公司预订人工号或ID：{}", dynamicObject.get("sourcebookedid"));
        // The booker is the last source, used whenever no earlier pk was found.
        Long pk = ErCommonUtils.getPk(dynamicObject.get("sourcebookedid"));
        userid = pk==null?null:pk.toString();
    }
    
    // userid may still be null here; whatever getUserById returns decides the result.
    DynamicObject user = UserPlugin.getUserById(userid, params);
    if (null != user) {
        return UserPlugin.getDept(user);
    }
    // 0L means no user, or no department, could be resolved.
    return 0L;

}

    /**
     * <p>Description ：获取订单核算公司或其它</p>
     * @param map
     * @return 交通下载接口上传公司,转换成核算公司
     */
    public Object getSettleMain(Map<String, Object> map, TripSyncLogParam param) {
        Long settleMainId = 0L;
        // Same guard as getSettleDept: status "B" plus a message, and 0L is returned.
        if (null == map.get("dynamicObject")) {
            param.setStatus("B");
            String msg = ResManager.loadKDString("“星瀚对接功能”实体为空，请联系管理员。", "CheckingPlugin_08",
                "fi-er-business", new Object[0]);
            param.setMessage(msg);
            return 0L;
        }
        
        // A non-zero costcompany from the application bill wins.
        settleMainId = this.getApplyBillOrgId(map, "costcompany");
        if (0L != settleMainId) {
            return settleMainId;
        }
        
        // 没有申请单取默认取值表达式
        if (null == map.get("jsonvalue") || map.get("jsonvalue").toString().trim().isEmpty()) {
            // With a blank expression, getSettleDept also sees a blank expression, so it returns
            // the bill's or the user's department. That department is then mapped to its
            // accounting organisation.
            Object id = getSettleDept(map, param);
            if (id == null) {
                return 0L;
            }
            return CoreBaseBillServiceHelper.getAccountOrgId(Long.parseLong(id.toString()), true);
        } else {
            if (NumberUtils.isCreatable(map.get("jsonvalue").toString())) {
                // Numeric text, including "0", is returned parsed; text that is no whole number
                // gives 0.
                return NumberUtils.toLong(map.get("jsonvalue").toString());
            }
            String jsonvalue = map.get("jsonvalue").toString();
            // JSON text naming costCompanyId returns the parsed value without conversion.
            if (jsonvalue.contains("costCompanyId") && jsonvalue.contains("{")) {
                JSONObject json = JSON.parseObject(jsonvalue);
                return json.get("costCompanyId");
            }

            // Other text is looked up as an organisation name; when nothing matches, the result is
            // 0L.
            DynamicObject org = getOrgByNumber(jsonvalue);
            return org == null ? settleMainId : ErCommonUtils.getPk(org);
        }
    }
    
    // 核销单表单，行程id需从对应订单获取
    private static final List<String> CHECKING_FORM_ID = Arrays.asList(
        "er_planecheckingbill", // 机票核销单
        "er_hotelcheckingbill", // 酒店核销单
        "er_traincheckingbill", // 火车核销单
        "er_vehiclecheckingbill" // 汽车核销单
    );
    
    /**
     * <p>Description ：获取申请单部门或者公司</p>
     * @param map
     * @param billField costcompany/costdept
     * @return Long
     */
    public static Long getApplyBillOrgId(Map<String, Object> map, String billField) {
        // Returns 0L when params, the document, a valid oabillnum, or billMapping is missing.
        Map<String, Object> params = (Map<String, Object>) map.get("params");
        DynamicObject dynamicObject = (DynamicObject) map.get("dynamicObject");// 订单或核销单
        if (params == null || dynamicObject == null || !ReqBillPlugin.hasValidOABillNum(dynamicObject)) {
            return 0L;
        }
        String oaBillNum = dynamicObject.getString("oabillnum").trim();
        logger.info("字段映射，费用承担公司申请单号_getBillOrgId：{}", oaBillNum);
        Map<String, DynamicObject> billMapping = (Map<String, DynamicObject>) params.get("billMapping");// 申请单缓存
        if (billMapping == null) {
            return 0L;
        }
        DynamicObject appBill = billMapping.get(oaBillNum);// 申请单

        // The bill must have a non-null value in billField, even for trip request bills; otherwise
        // trip entries are never consulted.
        if (appBill == null || !appBill.containsProperty(billField)||appBill.get(billField)==null) {
           return 0L;
        }
        
        // Meal bills and meal checking bills always use the header value, whatever the application
        // bill type.
        String formId = dynamicObject.getDataEntityType().getName(); // 单据formId
        String appBillFormId = appBill.getDataEntityType().getName(); // 申请单formId
        // 是否行程单依据，不为就餐单、就餐核销单，可以获取到核销id
        if ("er_tripreqbill".equals(appBillFormId)
                && !StringUtils.equalsAny(formId, "er_mealbill", "er_mealcheckingbill")
                && StringUtils.equalsAny(billField, "costcompany", "costdept")) {
            // 非核销单，按单据自身的行程id取分录
            if (dynamicObject.containsProperty("tripid") && !CHECKING_FORM_ID.contains(formId)) {
                // Orders use their own trip id, which getOrInitTripId may initialise. A null trip
                // id falls back to the header value. A trip id that matches no entry returns 0L,
                // and the header is not consulted.
                Object tripId = ReqBillPlugin.getOrInitTripId(dynamicObject, formId, appBill);
                if (tripId != null) {
                    // 找到行程id对应的申请单分录的组织
                    return getOrgIdFromTripEntry(appBill, billField, tripId);
                }
            } else {
                // Checking bills, and orders without a tripid property, find their order in
                // params.orderMapping by ordernum and use that order's tripid. When either is
                // missing, the header value is used.
                Map<String, DynamicObject> orderMapping = (Map<String, DynamicObject>) params.get("orderMapping");
                if(orderMapping!=null) {
                    String checkingOrderNum = dynamicObject.getString("ordernum");
                    DynamicObject order = orderMapping.get(checkingOrderNum);
                    if(order != null && order.get("tripid")!=null) {
                        return getOrgIdFromTripEntry(appBill, billField, order.get("tripid"));
                    }
                }
            }
           
        }
        // Header fallback: the pk of the billField value, or 0L when it has none.
        return Optional.ofNullable(ErCommonUtils.getPk(appBill.get(billField))).orElse(0L);
    }
    
    private static Long getOrgIdFromTripEntry(DynamicObject appBill, String billField, Object tripId) {
        String tripPKStr = String.valueOf(tripId);
        // costdept maps to entrycostdept; any other field maps to entrycostcompany.
        String entryKey = "costdept".equals(billField) ? "entrycostdept" : "entrycostcompany";
        // 遍历分录，找到行程id对应分录行的费用承担组织
        for (DynamicObject entry : appBill.getDynamicObjectCollection("tripentry")) {
            // Trip id and entry pk are compared as text. For example, tripId 1001L matches an
            // entry whose pk is 1001.
            String entryPk = String.valueOf(ErCommonUtils.getPk(entry));
            if (StringUtils.equals(entryPk, tripPKStr) && entry.containsProperty(entryKey)) {
                Object value = entry.get(entryKey);
                // A reference field gives its pk, and Long or String values are parsed. Values of
                // any other type are skipped and the loop moves on.
                if (value instanceof DynamicObject) {
                    return ErCommonUtils.getPk(value);
                } else if (value instanceof Long || value instanceof String) {
                    return Long.parseLong(value.toString());
                }
            }
        }
        return 0L;
    }

    /**
    * <p>Description ：获取组织dy</p>
    * @param orgid 组织id
    * @param params 入参
    * @return DynamicObject 组织dy
    */
    public static DynamicObject getOrg(Object orgid, Map<String, Object> params) {
        // A null or blank id yields null without any lookup.
        if(null == orgid || orgid.toString().trim().isEmpty()){
            return null;
        }
         //获取组织缓存row
         if (null != params && params.get("orgMapping")!=null) {
             // When orgMapping is present, only the map is consulted, with no query if the key is
             // absent. The lookup uses orgid as given, so its type must match the map's keys.
             // Without orgMapping, bos_org is queried by id.
             Map<String, DynamicObject> orgMapping = (Map<String, DynamicObject>) params.get("orgMapping");
             //组织缓存
             return orgMapping.get(orgid);
         } else {
             //否则直接查询
             return BusinessDataServiceHelper.loadSingleFromCache("bos_org", new QFilter[] { new QFilter("id", "=", orgid) });
         }
         
     }

}
