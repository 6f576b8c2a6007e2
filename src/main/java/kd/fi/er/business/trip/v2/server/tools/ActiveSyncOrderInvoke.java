/*
 * Order pull started by the supplier's active sync (a supplier that announces new data): the pull
 * flow of OrderCommonInvoke, one round a call.
 */
package kd.fi.er.business.trip.v2.server.tools;

import kd.fi.er.business.trip.v2.server.OrderCommonInvoke;

public class ActiveSyncOrderInvoke extends OrderCommonInvoke {

    @Override
    public Boolean businessIsContinue() {
        return Boolean.FALSE;
    }
}
