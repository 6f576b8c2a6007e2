/*
 * Delegates execute unchanged to DtripPushCommonInvoke and adds no behaviour of its own.
 */
package kd.fi.er.business.trip.v2.server.dtrip;

import java.util.Map;

import kd.sdk.annotation.SdkDeprecated;

@SdkDeprecated
public class DtripUserInvoke extends DtripPushCommonInvoke {
    @Override
    public Object execute(Map<String, Object> params) {
        return super.execute(params);
    }

}
