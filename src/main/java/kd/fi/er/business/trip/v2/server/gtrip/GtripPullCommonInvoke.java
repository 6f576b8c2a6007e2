/*
 * Pull flow for the GAODE supplier: the request is signed and posted as the push flow
 * (GtripCommonInvoke) does it.
 */
package kd.fi.er.business.trip.v2.server.gtrip;

import kd.fi.er.business.trip.v2.function.PullInvoke;

public class GtripPullCommonInvoke extends PullInvoke {

    @Override
    public Object batpull(Object t) {
        return super.batpull(GtripCommonInvoke.signed(t));
    }

    @Override
    public String httpPost(String url, Object o) {
        return GtripCommonInvoke.post(url, o);
    }
}
