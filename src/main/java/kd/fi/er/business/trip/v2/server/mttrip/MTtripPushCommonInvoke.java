/*
 * Push flow for the MT trip service, built on PushInvoke and the MTTripInterFace defaults:
 * batpush signs the request with the server's app secret and httpPost decodes the answer with it.
 */
package kd.fi.er.business.trip.v2.server.mttrip;

import com.alibaba.fastjson.JSON;

import kd.fi.er.business.trip.v2.function.PushInvoke;
import kd.fi.er.business.trip.v2.utils.MTTripUtils;

public class MTtripPushCommonInvoke extends PushInvoke implements MTTripInterFace {

    @Override
    public Object batpush(Object o) {
        Result result = commonDeal(o, params);
        return super.batpush(JSON.parseObject(JSON.toJSONString(result.signMap)));
    }

    @Override
    public String httpPost(String url, Object o) {
        String result = super.httpPost(url, o);
        return MTTripUtils.processResult(result, commonDeal(o, params).appSecurity).toJSONString();
    }
}
