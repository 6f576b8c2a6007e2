/*
 * Handles train booking against another service. Only the list search and order submission steps
 * are implemented; the other steps return an immutable empty map. Both implemented steps resolve a
 * request bill through FJtripDistributionUtils and build a separate request map from it. They then
 * fetch the response by step key and clean it. Before submitting, the handler reads a per-applier
 * app-cache entry and waits once if that entry is set.
 */
package kd.fi.er.business.ai.cosmic.action.trip.server.fanjia;

import com.alibaba.fastjson.JSONObject;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.ai.cosmic.action.trip.AbstractTrainService;
import kd.fi.er.business.trip.v2.server.fjtrip.utils.FJtripDistributionUtils;
import kd.fi.er.business.utils.ErCommonUtils;

import org.apache.commons.lang3.StringUtils;

public class FJtripTrainHandler extends AbstractTrainService {
    private static Log logger = LogFactory.getLog(FJtripTrainHandler.class);
    //预订锁缓存键前缀
    private static String FJ_ORDER_KEY = "FJ_ORDER_KEY_";

    @Override
    protected Map<String, Object> searchTrainList(Map<String, Object> params) {
        Map<String, Object> returnParams = new HashMap<>();
        // 1、获取预订申请
        DynamicObject reqBill = FJtripDistributionUtils.getReqBill(params, returnParams);
        // Search continues when either a request bill or an AI prompt output is present.
        if (null == reqBill && null == params.get("prompt_output")) {
            return returnParams;
        }
        // The request is built in its own map, so params itself is not extended for the search
        // call.
        Map<String, Object> paramsMap = FJtripDistributionUtils.generateTrainSearchParams(reqBill, params);
        Map<String, Object> trainSearchList = FJtripDistributionUtils.getFieldMapResult(paramsMap, "FJ_TrainSearchList");
        if (null != trainSearchList.get("errorMsg")) {
            returnParams.put("errorMsg", trainSearchList.get("errorMsg"));
            return returnParams;
        }
        List<JSONObject> trainInfo = FJtripDistributionUtils.cleanTrainSearch( reqBill, trainSearchList, returnParams);
        // A null or empty cleaned list becomes a localized errorMsg, resource key
        // "FJtripTrainHandler_01".
        if(trainInfo == null || trainInfo.isEmpty()) {
            returnParams.put("errorMsg", ResManager.loadKDString("查询火车信息失败，请重试。", "FJtripTrainHandler_01", "fi-er-business"));
            return returnParams;
        }
        returnParams.put("info", trainInfo);
        logger.info("火车车次查询结果{}",trainInfo);
        return returnParams;
    }

    @Override
    protected Map<String, Object> searchTrainDetail(Map<String, Object> params) {
        return Collections.emptyMap();
    }

    @Override
    protected Map<String, Object> checkTrainOrder(Map<String, Object> params) {
        return Collections.emptyMap();
    }

    @Override
    protected Map<String, Object> saveTrainOrder(Map<String, Object> params) {
        return Collections.emptyMap();
    }

    @Override
    protected Map<String, Object> submitTrainOrder(Map<String, Object> params) {
        Map<String, Object> returnParams = new HashMap<>();
        // 1、获取预订申请
        DynamicObject reqBill = FJtripDistributionUtils.getReqBill(params, returnParams);
        // Submission requires a request bill; prompt_output alone is not enough here.
        if (null == reqBill) {
            return returnParams;
        }
        //判断下是否有申请在提交，有则等待
        Long supplier = ErCommonUtils.getPk(reqBill.get("applier"));
        String key = FJ_ORDER_KEY + supplier;
        String keyValueFromAppCache = ErCommonUtils.getKeyValueFromAppCache(key, String.class);
        // A non-blank cache value causes a single 10-second wait. Submission then proceeds without
        // checking the key again.
        if (StringUtils.isNotBlank(keyValueFromAppCache)){
            try {
                Thread.sleep(10000);
            } catch (KDBizException | InterruptedException e) {
            }
        }

        Map<String, Object> paramsMap = FJtripDistributionUtils.generateTrainSubmitParams(reqBill, params);
        returnParams = FJtripDistributionUtils.getFieldMapResult(paramsMap, "FJ_TrainSubmit");
        if (null != returnParams.get("errorMsg")) {
            return returnParams;
        }
        // Cleaning reads the original params, not the generated request map.
        FJtripDistributionUtils.cleanTrainSubmitNew(returnParams, params);
        return returnParams;
    }

    @Override
    protected Map<String, Object> payTrainOrder(Map<String, Object> params) {
        return Collections.emptyMap();
    }
}
