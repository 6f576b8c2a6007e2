/*
 * Shared part of the Ctrip voucher nodes: one invoice entry row per voucher on the record in
 * params "dynamicObject" (ticket number, order, passenger, amounts, route, file address) and what
 * is kept for the later steps in the nested params map.
 */
package kd.fi.er.business.trip.v2.plugin.ctrip.onlineinvoice;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.er.business.trip.util.CtripSyncInvoiceUtil;
import kd.fi.er.business.trip.v2.model.FieldMapping;
import kd.fi.er.business.trip.v2.utils.TripSyncInvoiceUtil;

final class CtripVoucherDeal {

    private CtripVoucherDeal() {
    }

    /** Adds the rows; false when there is no voucher or no record. */
    static boolean fill(Map<String, Object> params, JSONArray vouchers, String ticketKey, String invoiceType) {
        Object object = params.get("dynamicObject");
        // Returns false when the voucher array is null or empty or params has no DynamicObject
        // under "dynamicObject"; the train node then stops, while the itinerary nodes still call
        // keep.
        if (vouchers == null || vouchers.isEmpty() || !(object instanceof DynamicObject)) {
            return false;
        }
        List<FieldMapping> mappings = new ArrayList<>(12);
        // These first two mappings read no JSON key and their functions ignore the input, so every
        // row gets the given invoice type and the itinerary flag.
        mappings.add(new FieldMapping("invoicetype", null, v -> invoiceType, invoiceType));
        mappings.add(new FieldMapping("flightitineraryandtrain", null, v -> Boolean.TRUE, Boolean.TRUE));
        // The same ticket key fills both ticketno and invoiceno: "eTicketNo" for the electronic
        // nodes, "ticketNo" for the ordinary itinerary node.
        mappings.add(new FieldMapping("ticketno", ticketKey, String::valueOf, ""));
        mappings.add(new FieldMapping("invoiceno", ticketKey, String::valueOf, ""));
        mappings.add(new FieldMapping("passengername", "passengerName", String::valueOf, ""));
        mappings.add(new FieldMapping("totalamount", "totalAmount", TripSyncInvoiceUtil::parseBigdecimal, BigDecimal.ZERO));
        mappings.add(new FieldMapping("taxamount_invoice", "taxAmount", TripSyncInvoiceUtil::parseBigdecimal, BigDecimal.ZERO));
        mappings.add(new FieldMapping("invoicefromcity", "departCity", String::valueOf, ""));
        mappings.add(new FieldMapping("invoicetocity", "arriveCity", String::valueOf, ""));
        mappings.add(new FieldMapping("departtime", "departTime", String::valueOf, ""));
        // The raw value is wrapped in a one-key JSONObject so the Ctrip helper can read it under
        // "invoiceFileAddress" as it would from a whole voucher.
        mappings.add(new FieldMapping("downloadurl", "invoiceFileAddress",
                v -> CtripSyncInvoiceUtil.getInvoiceFileAddress(new JSONObject(Collections.singletonMap("invoiceFileAddress", v))),
                ""));
        // The rows go into the invoiceentry collection of the record itself, so the caller sees
        // them on the object it passed in.
        TripSyncInvoiceUtil.fillDynamicObject(vouchers, ((DynamicObject) object).getDynamicObjectCollection("invoiceentry"),
                mappings);
        return true;
    }

    @SuppressWarnings("unchecked")
    static void keep(Map<String, Object> params, String key, Object value) {
        Object nested = params.get("params");
        // A null value, or nested params that are missing or not a Map, leave params unchanged
        // without any error.
        if (value != null && nested instanceof Map) {
            ((Map<String, Object>) nested).put(key, value);
        }
    }
}
