/*
 * Picks the booking service of a supplier for an operation type (hotel, plane or flight, train).
 */
package kd.fi.er.business.ai.cosmic.action.trip;

import kd.fi.er.business.ai.cosmic.action.trip.server.didi.DtripHotelHandler;
import kd.fi.er.business.ai.cosmic.action.trip.server.didi.DtripPlaneHandler;
import kd.fi.er.business.ai.cosmic.action.trip.server.fanjia.FJtripTrainHandler;

/**
 * Picks the booking service of a supplier for an operation type (hotel, plane or flight, train):
 * DIDI books hotels and flights, FANJIA books trains. Any other pair has no service (null).
 */
public class TripServiceFactory {

    private TripServiceFactory() {
    }

    public static ITripFactory createService(String supplier, String operationType) {
        if (supplier == null || operationType == null) {
            return null;
        }
        String type = operationType.trim().toLowerCase();
        if ("DIDI".equals(supplier)) {
            if ("hotel".equals(type)) {
                return new DtripHotelHandler();
            }
            if ("plane".equals(type) || "flight".equals(type)) {
                return new DtripPlaneHandler();
            }
        } else if ("FANJIA".equals(supplier) && "train".equals(type)) {
            return new FJtripTrainHandler();
        }
        return null;
    }
}
