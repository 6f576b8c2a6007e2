/*
 * Pushes changed organisation units to a travel supplier.
 */
package kd.fi.er.business.trip.service.function;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.er.business.trip.exception.TripSyncLogParam;

/**
 * Pushes changed organisation units to a travel supplier. The subclass reads the supplier's
 * business info (bizInfoObject) and its last org sync time (lastSyncOrgTamp); after a successful
 * push that time moves to the start of this run.
 *
 * @param <T> the data the changes are collected in
 */
public abstract class AbstractOrgInvoke<T> extends AbstractTripPushInvoke {

    protected DynamicObject bizInfoObject;
    protected String lastSyncOrgTamp;

    @Override
    protected String function() {
        return "bos_org";
    }

    @Override
    public String push(Map<String, Object> params) {
        Date start = new Date();
        String code = super.push(params);
        if ("200".equals(code) && bizInfoObject != null && !TripSyncLogParam.FAIL_STATE.equals(tripSyncLogParam.getStatus())) {
            bizInfoObject.set("lastsyncorgtamp", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(start));
            SaveServiceHelper.update(bizInfoObject);
        }
        return code;
    }
}
