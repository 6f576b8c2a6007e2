/*
 * The Ctrip (XIECHENG) built-in service of the older connector layer, loaded by TripServiceFactory
 * as "CTripService": login and its address, the budget push, the settlement pull and the T+2 order
 * update run the Ctrip invokes; the other members have no Ctrip code and do not sync.
 */
package kd.fi.er.business.trip.supplier.ctrip;

import java.util.Map;

import kd.fi.er.business.trip.service.iservice.AbstractTripService;
import kd.fi.er.business.trip.supplier.Supplier;
import kd.fi.er.business.trip.supplier.ctrip.invoke.CTripBudgetInvoke;
import kd.fi.er.business.trip.supplier.ctrip.invoke.CTripCheckingInvoke;
import kd.fi.er.business.trip.supplier.ctrip.invoke.CTripLoginInvoke;
import kd.fi.er.business.trip.supplier.ctrip.invoke.CTripOrderUpdateInvoke;
import kd.fi.er.business.trip.util.TripCommonUtil;

public class CTripService extends AbstractTripService {

    public CTripService() {
        super(Supplier.XIECHENG.name(), Map.of(TripCommonUtil.loginInvoke, CTripLoginInvoke.class,
                TripCommonUtil.tripBudgetInvoke, CTripBudgetInvoke.class,
                TripCommonUtil.checkingInvoke, CTripCheckingInvoke.class,
                TripCommonUtil.orderUpdateInvoke, CTripOrderUpdateInvoke.class));
    }
}
