/*
 * Entry points for the GAODE supplier's field-mapping syncs (users, orgs, apply bills and daily
 * vehicle bills). Each one runs the GAODE mappings of the matching form through
 * TripCommonUtil.invoke and returns its result list.
 */
package kd.fi.er.business.trip.v2.server.gtrip;

import java.util.HashMap;
import java.util.Map;

import kd.fi.er.business.trip.supplier.Supplier;
import kd.fi.er.business.trip.util.TripCommonUtil;

public class GtripFieldMappingInvoke {

    private GtripFieldMappingInvoke() {
    }

    public static Object syncUser(String number, Map<String, Object> params) {
        return TripCommonUtil.invoke(Supplier.GAODE.getValue(), "bos_user", null, number, params);
    }

    public static Object syncOrg(String number, Map<String, Object> params) {
        return TripCommonUtil.invoke(Supplier.GAODE.getValue(), "bos_org_structure", null, number, params);
    }

    /** synctype "1" creates the apply bill at the supplier, "2" updates one that was synced before. */
    public static Object syncReqBill(String formId, String number, String synctype, HashMap<String, Object> params) {
        return TripCommonUtil.invoke(Supplier.GAODE.getValue(), formId, synctype, number, params);
    }

    public static Object syncDailyVehicleBill(String number, String synctype, HashMap<String, Object> params) {
        return TripCommonUtil.invoke(Supplier.GAODE.getValue(), "er_dailyvehiclebill", synctype, number, params);
    }
}
