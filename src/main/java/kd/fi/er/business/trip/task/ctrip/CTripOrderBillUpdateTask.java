/*
 * Scheduled task that refreshes XIECHENG orders from settlement data, with a T+2 refresh per its
 * logs. It passes the business type in a shared params map to
 * CTripService.getOrderUpdateFromTripSettel, once per corp id when multiple company ids are
 * configured and once otherwise. A second stage reads "orderNums" from that same map and updates
 * the unreimbursed order bills for them. The two stages have separate try blocks, so a failure in
 * the first still lets the second run with whatever the map holds.
 */
package kd.fi.er.business.trip.task.ctrip;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.util.CollectionUtils;
import kd.fi.er.business.trip.dailybiz.TripNotReimbursedOrderUtil;
import kd.fi.er.business.trip.service.factory.TripServiceFactory;
import kd.fi.er.business.trip.service.iservice.ITripService;
import kd.fi.er.business.trip.supplier.Supplier;
import kd.fi.er.business.trip.supplier.ctrip.context.CtripContext;
import kd.fi.er.business.trip.util.TripCommonUtil;

public class CTripOrderBillUpdateTask extends AbstractTask {
    private static Log logger = LogFactory.getLog(CTripOrderBillUpdateTask.class);

    public void execute(RequestContext requestContext, Map<String, Object> reqParams) throws KDException {
        // 检查商旅是否启用
        Boolean isEnble = TripCommonUtil.isEnbleServer(Supplier.XIECHENG.name());
        if(!isEnble){
            logger.info("商旅集成,携程服务商未启用,调度任务未执行");
            return ;
        }

        logger.info("商旅集成,携程订单,开始执行T+2更新订单调度任务");
        // String.valueOf on a missing key yields the text "null", which is passed on unchanged.
        String businessType = String.valueOf(reqParams.get("businesstype"));
        // 提取结算数据
        Map<String, Object> params = new HashMap<>();
        params.put("businessType", businessType);
        try{
            logger.info("商旅集成,携程订单,执行T+2更新订单调度任务,入参businessType:" + businessType);
            ITripService cTripService = TripServiceFactory.getTripService("CTripService");

            CtripContext context = CtripContext.getInstance(true);
            // 提取数据
            if(context.isMultiCompanyId()){
                Map<Long, Map<String, String>> corpSettingMap = context.getCorpSettingMap();
                // The same map is reused across iterations: corpId is overwritten for each call,
                // and any entry a call adds stays visible to later calls and to the second stage.
                for (Map.Entry<Long, Map<String, String>> entry : corpSettingMap.entrySet()) {
                    params.put("corpId", String.valueOf(entry.getKey()));
                    cTripService.getOrderUpdateFromTripSettel(params);
                }
            }else{
                cTripService.getOrderUpdateFromTripSettel(params);
            }
            logger.info("商旅集成,携程订单,执行T+2更新订单调度任务成功");
        }catch (Exception e){
            logger.error("商旅集成,携程订单,执行T+2更新订单调度任务失败:", e);
        }

        try{
            // 更新未报销订单的数据
            if(!params.containsKey("orderNums")){
                return ;
            }
            Set<String> orderNums = (Set<String>) params.get("orderNums");
            if(CollectionUtils.isEmpty(orderNums)){
                return ;
            }
            TripNotReimbursedOrderUtil.updateOrderBill(businessType, orderNums);
        }catch (Exception e){
            logger.error("商旅集成,携程订单,后续执行T+2更新订单失败:", e);
        }
    }
}
