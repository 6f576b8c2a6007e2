/*
 * Copies invoice records from a JSON array onto the invoiceentry collection of the bill passed in
 * params. Only records whose productTypeList matches the bill's operation type are kept. The
 * operation type is read as a system B code from the nested params map, turned into a
 * BusinessType, and then into its system A label through BusinessTypeMapper. Records tagged with
 * the value-added or other label are always kept. Matching records are gathered first, then each
 * one becomes a new entry row; nothing is written when the array, the bill or the nested params
 * map is missing.
 */
package kd.fi.er.business.trip.v2.plugin.ctrip.onlineinvoice;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.fi.er.business.trip.util.CtripSyncInvoiceUtil;
import kd.fi.er.business.trip.v2.plugin.ctrip.mapper.BusinessType;
import kd.fi.er.business.trip.v2.plugin.ctrip.mapper.BusinessTypeMapper;
import kd.fi.er.business.trip.v2.utils.TripDataDealUtils;

public class InvoiceNodeDeal {

    /**
     * 处理发票节点
     *
     * @param invoiceNode 发票节点的json数据
     */
    public static void invoiceNodeDeal(Map<String, Object> params, JSONArray invoiceNode) {
        Object object = params.get("dynamicObject");
        // Returns without touching the bill; a missing dynamicObject key also fails the instanceof
        // test.
        if (invoiceNode == null || !(object instanceof DynamicObject)) {
            return;
        }
        DynamicObject dynamicObject = (DynamicObject) object;
        DynamicObjectCollection invoiceEntry = dynamicObject.getDynamicObjectCollection("invoiceentry");
        Object paramsObject = params.get("params");
        String operationType = "";
        if (paramsObject instanceof Map) {
            Map<String, Object> paramsMap = (Map<String, Object>) paramsObject;
            // A missing operationtype key falls back to an empty string here.
            operationType = paramsMap.getOrDefault("operationtype", "").toString();
        } else {
            return;
        }
        JSONArray jsonArray = new JSONArray();
        BusinessTypeMapper businessTypeMapper = new BusinessTypeMapper();
        for (int i = 0; i < invoiceNode.size(); i++) {
            JSONObject dataJson = invoiceNode.getJSONObject(i);
            // Null or empty elements are skipped, so they never produce an entry row.
            if (dataJson == null || dataJson.isEmpty()) {
                continue;
            }
            JSONArray productTypeList = dataJson.getJSONArray("productTypeList");
            // operationtype must be a decimal integer, since Integer.parseInt throws
            // NumberFormatException on the empty default. For example, "1" gives HOTEL and then
            // the 酒店 label. A code without an entry gives a null type and a null code, so only the
            // value-added and other labels can still match.
            BusinessType businessType = BusinessTypeMapper.fromSystemB(Integer.parseInt(operationType));
            String businessCode = businessTypeMapper.toSystemA(businessType);
            if (productTypeList == null) {
                continue;
            }
            // 1111 and 2222 are the system B codes for VALUE_ADDED and OTHER, so an invoice tagged
            // with either label is kept whatever the operation type; matching is exact string
            // equality on localized labels.
            if (productTypeList.contains(businessCode)
                    || productTypeList.contains(businessTypeMapper.toSystemA(BusinessTypeMapper.fromSystemB(1111)))
                    || productTypeList.contains(businessTypeMapper.toSystemA(BusinessTypeMapper.fromSystemB(2222)))) {
                jsonArray.add(dataJson);
            }
        }
        for (int i = 0; i < jsonArray.size(); i++) {
            Object invoiceVaucher = jsonArray.get(i);
            // Every gathered element was added as a JSONObject, so this test always passes.
            if (invoiceVaucher instanceof JSONObject) {
                JSONObject invoiceVaucherJson = (JSONObject) invoiceVaucher;
                // Each kept record appends one row; rows already on the bill stay, so each call
                // only adds.
                DynamicObject entry = invoiceEntry.addNew();
                entry.set("invoicetype", CtripSyncInvoiceUtil.getInvoiceType(invoiceVaucherJson));
                entry.set("invoicecode", TripDataDealUtils.getValue(invoiceVaucherJson, "invoiceCode", "", String::new));
                entry.set("invoiceno", TripDataDealUtils.getValue(invoiceVaucherJson, "invoiceNumber", "", String::new));
                // Rows from this path are always marked as not being a flight itinerary or train
                // ticket.
                entry.set("flightitineraryandtrain", Boolean.FALSE);
                // Amounts are taken as BigDecimal straight from the JSON; a missing key gives
                // null.
                entry.set("totalamount", invoiceVaucherJson.getBigDecimal("invoiceAmount"));
                entry.set("taxamount_invoice", invoiceVaucherJson.getBigDecimal("invoiceTax"));
                entry.set("buyerorgname", TripDataDealUtils.getValue(invoiceVaucherJson, "buyerName", "", String::new));
                entry.set("makeoutcompname", TripDataDealUtils.getValue(invoiceVaucherJson, "sellerName", "", String::new));
                entry.set("downloadurl", CtripSyncInvoiceUtil.getInvoiceFileAddress(invoiceVaucherJson));
            }
        }
    }
}
