/*
 * Completes meal order records while orders are saved. It resolves the booker to a user key,
 * copies the order status, and chooses the dining scene and application form id from whichever
 * existData mapping holds the OA bill number. All writes go into the DynamicObject passed in, and
 * nothing is saved here.
 */
package kd.fi.er.business.trip.dao;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.trip.model.AbstractOrderModel;
import kd.fi.er.business.trip.model.MealOrderModel;
import kd.fi.er.business.trip.util.TripCommonUtil;

import org.apache.commons.lang3.StringUtils;

public class MealOrderDao extends AbstractOrderDao {
    private static final Log logger = LogFactory.getLog(MealOrderDao.class);

    @Override
    protected void handleIndividrualData(AbstractOrderModel orderModel, DynamicObject orderDynamic) {
        logger.info("商旅集成,订单保存,MealOrderDao" + orderModel.getOrderNum());
        MealOrderModel mealOrderModel = (MealOrderModel) orderModel;
        handleBookedPerson(orderDynamic, mealOrderModel);
    }

    private void handleBookedPerson(DynamicObject orderDynamic, MealOrderModel mealOrderModel) {
        DynamicObject sourceUser = existData.getUserMapping().get(mealOrderModel.getSourceBookedId());
        if (sourceUser != null) {
            orderDynamic.set("sourcebookedid", sourceUser.getPkValue());
        }
        // Status is written on every call, so the model must carry one.
        orderDynamic.set("orderstatus", mealOrderModel.getOrderStatus().getKey());

        //处理可能的餐费申请单
        final String oabillnum = mealOrderModel.getOaBillNum();
        // There is no blank check on the OA number; a number found in none of the mappings reaches
        // the final branch and gets scene "9".
        DynamicObject dynamicObject = existData.getMealApplyBillMapping().get(oabillnum);
        DynamicObject reqBillDynamicObject = existData.getReqbillMapping().get(oabillnum);
        DynamicObject dailyApplyBillDynamicObject = existData.getDailyApplybillMapping().get(oabillnum);
        // The order of precedence is meal application bill, then request bill with scene "3", then
        // daily application bill, and only one form id is written.
        if (null != dynamicObject) {
            final String dinnerscene = dynamicObject.getString("dinnerscene");
            orderDynamic.set("dinnerscene", dinnerscene);
            orderDynamic.set("oabillformid", "er_mealapplication_bill");
        } else if (reqBillDynamicObject != null) {
            orderDynamic.set("dinnerscene", "3");
            orderDynamic.set("oabillformid", reqBillDynamicObject.getDataEntityType().getName());
        } else if (null != dailyApplyBillDynamicObject) {
            // A blank result from the reimbursement-type conversion falls back to "9", the same
            // scene used when no bill matches.
            String dinnerscene = TripCommonUtil.getReimburseType(dailyApplyBillDynamicObject.getString("reimbursetype"));
            dinnerscene = StringUtils.isBlank(dinnerscene) ? "9" : dinnerscene;
            orderDynamic.set("dinnerscene", dinnerscene);
            orderDynamic.set("oabillformid", "er_dailyapplybill");
        }else {
            orderDynamic.set("dinnerscene", "9");
        }

    }
}
