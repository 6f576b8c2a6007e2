/*
 * Pulls statement orders through the common pull flow. businessIsContinue returns false when
 * params holds an ordernum and true otherwise.
 */
package kd.fi.er.business.trip.v2.server.tripbiz;

import kd.fi.er.business.trip.v2.server.common.CTripPullCheckingOrderCommonInvoke;

/**
 * @Description:
 * 商旅拉取对账订单数据，未指定订单号时继续
 */
public class TripBizPullCheckingOrderInvoke extends CTripPullCheckingOrderCommonInvoke {
    @Override
    public Boolean businessIsContinue() {
        return null == params.get("ordernum");
    }
}
