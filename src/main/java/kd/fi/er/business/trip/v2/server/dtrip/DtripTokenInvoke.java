/*
 * Returns the result of a token request and caches it per supplier appkey in the application
 * cache. Before any lookup, it checks that the field mapping, its fieldmapentry and its server are
 * all set. If any is missing, it sets status B and a localized message and returns an empty list.
 * The parent push runs only when the cache holds no value. Its result is cached only when the call
 * ends with status A.
 */
package kd.fi.er.business.trip.v2.server.dtrip;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.sdk.annotation.SdkDeprecated;

import org.apache.commons.lang3.StringUtils;

@SdkDeprecated
public class DtripTokenInvoke extends DtripPushCommonInvoke {

    private static final String DIDI_TOKEN_KEY = "DIDI_TOKEN_KEY_";

    @Override
    public Object execute(Map<String, Object> params) {
        DynamicObject fieldmapping = (DynamicObject)params.get("fieldmap");
        if (null == fieldmapping) {
            tripSyncLogParam.setStatus("B");
            tripSyncLogParam
                .setMessage(ResManager.loadKDString("商旅字段映射未配置。", "AbstractPullInvoke_07", "fi-er-business", new Object[0]));
            return new ArrayList<DynamicObject>();
        }
        String number = fieldmapping.getString("number");
        DynamicObjectCollection fieldmapentry = fieldmapping.getDynamicObjectCollection("fieldmapentry");
        if (null == fieldmapentry) {
            tripSyncLogParam.setMessage(
                ResManager.loadKDString("商旅字段映射“%s”，未设置字段映射分录。", "AbstractPullInvoke_11", "fi-er-business", new Object[] {number}));
            tripSyncLogParam.setStatus("B");
            return new ArrayList<DynamicObject>();
        }
        DynamicObject server = fieldmapping.getDynamicObject("server");
        if (null == server) {
            tripSyncLogParam
                .setMessage(ResManager.loadKDString("商旅字段映射“%s”，未设置服务商。", "AbstractPullInvoke_12", "fi-er-business", new Object[] {number}));
            tripSyncLogParam.setStatus("B");
            return new ArrayList<DynamicObject>();
        }
        // Reloads the server from the er_biz_info cache with only appkey, which is needed for the
        // cache key.
        server =
            BusinessDataServiceHelper.loadSingleFromCache(Long.valueOf(server.getLong("id")), "er_biz_info", "appkey");
        // Example: appkey "abc" gives the key "DIDI_TOKEN_KEY_abc".
        String key = DIDI_TOKEN_KEY + server.getString("appkey");
        String keyValueFromAppCache = ErCommonUtils.getKeyValueFromAppCache(key, String.class);
        /** 缓存中没有token时重新拉取，成功后写入缓存 */
        if (StringUtils.isBlank(keyValueFromAppCache)) {
            Object execute = super.execute(params);
            // Only a status A result is serialized to JSON and cached, with 1580 as the third
            // argument. That same result is returned directly.
            if ("A".equals(tripSyncLogParam.getStatus())) {
                ErCommonUtils.putKeyValueToAppCache(key, JSON.toJSONString(execute), 1580);
                return execute;
            }
        }
        // Reached when the cache already had a value or the fetch did not end with status A. The
        // cache is read again and parsed into an ArrayList.
        String s = ErCommonUtils.getKeyValueFromAppCache(key, String.class);
        return JSON.parseObject(s, ArrayList.class);
    }
}
