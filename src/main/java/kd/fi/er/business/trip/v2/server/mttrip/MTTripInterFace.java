/*
 * Shared steps for the MT trip invokers, mixed in through default methods. commonDeal reads the
 * app secret from the server of the fieldmap parameter, signs the request, and returns both in a
 * Result. dealResultAndReturnResult decodes a response with the same secret and records paging
 * state in the app cache, which checkHasNextPage reads before the next query. Writes and reads
 * both build their keys with buildPageCacheKey, so a later call finds an earlier marker only when
 * the same params and trace id are in place.
 */
package kd.fi.er.business.trip.v2.server.mttrip;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.fi.er.business.trip.exception.TripSyncLogParam;
import kd.fi.er.business.trip.v2.utils.MTTripUtils;
import kd.fi.er.business.utils.ErCommonUtils;

import org.apache.commons.lang3.StringUtils;

public interface MTTripInterFace {

    /**
     * 公共处理
     * @param o             入参
     * @param params        方法参数
     */
    default Result commonDeal(Object o, Map params) {
        // params must hold a fieldmap with a server, because both are dereferenced before the
        // secret is checked.
        DynamicObject fieldmapping = (DynamicObject) params.get("fieldmap");
        DynamicObject server = fieldmapping.getDynamicObject("server");
        String appSecurity = MTTripUtils.getValueByKey(server, "appsecurity");
        // A blank secret stops the call with a localized business error, since signing and
        // decoding both depend on it.
        if (StringUtils.isBlank(appSecurity)) {
            throw new KDBizException(
                    ResManager.loadKDString("“接入app秘钥”不能为空。", "MTtripPushCommonInvoke_01", "fi-er-business", new Object[0]));
        }
        Map<String, Object> signMap = MTTripUtils.processRequestParams(o, appSecurity);
        return new Result(appSecurity, signMap);
    }

    /**
     * 公共处理后的结果，返回集市结果后进行额外处理
     * @param responseData          返回结果json数据
     * @param appSecurity           appSecurity
     * @param params                方法参数
     * @param tripSyncLogParam
     * @return
     */
    default JSONObject dealResultAndReturnResult(Object responseData, String appSecurity, Map params, TripSyncLogParam tripSyncLogParam) {
        // 待处理结果
        JSONObject returnJson = MTTripUtils.processResult(responseData, appSecurity);
        // Paging state is touched only when the decoded response has a non-empty data string;
        // otherwise the cache is left as it was.
        String data = returnJson.getString("data");
        if (StringUtils.isNotEmpty(data)) {
            JSONObject dataJson = JSONObject.parseObject(data);
            Boolean hasNextPage = dataJson.getBoolean("hasNextPage");
            DynamicObject fieldmapping = (DynamicObject) params.get("fieldmap");
            // hasNextPage is unboxed here, so data is expected to carry that flag; if it is
            // absent, the unboxing throws.
            if (hasNextPage) {
                String nextStartId = dataJson.getString("nextStartId");
                if (null != fieldmapping) {
                    // 存redis上次分页例如: billno + 当前查询类型的单号类型
                    String lastidkey = buildPageCacheKey(fieldmapping, tripSyncLogParam, params, false);
                    ErCommonUtils.putKeyValueToAppCache(lastidkey, nextStartId);
                }
            } else {// 没有下页数据了标记无数据
                if (null != fieldmapping) {
                    // 存redis上次分页例如: billno + 当前查询类型的单号类型
                    String lastidkey = buildPageCacheKey(fieldmapping, tripSyncLogParam, params, true);
                    ErCommonUtils.putKeyValueToAppCache(lastidkey, "NotData");
                }
            }
        }
        return returnJson;
    }


    /**
     * 检查是否有下页数据
     * @param params
     * @param tripSyncLogParam
     * @return
     */
    default boolean checkHasNextPage(Map params, TripSyncLogParam tripSyncLogParam) {
        // Without a fieldmap, or before the marker is written, the method answers true, so the
        // first call of a run always queries.
        DynamicObject fieldmapping = (DynamicObject) params.get("fieldmap");
        if (null != fieldmapping) {
            // 存redis上次分页例如: billno + 当前查询类型的单号类型
            String lastidkey = buildPageCacheKey(fieldmapping, tripSyncLogParam, params, true);
            String isNotData = ErCommonUtils.getKeyValueFromAppCache(lastidkey, String.class);
            if ("NotData".equals(isNotData)) {// 无下页数据
                return false;
            }
        }
        return true;
    }

    /**
     * 构建缓存key例如: billno + 当前查询类型的单号类型
     * @param fieldmapping
     * @param tripSyncLogParam
     * @param params
     * @param isNullData
     * @return
     */
    default String buildPageCacheKey(DynamicObject fieldmapping, TripSyncLogParam tripSyncLogParam, Map params, boolean isNullData) {
        String number = fieldmapping.getString("number");
        // 拿当前流程的traceid当KEY
        String traceId = tripSyncLogParam.getTraceid();
        Object firstBusinessType = params.get("content.firstBusinessType");
        Object billNo = params.get("content.billNo");
        // With number MT01, trace abc, firstBusinessType 1 and billNo B9, the key is MT01_abc1_B9,
        // or MT01_abc1_B9NULL DATA when isNullData is set. firstBusinessType is appended with no
        // separator, and a null value appends the text null.
        StringBuilder sb = new StringBuilder(number).append("_").append(traceId).append(firstBusinessType);
        // A null or empty billNo adds no suffix, so requests without a bill number share one key
        // per trace and type.
        if (billNo != null && StringUtils.isNotEmpty(billNo.toString())) {
            sb.append("_").append(billNo);
        }
        if (isNullData) {
            sb.append("NULL DATA");
        }
        return sb.toString();
    }

    /**
     * Immutable pair of the signing secret and the signed request map, so callers can send the map
     * and later decode the reply with the same secret.
     */
    class Result {
        public final String appSecurity;
        public final Map<String, Object> signMap;
        public Result(String appSecurity, Map<String, Object> signMap) {
            this.appSecurity = appSecurity;
            this.signMap = signMap;
        }
    }
}
