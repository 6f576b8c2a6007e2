/*
 * Holds the Ctrip (XIECHENG) settings used for organization and user synchronization: batch size,
 * personal rank, superior rule, auto-open and grant flags, multi-company settings, and
 * per-department organization and company lookups. The private server constructor runs
 * buildCommonContext and then buildMultiCompanyContext, which read configuration and er_biz_info
 * rows. getInstance can keep the context as a JSON string in a cache keyed by tenant, account and
 * server. buildUserOrgInfo later fills the department maps from a set of users, and a concurrent
 * attribute map lets callers attach extra values during a run.
 */
package kd.fi.er.business.trip.supplier.ctrip.context;

import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.er.business.servicehelper.CoreBaseBillServiceHelper;
import kd.fi.er.business.trip.model.UserModel;
import kd.fi.er.business.trip.supplier.Supplier;
import kd.fi.er.business.trip.supplier.ctrip.systemexternal.CorpSync;
import kd.fi.er.business.trip.util.TripSyncConfigUtil;
import kd.fi.er.business.utils.TripUserGrantUtils;
import kd.fi.er.formplugin.web.tripboards.manager.CacheManager;

import org.apache.commons.lang.StringUtils;

public class CtripContext {
    /**
     * -------------------------------组织人员同步通用参数----------------------------------
     * 批量同步数量
     */
    private int syncBatch;
    /** 是否需要默认开通携程账户 */
    private boolean autoOpened;
    /** 个人账户级别 */
    private int personalRank;
    /** 自动设置携程上司 0: 使用携程主管->属上级, 1:不处理上级 */
    private int tripSuperior;// 1.不处理上级
    /** 是否同步 授权、费控 */
    private boolean syncGrant;
    /** 是否多公司版本 */
    private boolean multiCompanyId;
    /** 不适用该供应商的人员账户维护方式 */
    private String accountUphold;
    /** 企业级设置参数 */
    private Map<Long, Map<String, String>> corpSettingMap = new HashMap<>(16);


    /**
     * 部门 id----- 管理组织 id tuple<管理组织id 管理组织 info>
     */
    private Map<Long, Tuple<Long, Map<String, Object>>> deptIdAndOrgMap = new HashMap<>(16);
    /** 部门与所属公司之间的关系 */
    private Map<Long, Tuple<Long, DynamicObject>> deptIdAndCompanyMap = new HashMap<>(16);

    /**
     * Free-form attributes; ConcurrentHashMap rejects null keys and values, so put with a null
     * value throws NullPointerException instead of storing it.
     */
    private final Map<String, Object> attributes = new ConcurrentHashMap<>();

    public int getSyncBatch() {
        return syncBatch;
    }

    public void setSyncBatch(int syncBatch) {
        this.syncBatch = syncBatch;
    }

    public boolean isAutoOpened() {
        return autoOpened;
    }

    public void setAutoOpened(boolean autoOpened) {
        this.autoOpened = autoOpened;
    }

    public int getPersonalRank() {
        return personalRank;
    }

    public void setPersonalRank(int personalRank) {
        this.personalRank = personalRank;
    }

    public int getTripSuperior() {
        return tripSuperior;
    }

    public void setTripSuperior(int tripSuperior) {
        this.tripSuperior = tripSuperior;
    }

    public boolean isSyncGrant() {
        return syncGrant;
    }

    public void setSyncGrant(boolean syncGrant) {
        this.syncGrant = syncGrant;
    }

    public String getAccountUphold() {
        return accountUphold;
    }

    public void setAccountUphold(String accountUphold) {
        this.accountUphold = accountUphold;
    }

    public boolean isMultiCompanyId() {
        return multiCompanyId;
    }

    public void setMultiCompanyId(boolean multiCompanyId) {
        this.multiCompanyId = multiCompanyId;
    }

    public Map<Long, Tuple<Long, Map<String, Object>>> getDeptIdAndOrgMap() {
        return deptIdAndOrgMap;
    }

    public void setDeptIdAndOrgMap(Map<Long, Tuple<Long, Map<String, Object>>> deptIdAndOrgMap) {
        this.deptIdAndOrgMap = deptIdAndOrgMap;
    }

    public Map<Long, Tuple<Long, DynamicObject>> getDeptIdAndCompanyMap() {
        return deptIdAndCompanyMap;
    }

    public void setDeptIdAndCompanyMap(Map<Long, Tuple<Long, DynamicObject>> deptIdAndCompanyMap) {
        this.deptIdAndCompanyMap = deptIdAndCompanyMap;
    }

    public Map<Long, Map<String, String>> getCorpSettingMap() {
        return corpSettingMap;
    }

    public void setCorpSettingMap(Map<Long, Map<String, String>> corpSettingMap) {
        this.corpSettingMap = corpSettingMap;
    }

    public void put(String key, Object value) {
        attributes.put(key, value);
    }

    /**
     * The cast is unchecked and its type comes from the caller's target, so a mismatch shows up as
     * ClassCastException where the result is assigned, not here.
     */
    public <T> T get(String key) {
        return (T) attributes.get(key);
    }

    public <T> T getOrDefault(String key, T defaultValue) {
        return (T) attributes.getOrDefault(key, defaultValue);
    }

    public boolean containsKey(String key) {
        return attributes.containsKey(key);
    }

    /**
     * Reads the common settings: batch size defaults to 10, personal rank defaults to 2 with 1 to
     * 5 passed as accepted values, and the superior rule defaults to 0 with 0 and 1 accepted.
     */
    public void buildCommonContext() {
        // 1.同步批量
        syncBatch =
            TripSyncConfigUtil.getIntValue("trip_sync_org_user_size", 10);

        // 携程个人等级参数
        this.personalRank = TripSyncConfigUtil.getIntValue("ctrip_personnel_rank",
            2, Arrays.asList(1, 2, 3, 4, 5));

        // 上级处理规则 0:携程主管属上级,1:不处理上级
        this.tripSuperior = TripSyncConfigUtil.getIntValue("trip_Superior",
            0, Arrays.asList(0, 1));

        // -------------------------------组织人员同步通用参数----------------------------------
        // 3.默认开通携程账户
        DynamicObject serverData = QueryServiceHelper.queryOne("er_biz_info", "autoopened",
            new QFilter[] {new QFilter("number", "=", Supplier.XIECHENG.name())});
        // Assumes an er_biz_info row numbered XIECHENG exists; the queryOne result is used without
        // a null check, so a missing row raises NullPointerException here.
        this.autoOpened = serverData.getBoolean("autoopened");

        DynamicObjectCollection servers =
            TripUserGrantUtils.getServers(Supplier.XIECHENG.name());
        // Grant and cost-control sync is switched on exactly when at least one server is returned
        // for XIECHENG.
        this.syncGrant = CollectionUtils.isNotEmpty(servers);
    }

    /**
     * Loads multiCompanyId for the given server. accountUphold and corpSettingMap are filled only
     * when that flag is true and isQuerySetting is set; otherwise they keep their previous values.
     */
    public void buildMultiCompanyContext(boolean isQuerySetting, String server) {

        DynamicObject serverData = QueryServiceHelper.queryOne("er_biz_info", "accountuphold,multicompanyid",
                new QFilter[] {new QFilter("number", "=", server)});
        this.multiCompanyId = serverData.getBoolean("multicompanyid");
        if (this.multiCompanyId && isQuerySetting) {
            // 需要查询当前同步不适用该供应商的人员账户维护方式
            this.accountUphold = serverData.getString("accountuphold");
            // 查询设置信息
            Map<Long, List<DynamicObject>> multiCompanySettingMap = CorpSync.returnSettingsByMultiCompany(server);
            // Companies with a null or empty settings list are skipped. For the rest, only the
            // first setting is kept, turned into a plain Map through a JSON round trip, and an
            // entry already present for that company is not replaced.
            multiCompanySettingMap.forEach((companyId, settings) -> {
                if (settings == null || settings.isEmpty()) {
                    return;
                }
                corpSettingMap.computeIfAbsent(companyId, k -> {
                    DynamicObject next = settings.get(0);
                    String s = SerializationUtils.toJsonString(next);
                    return SerializationUtils.fromJsonString(s, Map.class);
                });
            });
        }
    }

    /**
     * Department ids that are blank or the literal "null" are skipped; any other non-numeric id
     * makes Long.parseLong throw NumberFormatException.
     */
    public void buildUserOrgInfo(Set<UserModel> set) {
        Map<Long, Long> map = new HashMap<>(16);
        for (UserModel user : set) {
            String deptId = user.getDeptId();
            // 获取部门信息
            if (!StringUtils.isBlank(deptId) && !"null".equals(deptId)) {
                long deptIdLong = Long.parseLong(deptId);

                Long orgId = CoreBaseBillServiceHelper.getAccountOrgId(deptIdLong);

                // A null or zero accounting organization adds no org entry, but the company lookup
                // below still runs for that department.
                if (orgId != null && orgId != 0) {
                    Map<String, Object> orgMap = OrgUnitServiceHelper.getCompanyByAdminOrg(orgId);
                    deptIdAndOrgMap.computeIfAbsent(deptIdLong, k -> Tuple.create(orgId, orgMap));
                }

                // 获取所属公司信息
                Long companyId = CoreBaseBillServiceHelper.initCompanyByDept(deptIdLong);
                // Users in the same department overwrite the same key with that department's
                // company id, so each department ends up with one entry.
                map.put(deptIdLong, companyId);
            }
        }
        // Loads all collected company ids in one cached bos_org query rather than one query per
        // department.
        Map<Object, DynamicObject> dataMap = BusinessDataServiceHelper.loadFromCache("bos_org",
                "id,name,number", new QFilter[]{ new QFilter("id", "in", map.values())});
        for (Map.Entry<Long, Long> entry : map.entrySet()) {
            Long deptId = entry.getKey();
            Long companyId = entry.getValue();
            // If no bos_org row matched the company id, the tuple holds that id with a null
            // DynamicObject. Entries left by earlier calls are kept.
            deptIdAndCompanyMap.computeIfAbsent(deptId, k -> Tuple.create(companyId, dataMap.get(companyId)));
        }

    }

    /**
     * 获取当前Context
     */
    public static CtripContext getInstance(boolean gainObject) {
        // A fresh context is built first, running all configuration queries, even when a cached
        // copy is used instead. When gainObject is false, this uncached instance is returned as
        // is.
        CtripContext context = new CtripContext(Supplier.XIECHENG.name());
        if(gainObject){
            // 创建context 并放到缓存中
            RequestContext requestContext = RequestContext.get();
            // 获取缓存
            String cache = CacheManager.getSimpleDataCache(requestContext.getTenantId() + "_" + requestContext.getAccountId() + "_" + Supplier.XIECHENG.name(), String.class);
            // A missing entry or the literal string "null" counts as a cache miss. The newly built
            // context is then serialized with fastjson and stored under
            // tenantId_accountId_XIECHENG.
            if (cache == null || "null".equals(cache)) {
                // 需要重新创建并刷入缓存
                CtripContext ctripContext = new CtripContext(Supplier.XIECHENG.name());
                CacheManager.putSimpleDataCache(requestContext.getTenantId() + "_" + requestContext.getAccountId() + "_" + Supplier.XIECHENG.name() ,
                    JSONObject.toJSONString(ctripContext), 604800 );

                context = ctripContext;
            } else {
                // On a hit, the cached JSON is parsed back, so the result reflects the values at
                // caching time, not the current configuration.
                context = JSONObject.parseObject(cache,CtripContext.class);
            }
        }
        return context;
    }

    /**
     * Always builds a new context for the server without touching the cache, which gives the same
     * result as getInstance(false, server).
     */
    public static CtripContext returnContextNotCache(String server) {
        CtripContext context = new CtripContext(server);
        return context;
    }

    /**
     * Same flow as the other getInstance, except the given server is used both to build the
     * context and as the last part of the cache key.
     */
    public static CtripContext getInstance(boolean gainObject,String server) {
        CtripContext context = new CtripContext(server);
        if(gainObject){
            // 创建context 并放到缓存中
            RequestContext requestContext = RequestContext.get();
            // 获取缓存
            String cache = CacheManager.getSimpleDataCache(requestContext.getTenantId() + "_" + requestContext.getAccountId() + "_" + server, String.class);
            if (cache == null || "null".equals(cache)) {
                // 需要重新创建并刷入缓存
                CtripContext ctripContext = new CtripContext(server);
                CacheManager.putSimpleDataCache(requestContext.getTenantId() + "_" + requestContext.getAccountId() + "_" + server ,
                    JSONObject.toJSONString(ctripContext), 604800 );

                context = ctripContext;
            } else {
                context = JSONObject.parseObject(cache,CtripContext.class);
            }
        }
        return context;
    }


    /**
     * buildCommonContext must run before buildMultiCompanyContext. Both run on every construction,
     * so each instance issues its own queries.
     */
    private CtripContext(String server) {
        buildCommonContext();
        buildMultiCompanyContext(true,server);
    }

    /**
     * Runs neither build step, so an instance made this way holds only field defaults and empty
     * maps until setters fill them.
     */
    private CtripContext() {

    }
}
