/*
 * A travel supplier's built-in service (older connector layer): login, pushing users, orgs and
 * apply bills to the supplier, and pulling orders and settlements back. TripServiceFactory creates
 * the implementation by service name.
 */
package kd.fi.er.business.trip.service.iservice;

import java.util.Map;

public interface ITripService {

    void login(Map<String, Object> params);

    String loginUrl(Map<String, Object> params);

    /** Returns the supplier's result code, "200" on success. */
    String synUserToTrip(Map<String, Object> params);

    void synOrgToTrip(Map<String, Object> params);

    /** Returns the supplier's result code, "200" on success. */
    String synReqbillToTrip(String billId, String status);

    default String synReqbillToTrip(Long billId, String status) {
        return synReqbillToTrip(billId == null ? null : String.valueOf(billId), status);
    }

    void synDilyVehicleToTrip(Long billId, String status);

    void synMealApplicationBillToTrip(Long billId, String status);

    void budgetPush(Object billId, String status);

    void synOrderFromTrip(Map<String, Object> params);

    void synSettlementsFromTrip(Map<String, Object> params);

    void getOrderUpdateFromTripSettel(Map<String, Object> params);
}
