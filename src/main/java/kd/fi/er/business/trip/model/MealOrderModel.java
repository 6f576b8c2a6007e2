/*
 * One meal order of the travel integration (form er_mealbill).
 */
package kd.fi.er.business.trip.model;

import kd.fi.er.business.trip.annotation.KDTripEntity;
import kd.fi.er.business.trip.dao.MealOrderDao;

/**
 * One meal order of the travel integration (form er_mealbill).
 */
@KDTripEntity(name = "er_mealbill")
public class MealOrderModel extends AbstractOrderModel {

    /** Meal order status: A ordered, B completed, C cancelled. */
    public enum OrderStatus {
        A("1"), B("2"), C("3");

        private final String key;

        OrderStatus(String key) {
            this.key = key;
        }

        public String getKey() {
            return key;
        }
    }

    private OrderStatus orderStatus;

    public MealOrderModel() {
        orderHandle = new MealOrderDao();
        billFormId = "er_mealbill";
    }

    public OrderStatus getOrderStatus() {
        return orderStatus;
    }

    public void setOrderStatus(OrderStatus orderStatus) {
        this.orderStatus = orderStatus;
    }

}
