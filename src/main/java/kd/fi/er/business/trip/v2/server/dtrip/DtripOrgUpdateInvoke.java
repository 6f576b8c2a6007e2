/*
 * Pushes organization structure through the inherited signed push. It first sets the query order
 * to level, parent, id, the same order the create flow uses.
 */
package kd.fi.er.business.trip.v2.server.dtrip;

import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.sdk.annotation.SdkDeprecated;

@SdkDeprecated
public class DtripOrgUpdateInvoke  extends DtripPushCommonInvoke{
    private static final Log logger = LogFactory.getLog(DtripOrgUpdateInvoke.class);

    @Override
    public Object execute(Map<String, Object> params){
        concurrentHashMap.put("orderby", "level,parent,id");
        return super.execute(params);
    }
}
