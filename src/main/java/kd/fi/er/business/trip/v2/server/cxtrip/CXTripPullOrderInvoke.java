package kd.fi.er.business.trip.v2.server.cxtrip;

import kd.fi.er.business.trip.v2.server.common.CTripPullOrderCommonInvoke;

/**
 * @Description 携程拉取订单
 */
public class CXTripPullOrderInvoke extends CTripPullOrderCommonInvoke {


}
