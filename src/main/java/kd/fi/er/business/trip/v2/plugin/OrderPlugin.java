/*
 * Resolves field values for a travel order from a context map supplied by the caller. Most methods
 * read the order from "dynamicObject", look up its application bill in params.billMapping by the
 * order's oabillnum, and take a value from that bill. When a link is missing they fall back to a
 * constant, null, or an already evaluated "jsonvalue". getKDdownloadlink and getCostCenter
 * delegate to BizInfoPlugin, OrgPlugin and ReqBillPlugin for server, department and cost-center
 * lookups. getCostCenter memoises cost centers per request in ActionLocalCache; the instance
 * itself holds no state and is shared through getInstance.
 */
package kd.fi.er.business.trip.v2.plugin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.trip.exception.TripSyncLogParam;
import kd.fi.er.business.trip.util.TripCheckingInvoiceImageInfoUtil;
import kd.fi.er.business.trip.util.TripCommonUtil;
import kd.fi.er.business.trip.util.order.TripGetOrderTripIdUtil;
import kd.fi.er.business.trip.v2.plugin.req.ReqBillPlugin;
import kd.fi.er.business.utils.ActionLocalCache;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErCostCenterUtil;
import kd.fi.er.business.utils.ErEntityTypeUtils;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;

/**
 * <p>Description ：订单单据插件</p>
 */
public class OrderPlugin {
    private static final Log logger = LogFactory.getLog(OrderPlugin.class);
    
    /**
     * The JVM initializes this holder on the first getInstance call, so the single instance is
     * created lazily and only once.
     */
    private static class loadClass { 
        private static OrderPlugin service = new OrderPlugin();
    };
    
    public static OrderPlugin getInstance(){
        return loadClass.service;
    }
    
    /**
       * <p>Description ：获取订单交通工具类型</p>
     * @param map
     * @return String
     */
    public Object getVehicleType(Map<String, Object> map, TripSyncLogParam param) {
        // A numeric, non-zero jsonvalue from the mapping expression takes precedence over anything
        // derived from the bill, and it is returned as the original object. For example "2" comes
        // back unchanged, while "0", blank or non-numeric text falls through to the bill lookup.
        if (null != map.get("jsonvalue") && !map.get("jsonvalue").toString().trim().isEmpty()
                && NumberUtils.isCreatable(map.get("jsonvalue").toString())
                && NumberUtils.toLong(map.get("jsonvalue").toString()) != 0) {
            return map.get("jsonvalue");//取表达式中已有的非零值
        }
        // Each missing link below (order, params, billMapping, or a bill for the order's
        // oabillnum) ends in the default "3".
        DynamicObject dynamicObject = (DynamicObject) map.get("dynamicObject");//取订单dy
        if (null == dynamicObject)  {
            return "3";
        }
        if (null == map.get("params")) {
            return "3";
        }
        Map<String, Object> params = (Map<String, Object>) map.get("params"); 
        if (null == params.get("billMapping")) {
            return "3";
        }
        Map<String, DynamicObject> billMapping = (Map<String, DynamicObject>) params.get("billMapping");//申请单缓存
        
        // The order's oabillnum is used untrimmed as the billMapping key here.
        DynamicObject bill = billMapping.get(dynamicObject.getString("oabillnum"));//取申请单dy
        if (null == bill) {
            return "3";
        }
        
        //特殊处理走依据申请单的交通方式
        if (ErEntityTypeUtils.isTripReqBill(bill.getDataEntityType().getName()) ||
               ErEntityTypeUtils.isTripReqBillInter(bill.getDataEntityType().getName())) {
            // Trip request bills, domestic or international, always give "1" whatever their fields
            // hold.
            return "1";
        //日常打车区分依据是否有交通工具类型字段
        } else if (ErEntityTypeUtils.isDailyVehicleBill(bill.getDataEntityType().getName())
            && bill.containsProperty("vehicletype")) {
            // For a daily vehicle bill, the bill's own vehicletype value is returned as a string.
            return bill.getString("vehicletype");
        //获取就餐申请的交通类型
        } else if (ErEntityTypeUtils.isMealApplicationBill(bill.getDataEntityType().getName())
           && bill.containsProperty("reimbursetype")) {
           // Meal application bills and daily apply bills translate reimbursetype through
           // TripCommonUtil.getReimburseType; the two branches differ only in the bill-type check.
           String vehicleType = TripCommonUtil.getReimburseType(bill.getString("reimbursetype"));
           return vehicleType;
        //获取日常用餐申请的交通类型
        } else if(ErEntityTypeUtils.isDailyApplyBill(bill.getDataEntityType().getName())
            && bill.containsProperty("reimbursetype")){
           String vehicleType = TripCommonUtil.getReimburseType(bill.getString("reimbursetype"));
           return vehicleType;
        }
        // Other bill types, or matching types that lack the needed field, get "3".
        return "3";
    }

    /**
       * <p>Description ：获取订单行程id</p>
     * @param map
     * @return Object
     */
    public Object getTripId(Map<String, Object> map, TripSyncLogParam param) {
        // Uses the same jsonvalue precedence as getVehicleType.
        if (null != map.get("jsonvalue") && !map.get("jsonvalue").toString().trim().isEmpty()
                && NumberUtils.isCreatable(map.get("jsonvalue").toString())
                && NumberUtils.toLong(map.get("jsonvalue").toString()) != 0) {
            return map.get("jsonvalue");// 取表达式中已有的非零值
        }
        DynamicObject dynamicObject = (DynamicObject) map.get("dynamicObject");// 取订单dy
        // Missing data yields null here rather than a default value.
        if (null == dynamicObject) {
            return null;
        }
        if (null == map.get("params")) {
            return null;
        }
        Map<String, Object> params = (Map<String, Object>) map.get("params");
        if (null == params.get("billMapping")) {
            return null;
        }
        Map<String, DynamicObject> billMapping = (Map<String, DynamicObject>) params.get("billMapping");// 申请单缓存
        
        DynamicObject appbill = billMapping.get(dynamicObject.getString("oabillnum"));// 取申请单dy
        if (null == appbill) {
            return null;
        }
        // 行程申请单依据时从行程分录取行程id
        if (ErEntityTypeUtils.isTripReqBill(appbill.getDataEntityType().getName())
                || ErEntityTypeUtils.isTripReqBillInter(appbill.getDataEntityType().getName())) {
            // The trip id is resolved from the order's form id, the order, and the bill's
            // tripentry rows. Bill types other than trip request bills give null.
            return TripGetOrderTripIdUtil.getOrderTripId(dynamicObject.getDataEntityType().getName(), dynamicObject,
                    appbill.getDynamicObjectCollection("tripentry"));
        }
        return null;
    }

    /**
       * <p>Description ：获取申请单formId</p>
     * @param map
     * @return String
     */
    public Object getOabillformid(Map<String, Object> map, TripSyncLogParam param) {
       
        // jsonvalue is ignored here; the result is the application bill's entity type name (its
        // form id), or null when any link is missing.
        DynamicObject dynamicObject = (DynamicObject) map.get("dynamicObject");//取订单dy
        if (null == dynamicObject)  {
            return null;
        }
        if (null == map.get("params")) {
            return null;
        }
        Map<String, Object> params = (Map<String, Object>) map.get("params"); 
        if (null == params.get("billMapping")) {
            return null;
        }
        Map<String, DynamicObject> billMapping = (Map<String, DynamicObject>) params.get("billMapping");//申请单缓存
        
        DynamicObject bill = billMapping.get(dynamicObject.getString("oabillnum"));//取申请单dy
        if (null == bill) {
            return null;
        }
        return  bill.getDataEntityType().getName();
    }
    
    /**
      * <p>Description ：获取订单默认项目（带出）</p>
     * @param map
     * @return Object
     */
    public Object getProject(Map<String, Object> map, TripSyncLogParam param) {

        // jsonvalue is not consulted; 0L is the result whenever no project can be found.
        DynamicObject dynamicObject = (DynamicObject) map.get("dynamicObject");//取订单dy
        if (null == dynamicObject)  {
            return 0L;
        }
        if (null == map.get("params")) {
            return 0L;
        }
        Map<String, Object> params = (Map<String, Object>) map.get("params"); 
        if (null == params.get("billMapping")) {
            return 0L;
        }
        Map<String, DynamicObject> billMapping = (Map<String, DynamicObject>) params.get("billMapping");//申请单缓存
        
        DynamicObject bill = billMapping.get(dynamicObject.getString("oabillnum"));//取申请单dy
        if (null == bill) {
            return 0L;
        }
        // 行程申请单，需要根据tripid获取分录的项目
        if ((ErEntityTypeUtils.isTripReqBill(bill.getDataEntityType().getName())
                || ErEntityTypeUtils.isTripReqBillInter(bill.getDataEntityType().getName()))
                && dynamicObject.containsProperty("tripid")) {
            // The order's tripid is compared as text with each tripentry pk through
            // String.valueOf. For example, tripid "1001" matches an entry whose pk is 1001L, and
            // the first match that has std_project wins.
            String tripId = dynamicObject.getString("tripid");
            if (StringUtils.isNotBlank(tripId)) {
                DynamicObjectCollection tripEntry = bill.getDynamicObjectCollection("tripentry");
                for (DynamicObject entry : tripEntry) {
                    String entryPk = String.valueOf(ErCommonUtils.getPk(entry));
                    // 找到行程单分录的项目
                    if (StringUtils.equals(entryPk, tripId) && entry.containsProperty("std_project")) {
                        return ErCommonUtils.getPk(entry.get("std_project"));
                    }
                }
            }
            // Trip request bills never fall back to headproject: when no entry matches, the result
            // is 0L.
            return 0L;
        }
        if (bill.containsProperty("headproject")) {//获取申请单默认项目
            // Other bill types use the pk of the header project, provided the property exists.
            return ErCommonUtils.getPk(bill.get("headproject"));
        } 
        return 0L;
    }
    
    /**
      * <p>Description ：获取订单kd下载链接</p>
     * @param map
     * @return String
     */
    public Object getKDdownloadlink(Map<String, Object> map, TripSyncLogParam param) {

        // A non-blank jsonvalue is required and is cast to String as the link to convert;
        // otherwise the result is null.
        if (null == map.get("jsonvalue") || map.get("jsonvalue").toString().trim().isEmpty()) {
            return null;
        }
        DynamicObject dynamicObject = (DynamicObject) map.get("dynamicObject");//取订单dy
        // The server entity's number, the map's pkvalue, and the link are the three inputs to the
        // conversion.
        DynamicObject server = BizInfoPlugin.getInstance().getServer(map, param);//取上游系统connection实体
        
        String url = (String) map.get("jsonvalue");//获取表达式中的转换后的emis的链接
        String kdurl = TripCheckingInvoiceImageInfoUtil.convertKDDownLoadLink(url, (String)map.get("pkvalue"), server.getString("number"));//将获取的emis转换成kd下载链接
        
        return kdurl;
    }
    
    /**
       * <p>Description ：根据订单部门转换</p>
     * @param map
     * @return Object
     */
    public Object getCostCenter(Map<String, Object> map, TripSyncLogParam param) {
        // Resolution order: first the application bill, then jsonvalue as an id, JSON text or
        // cost-center number, then the settlement department's cost center. 0L is returned when
        // every step fails.
        Map<String, Object> params = (Map<String, Object>) map.get("params");
        DynamicObject order = (DynamicObject) map.get("dynamicObject");
        // hasValidOABillNum gates the bill lookup, and the bill number is trimmed before it is
        // used as the billMapping key.
        if (params != null && order != null && ReqBillPlugin.hasValidOABillNum(order)) {
            String oaBillNum = order.getString("oabillnum").trim();
            logger.info("字段映射，OrderPlugin.getCostCenter OABillNum：{}", oaBillNum);
            Map<String, DynamicObject> billMapping = (Map<String, DynamicObject>) params.get("billMapping");
            if (billMapping != null) {
                DynamicObject appBill = billMapping.get(oaBillNum);
                if (appBill != null) {
                    String formId = order.getDataEntityType().getName();
                    String appBillFormId = appBill.getDataEntityType().getName();
                    // 行程申请单依据且订单有行程id时，取行程分录的成本中心
                    if ("er_tripreqbill".equals(appBillFormId)
                            && order.containsProperty("tripid")) {
                        // Only the literal form id "er_tripreqbill" with a tripid property takes
                        // this branch. The trip id, and both the header and entry cost-center
                        // field names, go to getReqBillFieldValue. Only a positive result is
                        // returned; otherwise control falls through to the jsonvalue rules below.
                        Object tripId = ReqBillPlugin.getOrInitTripId(
                                order, formId, appBill);
                        Long reqBillFieldValue = ReqBillPlugin
                                .getReqBillFieldValue(appBill, tripId,
                                        "std_costcenter",
                                        "std_entrycostcenter");
                        if (reqBillFieldValue != null && reqBillFieldValue > 0) {
                            return reqBillFieldValue;
                        }
                    } else {
                        // 申请单取申请单成本中心
                        if (appBill.containsProperty("std_costcenter")) {
                            // A header std_costcenter that is null also falls through to the
                            // jsonvalue rules.
                            DynamicObject stdCostcenter = appBill
                                    .getDynamicObject("std_costcenter");
                            if (stdCostcenter != null) {
                                return ErCommonUtils.getPk(stdCostcenter);
                            }
                        }
                    }
                }
            }
        }
        // 0L is the "nothing found" result for every later step.
        Long defaultCostcenterId = 0L;
        if (null != map.get("jsonvalue") && !map.get("jsonvalue").toString().trim().isEmpty()) {
            // Unlike the other methods, a numeric non-zero jsonvalue is returned parsed as a Long.
            // "0" continues to the checks below.
            if (NumberUtils.isCreatable(map.get("jsonvalue").toString())
                && NumberUtils.toLong(map.get("jsonvalue").toString())!=0) {
                return NumberUtils.toLong(map.get("jsonvalue").toString());
            }
            
            String jsonvalue = map.get("jsonvalue").toString();
            // JSON text naming stdCostcenterId, such as {"stdCostcenterId":55}, returns that value
            // as parsed from the JSON without conversion to Long. If the key is absent, the result
            // is 0L.
            if (jsonvalue.contains("stdCostcenterId") && jsonvalue.contains("{")) {
                JSONObject json = JSON.parseObject(jsonvalue);
                return  json.getOrDefault("stdCostcenterId", 0L);
            }
            
            // Any other text, including "0", is treated as a cost-center number.
            DynamicObject costCenterByCostDept = ReqBillPlugin.getCostcenterByNumber(jsonvalue);
            if (null != costCenterByCostDept) {
                return ErCommonUtils.getPk(costCenterByCostDept);
            }
        }
        // 未取到时按结算部门取成本中心
        OrgPlugin orgPlugin = OrgPlugin.getInstance();
        // getSettleDept resolves the department from the application bill, the expression, or the
        // order's people.
        Object deptId = orgPlugin.getSettleDept(map, param);
        if (deptId == null) {
            return defaultCostcenterId;
        }
        
        // The key joins the request trace id and the department id, so each department is resolved
        // once per request. The region name is written out as literal text.
        DynamicObject costCenterByCostDept = (DynamicObject) ActionLocalCache.get().get("kd.fi.er.business.trip.v2.plugin.req.ReqBillPlugin.REQ_BILL_DYNAMIC_OBJECT_COSTTENTER",
                RequestContext.get().getTraceId() + deptId, () -> ErCostCenterUtil.getCostCenterByCostDept(Long.parseLong(deptId.toString())));
        // Returns the cost center's id field, or 0L when no cost center exists for the department.
        return null == costCenterByCostDept ? defaultCostcenterId : costCenterByCostDept.getLong("id");
        
    }
    
}
