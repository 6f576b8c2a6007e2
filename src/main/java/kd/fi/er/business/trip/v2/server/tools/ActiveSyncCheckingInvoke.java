/*
 * Checking pull started by the supplier's active sync: the pull flow of CheckingCommonInvoke, one
 * round a call.
 */
package kd.fi.er.business.trip.v2.server.tools;

import kd.fi.er.business.trip.v2.server.CheckingCommonInvoke;

public class ActiveSyncCheckingInvoke extends CheckingCommonInvoke {

    @Override
    public Boolean businessIsContinue() {
        return Boolean.FALSE;
    }
}
