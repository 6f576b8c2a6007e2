/*
 * Pulls external trip data in a loop, filters it, maps its fields and saves it, and returns the
 * filtered or raw data objects it collected. execute wraps the loop in an optional lock held as an
 * app-cache key. While one caller holds the key, a second caller records a "B" log entry and
 * returns an empty list. doExecute repeats query, batpull, filterdata, fieldmapping and saveInfos,
 * adding a clone of the shared tripSyncLogParam to tripSyncLogParamList at each stop. execute
 * saves that list through handleErrorLog, drops the lock key and clears the list.
 */
package kd.fi.er.business.trip.v2.function;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.trip.util.TripCommonUtil;
import kd.fi.er.business.trip.util.TripSyncConfigUtil;
import kd.fi.er.business.trip.v2.function.template.AbstractPullInvoke;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.common.utils.ThrowableHelper;
import kd.sdk.annotation.SdkPublic;

import org.apache.commons.lang3.StringUtils;

/**
 * @描述:拉取数据并同步保存
 */
@SdkPublic
public class PullInvoke extends AbstractPullInvoke {

    private static final Log logger = LogFactory.getLog(PullInvoke.class);


    public Object execute(Map<String, Object> params) {
        logger.info("PullInvoke execute>>>>>>>>>>>>>>>>>>>开始");
        setParams(params);
        initSyncLogParamList();
        // A null key means no lock is wanted; doExecute then runs at once and sets up its own log
        // entry on each pass.
        String lockkey = TripCommonUtil.getSyncLockKey(params, "pull");
        List<Object> fmDataList = new ArrayList<>();
        boolean locked = false;
        try {
            if (null == lockkey) {
                fmDataList = this.doExecute();
                return fmDataList;
            }
            initSyncLogParam();
            // A non-blank cached value for the key means another run holds the lock, so this call
            // logs the failure and returns an empty list.
            String catchLock = ErCommonUtils.getKeyValueFromAppCache(lockkey, String.class);
            if (StringUtils.isNotBlank(catchLock)) {
                logger.info("商旅集成分布式锁：{}", lockkey);
                tripSyncLogParam.setStatus("B");
                logger.info(String.format("尝试获取锁失败%s。", lockkey));
                tripSyncLogParam.setMessage(ResManager.loadKDString("尝试获取锁失败。", "AbstractOrderInvoke_1",
                        "fi-er-business", new Object[0]));
                tripSyncLogParamList.add(tripSyncLogParam.clone());
                try {
                    this.handleErrorLog();
                    updateLastsyncTamp();
                } catch (KDBizException e) {
                    logger.error("商旅集成,日志保存报错:{}", ThrowableHelper.toString(e));
                }
                return fmDataList;
            }
            // The key is stored under its own name, with 1800 as the timeout argument, before the
            // pull starts, so any concurrent caller sees a non-blank value.
            ErCommonUtils.putKeyValueToAppCache(lockkey, lockkey, 1800);
            locked = true;
            fmDataList = this.doExecute();
            return fmDataList;
        } catch (KDBizException e) {
            // Only KDBizException reaches here; doExecute catches every other exception itself and
            // records it through setErrorMsg.
            tripSyncLogParam.setStatus("B");
            tripSyncLogParam.setMessage(String.format(ResManager.loadKDString("系统异常%1$s%2$s", "AbstractPushInvoke_0",
                    "fi-er-business", new Object[0]), lockkey, ThrowableHelper.toString(e)));
            tripSyncLogParamList.add(tripSyncLogParam.clone());
            logger.error("商旅集成,系统异常:{}", ThrowableHelper.toString(e));
        } finally {
            // The collected log entries are handled on every path, and a save failure is logged
            // rather than thrown.
            try {
                this.handleErrorLog();
            } catch (KDBizException e) {
                logger.error("商旅集成,日志保存报错:{}", ThrowableHelper.toString(e));
            }
            if (locked && null != lockkey && null != ErCommonUtils.getKeyValueFromAppCache(lockkey, String.class)) {
                ErCommonUtils.removeKeyFromAppCache(lockkey);
            }
            this.tripSyncLogParamList.clear();
        }
        return fmDataList;
    }

    private List<Object> doExecute() {
        List<Object> fmDataList = new ArrayList<>();
        try {
            // With the default businessIsContinue, the loop ends only on discontinue(), a null
            // query, a "B" status or "NotData" message, a null mapping, caller-supplied input, dev
            // mode, or an exception.
            while (true) {
                if (discontinue()) {
                    return fmDataList;
                }
                initSyncLogParam();
                Long startTime = System.currentTimeMillis();
                Object originalData;
                // "input_data" wins over "test_data", and either one skips querycriteria and
                // batpull and is recorded as the response data.
                if (null != params.get("input_data")) {
                    originalData = params.get("input_data");
                    tripSyncLogParam.setResponsedata(originalData);
                } else {
                    if (null != params.get("test_data")) {
                        originalData = params.get("test_data");
                        tripSyncLogParam.setResponsedata(originalData);
                    } else {
                        Object querydata = querycriteria();
                        logger.info("字段映射 pull {} 查询耗费：{}", tripSyncLogParam.getTraceid(),
                                System.currentTimeMillis() - startTime);
                        // A null query result means nothing is left to fetch, so the loop ends
                        // with what it has gathered.
                        if (null == querydata) {
                            tripSyncLogParamList.add(tripSyncLogParam.clone());
                            return fmDataList;
                        }
                        startTime = System.currentTimeMillis();
                        originalData = batpull(querydata);
                        logger.info("字段映射 pull {} 请求耗费：{}", tripSyncLogParam.getTraceid(),
                                System.currentTimeMillis() - startTime);
                    }
                }
                // A "B" status or a "NotData" message stops the loop after the raw data, not the
                // filtered data, has been added to the result.
                if ("B".equals(tripSyncLogParam.getStatus())
                        || tripSyncLogParam.getMessage().contains("NotData")) {
                    tripSyncLogParamList.add(tripSyncLogParam.clone());
                    fmDataList.add(originalData);
                    return fmDataList;
                }
                startTime = System.currentTimeMillis();
                originalData = filterdata(originalData);
                logger.info("字段映射 pull {} 数据过滤耗费：{}", tripSyncLogParam.getTraceid(),
                        System.currentTimeMillis() - startTime);
                // When filtering leaves nothing, the loop goes round to the next query unless dev
                // mode, discontinue, the business check or caller-supplied input stops it.
                if (null == originalData) {
                    // A round that got no answer (its request repeated the last one: no further page) leaves no log.
                    if (null != tripSyncLogParam.getResponsedata()) {
                        tripSyncLogParamList.add(tripSyncLogParam.clone());
                    }
                    if (TripSyncConfigUtil.getBoolean("trip_isdev")
                            || discontinue()
                            || !businessIsContinue()) {
                        return fmDataList;
                    }
                    if (null != params.get("input_data")) {
                        //如果使用入参数据，直接结果过滤则终止
                        return fmDataList;
                    }
                } else {
                    // The result holds the filtered data before mapping, not the mapped data.
                    fmDataList.add(originalData);
                    startTime = System.currentTimeMillis();
                    Object fmData = fieldmapping(originalData);
                    logger.info("字段映射 pull {} 映射耗费：{}", tripSyncLogParam.getTraceid(),
                            System.currentTimeMillis() - startTime);
                    // A null mapping stops the loop before anything is saved.
                    if (null == fmData) {
                        tripSyncLogParamList.add(tripSyncLogParam.clone());
                        return fmDataList;
                    }
                    startTime = System.currentTimeMillis();
                    saveInfos(fmData);
                    logger.info("字段映射 pull {} 保存耗费：{}", tripSyncLogParam.getTraceid(),
                            System.currentTimeMillis() - startTime);
                    tripSyncLogParamList.add(tripSyncLogParam.clone());
                    if (null != params.get("input_data")) {
                        //如果使用入参数据，直接结果过滤则终止
                        return fmDataList;
                    }
                    // In dev mode only one batch is pulled and saved.
                    if (TripSyncConfigUtil.getBoolean("trip_isdev")
                            || !businessIsContinue()) {
                        return fmDataList;
                    }
                }
            }
        } catch (Exception e) {
            logger.error("商旅集成,失败:{}", ThrowableHelper.toString(e));
            setErrorMsg(e);
            tripSyncLogParamList.add(tripSyncLogParam.clone());
            return fmDataList;
        }
    }

    /**
     * Returns TRUE here, so by default the loop keeps pulling until one of the other stop
     * conditions is met.
     */
    public Boolean businessIsContinue() {
        //子类可重写该方法，根据业务条件判断是否继续拉取
        return Boolean.TRUE;
    }
}
