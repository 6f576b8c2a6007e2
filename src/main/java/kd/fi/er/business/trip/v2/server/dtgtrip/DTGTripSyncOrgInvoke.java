/*
 * Organization push for the TONGCHENG supplier that uses the signing and posting of
 * DTGCommonInvoke unchanged.
 */
package kd.fi.er.business.trip.v2.server.dtgtrip;

import kd.sdk.annotation.SdkDeprecated;

@SdkDeprecated
public class DTGTripSyncOrgInvoke extends DTGCommonInvoke {
    @Override
    public Object querycriteria() {
        return super.querycriteria();
    }

    @Override
    public Object batpush(Object o) {
        return super.batpush(o);
    }
}
