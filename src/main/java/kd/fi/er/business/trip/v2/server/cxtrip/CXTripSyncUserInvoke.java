package kd.fi.er.business.trip.v2.server.cxtrip;

import kd.fi.er.business.trip.v2.function.PushInvoke;

/**
 * @Description 携程同步人员
 */
public class CXTripSyncUserInvoke extends PushInvoke {




}
