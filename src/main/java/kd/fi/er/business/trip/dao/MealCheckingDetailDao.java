/*
 * Fills meal checking-detail records. It resolves the booker to a user key, copies the status,
 * forces sort A, and decides the dining scene and the application bill form from the linked OA
 * bill. Lookups read the existData mappings inherited from AbstractCheckingDetailDao, results are
 * written into the DynamicObject passed in, and no tax amount or rate is calculated for meals.
 */
package kd.fi.er.business.trip.dao;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.trip.model.AbstractCheckingBillDetailModel;
import kd.fi.er.business.trip.model.AbstractOrderModel;
import kd.fi.er.business.trip.model.MealCheckingBillDetailModel;
import kd.fi.er.business.trip.util.TripCommonUtil;

import org.apache.commons.lang.StringUtils;

public class MealCheckingDetailDao extends AbstractCheckingDetailDao {
    private static final Log logger = LogFactory.getLog(MealCheckingDetailDao.class);

    @Override
    protected void handleIndividrualData(AbstractCheckingBillDetailModel checkingModel, DynamicObject checkingDynamic) {
        MealCheckingBillDetailModel model = (MealCheckingBillDetailModel) checkingModel;
        DynamicObject sourceUser = existData.getUserMapping().get(model.getSourceBookedId());
        if (sourceUser != null) {
            checkingDynamic.set("sourcebookedid", sourceUser.getPkValue());
        }
        // The model's status must not be null here, and the sort is always A whatever the model
        // holds.
        checkingDynamic.set("orderstatus", model.getOrderStatus().getKey());
        checkingDynamic.set("ordersort", AbstractOrderModel.OrderSort.A.getKey());//餐费必须是A类

        //处理餐费，如果有申请单，确定餐费的使用场景
        String oaBillNum = checkingModel.getOaBillNum();
        // A blank OA bill number means there is no application, so scene "9" is set.
        if (StringUtils.isBlank(oaBillNum)) {
            // 没有申请单,餐费使用场景为非计划场景
            checkingDynamic.set("dinnerscene", "9");
        } else {
            //有申请单，看使用的是哪种申请单
            DynamicObject mealApplyBill = existData.getMealApplyBillMapping().get(oaBillNum);
            DynamicObject reqBillApplyBill = existData.getReqbillMapping().get(oaBillNum);
            DynamicObject dailyApplyBillDynamicObject = existData.getDailyApplybillMapping().get(oaBillNum);
            // Mappings are checked in a fixed order: meal application bill, then request bill with
            // scene "3", then daily application bill. A non-blank number that matches none of them
            // leaves both the scene and the form id unchanged.
            if (null != mealApplyBill) {
                // 餐费专用申请单
                checkingDynamic.set("dinnerscene", mealApplyBill.getString("dinnerscene"));
                checkingDynamic.set("oabillformid", "er_mealapplication_bill");//表单标识
            } else if (reqBillApplyBill != null) {
                checkingDynamic.set("dinnerscene", "3");
                checkingDynamic.set("oabillformid", reqBillApplyBill.getDataEntityType().getName());
            } else if (dailyApplyBillDynamicObject != null) {
                // The daily bill's reimbursement type is converted to a scene, and a blank result
                // falls back to "9".
                String dinnerscene = TripCommonUtil.getReimburseType(dailyApplyBillDynamicObject.getString("reimbursetype"));
                dinnerscene = StringUtils.isBlank(dinnerscene) ? "9" : dinnerscene;
                checkingDynamic.set("dinnerscene", dinnerscene);
                checkingDynamic.set("oabillformid", "er_dailyapplybill");
            }
        }
    }
    @Override
    protected void calcCheckingTaxAndRate(DynamicObject checkingDynamic, AbstractCheckingBillDetailModel checkingBillModel, List<Map<String, String>> invoiceSetByOperation) {


    }

}
