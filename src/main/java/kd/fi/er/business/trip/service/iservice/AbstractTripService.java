/*
 * A legacy supplier's built-in ITripService: each member runs the invoke of its function (the keys of
 * TripCommonUtil.getInvokeClassMap). The invoke class is the one the supplier's plugin record
 * (er_biz_info_plugin, TripCommonUtil.initExtInvokeMap) names for the function, else the supplier's
 * built-in class. A member with neither does not sync: it logs why and answers null, which callers
 * read as "not synced" (a push code other than "200", no login address).
 */
package kd.fi.er.business.trip.service.iservice;

import java.util.HashMap;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.trip.service.function.AbstractCheckingInvoke;
import kd.fi.er.business.trip.service.function.AbstractLoginInvoke;
import kd.fi.er.business.trip.service.function.AbstractTripPushInvoke;
import kd.fi.er.business.trip.supplier.ctrip.invoke.CTripOrderInvoke;
import kd.fi.er.business.trip.util.TripCommonUtil;

public abstract class AbstractTripService implements ITripService {

    private static final Log logger = LogFactory.getLog(AbstractTripService.class);

    private final String supplier;
    private final Map<String, Class<?>> builtIns;

    /** supplier: the supplier number; builtIns: the built-in invoke class by function key. */
    protected AbstractTripService(String supplier, Map<String, Class<?>> builtIns) {
        this.supplier = supplier;
        this.builtIns = builtIns;
    }

    /** A new invoke of the function: the plugin's class, else builtIn; null (logged) when there is none of the type. */
    protected <T> T invoke(String function, Class<T> type, Class<?> builtIn) {
        String className = TripCommonUtil.initExtInvokeMap(supplier).get(function);
        if (className == null && builtIn != null) {
            className = builtIn.getName();
        }
        try {
            Object invoke = className == null ? null : Class.forName(className).getDeclaredConstructor().newInstance();
            if (type.isInstance(invoke)) {
                return type.cast(invoke);
            }
        } catch (ReflectiveOperationException | LinkageError e) {
            logger.error("商旅集成,接口类不可用:" + className, e);
        }
        logger.info("商旅集成," + supplier + "没有" + function + "的接口类(" + className + "),不同步");
        return null;
    }

    private <T> T invoke(String function, Class<T> type) {
        return invoke(function, type, builtIns.get(function));
    }

    private String push(String function, Map<String, Object> params) {
        AbstractTripPushInvoke invoke = invoke(function, AbstractTripPushInvoke.class);
        return invoke == null ? null : invoke.push(params);
    }

    private static Map<String, Object> bill(Object billId, String status) {
        Map<String, Object> params = new HashMap<>(4);
        params.put("billId", billId);
        params.put("syncStatus", status);
        return params;
    }

    private void pullOrders(String function, Map<String, Object> params) {
        CTripOrderInvoke invoke = invoke(function, CTripOrderInvoke.class);
        if (invoke != null) {
            invoke.execute(params);
        }
    }

    @Override
    public void login(Map<String, Object> params) {
        AbstractLoginInvoke invoke = invoke(TripCommonUtil.loginInvoke, AbstractLoginInvoke.class);
        if (invoke != null) {
            invoke.execute(params);
        }
    }

    @Override
    public String loginUrl(Map<String, Object> params) {
        AbstractLoginInvoke invoke = invoke(TripCommonUtil.loginInvoke, AbstractLoginInvoke.class);
        return invoke == null ? null : invoke.loginUrl(params);
    }

    @Override
    public String synUserToTrip(Map<String, Object> params) {
        return push(TripCommonUtil.userInvoke, params);
    }

    @Override
    public void synOrgToTrip(Map<String, Object> params) {
        push(TripCommonUtil.orgInvoke, params);
    }

    @Override
    public String synReqbillToTrip(String billId, String status) {
        return push(TripCommonUtil.tripReqBillInvoke, bill(billId, status));
    }

    @Override
    public void synDilyVehicleToTrip(Long billId, String status) {
        push(TripCommonUtil.dailyVehicleBillInvoke, bill(billId, status));
    }

    @Override
    public void synMealApplicationBillToTrip(Long billId, String status) {
        push(TripCommonUtil.mealApplicationBillInvoke, bill(billId, status));
    }

    @Override
    public void budgetPush(Object billId, String status) {
        push(TripCommonUtil.tripBudgetInvoke, bill(billId, status));
    }

    @Override
    public void synOrderFromTrip(Map<String, Object> params) {
        pullOrders(TripCommonUtil.orderInvoke, params);
    }

    @Override
    public void synSettlementsFromTrip(Map<String, Object> params) {
        AbstractCheckingInvoke<?> invoke = invoke(TripCommonUtil.checkingInvoke, AbstractCheckingInvoke.class);
        if (invoke != null) {
            invoke.execute(params);
        }
    }

    @Override
    public void getOrderUpdateFromTripSettel(Map<String, Object> params) {
        pullOrders(TripCommonUtil.orderUpdateInvoke, params);
    }
}
