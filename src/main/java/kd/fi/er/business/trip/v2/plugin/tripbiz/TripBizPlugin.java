/*
 * Supplies the values for TripBiz field mappings. Each public method takes a context map (keys
 * such as bill, billValue, billfield and context) and a TripSyncLogParam, and returns one outgoing
 * field value. Company-specific settings come from CtripContext, with the default TripBiz service
 * info as the fallback. Several lookups are stored in ActionLocalCache under an id plus the
 * request trace id, so repeated calls within one request reuse the first result. The user bill's
 * entryentity rows supply the primary post and department. Reportable failures mark the log
 * parameter with status B and a localized message instead of throwing.
 */
package kd.fi.er.business.trip.v2.plugin.tripbiz;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.er.business.servicehelper.CoreBaseBillServiceHelper;
import kd.fi.er.business.trip.exception.TripSyncLogParam;
import kd.fi.er.business.trip.supplier.Supplier;
import kd.fi.er.business.trip.supplier.ctrip.context.CtripContext;
import kd.fi.er.business.trip.util.TripCommonUtil;
import kd.fi.er.business.trip.util.TripSyncConfigUtil;
import kd.fi.er.business.trip.v2.plugin.UserPlugin;
import kd.fi.er.business.utils.ActionLocalCache;
import kd.fi.er.business.utils.ErCommonUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * 商旅字段映射组件
 *
 */
public class TripBizPlugin {

    private static final Log logger = LogFactory.getLog(TripBizPlugin.class);

    /**
     * Delegates to returnValueBySetting after forcing billfield to orationid, which overwrites any
     * billfield the caller had already placed in the shared ctx map.
     */
    public Object returnOrationId(Map<String, Object> ctx, TripSyncLogParam logParam) {
        ctx.put("billfield", "orationid");
        return returnValueBySetting(ctx, logParam);
    }

    /**
     * 根据 billfield 动态获取参数
     * @param ctx
     * @param logParam
     * @return
     */
    public Object returnValueBySetting(Map<String, Object> ctx, TripSyncLogParam logParam) {
        // billfield is required here, since toString is called on it directly; it names the key
        // read from the resolved corp setting map.
        String field = ctx.get("billfield").toString();

        Map<String, Object> mappingContext = (Map<String, Object>) ctx.get("context");
        // The employee id is read from the flattened mapping context and is used only to build the
        // cache subkey in the default branch.
        String employeeId = (String) mappingContext.get("AuthenticationInfoList.[0].Authentication.EmployeeID");

        CtripContext sctx = CtripContext.getInstance(false, Supplier.TRIPBIZ.getValue());
        // When multiple company ids are configured, the setting is chosen per company, derived
        // from the user's primary department; otherwise one default TripBiz setting applies to
        // every user.
        if (sctx.isMultiCompanyId()) {
            DynamicObject org = returnPartOrg(ctx);
            if (org == null) {
                // 没有主任职信息，返回空串
                return "";
            }
            // Example: department 100, field appkey and trace t1 are cached under subkey
            // "100appkeyt1", so later calls in the same request for that department and field
            // reuse the first computed value.
            Long deptId = ErCommonUtils.getPk(org.get("dpt"));
            // 按照部门取
            // 部门Id+字段+traceId做key
            return ActionLocalCache.get().get(
                    "kd.fi.er.business.trip.v2.plugin.ctrip.CtripPlugin.returnValueBySetting"
                            + ".deptId", deptId + field + RequestContext.get().getTraceId(), () -> {
                        Long accountOrgId = CoreBaseBillServiceHelper.getAccountOrgId(deptId);
                        Long companyId = CoreBaseBillServiceHelper.initCompanyByDept(deptId);

                        logger.info("当前组织ID{},费用承担公司ID:{},申请人公司ID:{}", deptId, accountOrgId, companyId);

                        Map<String, String> corpMap = null;
                        // An accountUphold of company selects the applicant's company from
                        // initCompanyByDept; any other value selects the accounting org from
                        // getAccountOrgId.
                        boolean isCompanyMode =
                                "company".equals(sctx.getAccountUphold());

                        if (isCompanyMode) {
                            // 公司制，取申请人所属公司的配置
                            corpMap = (Map) sctx.getCorpSettingMap().get(companyId);
                        }
                        else {
                            // 非公司制，取费用承担公司的配置
                            corpMap = (Map) sctx.getCorpSettingMap().get(accountOrgId);
                        }
                        // 未配置时取默认商旅服务信息
                        if (corpMap == null) {
                            corpMap = TripCommonUtil.getTripServiceInfo("TripBiz");
                        }

                        // Both the per-company and the default lookup may yield no map, in which
                        // case an empty string is returned rather than null.
                        return corpMap == null ? "" : corpMap.get(field);
                    });
        }
        else {
            // 默认方案
            // 员工Id+traceId做key
            Object o = ActionLocalCache.get().get(
                    "kd.fi.er.business.trip.v2.plugin.ctrip.CtripPlugin.returnValueBySetting",
                    employeeId + RequestContext.get().getTraceId(), () -> TripCommonUtil.getTripServiceInfo("TripBiz"));
            // The cached default service info is used only if it is a Map; any other value yields
            // an empty string.
            if (o instanceof Map) {
                Map<String, Object> corpMap = (Map<String, Object>) o;
                return corpMap.get(field);
            }
            return "";
        }
    }

    /**
     * 获取主任职
     * @param ctx
     * @return
     */
    private static DynamicObject returnPartOrg(Map<String, Object> ctx) {
        // Here bill is the user record, and the rows of its entryentity are that user's posts.
        DynamicObject user = (DynamicObject) ctx.get("bill");
        DynamicObjectCollection orgEntry = user.getDynamicObjectCollection("entryentity");
        // Rows with ispartjob false are non-part-time posts, and the first such row in entry order
        // is treated as primary. Null is returned when every row is part-time or the entry is
        // empty.
        List<DynamicObject> orgList = orgEntry.stream().filter(obj -> !obj.getBoolean("ispartjob"))
                .collect(Collectors.toList());
        if (orgList.isEmpty()) {
            return null;
        }
        return orgList.get(0);
    }

    /**
     * 两位国家代码
     * 注意： 两位国家代码在bd_country存储的字段为twocountrycode
     *
     * @param context
     * @return
     */
    public Object getTwoCountryCode(Map<String, Object> context, TripSyncLogParam logParam) {
        // billValue holds a bd_country id; when it is null, an empty string is returned without
        // any query.
        if (context.get("billValue") == null) {
            return "";
        }
        String field = context.get("billValue").toString();
        // The key combines the method name with the id, and the subkey adds the trace id, so
        // repeated lookups of the same country in one request reuse the first query.
        return ActionLocalCache.get().get(
                "kd.fi.er.business.trip.v2.plugin.tripbiz.TripBizPlugin.getTwoCountryCode" + field,
                field + RequestContext.get().getTraceId(), () -> {
                    // An empty id queries id 0, and a non-numeric value makes parseLong throw
                    // NumberFormatException.
                    Long id = StringUtils.isEmpty(field) ? 0L : Long.parseLong(field);
                    DynamicObject dynamicObject = QueryServiceHelper.queryOne("bd_country", "twocountrycode", new QFilter[]{new QFilter("id", "=", id)});
                    return dynamicObject == null ? "" : dynamicObject.getString("twocountrycode");
                });
    }

    /**
     *  通知语言
     *  注意： 按两位国家代码映射，其余默认en-US
     * @param context
     * @return
     */
    public Object getNoticeLanguage(Map<String, Object> context, TripSyncLogParam logParam) {
        Object twoCountryCode = this.getTwoCountryCode(context, logParam);
        // Example: a country whose twocountrycode is JP yields ja-JP, while an empty code or any
        // unlisted code such as DE falls through to en-US.
        switch (twoCountryCode.toString()) {
            case "CN": return "zh-CN";
            case "HK": return "zh-HK";
            case "US": return "en-US";
            case "JP": return "ja-JP";
            default: return "en-US";
        }
    }


    /**
     * 部门名称：作为员工的主部门层级，同员工主部门
     * @param context
     * @return
     */
    public Object getDept1(Map<String, Object> context, TripSyncLogParam logParam) {
        // Uses the same primary-post rule as returnPartOrg; a user without a primary post gets an
        // empty department name.
        DynamicObject org = returnPartOrg(context);
        if (org == null) {
            return "";
        }
        return org.getDynamicObject("dpt").getString("name");
    }

    /**
     *  直属上级工号，设定：0不同步/1同步
     * @param context
     * @return
     */
    public Object getSuperiorEID(Map<String, Object> context, TripSyncLogParam logParam) {
        // trip_Superior is read with a default of 0 and allowed values 0 and 1; at 0 the field is
        // returned as null, so no superior is sent.
        int intValue = TripSyncConfigUtil.getIntValue("trip_Superior", 0, Arrays.asList(0, 1));
        return intValue == 0 ? null : UserPlugin.getSuperior((DynamicObject)context.get("bill"));
    }

    /**
     * 独立子账号名称
     * @param context
     * @return
     */
    public Object getSubAccountName(Map<String, Object> context, TripSyncLogParam logParam) {
        // The bill's primary key is used as the id for er_corpusersubaccount, so the sub-account
        // record shares the user's id.
        Long userId = ErCommonUtils.getPk(context.get("bill"));
        DynamicObject user = BusinessDataServiceHelper.loadSingle("er_corpusersubaccount",
                "id, tripbizsubaccountname",
                new QFilter[]{new QFilter("id", "=", userId)});
        return user == null ? "" : user.getString("tripbizsubaccountname");
    }

    /**
     *  员工职级
     * @param context
     * @return
     */
    public Object getPositionLevelName(Map<String, Object> context, TripSyncLogParam logParam) {
        UserPlugin userPlugin = UserPlugin.getInstance();
        // syncsetting tells UserPlugin which rank setting to apply, and the key stays in the
        // caller's context map after the call.
        context.put("syncsetting", "TripBiz_personnel_rank");
        return userPlugin.getPositionLevelName(context, logParam);
    }

    /**
     * Requests a ticket through the TripBiz_Ticket mapping, passing the caller's params.fieldmap
     * as parentFieldMap, and returns the Ticket string of the first data element.
     */
    public Object getTicket(Map<String, Object> param, TripSyncLogParam tripSyncLogParam) {


        Map<String, Object> params = (Map<String, Object>) param.get("params");
        Map<String, Object> paramsMap = new HashMap<>();
        paramsMap.put("parentFieldMap", params.get("fieldmap"));
        Object list = TripCommonUtil.invoke(Supplier.TRIPBIZ.getValue(), null,
                null, "TripBiz_Ticket",
                paramsMap);




        // A non-list result marks the log as failed (status B) and returns null, which separates a
        // failure from an empty ticket.
        if (!(list instanceof List)) {
            logger.info("商旅集成,接口,方案返回数据异常");
            tripSyncLogParam.setMessage(ResManager.loadKDString("商旅字段映射按编码TripBiz_ticket获取异常。","TripBizTripFieldMapping_0", "fi-er-business",new Object[0]));
            tripSyncLogParam.setStatus("B");
            return null;
        }

        List<Map<String, Object>> ls = (List<Map<String, Object>>)list;

        // Only the first result is examined (an empty list has none), and a missing success entry
        // counts as false.
        Map<String, Object> result = ls.isEmpty() ? null : ls.get(0);
        if (null != result && (boolean)result.getOrDefault("success", Boolean.FALSE)) {
            Object success = result.get("success");
            Object data = result.get("data");


            if (success instanceof Boolean && null != data) {

                // data is round-tripped through JSON text so that it is parsed as a JSONArray;
                // only its first object is read.
                JSONArray jsona = JSON.parseArray(JSON.toJSONString(data));
                JSONObject json = jsona.getJSONObject(0);
                // A blank ticket is logged and returned as an empty string, without marking the
                // log parameter as failed.
                if (null == json.getString("Ticket") || json.getString("Ticket").isEmpty()) {
                    logger.info("商旅字段映射按编码TripBiz_ticket获取异常");
                    return "";
                } else {
                    return json.getString("Ticket");
                }
            } else {
                tripSyncLogParam.setMessage(ResManager.loadKDString("商旅字段映射按编码TripBiz_ticket获取异常。","TripBizTripFieldMapping_0", "fi-er-business",new Object[0]));
                tripSyncLogParam.setStatus("B");
                return null;
            }
        } else {
            tripSyncLogParam.setMessage(ResManager.loadKDString("商旅字段映射按编码TripBiz_ticket获取异常。","TripBizTripFieldMapping_0", "fi-er-business",new Object[0]));
            tripSyncLogParam.setStatus("B");
            return null;

        }



    }
}
