/*
 * Completes hotel order records while orders are saved. It links the order to its OA application
 * bill, resolves the booker and traveler to user keys together with the traveler's department and
 * cost-bearing organization, and updates order status and sort. Lookups go through the existData
 * mappings inherited from AbstractOrderDao, and the results are written into the DynamicObject
 * passed in.
 */
package kd.fi.er.business.trip.dao;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.trip.dailybiz.TripNotReimbursedOrderUtil;
import kd.fi.er.business.trip.model.AbstractOrderModel;
import kd.fi.er.business.trip.model.HotelOrderModel;

public class HotelOrderDao extends AbstractOrderDao {

    private static final Log logger = LogFactory.getLog(HotelOrderDao.class);

    @Override
    protected void handleIndividrualData(AbstractOrderModel orderModel, DynamicObject orderDynamic) {
        logger.info("商旅集成,订单保存,HotelOrderDao-35: i am here " + orderModel.getOrderNum());

        HotelOrderModel hotelOrderModel = (HotelOrderModel) orderModel;
        final String oabillnum = hotelOrderModel.getOaBillNum();
        DynamicObject reqBillDynamicObject = existData.getReqbillMapping().get(oabillnum);
        DynamicObject dailyApplyBillDynamicObject = existData.getDailyApplybillMapping().get(oabillnum);

        // When both mappings match, the daily application bill's form id overwrites the other one.
        if (null != reqBillDynamicObject) {
            orderDynamic.set("oabillformid", reqBillDynamicObject.getDataEntityType().getName());
        }
        if (null != dailyApplyBillDynamicObject) {
            orderDynamic.set("oabillformid", "er_dailyapplybill");
        }

        handleBookedPerson(orderDynamic, hotelOrderModel);


        if (hotelOrderModel.getOrderStatus() != null) {
            // During checking updates, an order already in a final hotel status keeps that status,
            // so a later checking pass cannot move it back; otherwise the model's status replaces
            // the stored one. A null model status leaves the stored value untouched.
            if (Boolean.TRUE.equals(orderModel.getChecking()) && TripNotReimbursedOrderUtil.isFinalHotelOrderStatus(orderDynamic.getString("orderstatus"))) {
                logger.info("商旅集成，T+2更新，酒店订单状态已为最终状态：" + orderDynamic.getString("orderstatus") + "，不覆盖");
            } else {
                orderDynamic.set("orderstatus", hotelOrderModel.getOrderStatus().getKey());
            }
        }
        // Unlike status, sort is always written, so it must not be null.
        orderDynamic.set("ordersort", hotelOrderModel.getOrderSort().getKey());
    }


    private void handleBookedPerson(DynamicObject orderDynamic, HotelOrderModel hotelOrderModel) {
        DynamicObject sourceUser = existData.getUserMapping().get(hotelOrderModel.getSourceBookedId());
        if (sourceUser != null) {
            orderDynamic.set("sourcebookedid", sourceUser.getPkValue());
        }
        logger.info("商旅集成,订单保存,酒店订单入住人姓名："+ hotelOrderModel.getTravelerName());
        // The traveler is looked up first among travelers and then among users; with no match, the
        // traveler, department and cost-bearing fields are left unchanged.
        DynamicObject travelUser = existData.getTravelerMapping().get(hotelOrderModel.getSourceTravelerId());
        if (travelUser == null) {
            travelUser =  existData.getUserMapping().get(hotelOrderModel.getSourceTravelerId());
        }
        if(travelUser != null) {
            orderDynamic.set("sourcetravelerid", travelUser.getPkValue());
            // The traveler's key is cast to Long for the department lookup.
            orderDynamic.set("travelerdept", getDept((Long) travelUser.getPkValue()));
            handleAccountOrg(travelUser, orderDynamic);// 费用承担部门
        }



    }
}
