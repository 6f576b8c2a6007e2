/*
 * Supplies values that Ctrip field mappings ask for during sync: a status flag, a SHA-1 budget
 * check sign, and account settings such as appkey, appsecurity and orationid. When the Ctrip
 * context has multi-company accounts enabled, the setting methods find an organisation id from the
 * bill, its parent bill, the current user or the order parameters, then read that id's entry in
 * the context's corp setting map. When multi-company is off, or no entry is found, they return a
 * fallback value taken from the bill or from BizInfoPlugin. The context is built once per request
 * and shared through ActionLocalCache, and one instance of the class is shared through a holder
 * class.
 */
package kd.fi.er.business.trip.v2.plugin.ctrip;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.er.business.servicehelper.CommonServiceHelper;
import kd.fi.er.business.servicehelper.CoreBaseBillServiceHelper;
import kd.fi.er.business.trip.exception.TripSyncLogParam;
import kd.fi.er.business.trip.supplier.Supplier;
import kd.fi.er.business.trip.supplier.ctrip.context.CtripContext;
import kd.fi.er.business.trip.util.TripCommonUtil;
import kd.fi.er.business.trip.v2.plugin.BizInfoPlugin;
import kd.fi.er.business.utils.ActionLocalCache;
import kd.fi.er.business.utils.ErCommonUtils;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * 携程 插件
 */
public class CtripPlugin {

    private static final Log logger = LogFactory.getLog(CtripPlugin.class);
    /**
     * Key under which returnContext stores the CtripContext in the per-request ActionLocalCache;
     * the key does not include the service code, so one context serves every call in the request.
     */
    private static final String SETTING_CACHE = "kd.fi.er.business.trip.v2.plugin.ctrip.CtripPlugin.Ctrip.Setting";

    // 内部类单例方式
    private static class loadClass {
        /**
         * Created when the holder class is first loaded, that is on the first getInstance call,
         * which the JVM does once and thread-safely.
         */
        private static CtripPlugin service = new CtripPlugin();
    }

    public static CtripPlugin getInstance() {
        return loadClass.service;
    }

    /**
     * Reads "status" from the nested "params" map and gives "1" when that map or the key is
     * missing; logParam is not used.
     */
    public Object getStatusByParams(Map<String, Object> params, TripSyncLogParam logParam) {
        Map<String, Object> param = (Map) params.get("params");
        if (null == param) {
            return "1";
        }
        return param.getOrDefault("status", "1");
    }

    /**
     * 创建预算校验sign
     *
     * @param params
     * @param logParam
     * @return
     */
    public Object createBudgetSign(Map<String, Object> params, TripSyncLogParam logParam) {
        // Without Ctrip service settings there is no secret to sign with, so null is returned.
        Map<String, String> tripSettings = TripCommonUtil.getTripServiceInfo(Supplier.XIECHENG.name());
        if (tripSettings == null) {
            return null;
        }
        String appSecurity = tripSettings.get("appsecurity");
        DynamicObject bill = (DynamicObject) params.get("bill");
        //单据编号
        String billNo = bill.getString("billno");
        //审批金额
        BigDecimal amount = bill.getBigDecimal("approveamount");
        // Replaces any zero such as 0.00 with BigDecimal.ZERO so the text joined into the sign is
        // "0" rather than "0.00"; non-zero amounts keep their scale.
        if (amount.compareTo(BigDecimal.ZERO) == 0) {
            amount = BigDecimal.ZERO;
        }
        //产品线
        String fixValue = "543";
        // A product line code found in the context under the key BudgetInfoList.[0].Products
        // overrides the default.
        if (params.containsKey("context")) {
            Map<String, Object> context = (Map<String, Object>) params.get("context");
            fixValue = context.getOrDefault("BudgetInfoList.[0].Products", fixValue).toString();
        }
        // The sign is the SHA-1 hex of the bill number, the product line and the amount, followed
        // by the SHA-1 hex of the app secret; for bill B001, product line P and amount 0, the
        // hashed text is "B001P0" plus that hex.
        String plainText = billNo + fixValue + amount + DigestUtils.sha1Hex(appSecurity);
        String sign = DigestUtils.sha1Hex(plainText);
        return sign;
    }

    /**
     * 按携程账户配置返回单据字段对应的值（如 AppKey 或 AppSecurity）
     * 未启用多公司或单据无结算账户维护实体时返回单据上的字段值
     *
     * @param params 单据信息 解析业务json所需要的业务字段名 参数信息
     * @return
     */
    public Object returnAppKeyOrAppSecurityBySetting(Map<String, Object> params, TripSyncLogParam logParam) {
        // The value on the bill itself is the fallback, returned at every point where no account
        // setting applies.
        String billField = params.get("billfield").toString();
        Map<String, Object> paramsCtx = (Map<String, Object>) params.get("params");
        DynamicObject bill = (DynamicObject) params.get("bill");
        String fallbackValue = bill.getString(billField);
        if (null == paramsCtx) {
            return fallbackValue;
        }
        DynamicObject fieldmap = (DynamicObject) paramsCtx.get("fieldmap");
        // The mapping's server number is passed as the apikey, but returnContext reuses any
        // context already cached in this request.
        CtripContext ctx = returnContext(fieldmap.getDynamicObject("server").getString("number"));
        if (!ctx.isMultiCompanyId()) {
            return fallbackValue;
        }
        // The multi-company lookup only goes on when the bill has rows in accountupholdentity.
        DynamicObjectCollection accountupholdentitys = bill.getDynamicObjectCollection("accountupholdentity");
        if (accountupholdentitys == null || accountupholdentitys.isEmpty()) {
            return fallbackValue;
        }
        DynamicObject parentFiledMapping = (DynamicObject) paramsCtx.get("parentFieldMap");
        DynamicObject parent = (DynamicObject) paramsCtx.get("parentBills");
        // The function of the parent field mapping names the bill type, and that type decides how
        // the organisation is found.
        DynamicObject function = parentFiledMapping.getDynamicObject("function");
        if (function == null) {
            return fallbackValue;
        }
        List<String> orderField = Arrays.asList("er_planecheckingbill", "er_planebill", "er_hotelcheckingbill", "er_hotelbill",
                "er_traincheckingbill", "er_trainbill");
        // Order bills find their company from corpId or orationId in the parameters rather than
        // from a parent bill.
        if (orderField.contains(function.getString("number"))) {
            return returnOrderSetting(billField, paramsCtx, ctx, fallbackValue);
        }
        return returnSettingValue(function, parent, ctx, billField, fallbackValue);
    }

    /**
     * 按服务编码获取携程上下文，在当前请求内缓存
     *
     * @param apikey 服务编码
     * @return
     */
    private static CtripContext returnContext(String apikey) {
        ActionLocalCache actionCache = ActionLocalCache.get();
        Object cache = actionCache.get(SETTING_CACHE);
        CtripContext ctx;
        // The first call in a request builds the context with the given apikey and caches it;
        // later calls get that same object.
        if (cache == null) {
            ctx = CtripContext.getInstance(true, apikey);
            actionCache.put(SETTING_CACHE, ctx);
        } else {
            ctx = (CtripContext) cache;
        }
        return ctx;
    }

    /**
     * 返回配置中需要的字段值
     *
     * @param function
     * @param parent
     * @param ctx
     * @param billfield 业务字段名称
     * @return
     */
    private static String returnSettingValue(DynamicObject function, DynamicObject parent, CtripContext ctx, String billfield,
                                             String fallbackValue) {
        // Travel request bills take either the company or the cost company of the parent bill,
        // depending on whether the account upholding mode is "company"; each of these may be
        // stored as an id or as a referenced object.
        if ("er_tripreqbill".equals(function.getString("number"))
                || "er_tripreqbill_inter".equals(function.getString("number"))) {
            Long costcompanyid = null;
            Long companyid = null;
            Object costcompanyObj = parent.get("costcompany");
            if (costcompanyObj instanceof Long){
                costcompanyid = (Long)costcompanyObj;
            } else if (costcompanyObj instanceof DynamicObject){
                costcompanyid = ErCommonUtils.getPk(costcompanyObj);
            }
            Object companyObj = parent.get("company");
            if (companyObj instanceof Long){
                companyid = (Long)companyObj;
            } else if (companyObj instanceof DynamicObject){
                companyid = ErCommonUtils.getPk(companyObj);
            }
            boolean account = "company".equals(ctx.getAccountUphold());
            // A missing id, or an id with no settings entry, leads to the fallback; an entry that
            // lacks billfield yields null.
            Map<String, String> map = ctx.getCorpSettingMap().get(account ? companyid : costcompanyid);
            if (map == null){
                return fallbackValue;
            }
            return map.get(billfield);
        } else if ("er_checkingbill".equals(function.getString("number"))) {
            Object settlemain = parent.get("settlemain");
            Long id = null;
            if (settlemain instanceof Long){
                id = (Long) settlemain;
            } else if (settlemain instanceof DynamicObject){
                id = ErCommonUtils.getPk(settlemain);
            }
            Map<String, String> map = ctx.getCorpSettingMap().get(id);
            if (map == null){
                return fallbackValue;
            }
            return map.get(billfield);
        } else if ("er_trip_vehicle_setting".equals(function.getString("number"))) {
            long currUserId = RequestContext.get().getCurrUserId();
            String accountUphold = ctx.getAccountUphold();
            boolean account = "company".equals(accountUphold);
            Map<String, Object> userMap = CommonServiceHelper.getUserMap(Long.valueOf(currUserId));
            Long orgId = ErCommonUtils.getPk(userMap.get("org"));
            Long accountOrgId = account ? CommonServiceHelper.getCompanyIdByUserId(Long.valueOf(currUserId)) : CoreBaseBillServiceHelper.getAccountOrgId(orgId);
            Map<String, String> map = ctx.getCorpSettingMap().get(accountOrgId);
            if (map == null){
                return fallbackValue;
            }
            return map.get(billfield);
        } else if ("bos_user".equals(function.getString("number"))) {
            DynamicObjectCollection dpts = parent.getDynamicObjectCollection("entryentity");
            if (dpts == null || dpts.isEmpty()){
                return fallbackValue;
            }
            boolean anyMatch = dpts.stream().anyMatch(f -> !f.getBoolean("ispartjob"));
            if (!anyMatch){
                return fallbackValue;
            }
            DynamicObject dptObj = dpts.stream().filter(f -> !f.getBoolean("ispartjob")).findFirst().get();
            DynamicObject dptDy = dptObj.getDynamicObject("dpt");
            if (dptDy == null){
                return fallbackValue;
            }
            long dptid = dptDy.getLong("id");
            // The lookup is passed to ActionLocalCache keyed by the department id and by the
            // request trace id plus that id; the supplier resolves the department's company or
            // account org by mode.
            Map<String, String> map = (Map<String, String>) ActionLocalCache.get().get(String.valueOf(dptid), RequestContext.get().getTraceId() + dptid, () -> {
                Long accountOrgId = CoreBaseBillServiceHelper.getAccountOrgId(Long.valueOf(dptid));
                String accountUphold = ctx.getAccountUphold();
                boolean account = "company".equals(accountUphold);
                Long apportionTo = account ? CoreBaseBillServiceHelper.initCompanyByDept(Long.valueOf(dptid)) : accountOrgId;
                return ctx.getCorpSettingMap().get(apportionTo);
            });
            if (map == null){
                return fallbackValue;
            }
            return map.get(billfield);
        }
        // Any other bill type gets the fallback.
        return fallbackValue;
    }

    /**
     * 返回账户所需的appkey
     *
     * @param params
     * @param logParam
     * @return
     */
    public Object returnAppKeyBySetting(Map<String, Object> params, TripSyncLogParam logParam) {
        return getSettingValue(params, logParam, "appkey");
    }

    /**
     * 返回账户所需的appsecurity
     *
     * @param params
     * @param logParam
     * @return
     */
    public Object returnAppSecurityBySetting(Map<String, Object> params, TripSyncLogParam logParam) {
        return getSettingValue(params, logParam, "appsecurity");
    }

    /**
     * Same lookup as the appkey and appsecurity methods, but for the orationid setting.
     */
    public Object returnOrationIdBySetting(Map<String, Object> params, TripSyncLogParam logParam) {
        return getSettingValue(params, logParam, "orationid");
    }

    /**
     * 根据指定单据信息获取账户配置值
     *
     * @param params   单据信息
     * @param logParam
     * @param field    对应携程账户配置信息字段
     * @return
     */
    private static Object getSettingValue(Map<String, Object> params, TripSyncLogParam logParam, String field) {
        Map<String, Object> paramsCtx = (Map<String, Object>) params.get("params");
        BizInfoPlugin bizInfo = new BizInfoPlugin();
        // The fallback comes from BizInfoPlugin for the matching field and stays "" for any other
        // field name.
        Object fallbackValue = "";
        if ("appkey".equalsIgnoreCase(field)) {
            fallbackValue = bizInfo.getAppKey(params, logParam);
        } else if ("appsecurity".equalsIgnoreCase(field)) {
            fallbackValue = bizInfo.getAppsecurity(params, logParam);
        } else if ("orationid".equalsIgnoreCase(field)) {
            fallbackValue = bizInfo.getOrationid(params, logParam);
        }
        if (null == paramsCtx) {
            return fallbackValue;
        }
        DynamicObject fieldmap = (DynamicObject) paramsCtx.get("fieldmap");
        CtripContext ctx = returnContext(fieldmap.getDynamicObject("server").getString("number"));
        DynamicObject parent = (DynamicObject) params.get("bill");
        if (!ctx.isMultiCompanyId()) {
            return fallbackValue;
        }
        // 字段映射对应的单据
        DynamicObject function = fieldmap.getDynamicObject("function");
        // A checking bill reached without a bill is looked up by billnum, loading only settlemain,
        // which is all returnSettingValue reads for that type.
        if ("er_checkingbill".equals(function.getString("number")) && parent == null) {
            parent = QueryServiceHelper.queryOne("er_checkingbill", "settlemain", new QFilter[]{new QFilter("billnum", "=", paramsCtx.get("billnum"))});
        }
        List<String> orderField = Arrays.asList("er_planecheckingbill", "er_planebill", "er_hotelcheckingbill", "er_hotelbill",
                "er_traincheckingbill", "er_trainbill");
        if (orderField.contains(function.getString("number"))) {
            return returnOrderSetting(field, paramsCtx, ctx, fallbackValue);
        }
        // A null fallback becomes "" because returnSettingValue takes a String.
        return returnSettingValue(function, parent, ctx, field, fallbackValue == null ? "" : fallbackValue.toString());
    }

    /**
     * 订单单据按 corpId 或 orationId 定位公司并返回其配置值
     *
     * @param billfield 单据字段
     * @param param     参数
     * @param ctx       ctrip setting
     * @return
     */
    private static Object returnOrderSetting(String billfield, Map<String, Object> param, CtripContext ctx, Object fallbackValue) {
        // orgid stays null when neither key is present or when no account's orationid matches.
        Long orgid = null;
        boolean containsKey = param.containsKey("orationId");
        // corpId is read as a numeric string; a value that is not a number makes Long.parseLong
        // throw NumberFormatException.
        if (param.containsKey("corpId")) {
            orgid = Long.parseLong((String) param.get("corpId"));
        } else if (containsKey) {
            Map<Long, Map<String, String>> settingMap = ctx.getCorpSettingMap();
            String apiKey = (String) param.get("orationId");
            // Scans the accounts for one whose orationid equals the given value and takes its
            // organisation id; the first match wins.
            for (Map.Entry<Long, Map<String, String>> longMapEntry : settingMap.entrySet()) {
                Map<String, String> value = longMapEntry.getValue();
                String orationid = value.get("orationid");
                if (orationid == null || !orationid.equals(apiKey)) {
                    continue;
                }
                orgid = longMapEntry.getKey();
                break;
            }
        }
        if (ctx.isMultiCompanyId()) {
            Map<Long, Map<String, String>> settingMap = ctx.getCorpSettingMap();
            Map<String, String> map = settingMap.get(orgid);
            if (map == null){
                return fallbackValue;
            }
            return map.get(billfield);
        }
        return fallbackValue;
    }


}
