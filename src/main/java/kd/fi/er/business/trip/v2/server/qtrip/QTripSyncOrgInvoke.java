/*
 * Pushes departments through the shared push flow. Before delegating, it sets an ordering on the
 * inherited concurrentHashMap so records are sent by level, then parent, then id.
 */
package kd.fi.er.business.trip.v2.server.qtrip;

import java.util.Map;

import kd.sdk.annotation.SdkDeprecated;

/**
 * @Description:
 * 同步企程部门
 */
@SdkDeprecated
public class QTripSyncOrgInvoke extends QtripPushCommonInvoke {

    @Override
    public Object execute(Map<String, Object> params) {
        // 按层级、上级、id排序下发
        concurrentHashMap.put("orderby", "level,parent,id");
        return super.execute(params);
    }
}
