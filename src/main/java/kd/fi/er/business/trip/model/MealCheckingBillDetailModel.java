/*
 * One meal row of a checking bill (form er_mealcheckingbill).
 */
package kd.fi.er.business.trip.model;

import kd.fi.er.business.trip.annotation.KDTripEntity;
import kd.fi.er.business.trip.dao.MealCheckingDetailDao;

/**
 * One meal row of a checking bill (form er_mealcheckingbill).
 */
@KDTripEntity(name = "er_mealcheckingbill")
public class MealCheckingBillDetailModel extends AbstractCheckingBillDetailModel {

    private MealOrderModel.OrderStatus orderStatus;

    public MealCheckingBillDetailModel() {
        handle = new MealCheckingDetailDao();
        billFormId = "er_mealcheckingbill";
    }

    public MealOrderModel.OrderStatus getOrderStatus() {
        return orderStatus;
    }

    public void setOrderStatus(MealOrderModel.OrderStatus orderStatus) {
        this.orderStatus = orderStatus;
    }

}
