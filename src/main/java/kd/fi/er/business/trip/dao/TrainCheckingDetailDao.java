/*
 * Completes train checking rows.
 */
package kd.fi.er.business.trip.dao;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.er.business.trip.model.AbstractCheckingBillDetailModel;
import kd.fi.er.business.trip.model.TrainCheckingBillDetailModel;

/**
 * Completes train checking rows: the application bill's form, the booker, and the passenger with
 * the passenger's cost-bearing organization.
 */
public class TrainCheckingDetailDao extends AbstractCheckingDetailDao {

    /**
     * Fills the train-specific properties of one checking row from the lookups in existData, which
     * must already be filled for the current batch; a property whose lookup misses is left unset
     * rather than cleared.
     */
    @Override
    protected void handleIndividrualData(AbstractCheckingBillDetailModel checkingModel, DynamicObject checkingDynamic) {
        TrainCheckingBillDetailModel model = (TrainCheckingBillDetailModel) checkingModel;
        String oaBillNum = model.getOaBillNum();
        // Request bills are checked first, and the form id becomes the matched bill's entity name;
        // only when no request bill has this number is the daily application bill form used.
        DynamicObject reqBill = existData.getReqbillMapping().get(oaBillNum);
        if (reqBill != null) {
            checkingDynamic.set("oabillformid", reqBill.getDataEntityType().getName());
        } else if (existData.getDailyApplybillMapping().get(oaBillNum) != null) {
            checkingDynamic.set("oabillformid", "er_dailyapplybill");
        }
        // The supplier booker number resolves only through the user lookup; the row stores the
        // user's primary key, not the number.
        DynamicObject booker = existData.getUserMapping().get(model.getSourceBookedId());
        if (booker != null) {
            checkingDynamic.set("sourcebookedid", booker.getPkValue());
        }
        // The passenger number is tried as a traveller first and as a user second, so a traveller
        // entry with the same number takes precedence over a user.
        DynamicObject passenger = existData.getTravelerMapping().get(model.getPasseger());
        if (passenger == null) {
            passenger = existData.getUserMapping().get(model.getPasseger());
        }
        if (passenger != null) {
            checkingDynamic.set("passeger", passenger.getPkValue());
            // The cost-bearing organization is filled only when a passenger was found, from
            // whichever lookup matched.
            handleAccountOrg(passenger, checkingDynamic);
        }
    }
}
