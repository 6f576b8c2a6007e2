/*
 * Runs the inherited signed push for accounting organizations, then makes one follow-up supplier
 * call with every primary key seen during that push. querycriteria runs inside super.execute once
 * per page and appends each page's keys to a list in ActionLocalCache. execute reads that list
 * only after super.execute returns, so the cache entry must survive the whole push.
 */
package kd.fi.er.business.trip.v2.server.dtrip;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.er.business.trip.supplier.Supplier;
import kd.fi.er.business.trip.util.TripCommonUtil;
import kd.fi.er.business.trip.v2.server.number.TripMappingNumber;
import kd.fi.er.business.utils.ActionLocalCache;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.sdk.annotation.SdkDeprecated;

@SdkDeprecated
public class DtripAccountingOrgCreateInvoke extends DtripPushCommonInvoke {

    private static final String EXIST_ORG_LIST = "DtripAccountingOrgCreateInvoke.EXIST_ORG_LIST";

    @Override
    public Object execute(Map<String, Object> params) {
        // The isScheduledTask flag is taken out of params before the inherited push runs, so that
        // push sees no such key. It is put back afterwards, so the follow-up call receives it.
        boolean isScheduledTask = (Boolean) params.getOrDefault("isScheduledTask", false);
        if (null != params.get("isScheduledTask")) {
            params.remove("isScheduledTask");
        }
        Object execute = super.execute(params);
        params.put("isScheduledTask", isScheduledTask);
        Object existOrgIds = ActionLocalCache.get().get(EXIST_ORG_LIST);
        // 如果ActionLocalCache中没有存放数据，传递空set
        params.put("id", existOrgIds == null ? new HashSet<>() : existOrgIds);
        // Reuses the same params map, so this call sees the restored flag and the collected keys
        // under "id".
        TripCommonUtil.invoke(Supplier.DIDI.getValue(), "bos_org", null,
            TripMappingNumber.D_SYNC_ACCOUNTORG_UPDATE.getCode(), params);
        return execute;
    }

    @Override
    public Object querycriteria() {
        Object datas = super.querycriteria();
        if (null != datas) {
            DynamicObject[] dynamicObjects = (DynamicObject[])datas;
            List<Long> ids = new ArrayList<>(dynamicObjects.length);
            for (DynamicObject dynamicObject : dynamicObjects) {
                ids.add(ErCommonUtils.getPk(dynamicObject));
            }
            // The first page creates the list and later pages append to it. For example, pages of
            // 2 and 3 rows leave 5 keys. A List keeps duplicate keys.
            Object existIds = ActionLocalCache.get().get(EXIST_ORG_LIST);
            if (existIds == null) {
                ActionLocalCache.get().put(EXIST_ORG_LIST, ids);
            }else {
                ((List<Long>)existIds).addAll(ids);
            }
        }
        return datas;
    }
}
