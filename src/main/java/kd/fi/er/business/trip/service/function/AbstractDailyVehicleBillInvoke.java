/*
 * Pushes a daily vehicle bill (params "billId") to a travel supplier.
 */
package kd.fi.er.business.trip.service.function;

import kd.fi.er.business.trip.dao.DailyVehiclebillDao;
import kd.fi.er.business.trip.model.DailyVehicleBillModel;

/**
 * Pushes a daily vehicle bill (params "billId") to a travel supplier; the inner data is the bill
 * as a DailyVehicleBillModel.
 *
 * @param <T> the request sent to the supplier
 */
public abstract class AbstractDailyVehicleBillInvoke<T> extends AbstractTripPushInvoke {

    @Override
    protected String function() {
        return "er_dailyvehiclebill";
    }

    @Override
    protected Object getInnerData() {
        Object billId = params.get("billId");
        if (billId == null) {
            return null;
        }
        DailyVehicleBillModel bill = new DailyVehiclebillDao().getDailyvehiclebillByPk(billId);
        if (bill != null) {
            tripSyncLogParam.setBillid(billId.toString());
            tripSyncLogParam.setBillno(bill.getBillNo());
        }
        return bill;
    }
}
