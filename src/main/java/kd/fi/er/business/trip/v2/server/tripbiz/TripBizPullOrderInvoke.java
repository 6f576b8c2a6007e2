/*
 * Pulls orders through the common pull flow. businessIsContinue is true only when params carries
 * no ordernum.
 */
package kd.fi.er.business.trip.v2.server.tripbiz;

import kd.fi.er.business.trip.v2.server.common.CTripPullOrderCommonInvoke;

/**
 * @Description:
 * 商旅拉取订单数据
 */
public class TripBizPullOrderInvoke extends CTripPullOrderCommonInvoke {
    @Override
    public Boolean businessIsContinue() {
        return null == params.get("ordernum");
    }
}
