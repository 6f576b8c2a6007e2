/*
 * Helpers for the invoices and itinerary vouchers the Ctrip supplier sends: the batch number of a
 * settlement bill, voucher fields, the invoice type code of the invoice entry ("8" special VAT,
 * "9" fully digital, else "2" ordinary electronic) and the invoice-cloud check of the records
 * that got an invoice file.
 */
package kd.fi.er.business.trip.util;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.er.business.utils.TripInvoiceUtils;

public class CtripSyncInvoiceUtil {

    private CtripSyncInvoiceUtil() {
    }

    /** The bill number without its prefix: the part after the last "_", else without leading letters. */
    public static String dealBillNum(String billNum) {
        if (billNum == null) {
            return null;
        }
        int index = billNum.lastIndexOf('_');
        return index >= 0 ? billNum.substring(index + 1) : billNum.replaceFirst("^[^0-9]+", "");
    }

    /** The city under key: the text itself, or the cityName / name of an object. */
    public static String getCity(JSONObject voucher, String key) {
        Object value = voucher == null ? null : voucher.get(key);
        if (value instanceof JSONObject) {
            JSONObject city = (JSONObject) value;
            return city.getString("cityName") != null ? city.getString("cityName") : String.valueOf(city.getOrDefault("name", ""));
        }
        return value == null ? "" : value.toString();
    }

    public static String getOrderStatus(JSONObject voucher, String key) {
        Object value = voucher == null ? null : voucher.get(key);
        return value == null ? "" : value.toString().trim();
    }

    public static String getInvoiceType(JSONObject invoice) {
        String type = invoice == null ? "" : String.valueOf(invoice.getOrDefault("invoiceType", ""));
        if (type.contains("专")) {
            return "8";
        }
        if (type.contains("数电") || type.contains("全电")) {
            return "9";
        }
        return "2";
    }

    /** The first invoice file address (text, or the first non-blank one of a list). */
    public static String getInvoiceFileAddress(JSONObject invoice) {
        Object value = invoice == null ? null : invoice.get("invoiceFileAddress");
        if (value instanceof JSONArray) {
            for (Object address : (JSONArray) value) {
                if (address != null && !address.toString().trim().isEmpty()) {
                    return address.toString().trim();
                }
            }
            return "";
        }
        return value == null ? "" : value.toString().trim();
    }

    /**
     * Checks the invoice files (downloadlink) of the orders and checking records with the invoice
     * cloud: serialno, identityerrormsg, and invoiceidentityflag 1 when every file passed.
     */
    public static void identify(List<DynamicObject> orders, List<DynamicObject> checkings) {
        Set<String> serialNos = new HashSet<>();
        for (List<DynamicObject> records : Arrays.asList(orders, checkings)) {
            if (records == null) {
                continue;
            }
            for (DynamicObject record : records) {
                TripInvoiceUtils.checkingInvoiceIdentify(record, true, serialNos);
            }
        }
    }
}
