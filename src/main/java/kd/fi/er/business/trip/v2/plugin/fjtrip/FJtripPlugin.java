/*
 * Field-mapping plugin of the FanJia supplier: the access token that its er_biz_info mapping
 * (FJtripAccessTokenInvoke) gets and caches, for the mappings that send access_token.
 */
package kd.fi.er.business.trip.v2.plugin.fjtrip;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

import kd.fi.er.business.trip.exception.TripSyncLogParam;
import kd.fi.er.business.trip.supplier.Supplier;
import kd.fi.er.business.trip.util.TripCommonUtil;

public class FJtripPlugin {

    /**
     * The access_token of the FANJIA er_biz_info mapping's answer, asked for with the run's
     * isDistribution (a booking call keeps a token per user); null, with status B and the reason
     * in the log, when there is none.
     */
    public Object getCacheToken(Map<String, Object> param, TripSyncLogParam tripSyncLogParam) {
        Map<String, Object> paramsMap = new HashMap<>(1);
        Map<?, ?> params = (Map<?, ?>) param.get("params");
        if (params != null && params.get("isDistribution") != null) {
            paramsMap.put("isDistribution", params.get("isDistribution"));
        }
        Object list = TripCommonUtil.invoke(Supplier.FANJIA.getValue(), "er_biz_info", null, null, paramsMap);
        Map<String, Object> result = TripCommonUtil.getFieldMapResult(list);
        if (result.get("errorMsg") != null) {
            tripSyncLogParam.setStatus("B");
            tripSyncLogParam.setMessage(result.get("errorMsg"));
            return null;
        }
        return ((JSONObject) result.get("data")).getString("access_token");
    }
}
