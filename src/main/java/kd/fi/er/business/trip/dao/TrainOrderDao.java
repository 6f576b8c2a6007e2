/*
 * Completes train orders: the application bill's form.
 */
package kd.fi.er.business.trip.dao;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.er.business.trip.model.AbstractOrderModel;
import kd.fi.er.business.trip.model.TrainOrderModel;

/**
 * Completes train orders: the application bill's form, the booker, and the passenger with the
 * passenger's department and cost-bearing organization.
 */
public class TrainOrderDao extends AbstractOrderDao {

    /**
     * Fills the train-specific properties of one order from the lookups in existData, which must
     * already hold this batch's bills, users and travellers; any property whose lookup misses
     * stays unset.
     */
    @Override
    protected void handleIndividrualData(AbstractOrderModel orderModel, DynamicObject orderDynamic) {
        TrainOrderModel trainOrderModel = (TrainOrderModel) orderModel;
        String oaBillNum = trainOrderModel.getOaBillNum();
        // A request-bill match sets the form id to that bill's entity name; the daily application
        // bill form is used only when no request bill matches.
        DynamicObject reqBill = existData.getReqbillMapping().get(oaBillNum);
        if (reqBill != null) {
            orderDynamic.set("oabillformid", reqBill.getDataEntityType().getName());
        } else if (existData.getDailyApplybillMapping().get(oaBillNum) != null) {
            orderDynamic.set("oabillformid", "er_dailyapplybill");
        }
        DynamicObject booker = existData.getUserMapping().get(trainOrderModel.getSourceBookedId());
        if (booker != null) {
            orderDynamic.set("sourcebookedid", booker.getPkValue());
        }
        // The traveller lookup wins over the user lookup for the same passenger number.
        DynamicObject passenger = existData.getTravelerMapping().get(trainOrderModel.getPasseger());
        if (passenger == null) {
            passenger = existData.getUserMapping().get(trainOrderModel.getPasseger());
        }
        if (passenger != null) {
            orderDynamic.set("passeger", passenger.getPkValue());
            // The cast requires the passenger's primary key to be a Long, whichever lookup
            // supplied it; another key type throws ClassCastException here.
            orderDynamic.set("passegerdept", getDept((Long) passenger.getPkValue()));
            // Runs after the department is set and only when a passenger was found.
            handleAccountOrg(passenger, orderDynamic);
        }
    }
}
