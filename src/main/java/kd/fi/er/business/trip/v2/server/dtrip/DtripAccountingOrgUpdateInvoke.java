/*
 * Pushes accounting organizations through the inherited signed push, with nothing added.
 */
package kd.fi.er.business.trip.v2.server.dtrip;

import java.util.Map;

import kd.sdk.annotation.SdkDeprecated;

@SdkDeprecated
public class DtripAccountingOrgUpdateInvoke extends DtripPushCommonInvoke{

    @Override
    public Object execute(Map<String, Object> params) {
        return super.execute(params);
    }

}
