/*
 * Hands the incoming parameter map to TripSyncInvoiceUtil.evalInvoiceNode and then always returns
 * null to its caller.
 */
package kd.fi.er.business.trip.v2.plugin.gtrip.checkinvoice;

import java.util.Map;

import kd.fi.er.business.trip.exception.TripSyncLogParam;
import kd.fi.er.business.trip.v2.utils.TripSyncInvoiceUtil;

public class GtripSyncInvoiceFieldMappingPlugin {
    public String getCommonInvoiceNode(Map<String, Object> param, TripSyncLogParam logdtos){
        TripSyncInvoiceUtil.evalInvoiceNode(param);
        return null;
    }
}
