/*
 * Pulls departments for the MT trip service through MTtripPushCommonInvoke, first setting orderby
 * to level, parent, id in the shared concurrentHashMap before the parent run.
 */
package kd.fi.er.business.trip.v2.server.mttrip;

import java.util.Map;

import kd.sdk.annotation.SdkDeprecated;

/**
 * 美团点单,拉取部门信息
 *
 */
@SdkDeprecated
public class MTTripSyncOrgInvoke extends MTtripPushCommonInvoke {

    @Override
    public Object execute(Map<String, Object> params) {
        concurrentHashMap.put("orderby", "level,parent,id");
        return super.execute(params);
    }

}
