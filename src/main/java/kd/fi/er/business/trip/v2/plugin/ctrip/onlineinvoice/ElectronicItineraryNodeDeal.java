/*
 * Ctrip electronic flight itineraries (electronicItineraryNode): each voucher becomes an invoice
 * entry row of the record in params "dynamicObject" (type "28", itinerary flag set), and the
 * vouchers are kept in the nested params as "eItineraryVouchers".
 */
package kd.fi.er.business.trip.v2.plugin.ctrip.onlineinvoice;

import com.alibaba.fastjson.JSONArray;

import java.util.Map;

public class ElectronicItineraryNodeDeal {

    private ElectronicItineraryNodeDeal() {
    }

    public static void electronicItineraryNodeDeal(Map<String, Object> params, JSONArray eItineraryNode) {
        CtripVoucherDeal.fill(params, eItineraryNode, "eTicketNo", "28");
        CtripVoucherDeal.keep(params, "eItineraryVouchers", eItineraryNode);
    }
}
