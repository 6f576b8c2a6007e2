/*
 * Travel orders that are not reimbursed yet.
 */
package kd.fi.er.business.trip.dailybiz;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.er.business.trip.model.HotelOrderModel;
import kd.fi.er.business.trip.model.TripType;
import kd.fi.er.business.trip.model.VehicleOrderModel;
import kd.fi.er.business.trip.supplier.Supplier;
import kd.fi.er.business.trip.supplier.ctrip.invoke.convert.ConvertUtil;
import kd.fi.er.business.trip.util.TripCommonUtil;

/**
 * Travel orders that are not reimbursed yet: which statuses are final, which orders may go onto a
 * reimbursement bill, and the supplier calls that refresh them.
 */
public class TripNotReimbursedOrderUtil {

    private static final Log logger = LogFactory.getLog(TripNotReimbursedOrderUtil.class);

    /** Reimbursement statuses of an order already on a bill (B) or settled (C). */
    private static final List<String> REIMBURSED_STATUS = Arrays.asList("B", "C");

    private TripNotReimbursedOrderUtil() {
    }

    /** Dealt (checked out) and cancelled hotel orders do not change any more. */
    public static boolean isFinalHotelOrderStatus(String orderStatus) {
        return HotelOrderModel.OrderStatus.G.getKey().equals(orderStatus)
                || HotelOrderModel.OrderStatus.I.getKey().equals(orderStatus);
    }

    /** Completed and cancelled car orders do not change any more. */
    public static boolean isFinalVehicleOrderStatus(String orderStatus) {
        return VehicleOrderModel.OrderStatus.C.getKey().equals(orderStatus)
                || VehicleOrderModel.OrderStatus.D.getKey().equals(orderStatus);
    }

    /**
     * Whether the order may go onto a reimbursement bill: its amount is known, it is not
     * reimbursed yet, and a hotel or car order is not cancelled.
     */
    public static boolean checkAvailableOrder(DynamicObject orderBill) {
        if (orderBill == null) {
            return false;
        }
        BigDecimal totalAmount = orderBill.getBigDecimal("totalamount");
        if (totalAmount != null && totalAmount.compareTo(ConvertUtil.getOrderAmountInit()) == 0) {
            return false;
        }
        if (orderBill.containsProperty("reimbursestatus") && REIMBURSED_STATUS.contains(orderBill.getString("reimbursestatus"))) {
            return false;
        }
        String formId = orderBill.getDataEntityType().getName();
        String status = orderBill.containsProperty("orderstatus") ? orderBill.getString("orderstatus") : null;
        if ("er_hotelbill".equals(formId)) {
            return !HotelOrderModel.OrderStatus.I.getKey().equals(status);
        }
        if ("er_vehiclebill".equals(formId)) {
            return !VehicleOrderModel.OrderStatus.D.getKey().equals(status);
        }
        return true;
    }

    /** Pulls the plane, hotel and train orders of the request bills from the travel-no.1 supplier. */
    public static void callTravelNoOneFunction(List<String> reqNums) {
        for (String reqNum : reqNums) {
            for (TripType tripType : Arrays.asList(TripType.PLANE, TripType.HOTEL, TripType.TRAIN)) {
                Map<String, Object> params = new HashMap<>(4);
                params.put("reqnum", reqNum);
                logger.info("商旅集成，差旅壹号拉取订单：" + reqNum + "," + tripType.getOrder());
                TripCommonUtil.invoke(Supplier.CHAILVYIHAO.getValue(), tripType.getOrder(), null, null, params);
            }
        }
    }

    /**
     * After a settlement run, pulls again from the supplier the orders of the business type with
     * these numbers that are not reimbursed yet, so they carry the settled values.
     */
    public static void updateOrderBill(String businessType, Set<String> orderNums) {
        if (orderNums == null || orderNums.isEmpty()) {
            return;
        }
        String orderFormId = TripType.getTripType(businessType).getOrder();
        QFilter filter = new QFilter("ordernum", "in", orderNums)
                .and(new QFilter("server", "=", Supplier.XIECHENG.getValue()))
                .and(new QFilter("reimbursestatus", "not in", REIMBURSED_STATUS));
        Set<String> notReimbursed = new LinkedHashSet<>();
        for (DynamicObject order : QueryServiceHelper.query(orderFormId, "ordernum", new QFilter[]{filter})) {
            notReimbursed.add(order.getString("ordernum"));
        }
        if (notReimbursed.isEmpty()) {
            return;
        }
        Map<String, Object> params = new HashMap<>(4);
        params.put("businessType", businessType);
        params.put("orderNums", notReimbursed);
        logger.info("商旅集成，T+2更新未报销订单：" + orderFormId + "," + notReimbursed);
        TripCommonUtil.invoke(Supplier.XIECHENG.getValue(), orderFormId, null, null, params);
    }
}
