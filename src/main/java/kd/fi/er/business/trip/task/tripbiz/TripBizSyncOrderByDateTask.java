/*
 * Scheduled task that pulls TripBiz orders for a date window ending now. It maps the business type
 * to a config key for the day count and to a field-mapping number. It then reads the day count,
 * with a default of 2, and builds beginDate and endDate. Finally it calls TripCommonUtil.invoke
 * for TRIPBIZ with these params and a flag marking the call as scheduled.
 */
package kd.fi.er.business.trip.task.tripbiz;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.executor.AbstractTask;
import kd.fi.er.business.trip.supplier.Supplier;
import kd.fi.er.business.trip.util.TripCommonUtil;
import kd.fi.er.business.trip.util.TripSyncConfigUtil;

/**
 * 商旅集成,TripBiz供应商
 * 按日期区间获取TripBiz订单数据的任务
 */
public class TripBizSyncOrderByDateTask extends AbstractTask {

    private static final Log logger = LogFactory.getLog(TripBizSyncOrderByDateTask.class);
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
            logger.info("商旅集成,调度任务,businesstype为空。");
            return ;
        }
        Map<String, Object> params = new HashMap<>();
        String businessType = String.valueOf(map.get("businesstype"));
        params.put("businessType", businessType);
        logger.info("商旅集成,TripBiz,进入TripBiz+" + businessType + "数据获取定时任务");

        String dayCountSign = "";
        // 获取提取TripBiz接口的 提取参数名称
        String fieldMappingNumber = "";
        // Only the three listed types set the config key and mapping number; any other type keeps
        // the values initialised above and still reaches the invoke call.
        switch (businessType) {
            case "PLANEORDER":
                dayCountSign = "ctrip_getPlaneOrderT2_daycount";
                fieldMappingNumber = "TripBiz_SyncPlaneOrder_List";
                break;
            case "TRAINORDER":
                dayCountSign = "ctrip_getTrainOrderT2_daycount";
                fieldMappingNumber = "TripBiz_SyncTrainOrder_List";
                break;
            case "HOTELORDER":
                dayCountSign = "ctrip_getHotelOrderT2_daycount";
                fieldMappingNumber = "TripBiz_SyncHotelOrder_List";
                break;
            default:
                break;
        }
        // 提取数据时间区间: T+2为默认的时间区间
        int dayCount = TripSyncConfigUtil.getIntValue(dayCountSign, 2);
        Calendar cal = Calendar.getInstance();
        Date dateTo = cal.getTime();
        cal.add(Calendar.DATE, - dayCount);
        Date dateFrom = cal.getTime();
        params.put("beginDate", dateFrom);
        params.put("endDate", dateTo);
        // 是调度任务提取数据
        params.put("isScheduledTask", true);
        // There is no try/catch here, so any exception from invoke reaches the scheduler, unlike
        // the sub-account tasks.
        TripCommonUtil.invoke(Supplier.TRIPBIZ.getValue(), null, null, fieldMappingNumber, params);
    }

}
