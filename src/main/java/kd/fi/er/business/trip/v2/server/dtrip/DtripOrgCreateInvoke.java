/*
 * Pushes organization-structure records sorted by level, parent and id. During the push it
 * collects the org id of every queried row in ActionLocalCache. Once the push ends, it makes one
 * org-update supplier call for each collected id. querycriteria runs inside super.execute, so the
 * set is complete before the update loop starts.
 */
package kd.fi.er.business.trip.v2.server.dtrip;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.trip.supplier.Supplier;
import kd.fi.er.business.trip.util.TripCommonUtil;
import kd.fi.er.business.trip.v2.server.number.TripMappingNumber;
import kd.fi.er.business.utils.ActionLocalCache;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 组织同步后逐个调用组织更新
 */
@SdkDeprecated
public class DtripOrgCreateInvoke extends DtripPushCommonInvoke {
    private static final Log logger = LogFactory.getLog(DtripOrgCreateInvoke.class);

    /**
     * Cache key under which querycriteria builds a Set of org ids. execute casts the entry back to
     * Set, so only a Set<Long> may be stored here.
     */
    public static final String EXIST_ORG_LIST = "DtripOrgCreateInvoke.EXIST_ORG_LIST";

    @Override
    public Object execute(Map<String, Object> params) {
        // The sort order is set before super.execute so that every page query uses it.
        concurrentHashMap.put("orderby", "level,parent,id");
        // The flag is removed for the inherited push and put back before the update calls, which
        // receive it.
        boolean isScheduledTask = (Boolean) params.getOrDefault("isScheduledTask", false);
        if (null != params.get("isScheduledTask")) {
            params.remove("isScheduledTask");
        }
        Object execute = super.execute(params);
        params.put("isScheduledTask", isScheduledTask);
        Object existOrgIds = ActionLocalCache.get().get(EXIST_ORG_LIST);
        // Null when no page returned rows, in which case no update calls are made.
        if (existOrgIds != null) {
            Set<Long> idset = (Set<Long>) existOrgIds;
            for (Long l : idset) {
                // Each pass overwrites "org.id" with a new one-element set, so every call covers
                // exactly one org. For example, ids {5, 9} give one call with {5} and one with
                // {9}.
                Set<Long> id = new HashSet<>(1);
                id.add(l);
                params.put("org.id", id);
                TripCommonUtil.invoke(Supplier.DIDI.getValue(), "bos_org_structure", null,
                        TripMappingNumber.D_SYNC_ORG_UPDATE.getCode(), params);
            }
        }
        return execute;
    }

    @Override
    public Object querycriteria() {
        Object datas = super.querycriteria();
        if (null != datas) {
            DynamicObject[] dynamicObjects = (DynamicObject[])datas;
            Set<Long> ids = new HashSet<>(dynamicObjects.length);
            for (DynamicObject dynamicObject : dynamicObjects) {
                // Takes the key of the row's referenced "org", not of the row itself. The Set
                // merges rows that share an org, so each org gets only one update call.
                ids.add(ErCommonUtils.getPk(dynamicObject.get("org")));
            }
            Object existIds = ActionLocalCache.get().get(EXIST_ORG_LIST);
            if (existIds == null) {
                ActionLocalCache.get().put(EXIST_ORG_LIST, ids);
            }else {
                ((Set<Long>)existIds).addAll(ids);
            }
        }
        return datas;
    }

}
