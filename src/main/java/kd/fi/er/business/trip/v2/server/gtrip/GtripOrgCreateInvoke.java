/*
 * Pushes the organisations to the GAODE supplier (departments created there), through the signed
 * push of GtripCommonInvoke, parents before children.
 */
package kd.fi.er.business.trip.v2.server.gtrip;

import java.util.Map;

public class GtripOrgCreateInvoke extends GtripCommonInvoke {

    @Override
    public Object execute(Map<String, Object> params) {
        concurrentHashMap.put("orderby", "level,parent,id");
        return super.execute(params);
    }
}
