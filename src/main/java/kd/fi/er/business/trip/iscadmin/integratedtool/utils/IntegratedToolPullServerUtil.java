/*
 * Pulls trip orders, settlement records and T+2 compensation data for the integrated tool, using
 * the server number held in IntegratedToolParam and a request map. The order and settlement pulls
 * call TripCommonUtil.invoke with the method name that TripType gives for the business type. When
 * invoke returns a list in which no entry has "success" true, they fall back to the trip service's
 * sync method on the uncopied params. Every method catches its own exceptions, logs them and
 * returns FALSE, so callers only see the Boolean result. pullOrder can remove keys from the
 * caller's map before it pulls.
 */
package kd.fi.er.business.trip.iscadmin.integratedtool.utils;

import com.alibaba.fastjson.JSON;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.CollectionUtils;
import kd.fi.er.business.trip.dailybiz.TripNotReimbursedOrderUtil;
import kd.fi.er.business.trip.iscadmin.integratedtool.model.IntegratedToolParam;
import kd.fi.er.business.trip.model.TripType;
import kd.fi.er.business.trip.supplier.Supplier;
import kd.fi.er.business.trip.supplier.ctrip.context.CtripContext;
import kd.fi.er.business.trip.util.TripCommonUtil;
import kd.fi.er.common.utils.ThrowableHelper;

import org.apache.commons.lang.StringUtils;

public class IntegratedToolPullServerUtil {
    private static final Log logger = LogFactory.getLog(IntegratedToolPullServerUtil.class);

    /**
     * 订单拉取
     */
    public static Boolean pullOrder(IntegratedToolParam param, Map<String, Object> params){
        try {
            String number = param.getServer();
            // The "businessType" key must be present. If it is missing, toString throws and the
            // catch reports failure, even for the QICHENG and MEITUAN_NEW branches that never use
            // tripType.
            TripType tripType = TripType.getTripType(params.get("businessType").toString());
            // getOrDefault with "" makes a missing reqnum count as blank. A non-String value fails
            // the cast and ends in the catch.
            if (Supplier.QICHENG.getValue().equals(number) && StringUtils.isNotBlank((String) params.getOrDefault("reqnum", ""))) {
                List<String> typeList = Arrays.asList("PLANE", "HOTEL", "TRAIN");
                for (String s : typeList) {
                    // All three types are pulled whatever businessType says. params is passed
                    // uncopied, and the results are discarded, so this branch has no sync
                    // fallback.
                    TripCommonUtil.invoke(number, TripType.getTripType(s).getOrder(), null, null, params);
                }
                return Boolean.TRUE;
            }
            if (Supplier.MEITUAN_NEW.getValue().equals(number)) {
                // MEAL is always used here regardless of businessType, and there is no fallback.
                TripCommonUtil.invoke(number, TripType.getTripType("MEAL").getOrder(), null, null, params);
                return Boolean.TRUE;
            }

            if (Supplier.CHAILVYIHAO.getValue().equals(number) && params.containsKey("reqnum")) {
                Object o = params.get("reqnum");
                // A null reqnum value falls through to the generic pull below instead of
                // returning.
                if(o != null){
                    TripNotReimbursedOrderUtil.callTravelNoOneFunction(Collections.singletonList(o.toString()));
                    return Boolean.TRUE;
                }
            }

            if((Supplier.XIECHENG.getValue().equals(number) || Supplier.TRIPBIZ.getValue().equals(number)) && (params.containsKey("orgKey") || params.containsKey("reqnum"))) {
                // 没有开通多主体，去掉组织
                CtripContext context = CtripContext.getInstance(true,number);
                // Without multi-company support, the organisation keys are dropped from the
                // caller's map. The later invoke, the log line and the fallback sync then all run
                // without them.
                if(!context.isMultiCompanyId()) {
                    params.remove("corpId");
                    params.remove("accountId");
                }
            }

            // invoke gets a shallow copy, so any keys it adds or removes do not reach params,
            // which is logged and passed to the fallback.
            Map<String, Object> clonedParams = new HashMap<>(params);
            Object list = TripCommonUtil.invoke(number, tripType.getOrder(), null, null, clonedParams);
            if (list instanceof List) {
                List<Map<String, Object>> ls = (List<Map<String, Object>>) list;
                // Only the first entry whose "success" is true matters. An entry without "success"
                // makes the unboxing throw, and that is reported as a failure. Example:
                // [{success:false},{success:false}] finds nothing and triggers the sync.
                Optional<Map<String, Object>> success = ls.stream().filter(v -> (Boolean)v.get("success")).findFirst();
                // 直连供应商未拉取到数据
                if(!success.isPresent() && param.getTripService() != null){
                    // 从服务端同步数据
                    logger.info("商旅集成，工具，请求参数：{}", JSON.toJSONString(params));
                    // If invoke returns something other than a List, such as null, no fallback
                    // runs and the method still returns TRUE.
                    param.getTripService().synOrderFromTrip(params);
                }
            }
        } catch (Exception e) {
            logger.info("商旅集成，获取订单异常：{}", ThrowableHelper.toString(e));
            // %1$s is the request map as JSON and %2$s is the full stack trace text.
            param.getView().showTipNotification(String.format(ResManager.loadKDString("获取订单: %1$s %2$s", "TripSyncPullSelPlugin_14", "fi-er-business", new Object[0]),
                    JSON.toJSONString(params), ThrowableHelper.toString(e)));
            return Boolean.FALSE;
        }
        return Boolean.TRUE;
    }

    /**
     * 结算单拉取
     */
    public static Boolean pullChecking(IntegratedToolParam param, Map<String, Object> params) {
        try {
            String number = param.getServer();
            // This is the same flow as pullOrder's generic path, using tripType.getChecking() and
            // synSettlementsFromTrip. There are no supplier branches and no key removal.
            TripType tripType = TripType.getTripType(params.get("businessType").toString());
            Map<String, Object> clonedParams = new HashMap<>(params);
            Object list = TripCommonUtil.invoke(number, tripType.getChecking(), null, null, clonedParams);
            if (list instanceof List) {
                List<Map<String, Object>> ls = (List<Map<String, Object>>) list;
                Optional<Map<String, Object>> success = ls.stream().filter(v -> (Boolean)v.get("success")).findFirst();
                // 直连供应商未拉取到数据
                if(!success.isPresent() && param.getTripService() != null){
                    // 从服务端同步数据
                    logger.info("商旅集成，工具，请求参数：{}", JSON.toJSONString(params));
                    param.getTripService().synSettlementsFromTrip(params);
                }
            }
        } catch (Exception e) {
            // Only the exception message is logged and shown here, unlike the full trace in
            // pullOrder.
            logger.info("商旅集成，获取结算单异常：{}", e.getMessage());
            param.getView().showTipNotification(String.format(ResManager.loadKDString("获取结算单异常: %1$s %2$s", "TripSyncPullSelPlugin_16", "fi-er-business", new Object[0]),
                    JSON.toJSONString(params), e.getMessage()));
            return Boolean.FALSE;
        }
        return Boolean.TRUE;
    }

    /**
     * 拉取订单补偿(t+2)
     */
    public static Boolean pullPlusTowDaysChecking(IntegratedToolParam param, Map<String, Object> params) {
        try {
            // 本地订单t+2补偿，走服务端
            logger.info("商旅集成，工具，请求参数：{}", JSON.toJSONString(params));
            // The server-side step always runs first. If it fails, FALSE is returned and the
            // second step is skipped.
            param.getTripService().getOrderUpdateFromTripSettel(params);
        } catch (Exception e) {
            logger.info("商旅集成，获取t+2异常：{}", e.getMessage());
            param.getView().showTipNotification(String.format(ResManager.loadKDString("获取t+2异常: %1$s %2$s", "TripSyncPullSelPlugin_12", "fi-er-business", new Object[0]),
                    JSON.toJSONString(params), e.getMessage()));
            return Boolean.FALSE;
        }
        //携程订单补偿
        try {
            // The "serverNum" key only gates this step. The supplier compared is
            // param.getServer(), not the map value.
            if(params.containsKey("serverNum")){
                String serverNum = param.getServer();
                //T+2订单补偿更新调用函数
                logger.info("T+2订单补偿更新进入");
                if(Supplier.XIECHENG.name().equals(serverNum) && params.containsKey("orderNums")){
                    // The cast is unchecked. A value that is not a Set throws, and that lands in
                    // the catch below.
                    Set<String> orderNums = (Set<String>) params.get("orderNums");
                    if(CollectionUtils.isNotEmpty(orderNums)){
                        TripNotReimbursedOrderUtil.updateOrderBill(params.get("businessType").toString(),orderNums);
                    }
                }
            }
        } catch (Exception e) {
            // A failure here is logged at error level without a view notification. It returns
            // FALSE even though the server step already succeeded.
            logger.error("商旅集成,携程订单,后续执行T+2更新订单失败:",e);
            return Boolean.FALSE;
        }
        return Boolean.TRUE;
    }
}
