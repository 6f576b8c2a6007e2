/*
 * Pull of the statement bills a supplier announces by active sync, one round a call; the subclass
 * hands each announced bill on to its own pull.
 */
package kd.fi.er.business.trip.v2.server.tools;

import kd.fi.er.business.trip.v2.function.PullInvoke;

public class ActiveSyncCheckingBillInvoke extends PullInvoke {

    @Override
    public Boolean businessIsContinue() {
        return Boolean.FALSE;
    }
}
