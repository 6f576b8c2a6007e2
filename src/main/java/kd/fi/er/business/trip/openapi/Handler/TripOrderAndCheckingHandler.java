/*
 * Checks a batch of travel order or checking data and forwards it to an internal API chosen by the
 * request's method, then turns that API's reply into an ApiResult. doHandleOrderAndChecking first
 * copies service, method and sign into instance fields. verifyData, doOperation and buildResult
 * read those fields later, so they depend on that step coming first. verifyData caps the batch
 * size, and doOperation wraps the parameters and calls TripCommonUtil.invoke. buildResult numbers
 * its four failure checks 1 to 4 in the error message so the failing stage can be identified.
 */
package kd.fi.er.business.trip.openapi.Handler;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.trip.exception.TripSyncLogParam;
import kd.fi.er.business.trip.model.MethodEnum;
import kd.fi.er.business.trip.util.TripCommonUtil;
import kd.fi.er.business.trip.util.TripSyncConfigUtil;

public  class TripOrderAndCheckingHandler{
    private static Log logger = LogFactory.getLog(TripOrderAndCheckingHandler.class);
    /**
     * Set by getMustInputData on every call and read by the later steps; method selects the limit
     * and the target API, and server appears in every message.
     */
    private  String server;
    private  String method;
    private  String sign;

    public ApiResult doHandleOrderAndChecking(Map<String,Object> params){
        getMustInputData(params);
        ApiResult result = verifyData(params);
        if (null != result) {
            return result;
        }
        result = doOperation(params);
        return result;
    }

    /**
     * Each value is cast to String, so a non-string value fails with ClassCastException, while a
     * missing key leaves the field null.
     */
    private void getMustInputData( Map<String,Object> jsondata){
        Object server = jsondata.get("service");
        Object method = jsondata.get("method");
        Object sign = jsondata.get("sign");
        this.server = (String)server;
        this.method = (String)method;
        this.sign = (String)sign;
    }

    private ApiResult verifyData(Map<String,Object> params){
        //校验参数
        JSONObject jsonObject =JSON.parseObject(JSON.toJSONString(params));
        //取出需要同步的数据
        JSONArray data = jsonObject.getJSONArray("data");
        //-- 对批量数据提交上限进行控制。
        int intRang;
        int limit = 10;
        // method must be present, since equals is called on it. Both checking-bill methods use a
        // fixed limit of 10.
        if(method.equals(MethodEnum._CHECKINGBILL.getMethod())||method.equals(MethodEnum.CHECKINGBILL.getMethod())){
            intRang = limit;
        }else{
            //参数表中存放上限
            int maxValue = 100;
            String  syncConfig = "Interface_batch_quantity";
            // Other methods read their limit from the Interface_batch_quantity setting, passing 10
            // as the default and 1 and 100 as the bounds.
            intRang = TripSyncConfigUtil.getIntRang(syncConfig,10,1,maxValue);
        }
        // For example, with a limit of 10, a batch of 11 records is rejected and the message names
        // 10.
        if(data.size()>intRang){
            ApiResult result =new ApiResult();
            result.setErrorCode("500");
            result.setSuccess(Boolean.FALSE);
            result.setMessage(ResManager.loadKDString("商旅集成，一批次最多只允许同步%s条。","TripSyncOpenApi_2","fi-er-business",intRang));
            return result;
        }
        // Returning null means the batch passed the check.
        return null;
    }

    private  ApiResult doOperation(Map<String,Object> params){
        ApiResult result = new ApiResult();
        //构造请求参数
        Map<String, Object> map = new HashMap<>(8);
        // The raw parameters are nested as input_data.tripSync, and the JSON round trip turns them
        // into a JSONObject.
        Map<String, Object> tripSync = new HashMap<>(1);
        tripSync.put("tripSync",params);
        map.put("input_data",JSON.parseObject(JSON.toJSONString(tripSync)));
        //-- 是否需要对plugin_op接口的查询加锁并给出锁冲突错误提示
        map.put("notDeedLock", Boolean.TRUE);
        // The API name comes from the MethodEnum entry that matches method.
        Object list = TripCommonUtil.invoke(null, method, null, MethodEnum.getMethodEnum(method).getApiname(), map);
        // buildResult fills result in place, so its return value is not needed.
        buildResult(result, list);
        return result;
    }

    private ApiResult buildResult(ApiResult apiresult,Object list){
        // Stage 1: the call returned nothing, or something other than a List.
        if (null == list || !(list instanceof List)) {
            apiresult.setErrorCode("500");
            apiresult.setSuccess(Boolean.FALSE);
            //1此处插件异常记录 可能为当前接口或下游接口异常
            apiresult.setMessage(String.format(ResManager.loadKDString("%1$s %2$s推送异常：%3$s", "ErTripAction_03", "fi-er-business"), 1, server, ""));
            return apiresult;
        }
        List<Map<String, Object>> ls = (List<Map<String, Object>>) list;
        // Only the first list element is examined. Stage 2 fails when that element is null or its
        // success is missing or false.
        Map<String, Object> result = ls.get(0);
        if (null == result || !(Boolean)result.getOrDefault("success",Boolean.FALSE)) {
            apiresult.setErrorCode("500");
            apiresult.setSuccess(Boolean.FALSE);
            //2此处插件异常记录 可能为当前接口或下游接口异常
            apiresult.setMessage(String.format(ResManager.loadKDString("%1$s %2$s推送异常：%3$s", "ErTripAction_03", "fi-er-business"), 2, server, result == null ? "" : result.get("msg")));
            return apiresult;
        }
        //拿到record
        Object success = result.get("success");
        Object dataob = result.get("data");
        // Stage 3: success is not a Boolean, or there is no data.
        if (null ==success || !(success instanceof Boolean)||dataob == null) {
            apiresult.setErrorCode("500");
            apiresult.setSuccess(Boolean.FALSE);
            //3此处插件异常记录 可能为当前接口或下游接口异常
            apiresult.setMessage(String.format(ResManager.loadKDString("%1$s %2$s推送异常：%3$s", "ErTripAction_03", "fi-er-business"), 3, server, result.get("msg")));
            return apiresult;
        }
        // data is converted to TripSyncLogParam through JSON. A null result or a status of "B"
        // fails at stage 4 with that object's message.
        TripSyncLogParam tripSyncLogParam = JSON.parseObject(JSON.toJSONString(dataob), TripSyncLogParam.class);
        //执行失败
        if (null == tripSyncLogParam || "B".equals(tripSyncLogParam.getStatus())) {
            apiresult.setErrorCode("500");
            apiresult.setSuccess(Boolean.FALSE);
            apiresult.setMessage(String.format(ResManager.loadKDString("%1$s %2$s推送异常：%3$s", "ErTripAction_03", "fi-er-business"), 4, server, null == tripSyncLogParam ? "" : tripSyncLogParam.getMessage()));
            return apiresult;
        }
        // Reached only when all four checks pass.
        apiresult.setSuccess(true);
        apiresult.setMessage(ResManager.loadKDString("推送成功。","TripOrderAndCheckingHandler_1","fi-er-business"));
        apiresult.setErrorCode("200");
        logger.info("商旅集成," + server + ":商旅服务商推送信息成功。");
        return apiresult;
    }
}
