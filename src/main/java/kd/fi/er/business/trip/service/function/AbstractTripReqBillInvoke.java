/*
 * Pushes a travel request bill.
 */
package kd.fi.er.business.trip.service.function;

import kd.fi.er.business.trip.model.TripReqbillModel;

/**
 * Pushes a travel request bill (params "billId", optional "entity", default er_tripreqbill) to a
 * travel supplier; the inner data is the bill as a TripReqbillModel.
 *
 * @param <T> the request sent to the supplier
 */
public abstract class AbstractTripReqBillInvoke<T> extends AbstractTripPushInvoke {

    @Override
    protected String function() {
        return "er_tripreqbill";
    }

    @Override
    protected Object getInnerData() {
        Object billId = params.get("billId");
        if (billId == null) {
            return null;
        }
        Object entity = params.getOrDefault("entity", "er_tripreqbill");
        TripReqbillModel bill = TripReqbillModel.load(Long.valueOf(billId.toString()), entity.toString());
        if (bill != null) {
            tripSyncLogParam.setBillid(billId.toString());
            tripSyncLogParam.setBillno(bill.getBillNo());
        }
        return bill;
    }
}
