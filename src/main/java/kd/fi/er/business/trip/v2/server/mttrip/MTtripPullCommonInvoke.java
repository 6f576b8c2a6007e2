/*
 * Pull flow for the MT trip service, built on PullInvoke and the MTTripInterFace defaults.
 * querycriteria returns null once the cached marker says no pages remain; otherwise it throttles
 * and uses the parent criteria. batpull signs and logs the request, and httpPost decodes each
 * response and stores the paging state for the next round.
 */
package kd.fi.er.business.trip.v2.server.mttrip;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.er.business.trip.v2.function.PullInvoke;
import kd.fi.er.business.trip.v2.utils.MTTripUtils;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 美团点单拉取数据
 *
 */
@SdkDeprecated
public class MTtripPullCommonInvoke extends PullInvoke implements MTTripInterFace {
    @Override
    public JSONObject querycriteria() {
        // 检查是否有下页数据
        if (!checkHasNextPage(params, tripSyncLogParam)) {
            // Returning null here stops the pull instead of querying past the last page.
            return null;
        }

        // 接口调用频率加个限流
        DynamicObject fieldmapping = (DynamicObject) params.get("fieldmap");
        String number = fieldmapping.getString("number");
        MTTripUtils.rateLimiter(number, 90);
        return super.querycriteria();
    }

    @Override
    public Object batpull(Object o) {
        Result result = commonDeal(o, params);
        // 调用数据集成拉取订单信息接口
        Object responseData = super.batpull(JSON.parseObject(JSON.toJSONString(result.signMap)));
        // 设置请求报文
        tripSyncLogParam.setRequestdata(o);
        if (responseData == null) {
            return responseData;
        }
        tripSyncLogParam.setResponsedata(responseData);
        return responseData;
    }

    @Override
    protected List<DynamicObject> saveInfos(Object infos) {
        return super.saveInfos(infos);
    }

    @Override
    public String httpPost(String url, Object o) {
        String result = super.httpPost(url, o);
        // commonDeal runs again only to obtain the secret for decoding; the freshly signed map it
        // builds is not sent.
        Result model = commonDeal(o, params);
        return dealResultAndReturnResult(result, model.appSecurity, params, tripSyncLogParam).toJSONString();
    }

}
