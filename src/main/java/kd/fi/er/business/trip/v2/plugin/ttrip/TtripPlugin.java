/*
 * Supplies field values for request-bill and token mappings. Each public method reads the context
 * map (bill, billValue, index, jsonfield) and returns one value, recording failures on the
 * TripSyncLogParam with status B. Cost-center data and the reimbursement-level context are
 * computed once per bill and kept in ActionLocalCache, so getCostCenterDetail and getStaffList can
 * serve many fields without repeating the work. Switches read through TripSyncConfigUtil decide
 * three things: whether organization numbers or primary keys are sent, whether stopover cities are
 * folded into the destination, and whether traveller ranks are included. The single instance is
 * created lazily.
 */
package kd.fi.er.business.trip.v2.plugin.ttrip;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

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
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.trip.exception.TripSyncLogParam;
import kd.fi.er.business.trip.model.ReimburseLevelContext;
import kd.fi.er.business.trip.supplier.Supplier;
import kd.fi.er.business.trip.util.TripCommonUtil;
import kd.fi.er.business.trip.util.TripSyncConfigUtil;
import kd.fi.er.business.trip.v2.plugin.BizInfoPlugin;
import kd.fi.er.business.trip.v2.plugin.req.ReqBillPlugin;
import kd.fi.er.business.utils.ActionLocalCache;
import kd.fi.er.business.utils.ErCommonUtils;

import org.apache.commons.lang.StringUtils;

/**
 * TtripPlugin 字段映射组件
 *
 */
public class TtripPlugin {

    private static final Log logger = LogFactory.getLog(TtripPlugin.class);
    /**
     * Cache key under which the map from getCostCenter is stored, with the bill number plus trace
     * id as subkey.
     */
    public static final String REQ_BILL_COSTCENTERMAP = TtripPlugin.class.getName() + ".REQ_BILL_COSTCENTERMAP";

    // 申请单报销标准上下文的缓存key
    public static final String REQ_BILL_DYNAMIC_OBJECT_REIMBURSE_LEVEL_CONTEXT = ReqBillPlugin.class.getName() + ".REQ_BILL_DYNAMIC_OBJECT_REIMBURSE_LEVEL_CONTEXT";

    /**
     * Holder class: the JVM initializes it on the first getInstance call, which creates the single
     * instance without explicit locking.
     */
    private static class loadClass{
        private static TtripPlugin service = new TtripPlugin();
    }
    public static TtripPlugin getInstance(){
        return loadClass.service;
    }

    /**
     *  获取access_token
     *
     * @param param
     * @return access_token
     */
    public Object getCacheToken(Map<String, Object> param, TripSyncLogParam tripSyncLogParam) {

        Map<String, Object> paramsMap = new HashMap<>();

        // Calls the er_biz_info mapping for the CHAILVYIHAO supplier. The map from
        // getFieldMapResult is read for errorMsg on failure and for data otherwise.
        Object list = TripCommonUtil.invoke(Supplier.CHAILVYIHAO.getValue(),
                "er_biz_info", null, null,
                paramsMap);
        Map<String, Object> result = TripCommonUtil.getFieldMapResult(list);
        if (result.get("errorMsg") != null) {
            tripSyncLogParam.setStatus("B");
            tripSyncLogParam.setMessage(result.get("errorMsg"));
            return null;
        }
        Object data = result.get("data");
        // Success needs data to be a JSONObject whose errcode is the string 0 and whose nested
        // data object exists. Example: {errcode:"0", data:{access_token:"x"}} returns x.
        if (data != null && data instanceof JSONObject) {
            JSONObject json = (JSONObject) data;
            if (!"0".equals(json.getString("errcode"))) {
                tripSyncLogParam.setStatus("B");
                tripSyncLogParam.setMessage(json.getString("errmsg"));
                return null;
            }

            JSONObject tokenData = json.getJSONObject("data");
            if (null == tokenData) {
                tripSyncLogParam.setStatus("B");
                tripSyncLogParam.setMessage("system error");
                return null;
            }
            return tokenData.getString("access_token");
        }
        // Data that is missing or not a JSONObject is also reported as system error.
        tripSyncLogParam.setStatus("B");
        tripSyncLogParam.setMessage("system error");
        return null;
    }

    /**
     * 获取费用中心详情，包括结算实体名称、编码，费用中心名称、编码
     * @param context
     * @param logParam
     * @return
     */
    public Object getCostCenterDetail(Map<String, Object> context, TripSyncLogParam logParam){
        // The cost-center map is built once per bill number plus trace id, so every field that
        // asks for it in one request reuses the same map.
        Map<String, Object> costcenterMap = (Map<String, Object>) ActionLocalCache.get()
                .get(REQ_BILL_COSTCENTERMAP,logParam.getBillno() + logParam.getTraceid(),
                        () -> this.getCostCenter(context,logParam));
        String jsonfield = context.getOrDefault("jsonfield","").toString();
        // Only the last dot-separated segment is used as the key; for example, jsonfield
        // a.b.costCenterNo returns the costCenterNo entry. An empty jsonfield splits into one
        // empty segment, so the map lookup yields null. The zero-length case occurs only when
        // jsonfield consists solely of dots.
        String[] fieldarry = jsonfield.split("\\.");
        if(costcenterMap == null || fieldarry.length == 0){
            return null;
        }
        return costcenterMap.get(fieldarry[fieldarry.length-1]);
    }

    /**
     * 公司、部门 => 结算实体、费用中心
     * @param context
     * @param logParam
     * @return
     */
    public Object getCostCenter(Map<String, Object> context, TripSyncLogParam logParam) {
        BizInfoPlugin bizInfoPlugin = BizInfoPlugin.getInstance();
        // A missing server setting or bill yields null instead of a map.
        DynamicObject server = bizInfoPlugin.getServer(context,logParam);
        if(null == server){
            return null;
        }
        DynamicObject req = (DynamicObject) context.get("bill");
        if(null == req){
            return null;
        }
        // Holds exactly four keys: settlementEntityCode, costCenterNo, settlementEntityName and
        // costCenterName.
        Map<String, Object> costcenterMap = new HashMap<>(4);
        String param = server.getString("syncreqbillsettleorg");
        // flag is true when syncreqbillsettleorg is null, blank or 0; the cost company and cost
        // department are then sent, otherwise the applicant company and org.
        boolean flag = param == null || StringUtils.isBlank(param) || "0".equalsIgnoreCase(param);
        String settlementEntityName;
        String costCenterName;
        //是否同步组织number
        boolean isTtrpReqSyncId = TripSyncConfigUtil.getBoolean("ttrip_issyncorg_num");
        DynamicObject costcompany = req.getDynamicObject("costcompany");
        DynamicObject costdept = req.getDynamicObject("costdept");
        DynamicObject company = req.getDynamicObject("company");
        DynamicObject org = req.getDynamicObject("org");
        // When enabled, the codes are the records' number strings; otherwise the same keys carry
        // Long primary keys, so the value type of both code keys depends on this switch.
        if(isTtrpReqSyncId){
            String settlementEntityCode;
            String costCenterCode;
            if(flag) {
                // Whichever pair of records is chosen must be present on the bill, since names are
                // read from them directly in the current locale.
                settlementEntityName = costcompany.getLocaleString("name").getLocaleValue();
                settlementEntityCode = costcompany.getString("number");
                costCenterName = costdept.getLocaleString("name").getLocaleValue();
                costCenterCode = costdept.getString("number");
            } else {
                settlementEntityName = company.getLocaleString("name").getLocaleValue();
                settlementEntityCode = company.getString("number");
                costCenterName = org.getLocaleString("name").getLocaleValue();
                costCenterCode = org.getString("number");
            }
            costcenterMap.put("settlementEntityCode", settlementEntityCode);
            costcenterMap.put("costCenterNo", costCenterCode);
        }else{
            Long settlementEntityCode;
            Long costCenterCode;
            if(flag) {
                settlementEntityName = costcompany.getLocaleString("name").getLocaleValue();
                settlementEntityCode = ErCommonUtils.getPk(costcompany);
                costCenterName = costdept.getLocaleString("name").getLocaleValue();
                costCenterCode = ErCommonUtils.getPk(costdept);
            } else {
                settlementEntityName = company.getLocaleString("name").getLocaleValue();
                settlementEntityCode = ErCommonUtils.getPk(company);
                costCenterName = org.getLocaleString("name").getLocaleValue();
                costCenterCode = ErCommonUtils.getPk(org);
            }
            costcenterMap.put("settlementEntityCode", settlementEntityCode);
            costcenterMap.put("costCenterNo", costCenterCode);
        }
        costcenterMap.put("settlementEntityName", settlementEntityName);
        costcenterMap.put("costCenterName", costCenterName);
        return costcenterMap;
    }

    /**
     * 到达城市：
     * 1.当启用‘经停站推送’，根据‘下标’，从‘行程明细/经停站’取行程第N段的经停站，从‘行程明细’取行程第N段的出发城市。格式：经停城市1,经停城市2,...,到达城市,出发城市
     * 2.当不启用‘经停站推送’，直接返回到达城市
     * @param context
     * @param logParam
     * @return
     */
    public Object getToCity(Map<String, Object> context, TripSyncLogParam logParam){
        DynamicObject req = (DynamicObject) context.get("bill");
        if(null == req){
            return null;
        }
        String billfield = context.getOrDefault("billValue","").toString();
        // index selects which trip entry row is pushed, defaults to 0, and must fall within the
        // tripentry rows.
        Integer index = Integer.parseInt(context.getOrDefault("index","0").toString());
        //经停站推送
        Boolean ispasswaypush = TripSyncConfigUtil.getBoolean("ctrip_PassWay_Push");
        if(ispasswaypush){
            //经停站
            StringBuilder mulwaytoname = new StringBuilder();
            //出发城市
            String formname = StringUtils.EMPTY;
            //推送下标的行程
            DynamicObject tripentry = req.getDynamicObjectCollection("tripentry").get(index);
            DynamicObjectCollection mulwaytos = tripentry.getDynamicObjectCollection("mulwayto");
            //经停站
            if (null != mulwaytos && !mulwaytos.isEmpty()) {
                for (DynamicObject mulwayto : mulwaytos) {
                    mulwaytoname.append(mulwayto.getDynamicObject("fbasedataid").getLocaleString("name").getLocaleValue());
                    mulwaytoname.append(",");
                }
            }
            //出发城市
            Object ctx3 = TripCommonUtil.getDValueByfield(req, "tripentry.from.name");
            if(ctx3 != null && !ctx3.toString().isEmpty()){
                DynamicObject from = tripentry.getDynamicObject("from");
                formname = from == null ? StringUtils.EMPTY : from.getLocaleString("name").getLocaleValue();
            }
            // Example: stops A and B, billValue C and departure D give "A,B,C,D". With no stops
            // the result is "C,D", and without a departure name it ends with a comma.
            billfield = mulwaytoname.append(billfield) + "," + formname;
        }
        return billfield;
    }

    /**
     * 集合 => 名称
     * @param ctx
     * @return
     */
    private Set<String> getCityNames(Object ctx){
        // Only an Object[] is expanded: each OrmLocaleValue contributes its current-locale text,
        // other elements are skipped, and equal names are kept once in first-seen order. Any other
        // input gives an empty set.
        if(ctx instanceof Object[]){
            Object[] os = (Object[]) ctx;
            Set<String> names = new LinkedHashSet<>(os.length);
            for(Object o : os){
                if(o instanceof OrmLocaleValue){
                    names.add(((OrmLocaleValue) o).getLocaleValue());
                }
            }
            return names;
        }
        return new HashSet<>();
    }
    /**
     * 交通工具：1：飞机 2：火车 3：汽车 4、5：其他
     * 返回：0：飞机 1：火车 2：汽车 3: 其他
     * @param context
     * @param logParam
     * @return
     */
    public Object getVehicle(Map<String, Object> context, TripSyncLogParam logParam) {
        // A missing or unrecognized value falls back to 0. Example: billValue 5 gives 3, while
        // billValue 7 gives 0.
        String result = "0";
        if (null != context.get("billValue") && null != context.getOrDefault("billValue", "")) {
            String billvalue = context.getOrDefault("billValue", "").toString();
            switch (billvalue) {
                case "1": result = "0"; break;
                case "2": result = "1"; break;
                case "3": result = "2"; break;
                case "4":
                case "5": result = "3"; break;
            }
            return result;
        }
        return result;
    }

    /**
     * 交通工具名称 （飞机 火车 汽车 其他）
     * @return
     */
    public Object getVehicleName(Map<String, Object> context, TripSyncLogParam logParam) {
        // Uses the same code mapping as getVehicle but returns localized names; unknown or missing
        // values get the first name.
        String result =
                ResManager.loadKDString("飞机","TTripReqbillInvoke_3", "fi-er-business", new Object[0]);
        if (null != context.get("billValue") && null != context.getOrDefault("billValue", "")) {
            String billvalue = context.getOrDefault("billValue", "").toString();
            switch (billvalue) {
                case "1": result = ResManager.loadKDString("飞机","TTripReqbillInvoke_3", "fi-er-business", new Object[0]); break;
                case "2": result = ResManager.loadKDString("火车","TTripReqbillInvoke_4", "fi-er-business",new Object[0]); break;
                case "3": result = ResManager.loadKDString("汽车","TTripReqbillInvoke_5", "fi-er-business",new Object[0]); break;
                case "4":
                case "5": result = ResManager.loadKDString("其他","TTripReqbillInvoke_6", "fi-er-business", new Object[0]); break;
            }
            return result;
        }
        return result;
    }

    /**
     * 途径城市
     * @param context
     * @param logParam
     * @return
     */
    public Object getWayCity(Map<String, Object> context, TripSyncLogParam logParam) {
        // Tied to getToCity: the same ctrip_PassWay_Push switch that folds stopovers into the
        // destination makes this return force.
        Boolean ispasswaypush = TripSyncConfigUtil.getBoolean("ctrip_PassWay_Push");
        if(ispasswaypush){
            return "force";
        }
        return null;
    }

    /**
     * 申请单出行人明细
     * @param context
     * @param logParam
     * @return
     */
    public Object getStaffList(Map<String, Object> context, TripSyncLogParam logParam){
        // A null billValue or a missing bill yields null rather than an empty list.
        if (null != context.get("billValue") && null != context.getOrDefault("billValue", "")) {
            DynamicObject req = (DynamicObject) context.get("bill");
            if (null == req) {
                return null;
            }
            JSONArray staffList = new JSONArray();
            //出行人
            context.get("billValue");
            List<Object> ctx = new ArrayList<>(8);
            // billValue may be an array of traveller collections or a single value; both forms are
            // flattened into one list before processing.
            if(context.get("billValue") instanceof Object[]){
                Object[] os = (Object[])context.get("billValue");
                ctx.addAll(Arrays.asList(os));
            }else{
                ctx.add(context.get("billValue"));
            }
            // ttrip_req_personnel_rank defaults to 0 and accepts 0 or 1; only at 1 are rank and
            // department added.
            int reqPersonnelRankParamValue = TripSyncConfigUtil.getIntValue("ttrip_req_personnel_rank", 0, Arrays.asList(0, 1));
            ReqBillPlugin reqBillPlugin = ReqBillPlugin.getInstance();
            // The reimbursement-level context is built from all travellers once per bill number
            // and cached, so later calls for the same bill reuse it even if billValue differs.
            ReimburseLevelContext reimburseLevelContext = (ReimburseLevelContext) ActionLocalCache.get().get(REQ_BILL_DYNAMIC_OBJECT_REIMBURSE_LEVEL_CONTEXT, req.getString("billno"), () -> reqBillPlugin.buildCtripReimburseLevelContext(context,ctx.toArray()));
            Map<Long, String> userAndReimburseLevelNameMap = reimburseLevelContext.getUserAndReimburseLevelNameMap();
            Map<String, Object> userNumberMap = new HashMap<>(8);
            for(Object o : ctx){
                // Only DynamicObjectCollection elements are read, and each row's fbasedataid is
                // the traveller user.
                if(!(o instanceof DynamicObjectCollection)){
                    continue;
                }
                DynamicObjectCollection users = (DynamicObjectCollection)o;
                for(DynamicObject travler : users){
                    DynamicObject user = travler.getDynamicObject("fbasedataid");
                    Long userId = ErCommonUtils.getPk(user);
                    String number = user.getString("number");
                    // 去重
                    if(userNumberMap.containsKey(number)){
                        continue;
                    }
                    userNumberMap.put(user.getString("number"), user);
                    JSONObject staffObject = new JSONObject();
                    staffObject.put("staffName", user.getLocaleString("name").getLocaleValue());
                    staffObject.put("empID", user.getString("number"));

                    if (reqPersonnelRankParamValue == 1) {
                        // 取当前申请单的组织
                        DynamicObject org = req.getDynamicObject("org");
                        String positionName;
                        // 设定值为同步，如果存在职级，则传递职级和部门
                        if (userAndReimburseLevelNameMap.containsKey(userId)
                                && StringUtils.isNotEmpty((positionName = userAndReimburseLevelNameMap.get(userId)))) {
                            staffObject.put("positionName", positionName);
                            staffObject.put("department", org.getLocaleString("name").getLocaleValue());
                            staffObject.put("departmentNO", ErCommonUtils.getPk(org));
                        }
                    }
                    staffList.add(staffObject);
                }
            }
            return staffList;
        }
        return null;
    }

}
