/*
 * The invoices of bills as JSON for the accounting archive (service fi/er erGetBizBillInfoImpl). A bill's tickets
 * are the rows of its invoice entry ("invoiceentry"), each with its fields (a reference as its id); the new variants
 * also give each invoice its lines ("items": the "invoiceitementry" rows of that invoice row). The seq-no methods
 * take {bill entity: {bill id: [invoice serial numbers]}} and give each serial number found on its bill with its
 * invoice; unknown bills and serial numbers are left out.
 */
package kd.fi.er.business.invoicecloud.service;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.er.business.utils.ErCommonUtils;

/**
 * Holds no state; every call loads the bills afresh.
 */
public class ErGetBizBillInfoImpl {

    /**
     * Keyed by bill id in load order. Ids with no bill are left out, and each invoice comes
     * without its lines.
     */
    public Map<Long, List<JSONObject>> getBizBillTicketList(String entity, Set<Long> billIds) {
        return ticketList(entity, billIds, false);
    }

    /**
     * The same, but each invoice also carries its lines under "items".
     */
    public Map<Long, List<JSONObject>> getBizBillTicketListNew(String entity, Set<Long> billIds) {
        return ticketList(entity, billIds, true);
    }

    /**
     * Entity names, bill ids and serial numbers are read through String.valueOf, so any key types
     * work. A bill id whose text is not a long number fails with NumberFormatException.
     */
    public Map<String, JSONObject> getSeqNoAndJson(Map<?, ? extends Map<?, ? extends Collection<?>>> ticketTypeAndSeqNos) {
        return seqNoAndJson(ticketTypeAndSeqNos, false);
    }

    public Map<String, JSONObject> getSeqNoAndJsonNew(Map<?, ? extends Map<?, ? extends Collection<?>>> ticketTypeAndSeqNos) {
        return seqNoAndJson(ticketTypeAndSeqNos, true);
    }

    private static Map<Long, List<JSONObject>> ticketList(String entity, Set<Long> billIds, boolean withItems) {
        Map<Long, List<JSONObject>> tickets = new LinkedHashMap<>();
        // One query covers all the bills, loading only the id and the two entries the JSON needs.
        for (DynamicObject bill : BusinessDataServiceHelper.load(entity, "id,invoiceentry,invoiceitementry",
                new QFilter[] {new QFilter("id", "in", billIds)})) {
            tickets.put(bill.getLong("id"), invoices(bill, withItems));
        }
        return tickets;
    }

    private static Map<String, JSONObject> seqNoAndJson(Map<?, ? extends Map<?, ? extends Collection<?>>> ticketTypeAndSeqNos,
            boolean withItems) {
        Map<String, JSONObject> result = new LinkedHashMap<>();
        ticketTypeAndSeqNos.forEach((entity, billSeqNos) -> billSeqNos.forEach((billId, seqNos) -> {
            // One load per bill; a bill that is not found gives no invoices and so no entries.
            DynamicObject bill = BusinessDataServiceHelper.loadSingle(Long.valueOf(String.valueOf(billId)), String.valueOf(entity));
            for (JSONObject invoice : bill == null ? new ArrayList<JSONObject>() : invoices(bill, withItems)) {
                // Matched by text, so serial number 1001 given as a number matches a row's "1001".
                // A serial number found on two bills keeps the later one, because put overwrites.
                if (seqNos.stream().anyMatch(seqNo -> String.valueOf(seqNo).equals(invoice.getString("serialno")))) {
                    result.put(invoice.getString("serialno"), invoice);
                }
            }
        }));
        return result;
    }

    private static List<JSONObject> invoices(DynamicObject bill, boolean withItems) {
        List<JSONObject> invoices = new ArrayList<>();
        // A bill type without an invoice entry gives an empty list.
        if (!bill.containsProperty("invoiceentry")) {
            return invoices;
        }
        for (DynamicObject row : bill.getDynamicObjectCollection("invoiceentry")) {
            JSONObject invoice = toJson(row);
            if (withItems) {
                JSONArray items = new JSONArray();
                // For each invoice row, every line of the bill is checked, matching its
                // invoiceheadentryid reference to the row's id. A row without an id gets an empty
                // items array.
                for (DynamicObject line : bill.containsProperty("invoiceitementry")
                        ? bill.getDynamicObjectCollection("invoiceitementry") : new DynamicObjectCollection()) {
                    if (row.getPkValue() != null && row.getPkValue().equals(ErCommonUtils.getPk(line.get("invoiceheadentryid")))) {
                        items.add(toJson(line));
                    }
                }
                invoice.put("items", items);
            }
            invoices.add(invoice);
        }
        return invoices;
    }

    private static JSONObject toJson(DynamicObject row) {
        // An ordered JSONObject keeps the fields in the order the row type lists them.
        JSONObject json = new JSONObject(true);
        for (IDataEntityProperty property : row.getDynamicObjectType().getProperties()) {
            Object value = row.get(property.getName());
            // Nested entries are left out, and a reference is written as its id.
            if (!(value instanceof DynamicObjectCollection)) {
                json.put(property.getName(), value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value);
            }
        }
        return json;
    }
}
