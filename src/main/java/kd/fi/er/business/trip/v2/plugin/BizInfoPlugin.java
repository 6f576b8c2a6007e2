/*
 * Reads settings from the business connection record (entity er_biz_info) tied to the current
 * trip-sync field mapping, and returns single values or small maps to the mapping callers. Every
 * getter takes the shared map, whose "params" entry holds the "fieldmap" object. getServer loads
 * the connection record once per trace index and keeps it in ActionLocalCache, so later getters in
 * the same action reuse it. Company credentials are cached the same way per connection number,
 * keyed by accounting org, or by a -100L key when the connection is not multi-company. Callers use
 * the single instance returned by getInstance.
 */
package kd.fi.er.business.trip.v2.plugin;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.fi.er.business.servicehelper.CoreBaseBillServiceHelper;
import kd.fi.er.business.trip.exception.TripSyncLogParam;
import kd.fi.er.business.trip.util.TripCommonUtil;
import kd.fi.er.business.trip.v2.utils.TripCurrencySettingUtils;
import kd.fi.er.business.utils.ActionLocalCache;
import kd.fi.er.business.utils.ErCommonUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * 获取业务对接信息的相关数据
 */
public class BizInfoPlugin {
    private static final Log logger = LogFactory.getLog(BizInfoPlugin.class);

    /**
     * Cache region name under which getServer stores the loaded connection record, keyed by the
     * trace index from TripCommonUtil.
     */
    public static final String SERVER_DYNAMIC_OBJECT_MAP = BizInfoPlugin.class.getName() + ".SERVER_DYNAMIC_OBJECT_MAP";

    /**
     * Cache region name for getCompanyInfo; each entry is a HashMap from accounting org id to
     * company info, with one entry per connection number.
     */
    public static final String SERVER_COMPANY_INFO_MAP = BizInfoPlugin.class.getName() + ".SERVER_COMPANY_INFO_MAP";

    /**
     * Returns the one shared instance; the holder class below is initialized only on the first
     * call, so the instance is created lazily and, by the JVM class-init rules, only once.
     */
    public static BizInfoPlugin getInstance() {
        return loadClass.service;
    }


    private static class loadClass {
        private static BizInfoPlugin service = new BizInfoPlugin();
    }

    /**
     * 方法描述：获取 id (直接映射，不需要赋值)
     *
     * @param map
     * @param tripSyncLogParam
     * @return
     */
    public Object getId(Map<String, Object> map, TripSyncLogParam tripSyncLogParam) {
        DynamicObject server = this.getServer(map, tripSyncLogParam);
        // Returns an empty string rather than null when the field mapping has no connection; the
        // other string getters below follow the same rule.
        return server == null ? "" : server.getString("id");
    }


    /**
     * 方法描述：获取appkey
     *
     * @param map
     * @param tripSyncLogParam
     * @return
     */
    public Object getAppKey(Map<String, Object> map, TripSyncLogParam tripSyncLogParam) {
        DynamicObject server = this.getServer(map, tripSyncLogParam);
        return server == null ? "" : server.getString("appkey");
    }


    public DynamicObject getServer(Map<String, Object> map, TripSyncLogParam tripSyncLogParam) {
        // Calls that produce the same trace index share one cached lookup.
        String index = TripCommonUtil.getTraceidIndex(map, tripSyncLogParam);


        // The supplier lambda runs only on a cache miss. It reads params.fieldmap.server and, if
        // that is present, reloads the record by id through loadSingleFromCache; otherwise it
        // returns null.
        return (DynamicObject) ActionLocalCache.get().get(SERVER_DYNAMIC_OBJECT_MAP, index, () -> {
            Object paramsob = map.get("params");
            Map<String, Object> params = (Map<String, Object>) paramsob;
            DynamicObject fieldmapping = (DynamicObject) params.get("fieldmap");
            DynamicObject server = fieldmapping.getDynamicObject("server");
            if (null == server) {
                return null;
            }
            server = BusinessDataServiceHelper.loadSingleFromCache(server.getLong("id"), "er_biz_info");
            return server;
        });
    }

    /**
     * 方法描述：获取 租户id，具体一个es环中的一个租户
     *
     * @param map
     * @param tripSyncLogParam
     * @return
     */
    public Object getTenantid(Map<String, Object> map, TripSyncLogParam tripSyncLogParam) {
        // Ignores both arguments; the value comes from the current RequestContext.
        return RequestContext.get().getTenantId();
    }


    /**
     * 方法描述：获取accountid 集团ID
     *
     * @param map
     * @param tripSyncLogParam
     * @return
     */
    public Object getAccountid(Map<String, Object> map, TripSyncLogParam tripSyncLogParam) {
        return RequestContext.get().getAccountId();
    }

    /**
     * 方法描述：appsecurity 签名
     *
     * @param map
     * @param tripSyncLogParam
     * @return
     */
    public Object getAppsecurity(Map<String, Object> map, TripSyncLogParam tripSyncLogParam) {
        DynamicObject server = this.getServer(map, tripSyncLogParam);
        return server == null ? "" : server.getString("appsecurity");
    }


    /**
     * 方法描述：orationid(企业的机构id)
     *
     * @param map
     * @param tripSyncLogParam
     * @return
     */
    public Object getOrationid(Map<String, Object> map, TripSyncLogParam tripSyncLogParam) {
        DynamicObject server = this.getServer(map, tripSyncLogParam);
        return server == null ? "" : server.getString("orationid");
    }


    /**
     * 方法描述：保留字段1
     *
     * @param map
     * @param tripSyncLogParam
     * @return
     */
    public Object getReservedfield1(Map<String, Object> map, TripSyncLogParam tripSyncLogParam) {
        DynamicObject server = this.getServer(map, tripSyncLogParam);
        return server == null ? "" : server.getString("reservedfield1");
    }


    /**
     * 方法描述：保留字段2
     *
     * @param map
     * @param tripSyncLogParam
     * @return
     */
    public Object getReservedfield2(Map<String, Object> map, TripSyncLogParam tripSyncLogParam) {
        DynamicObject server = this.getServer(map, tripSyncLogParam);
        return server == null ? "" : server.getString("reservedfield2");
    }

    /**
     * 方法描述：保留字段3
     *
     * @param map
     * @param tripSyncLogParam
     * @return
     */
    public Object getReservedfield3(Map<String, Object> map, TripSyncLogParam tripSyncLogParam) {
        DynamicObject server = this.getServer(map, tripSyncLogParam);
        return server == null ? "" : server.getString("reservedfield3");
    }

    /**
     * 方法描述：保留字段4
     *
     * @param map
     * @param tripSyncLogParam
     * @return
     */
    public Object getReservedfield4(Map<String, Object> map, TripSyncLogParam tripSyncLogParam) {
        DynamicObject server = this.getServer(map, tripSyncLogParam);
        return server == null ? "" : server.getString("reservedfield4");
    }


    /**
     * 方法描述：保留字段5
     *
     * @param map
     * @param tripSyncLogParam
     * @return
     */
    public Object getReservedfield5(Map<String, Object> map, TripSyncLogParam tripSyncLogParam) {
        DynamicObject server = this.getServer(map, tripSyncLogParam);
        return server == null ? "" : server.getString("reservedfield5");
    }


    /**
     * 方法描述：对账币别，优化为先根据外部币别换算金蝶本位币，如果转换失败再获取业务对接默认
     *
     * @param map
     * @param tripSyncLogParam
     * @return
     */
    public Object getCheckingCurrency(Map<String, Object> map, TripSyncLogParam tripSyncLogParam) {

        // A non-empty incoming JSON value is treated as the external currency and is first
        // translated to a currency id through TripCurrencySettingUtils, using the connection
        // number.
        Object jsonValue = map.get("jsonvalue");
        if (jsonValue != null && StringUtils.isNotEmpty(jsonValue.toString()))
        {
            Map params = (Map) map.get("params");
            DynamicObject fieldMap = (DynamicObject) params.get("fieldmap");
            DynamicObject server = fieldMap.getDynamicObject("server");
            // The cache key joins the trace id, the connection number and the JSON value, so each
            // distinct currency is looked up once per trace; for example, trace "t1", number "n1"
            // and value "USD" give the key "t1n1USD".
            Object currencyObj = server == null ? null : ActionLocalCache.get().get(BizInfoPlugin.class.getName() +  ".getCheckingCurrency", RequestContext.get().getTraceId() + server.getString("number") + jsonValue , () -> {
                return TripCurrencySettingUtils.getCurrencyId(jsonValue.toString() , server.getString("number"));
            });
            if(currencyObj != null){
                return currencyObj;
            }
        }

        // Falls back to the connection's checkingcurrency field when there is no JSON value or the
        // lookup returned null; a missing connection and an empty field both return 1L.
        DynamicObject server = this.getServer(map, tripSyncLogParam);
        if (server == null) {
            return 1l;
        }
        Long checkingcurrency = ErCommonUtils.getPk(server.get("checkingcurrency"));
        if (null == checkingcurrency) {
            return 1l;
        }
        return checkingcurrency;

    }

    /**
     * 方法描述：成本中心设置方式
     *
     * @param map
     * @param tripSyncLogParam
     * @return
     */
    public Object getSetcostorg(Map<String, Object> map, TripSyncLogParam tripSyncLogParam) {
        DynamicObject server = this.getServer(map, tripSyncLogParam);
        return server == null ? "" : server.getString("setcostorg");
    }

    /**
     * 方法描述：同步结算单据同步方式
     *
     * @param map
     * @param tripSyncLogParam
     * @return
     */
    public Object getSyncreqbillsettleorg(Map<String, Object> map, TripSyncLogParam tripSyncLogParam) {
        DynamicObject server = this.getServer(map, tripSyncLogParam);

        return server == null ? "" : server.getString("syncreqbillsettleorg");
    }

    /**
     * 方法描述：获取上次同步的时间戳
     *
     * @param map
     * @param tripSyncLogParam
     * @return
     */
    public Object getLastSyncOrgTime(Map<String, Object> map, TripSyncLogParam tripSyncLogParam) {
        DynamicObject server = this.getServer(map, tripSyncLogParam);
        // Returns the stored org sync date unchanged, unlike getLastSyncUserTime.
        Date lastsyncorgtamp = server.getDate("lastsyncorgtamp");

        return lastsyncorgtamp;
    }


    /**
     * Returns the lastsyncpeopletamp date moved back one calendar day. For example, 10:00 on day 2
     * of a month becomes 10:00 on day 1, and on the first of a month Calendar rolls back into the
     * previous month. This widens the next user sync window by one day.
     */
    public Object getLastSyncUserTime(Map<String, Object> map, TripSyncLogParam tripSyncLogParam) {
        DynamicObject server = this.getServer(map, tripSyncLogParam);
        Date lastsyncorgtamp = server.getDate("lastsyncpeopletamp");
        //返回上次同步时间的前一天
        Calendar cal = Calendar.getInstance();
        cal.setTime(lastsyncorgtamp);
        cal.add(Calendar.DAY_OF_MONTH, -1);
        return cal.getTime();
    }

    /**
     * 方法描述：获取同步单据的上次同步时间戳
     *
     * @param map
     * @param tripSyncLogParam
     * @return
     */
    public Object getLastSyncOrderTimeStamp(Map<String, Object> map, TripSyncLogParam tripSyncLogParam) {

        Map<String, Object> params = (Map<String, Object>) map.get("params");
        // An explicit beginDate in params overrides the stored stamp and is returned as is,
        // without conversion to a timestamp.
        if (null != params.get("beginDate")) {
            return params.get("beginDate");
        }

        DynamicObject server = this.getServer(map, tripSyncLogParam);
        String lastSyncOrderDateStr = server.getString("lastsyncorderbilltamp");
        // The stored value is read as a string and parsed with the pattern yyyy-MM-dd HH:mm:ss
        // into the timestamp string that TripCommonUtil produces.
        String lastSyncOrderDateTamp = TripCommonUtil.date2TimeStamp(lastSyncOrderDateStr, "yyyy-MM-dd HH:mm:ss");
        return lastSyncOrderDateTamp;

    }


    /**
     * 方法描述：是否保存多个机构
     *
     * @param map
     * @param tripSyncLogParam
     * @return
     */
    public Object getMultiCompanyId(Map<String, Object> map, TripSyncLogParam tripSyncLogParam) {
        DynamicObject server = this.getServer(map, tripSyncLogParam);
        return server.getBoolean("multicompanyid");
    }


    /**
     * companyId,signKey,staffCode,realName
     *
     * @param map
     * @param tripSyncLogParam
     * @param accountOrgId
     * @return
     */
    public Map<String, Object> getCompanyInfo(Map<String, Object> map, TripSyncLogParam tripSyncLogParam, Long accountOrgId) {
        // A found result always holds the keys companyId, signKey, staffCode and realName. An
        // unmatched org in multi-company mode gives an empty map, which the callers below read
        // with getOrDefault.
        Map<String, Object> companyInfoMap = new HashMap<>();
        DynamicObject server = this.getServer(map, tripSyncLogParam);
        String serverNumber = server.getString("number");
        // HashMap::new creates the per-connection map on first use; the same map is returned on
        // later calls, so the entries put below persist within the action cache scope.
        HashMap<Long, Map<String, Object>> cacheMap = (HashMap<Long, Map<String, Object>>) ActionLocalCache.get().get(SERVER_COMPANY_INFO_MAP, serverNumber, HashMap::new);
        //先查询，如果存在就直接返回
        boolean isMultiCompanyId = server.getBoolean("multicompanyid");
        if (isMultiCompanyId) {
            // A miss falls through to a scan of companyinfoentity, and only a found match is
            // cached, so an org with no match is scanned again on every call.
            if (null != cacheMap.get(accountOrgId)) {
                return cacheMap.get(accountOrgId);
            }
            //多主体,需要查询具体机构匹配的companyId和signKey
            DynamicObjectCollection companyinfoentity = server.getDynamicObjectCollection("companyinfoentity");
            for (DynamicObject entry : companyinfoentity) {
                DynamicObject accountorg = entry.getDynamicObject("accountorg");
                // Objects.equals compares the Long values by value rather than by reference.
                if (Objects.equals(ErCommonUtils.getPk(accountorg), accountOrgId)) {

                    companyInfoMap.put("companyId", entry.getString("companyid"));
                    companyInfoMap.put("signKey", entry.getString("signkey"));
                    companyInfoMap.put("staffCode", entry.getString("staffcode"));
                    companyInfoMap.put("realName", entry.getString("realname"));
                    cacheMap.put(accountOrgId, companyInfoMap);
                    return companyInfoMap;
                }
            }
            return new HashMap<>();
        } else {
            // Single-company mode ignores accountOrgId and builds the info from the connection
            // header fields, using reservedfield1 and reservedfield2 as staffCode and realName.
            if (null != cacheMap.get(-100L)) {
                return cacheMap.get(-100L);
            }
            companyInfoMap.put("companyId", server.getString("orationid"));
            companyInfoMap.put("signKey", server.getString("appsecurity"));
            companyInfoMap.put("staffCode", server.getString("reservedfield1"));
            companyInfoMap.put("realName", server.getString("reservedfield2"));
            //使用不存在的accountOrg作为key存入缓存。
            cacheMap.put(-100L, companyInfoMap);
            return companyInfoMap;
        }

    }

    /**
     * 方法描述：根据companyId获取核算组织，非多主体时返回根组织
     *
     * @param map
     * @param tripSyncLogParam
     * @return
     */
    public Object getAccountOrgByCompanyId(Map<String, Object> map, TripSyncLogParam tripSyncLogParam, String companyId) {
        // Returns 0L when there is no connection, when companyId is blank, or when no entry
        // matches; in single-company mode every companyId maps to the root org id.
        DynamicObject server = this.getServer(map, tripSyncLogParam);
        if (server == null) {
            logger.info("BizInfoPlugin.getAccountOrgByCompanyId  server为空");
            return 0l;
        }
        if (StringUtils.isBlank(companyId)) {
            logger.info("BizInfoPlugin.getAccountOrgByCompanyId  companyId为空");
            return 0l;
        }

        boolean isMultiCompanyId = server.getBoolean("multicompanyid");
        if (isMultiCompanyId) {

            DynamicObjectCollection companyInfoEntity = server.getDynamicObjectCollection("companyinfoentity");
            for (DynamicObject entry : companyInfoEntity) {

                // The first entry whose companyid equals the given companyId wins; later
                // duplicates in the collection are ignored.
                if (companyId.equals(entry.getString("companyid"))) {
                    return ErCommonUtils.getPk(entry.getDynamicObject("accountorg"));
                }
            }
            return 0l;
        } else {
            return OrgUnitServiceHelper.getRootOrgId();
        }

    }


    /**
     * 方法描述：获取 companyId通过 用户
     *
     * @param map
     * @param tripSyncLogParam
     * @return
     */
    public String getCompanyIdByUser(Map<String, Object> map, TripSyncLogParam tripSyncLogParam) {

        // Resolves the user's accounting org from their department and passes it to
        // getCompanyInfo; companyId comes back as "" when that returns an empty map.
        Long accountOrgId = this.getUserAccountOrgId(map, tripSyncLogParam);
        Map<String, Object> companyInfo = BizInfoPlugin.getInstance().getCompanyInfo(map, tripSyncLogParam, accountOrgId);
        return (String) companyInfo.getOrDefault("companyId", "");

    }

    /**
     * 方法描述：获取companyId通过实体单据的业务对接字段
     *
     * @param map
     * @param tripSyncLogParam
     * @return
     */
    public String getCompanyId(Map<String, Object> map, TripSyncLogParam tripSyncLogParam) {

        // Uses the org field of the bill as the accounting org; map must hold a DynamicObject
        // under bill.
        Map<String, Object> companyInfo = this.getCompanyInfo(map, tripSyncLogParam, ErCommonUtils.getPk(((DynamicObject) map.get("bill")).get("org")));
        return (String) companyInfo.getOrDefault("companyId", "");

    }

    /**
     * 方法描述：获取companyId通过实体单据的业务组织org
     *
     * @param map
     * @param tripSyncLogParam
     * @return
     */
    public String getCompanyIdByOrg(Map<String, Object> map, TripSyncLogParam tripSyncLogParam) {

        // Passes the pk of the bill object itself, not one of its fields, as the accounting org
        // id.
        Map<String, Object> companyInfo = this.getCompanyInfo(map, tripSyncLogParam, ErCommonUtils.getPk(map.get("bill")));
        return (String) companyInfo.getOrDefault("companyId", "");

    }

    /**
     * 方法描述：获取companyId通过实体单据的成本公司costcompany
     *
     * @param map
     * @param tripSyncLogParam
     * @return
     */
    public String getCompanyIdReq(Map<String, Object> map, TripSyncLogParam tripSyncLogParam) {

        // Same as getCompanyId but keyed by the bill's costcompany field.
        Map<String, Object> companyInfo = this.getCompanyInfo(map, tripSyncLogParam, ErCommonUtils.getPk(((DynamicObject) map.get("bill")).get("costcompany")));
        return (String) companyInfo.getOrDefault("companyId", "");
    }

    private Long getUserAccountOrgId(Map<String, Object> map, TripSyncLogParam tripSyncLogParam) {

        // Starts at 0L so that a missing user returns 0L; in that case the sync log is marked with
        // status B and an empty message.
        Long accountOrgId = 0l;
        DynamicObject user = getUser(map, tripSyncLogParam);
        if (user == null) {
            logger.info("ALiQiYeMaPlugin.getUserAccountOrgId user为空");
            tripSyncLogParam.setStatus("B");
            tripSyncLogParam.setMessage("");
            return accountOrgId;
        }
        Long dept = UserPlugin.getDept(user);
        // The department id from UserPlugin.getDept is mapped to its accounting org, with true
        // passed as the second argument to CoreBaseBillServiceHelper.
        accountOrgId = CoreBaseBillServiceHelper.getAccountOrgId(dept, true);
        return accountOrgId;

    }


    private DynamicObject getUser(Map<String, Object> map, TripSyncLogParam tripSyncLogParam) {
        Map params = (Map) map.get("params");
        DynamicObject fieldmap = (DynamicObject) params.get("fieldmap");
        // Chooses the user source from the number of the mapping's function object: the bill for
        // bos_user, billValue for er_tripreqbill, a lookup by id for er_tripsync_datamapping, and
        // the current user for er_triplogin, er_checkingbill and any other number.
        String function = ((DynamicObject) fieldmap.get("function")).getString("number");

        Object user;
        switch (function) {
            case "bos_user":
                //如果是获取用户，使用bill作为用户
                user = map.get("bill");
                break;
            case "er_tripreqbill":
                //差旅申请单使用billValue作为用户
                DynamicObject billValue = (DynamicObject) map.get("billValue");
                user = billValue;
                break;
            case "er_tripsync_datamapping":
                //根据用户id获取对应用户
                String userId = map.get("billValue").toString();
                user = UserPlugin.getInstance().getUserById(userId, map);
                break;
            case "er_triplogin":
            case "er_checkingbill":
            default:
                //获取当前用户
                user = UserPlugin.getInstance().getCurrentUser(map, tripSyncLogParam);
                break;
        }
        //二次检查，如果不是用户类型，直接返回空。
        if (!(user instanceof DynamicObject)) {
            // Any result that is not a DynamicObject, including null, marks the log with status B
            // and an empty message and returns null.
            logger.info("ALiQiYeMaPlugin.user为空，function：" + function);
            tripSyncLogParam.setStatus("B");
            tripSyncLogParam.setMessage("");
            return null;
        }
        return (DynamicObject) user;
    }


    /**
     * 获取账套最后一次同步时间戳
     *
     * @param map
     * @param tripSyncLogParam
     * @return
     */
    public Object getLastSyncAccountOrgTime(Map<String, Object> map, TripSyncLogParam tripSyncLogParam) {

        // Returns the raw lastsyncaccountorgtamp date, without the one-day shift used for users.
        DynamicObject server = this.getServer(map, tripSyncLogParam);
        return server.getDate("lastsyncaccountorgtamp");
    }


}
