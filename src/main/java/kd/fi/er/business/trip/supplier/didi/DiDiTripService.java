/*
 * The DiDi built-in service of the older connector layer, loaded by TripServiceFactory as
 * "DiDiTripService": login (address opened in the view), the auth-login address, and the org,
 * travel request and daily vehicle pushes run the DiDi invokes; the other members have no DiDi
 * code and do not sync.
 */
package kd.fi.er.business.trip.supplier.didi;

import java.util.Map;

import kd.fi.er.business.trip.service.function.AbstractLoginInvoke;
import kd.fi.er.business.trip.service.iservice.AbstractTripService;
import kd.fi.er.business.trip.supplier.Supplier;
import kd.fi.er.business.trip.supplier.didi.invoke.DiDiTripAuthLoginInvoke;
import kd.fi.er.business.trip.supplier.didi.invoke.DiDiTripDailyVehicleBillInvoke;
import kd.fi.er.business.trip.supplier.didi.invoke.DiDiTripLoginInvoke;
import kd.fi.er.business.trip.supplier.didi.invoke.DiDiTripOrgInvoke;
import kd.fi.er.business.trip.supplier.didi.invoke.DiDiTripReqBillInvoke;
import kd.fi.er.business.trip.util.TripCommonUtil;

public class DiDiTripService extends AbstractTripService {

    public DiDiTripService() {
        super(Supplier.DIDI.name(), Map.of(TripCommonUtil.loginInvoke, DiDiTripLoginInvoke.class,
                TripCommonUtil.orgInvoke, DiDiTripOrgInvoke.class,
                TripCommonUtil.tripReqBillInvoke, DiDiTripReqBillInvoke.class,
                TripCommonUtil.dailyVehicleBillInvoke, DiDiTripDailyVehicleBillInvoke.class));
    }

    /** The address DiDiTripAuthLoginInvoke builds (with DiDi's open auth token), unless the plugin names a login class. */
    @Override
    public String loginUrl(Map<String, Object> params) {
        AbstractLoginInvoke invoke = invoke(TripCommonUtil.loginInvoke, AbstractLoginInvoke.class, DiDiTripAuthLoginInvoke.class);
        return invoke == null ? null : invoke.loginUrl(params);
    }
}
