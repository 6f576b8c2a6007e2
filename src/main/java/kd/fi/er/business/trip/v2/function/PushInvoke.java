/*
 * Runs a push synchronization guarded by a lock kept in the app cache. doExecute repeats query,
 * field mapping, batch push and exception filtering until discontinue() reports true, adding one
 * log entry per round to tripSyncLogParamList. The finally block of execute saves error logs,
 * sends request messages for two bill functions, updates the last sync timestamp, removes the lock
 * and clears the shared log list. The params must hold a "fieldmap" object, because sendReqMsg
 * reads it on every run.
 */
package kd.fi.er.business.trip.v2.function;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.servicehelper.CommonServiceHelper;
import kd.fi.er.business.trip.exception.TripSyncLogUtils;
import kd.fi.er.business.trip.util.TripCommonUtil;
import kd.fi.er.business.trip.util.TripSyncConfigUtil;
import kd.fi.er.business.trip.v2.function.template.AbstractPushInvoke;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.common.utils.ThrowableHelper;
import kd.sdk.annotation.SdkDeprecated;
import kd.sdk.annotation.SdkPublic;

import org.apache.commons.lang3.StringUtils;

@SdkPublic
public class PushInvoke extends AbstractPushInvoke {

    private static Log logger = LogFactory.getLog(PushInvoke.class);

    /**
     * Number of times execute is re-entered when the lock is already held, each time after a 500
     * ms pause.
     */
    private static final Integer MAX_RETUEN_HTTP = 3;

    @SdkDeprecated
    public Object execute(Map<String, Object> params) {
        logger.info("PushInvoke execute>>>>>>>>>>>>>>>>>>>开始");
        setParams(params);
        initSyncLogParamList();
        // A null key means no lock applies, so the push runs straight away.
        String lockKey = TripCommonUtil.getSyncLockKey(params, "push");
        boolean locked = false;
        try {
            if (null == lockKey) {
                return doExecute();
            }
            // A non-blank cached value means another run holds the lock.
            String lockk = ErCommonUtils.getKeyValueFromAppCache(lockKey, String.class);
            if (StringUtils.isNotBlank(lockk)) {
                String traceId = RequestContext.get().getTraceId();
                // The marker key is an MD5 of trace id plus lock key, so each trace enters the
                // retry block once while the marker stays cached; the nested calls made below
                // return null here at once.
                String key = CommonServiceHelper.getMD5(traceId + lockKey);
                String keyValue = ErCommonUtils.getKeyValueFromAppCache(key, String.class);
                // already retrying within this trace
                if (null != keyValue) {
                    return null;
                }
                ErCommonUtils.putKeyValueToAppCache(key, "isretry");
                // If the lock has been freed, a nested call runs the push; otherwise it returns
                // null at the marker check. Any exception ends retrying with null.
                for (int i = 0; i < MAX_RETUEN_HTTP; i++) {
                    try {
                        logger.info("超时: {}", i);
                        Thread.sleep(500L);
                        Object result = execute(params);
                        if (null != result) {
                            return result;
                        }
                    } catch (Exception ex) {
                        logger.info("重试失败: {}", ThrowableHelper.toString(ex));
                        return null;
                    }
                }
                // After three passes, one "B" entry reporting the lock failure is logged and an
                // empty list is returned.
                initSyncLogParam();
                tripSyncLogParam.setStatus("B");
                logger.info("商旅集成分布式锁：{}", lockKey);
                logger.info(String.format("尝试获取锁失败%s。", lockKey));
                tripSyncLogParam.setMessage(ResManager.loadKDString("尝试获取锁失败。", "AbstractOrderInvoke_1",
                    "fi-er-business"));
                tripSyncLogParamList.add(tripSyncLogParam.clone());
                return new ArrayList<>(1);
            }

            // The lock is taken only after the check above and removed in the finally block below.
            ErCommonUtils.putKeyValueToAppCache(lockKey, lockKey, 1800);
            locked = true;

            return doExecute();

        } catch (KDBizException e) {
            // KDBizException from the lock handling becomes one "B" entry whose message carries
            // the lock key and the stack trace.
            initSyncLogParam();
            tripSyncLogParam.setStatus("B");
            tripSyncLogParam.setMessage(String.format(
                ResManager.loadKDString("系统异常%1$s%2$s",
                    "AbstractPushInvoke_0",
                    "fi-er-business"), lockKey, ThrowableHelper.toString(e)));
            tripSyncLogParamList.add(tripSyncLogParam.clone());
            logger.error("商旅集成,系统异常:{}", ThrowableHelper.toString(e));
            return new ArrayList<>(1);
        } finally {
            // Failures here are only logged, so lock removal and list clearing still run.
            try {
                handleErrorLog();
                sendReqMsg();
                updateLastsyncTamp();
            } catch (KDBizException e) {
                logger.error("商旅集成,日志保存报错:{}", ThrowableHelper.toString(e));
            }
            // The lock key is removed on exit when this call took it and it is still cached.
            if (null != lockKey && locked) {
                if (null != ErCommonUtils.getKeyValueFromAppCache(lockKey, String.class)) {
                    ErCommonUtils.removeKeyFromAppCache(lockKey);
                }
            }
            // Clearing keeps this call's entries out of the next call on the same instance.
            tripSyncLogParamList.clear();
        }
    }

    /**
     * Only the functions numbered er_reqbill and er_dailyvehiclebill send the collected log
     * entries as a message.
     */
    private void sendReqMsg() {
        DynamicObject fieldmap = (DynamicObject)params.get("fieldmap");
        String function = fieldmap.getDynamicObject("function").getString("number");
        if (function.equals("er_reqbill") || function.equals("er_dailyvehiclebill")) {
            TripSyncLogUtils.sendReqSyncMsgNew(tripSyncLogParamList, params);
        }
    }

    /**
     * Returns every batpush response collected so far, whichever way the loop ends.
     */
    private List<Object> doExecute() {
        List<Object> list = new ArrayList<>(8);

        // When trip_isdev is true, at most one round runs.
        boolean isDev = TripSyncConfigUtil.getBoolean("trip_isdev");

        try {
            while (!discontinue()) {
                Object querys;
                Object rspinfo = null;
                initSyncLogParam();
                Long querycriteria = System.currentTimeMillis();
                querys = nextRecords();
                logger.info("字段映射 push {} 查询耗费：{}", tripSyncLogParam.getTraceid(), System.currentTimeMillis() - querycriteria);
                // A null query result ends the run; its log entry is kept only if it carries a
                // message.
                if (querys == null) {
                    if (null != tripSyncLogParam.getMessage() && !tripSyncLogParam.getMessage().isEmpty()) {
                        tripSyncLogParamList.add(tripSyncLogParam.clone());
                    }
                    return list;
                }
                Long fieldmapping = System.currentTimeMillis();
                Object reqParam = fieldmapping(querys);
                logger.info("字段映射 push {} 映射耗费：{}", tripSyncLogParam.getTraceid(), System.currentTimeMillis() - fieldmapping);
                // A failed mapping is logged and the next round starts, except in dev mode, where
                // the run stops.
                if (reqParam == null) {
                    tripSyncLogParamList.add(tripSyncLogParam.clone());
                    if (isDev) {
                        return list;
                    }
                    continue;
                }
                Long batpush = System.currentTimeMillis();
                rspinfo = batpush(reqParam);
                logger.info("字段映射 push {} 请求耗费：{}", tripSyncLogParam.getTraceid(), System.currentTimeMillis() - batpush);
                // Status "B" after batpush keeps the response but stops further rounds.
                if ("B".equals(tripSyncLogParam.getStatus())) {
                    tripSyncLogParamList.add(tripSyncLogParam.clone());
                    list.add(rspinfo);
                    return list;
                }
                list.add(rspinfo);
                Long ignoreex = System.currentTimeMillis();
                JSONObject ignoreMap = ignoreex(rspinfo);
                logger.info("字段映射 push {} 过滤异常耗费：{}", tripSyncLogParam.getTraceid(), System.currentTimeMillis() - ignoreex);
                // A non-empty ignoreex result marks this round as failed, but the loop goes on.
                if (null != ignoreMap && !ignoreMap.isEmpty()) {
                    tripSyncLogParam.setStatus("B");
                }
                tripSyncLogParam.setMessage(JSON.toJSONString(rspinfo));
                tripSyncLogParamList.add(tripSyncLogParam.clone());
                if (isDev) {
                    return list;
                }
            }
            return list;
        } catch (Exception e) {
            logger.error("商旅集成,失败:{}", ThrowableHelper.toString(e));
            setErrorMsg(e);
            tripSyncLogParamList.add(tripSyncLogParam.clone());
            return list;
        } finally {
            // concurrentHashMap is cleared on every exit, so the next run starts empty.
            concurrentHashMap.clear();
        }
    }

    /**
     * Left empty, so this class adds no query conditions.
     */
    @Override
    protected void setQueryMap(Map query) {

    }

}
