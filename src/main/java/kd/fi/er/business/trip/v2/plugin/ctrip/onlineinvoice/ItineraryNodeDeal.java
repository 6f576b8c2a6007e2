/*
 * Ctrip ordinary flight itineraries (itineraryNode): each voucher becomes an invoice entry row of
 * the record in params "dynamicObject" (type "28", itinerary flag set), and the vouchers are kept
 * in the nested params as "itineraryVouchers" for linking the files to the plane orders later.
 */
package kd.fi.er.business.trip.v2.plugin.ctrip.onlineinvoice;

import com.alibaba.fastjson.JSONArray;

import java.util.Map;

public class ItineraryNodeDeal {

    private ItineraryNodeDeal() {
    }

    public static void itineraryNodeDeal(Map<String, Object> params, JSONArray itineraryNode) {
        CtripVoucherDeal.fill(params, itineraryNode, "ticketNo", "28");
        CtripVoucherDeal.keep(params, "itineraryVouchers", itineraryNode);
    }
}
