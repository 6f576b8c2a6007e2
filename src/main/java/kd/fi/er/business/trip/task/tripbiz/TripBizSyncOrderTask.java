/*
 * Scheduled task that fetches TripBiz checking bills by batch for the configured business type
 * through CorpSync.getCheckingBillByBatchNo. It runs only when TripBiz is enabled and businesstype
 * is non-empty. It first records the TripBiz server value in ActionLocalCache under a key named
 * after this method.
 */
package kd.fi.er.business.trip.task.tripbiz;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.executor.AbstractTask;
import kd.fi.er.business.trip.supplier.Supplier;
import kd.fi.er.business.trip.supplier.ctrip.systemexternal.CorpSync;
import kd.fi.er.business.trip.util.TripCommonUtil;
import kd.fi.er.business.utils.ActionLocalCache;

/**
 * 商旅集成,TripBiz按批次获取对账单的调度任务
 */
public class TripBizSyncOrderTask extends AbstractTask {
    private static final Log logger = LogFactory.getLog(TripBizSyncOrderTask.class);
    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        //  判断TripBiz是否启用
        Boolean isEnble = TripCommonUtil.isEnbleServer(Supplier.TRIPBIZ.getValue());
        if(!isEnble){
            logger.info("商旅集成,TripBiz服务商未启用,调度任务未执行");
            return ;
        }

        // 判断调度任务指定的业务类型是否为空
        if(null == map.get("businesstype") || map.get("businesstype").toString().isEmpty()){
            logger.info("商旅集成,调度任务,number为空。");
            return ;
        }

        String businessType = String.valueOf(map.get("businesstype"));
        logger.info("商旅集成,TripBiz,进入TripBiz+" + businessType + "数据获取定时任务");
        // This is written before the CorpSync call so that any lookup of this key during the call
        // finds TripBiz as the server.
        ActionLocalCache.get().put("kd.fi.er.business.trip.task.tripbiz.TripBizSyncOrderTask.execute.server",
                Supplier.TRIPBIZ.getValue());
        try{
            CorpSync.getCheckingBillByBatchNo(businessType);
            logger.info("商旅集成,TripBiz,进入TripBiz+" + businessType + "获取定时任务");
        }catch (Exception e){
            logger.error("商旅集成,TripBiz,执行费用商旅TripBiz获取" + businessType + "调度任务失败:", e);
        }
    }
}
