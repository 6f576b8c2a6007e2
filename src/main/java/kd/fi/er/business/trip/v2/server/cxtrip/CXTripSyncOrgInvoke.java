/*
 * Organization push that orders records by level, parent and id, then runs the inherited push with
 * the isScheduledTask flag taken out of params.
 */
package kd.fi.er.business.trip.v2.server.cxtrip;

import java.util.Map;

import kd.fi.er.business.trip.v2.function.PushInvoke;

/**
 * @Description 携程同步组织
 */
public class CXTripSyncOrgInvoke extends PushInvoke {

    @Override
    public Object execute(Map<String, Object> params) {
        this.concurrentHashMap.put("orderby","level,parent,id");
        boolean flag = (boolean) params.getOrDefault("isScheduledTask",false);
        if (null != params.get("isScheduledTask")){
            params.remove("isScheduledTask");
        }
        Object execute = super.execute(params);
        // The flag is put back as a boolean afterwards, so the key is present with false even if
        // the caller never set it.
        params.put("isScheduledTask",flag);
        return execute;
    }
}
