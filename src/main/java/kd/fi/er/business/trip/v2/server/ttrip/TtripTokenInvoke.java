/*
 * Obtains a login token and caches it per app key. execute first checks that params holds a field
 * mapping with a server. If either is missing, it records status "B" and a message in
 * tripSyncLogParam and returns an empty list. Otherwise it loads the server's appkey and looks up
 * the cached token. On a miss it runs the parent push, and on status "A" it caches the serialized
 * result using the response's expires_in as the lifetime. The value read back from the cache is
 * returned as an ArrayList.
 */
package kd.fi.er.business.trip.v2.server.ttrip;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.er.business.trip.v2.function.PushInvoke;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.sdk.annotation.SdkDeprecated;

/**
 * @Description:
 * 获取并缓存登录token
 */
@SdkDeprecated
public class TtripTokenInvoke extends PushInvoke {
    private static Log logger = LogFactory.getLog(TtripTokenInvoke.class);

    /**
     * This prefix is joined with the appkey, so each app key gets its own cache entry.
     */
    private static final String TRAVELNOONE_ACCESS_TOKEN = "TravelNoOne_Access_Token";

    @Override
    public Object execute(Map<String, Object> params) {
        DynamicObject fieldmapping = (DynamicObject) params.get("fieldmap");
        if (null == fieldmapping) {
            tripSyncLogParam.setStatus("B");
            tripSyncLogParam.setMessage(ResManager.loadKDString("商旅字段映射未配置。", "AbstractPullInvoke_07", "fi-er-business"));
            return new ArrayList();
        }
        DynamicObject server = fieldmapping.getDynamicObject("server");
        if (null == server) {
            tripSyncLogParam.setMessage(ResManager.loadKDString("商旅字段映射“%s”，未设置服务商。", "AbstractPullInvoke_12", "fi-er-business", fieldmapping.getString("number")));
            tripSyncLogParam.setStatus("B");
            return new ArrayList();
        }
        // The cached er_biz_info record is loaded so that appkey is available. The server
        // reference on the mapping is not used for this.
        server = BusinessDataServiceHelper.loadSingleFromCache(server.getLong("id"), "er_biz_info", "appkey");
        String key = TRAVELNOONE_ACCESS_TOKEN + server.getString("appkey");
        // A cache hit skips the remote call. On a miss whose push does not end with status "A",
        // nothing is cached and control falls through to the cache read below.
        if (null == ErCommonUtils.getKeyValueFromAppCache(key, String.class)) {
            Object execute = super.execute(params);
            if ("A".equals(tripSyncLogParam.getStatus())) {
                // The response data must be JSON containing data.expires_in as integer text, or
                // the parse below throws.
                JSONObject data = JSON.parseObject(tripSyncLogParam.getResponsedata().toString());
                // 获得失效时间
                String expires_in = data.getJSONObject("data").getString("expires_in");
                // 放入缓存
                ErCommonUtils.putKeyValueToAppCache(key, JSON.toJSONString(execute), Integer.parseInt(expires_in));
                // The fresh result is returned directly rather than read back from the cache.
                return execute;
            }
        }
        // Both the cache-hit path and the failed-refresh path end here, parsing the cached JSON
        // text into an ArrayList.
        String s = ErCommonUtils.getKeyValueFromAppCache(key, String.class);
        return JSON.parseObject(s, ArrayList.class);
    }
}
