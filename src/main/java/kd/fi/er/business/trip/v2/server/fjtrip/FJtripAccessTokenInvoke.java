/*
 * Gets an access token for the FJ trip supplier and caches the response in the app cache under a
 * key built from the appkey and a user. execute first checks the field mapping, its entry list and
 * its server, and when any is missing it sets status "B" with a message and returns an empty list.
 * On a cache miss it runs the parent push, which calls httpPost. httpPost sends Basic
 * authorization built from the appkey and appsecurity of the same business-info record.
 */
package kd.fi.er.business.trip.v2.server.fjtrip;

import com.alibaba.fastjson.JSON;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.er.business.servicehelper.HttpRetryServiceHelper;
import kd.fi.er.business.trip.supplier.gaode.GaoDeServiceUtil;
import kd.fi.er.business.trip.v2.function.PushInvoke;
import kd.fi.er.business.trip.v2.server.gtrip.GtripOrgCreateInvoke;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.sdk.annotation.SdkDeprecated;

import org.apache.commons.lang3.StringUtils;

@SdkDeprecated
public class FJtripAccessTokenInvoke extends PushInvoke {
    private static final Log logger = LogFactory.getLog(GtripOrgCreateInvoke.class);
    /**
     * The cache key is this prefix, then the appkey, an underscore and the user name. For example,
     * appkey "k1" and user 1001 give "FJ_TOKEN_KEY_k1_1001".
     */
    private static final String FJ_TOKEN_KEY = "FJ_TOKEN_KEY_";

    @Override
    public Object execute(Map<String, Object> params) {
        // fieldmap数据对象获取
        DynamicObject fieldmapping = (DynamicObject)params.get("fieldmap");

        if (null == fieldmapping) {
            this.tripSyncLogParam.setStatus("B");
            this.tripSyncLogParam.setMessage(ResManager.loadKDString("商旅字段映射未配置。", "AbstractPullInvoke_07", "fi-er-business", new Object[0]));
            return new ArrayList();
        } else {
            String number = fieldmapping.getString("number");
            DynamicObjectCollection fieldmapentry = fieldmapping.getDynamicObjectCollection("fieldmapentry");
            if (null == fieldmapentry) {
                this.tripSyncLogParam.setMessage(ResManager.loadKDString("商旅字段映射“%s”，未设置字段映射分录。", "AbstractPullInvoke_11", "fi-er-business", new Object[]{number}));
                this.tripSyncLogParam.setStatus("B");
                return new ArrayList();
            } else {
                // 业务信息数据对象获取
                DynamicObject server = fieldmapping.getDynamicObject("server");
                if (null == server) {
                    this.tripSyncLogParam.setMessage(ResManager.loadKDString("商旅字段映射“%s”，未设置服务商。", "AbstractPullInvoke_12", "fi-er-business", new Object[]{number}));
                    this.tripSyncLogParam.setStatus("B");
                    return new ArrayList();
                } else {
                    // 业务信息数据对象
                    server = BusinessDataServiceHelper.loadSingleFromCache(server.getLong("id"), "er_biz_info", "appkey,reservedfield1");
                    String username = "";
                    
                    // Any non-null isDistribution entry, such as the one FJtripDistributionInvoke
                    // sets, keys the token by the current user id. Otherwise every user shares the
                    // reservedfield1 value.
                    if(null!=params.get("isDistribution")){
                        username = RequestContext.get().getCurrUserId() + "";
                    }else{
                        username = server.getString("reservedfield1");
                    }

                    String key = FJ_TOKEN_KEY + server.getString("appkey") + "_" + username;
                    String keyValueFromAppCache = ErCommonUtils.getKeyValueFromAppCache(key, String.class);
                    // The token is requested only when no value is cached.
                    if (StringUtils.isBlank(keyValueFromAppCache)) {
                        // 请求token
                        Object execute = super.execute(params);
                        if("A".equals(tripSyncLogParam.getStatus())){
                            // A response is cached, with 60*30 = 1800 as the expiry value, only
                            // when the sync log status is "A". Any other status falls through to
                            // the cache read below.
                            ErCommonUtils.putKeyValueToAppCache(key, JSON.toJSONString(execute),60*30);
                            return execute;
                        }
                    }
                    // This path serves a cache hit, and also a request that did not end in status
                    // "A". Either way the cached JSON text is read again and parsed into an
                    // ArrayList.
                    String s = ErCommonUtils.getKeyValueFromAppCache(key, String.class);
                    return JSON.parseObject(s,ArrayList.class);
                }
            }
        }
    }

    /**
     * Reads fieldmap from the params field and assumes the server checks in execute have already
     * passed.
     */
    @Override
    public String httpPost(String url, Object o) {
        // fieldmap数据对象获取
        DynamicObject fieldmapping = (DynamicObject)params.get("fieldmap");
        // 业务信息数据对象获取
        DynamicObject server = fieldmapping.getDynamicObject("server");
        // 业务信息数据对象
        server = BusinessDataServiceHelper.loadSingleFromCache(server.getLong("id"), "er_biz_info", "appkey,appsecurity");

        String auth = server.getString("appkey") + ":" + server.getString("appsecurity");
        // The credentials are Base64 of the UTF-8 bytes of "appkey:appsecurity".
        String encodedAuth = Base64.getEncoder().encodeToString(auth.getBytes(StandardCharsets.UTF_8));

        // The request body is built by GaoDeServiceUtil.getPostParams from the outgoing object.
        return HttpRetryServiceHelper.httpPostBasic(url, GaoDeServiceUtil.getPostParams(o), "Basic  " + encodedAuth);
    }
}
