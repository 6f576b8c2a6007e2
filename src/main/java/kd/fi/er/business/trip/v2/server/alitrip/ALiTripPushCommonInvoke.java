/*
 * Base push call for the ALI supplier. httpPost adds app_key and so_corp_token query parameters to
 * every push url, records the final url on tripSyncLogParam and then delegates to PushInvoke's
 * post.
 */
package kd.fi.er.business.trip.v2.server.alitrip;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.er.business.trip.supplier.Supplier;
import kd.fi.er.business.trip.v2.function.PushInvoke;
import kd.fi.er.business.trip.v2.plugin.alitrip.ALiTripPlugin;
import kd.fi.er.business.utils.ActionLocalCache;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 推送调用被继承类
 */
@SdkDeprecated
public class ALiTripPushCommonInvoke extends PushInvoke {

    @Override
    public String httpPost(String url, Object data) {
        // The app key is loaded once per ActionLocalCache scope under appkey/aliAppKey. When no
        // ALI supplier record exists it becomes an empty string.
        Object appKey = ActionLocalCache.get().get("appkey", "aliAppKey", () -> {
            DynamicObject server = BusinessDataServiceHelper.loadSingleFromCache("er_biz_info", "appkey",
                    new QFilter[]{new QFilter("number", "=", Supplier.ALI.getValue())});
            return server != null ? server.get("appkey") : "";
        });
        String cacheToken = ALiTripPlugin.getCacheToken((String)appKey);
        url += "?app_key=" + appKey + "&so_corp_token=" + cacheToken;
        tripSyncLogParam.setRequesturl(url);
        return super.httpPost(url, data);
    }
}
