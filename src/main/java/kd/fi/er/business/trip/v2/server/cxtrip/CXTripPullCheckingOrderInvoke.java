package kd.fi.er.business.trip.v2.server.cxtrip;

import kd.fi.er.business.trip.v2.server.common.CTripPullCheckingOrderCommonInvoke;

/**
 * @Description 携程拉取待审单
 */
public class CXTripPullCheckingOrderInvoke extends CTripPullCheckingOrderCommonInvoke {

}
