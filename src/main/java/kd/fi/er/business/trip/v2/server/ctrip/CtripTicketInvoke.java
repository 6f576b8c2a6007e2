/*
 * Caches the result of the inherited push call in the application cache for two hours, keyed by
 * the supplier's appkey and stored as a JSON string. A field mapping with a server must be present
 * first; without one, the sync log gets status B and an empty list is returned.
 */
package kd.fi.er.business.trip.v2.server.ctrip;

import com.alibaba.fastjson.JSON;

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

// 机票
@SdkDeprecated
public class CtripTicketInvoke extends PushInvoke {

    private static Log logger = LogFactory.getLog(CtripTicketInvoke.class);

    private static final String C_TICKET_KEY = "C_TICKET_KEY_";

    @Override
    public Object execute(Map<String,Object> params) {
        DynamicObject fieldmapping = (DynamicObject) params.get("fieldmap");
        if (null == fieldmapping) {
            this.tripSyncLogParam.setStatus("B");
            this.tripSyncLogParam
                    .setMessage(ResManager.loadKDString("商旅字段映射未配置。", "AbstractPullInvoke_07", "fi-er-business", new Object[0]));
            return new ArrayList<DynamicObject>();
        }
        DynamicObject server = fieldmapping.getDynamicObject("server");
        if (null == server) {
            this.tripSyncLogParam.setMessage(ResManager.loadKDString("商旅字段映射“%s”，未设置服务商。", "AbstractPullInvoke_12",
                    "fi-er-business", new Object[]{fieldmapping.getString("number")}));
            this.tripSyncLogParam.setStatus("B");
            return new ArrayList<DynamicObject>();
        }
        // The server is reloaded from cache only to read its appkey, which forms the cache key:
        // C_TICKET_KEY_ followed by the appkey.
        server =
                BusinessDataServiceHelper.loadSingleFromCache(Long.valueOf(server.getLong("id")),"er_biz_info","appkey");
        // 判断缓存内是否有相关的数据
        String key = C_TICKET_KEY + server.getString("appkey");
        if (null == ErCommonUtils.getKeyValueFromAppCache(key, String.class)) {
            Object execute = super.execute(params);
            // Only a result logged with status A is cached and returned directly. With any other
            // status the code falls through and returns whatever the cache holds, not the fresh
            // result.
            if ("A".equals(this.tripSyncLogParam.getStatus())) {
                // 缓存两小时
                ErCommonUtils.putKeyValueToAppCache(key, JSON.toJSONString(execute), 2 * 60 * 60);
                return execute;
            }
        }
        String s = ErCommonUtils.getKeyValueFromAppCache(key, String.class);
        // A cache hit returns a list rebuilt from JSON, so its elements are parsed JSON values
        // rather than the objects the first call produced.
        return JSON.parseObject(s, ArrayList.class);
    }
}
