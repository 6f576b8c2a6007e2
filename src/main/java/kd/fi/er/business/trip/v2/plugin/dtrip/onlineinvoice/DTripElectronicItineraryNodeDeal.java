/*
 * Turns the electronic itinerary rows of the sync payload into invoice entry rows. The rows are
 * first narrowed by DTripInvoiceNodeDeal.filterTripFitJson to those matching the current operation
 * type. A list of FieldMapping rules, each naming a target field, an optional source key, a
 * converter and a default, is then handed with the rows to TripSyncInvoiceUtil.fillDynamicObject.
 * Afterwards the ticket numbers of the kept rows are written back into the nested "params" map
 * under "ePlaneInvoice" for later steps to read.
 */
package kd.fi.er.business.trip.v2.plugin.dtrip.onlineinvoice;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.fi.er.business.trip.v2.model.FieldMapping;
import kd.fi.er.business.trip.v2.utils.TripSyncInvoiceUtil;

public class DTripElectronicItineraryNodeDeal {

    /**
     * Expects params to carry both the target DynamicObject and the nested "params" map that
     * filterTripFitJson reads the operation type from.
     */
    public static void dTripElectronicItineraryNodeDeal(Map<String, Object> params, JSONArray eItineraryNode) {
        Object object = params.get("dynamicObject");
        // Nothing is done unless a node array is given and params holds a DynamicObject under
        // "dynamicObject"; the rows are written into that object's "invoiceentry" collection.
        if(eItineraryNode == null || !(object instanceof DynamicObject)) {
            return;
        }
        // 发票分录集合
        DynamicObjectCollection invoiceEntry = ((DynamicObject) object).getDynamicObjectCollection("invoiceentry");

        // 根据业务类型过滤对应的Json数据
        JSONArray jsonArray = DTripInvoiceNodeDeal.filterTripFitJson(params, eItineraryNode);
        // 为空或者空集合直接跳过
        if (jsonArray == null || jsonArray.isEmpty()) {
            // A null result means no operation type was found; an empty one means no row matched
            // it.
            return;
        }

        // Where the source key is null the converter returns a constant, so every row gets invoice
        // type "28" and the itinerary flag TRUE whatever the payload says. The four route fields
        // all read "sequence_info_list" and take depart_city, arrive_city, itinerary_date or
        // flight out of it through getDataByJsonKey.
        List<FieldMapping> mappings = new ArrayList<>(16);
        // 发票类型
        mappings.add(new FieldMapping(
                "invoicetype",
                null,
                v -> "28",
                ""
        ));
        // 发票号码
        mappings.add(new FieldMapping(
                "invoiceno",
                "invoice_number",
                String::valueOf,
                ""
        ));
        // 是否机票行程单或火车行程单
        mappings.add(new FieldMapping(
                "flightitineraryandtrain",
                null,
                v -> Boolean.TRUE,
                Boolean.TRUE
        ));
        // 票面金额(全额)
        mappings.add(new FieldMapping(
                "totalamount",
                "total_amount",
                TripSyncInvoiceUtil::parseBigdecimal,
                BigDecimal.ZERO
        ));
        // 税额
        mappings.add(new FieldMapping(
                "taxamount_invoice",
                "tax_amount",
                TripSyncInvoiceUtil::parseBigdecimal,
                BigDecimal.ZERO
        ));
        // 乘机人/乘车人
        mappings.add(new FieldMapping(
                "passengername",
                "passenger_name",
                String::valueOf,
                ""
        ));
        // 销方名称
        mappings.add(new FieldMapping(
                "makeoutcompname",
                "issued_by",
                String::valueOf,
                ""
        ));
        // 下载地址
        mappings.add(new FieldMapping(
                "downloadurl",
                "pdf_file_url",
                String::valueOf,
                ""
        ));
        // 票据号码
        mappings.add(new FieldMapping(
                "ticketno",
                "electronic_ticket_number",
                String::valueOf,
                ""
        ));
        // 出发城市
        mappings.add(new FieldMapping(
                "invoicefromcity",
                "sequence_info_list",
                v -> TripSyncInvoiceUtil.getDataByJsonKey(v, "depart_city"),
                ""
        ));
        // 目的城市
        mappings.add(new FieldMapping(
                "invoicetocity",
                "sequence_info_list",
                v -> TripSyncInvoiceUtil.getDataByJsonKey(v, "arrive_city"),
                ""
        ));
        // 出发时间
        mappings.add(new FieldMapping(
                "departtime",
                "sequence_info_list",
                v -> TripSyncInvoiceUtil.getDataByJsonKey(v, "itinerary_date"),
                ""
        ));
        // 航班号
        mappings.add(new FieldMapping(
                "number",
                "sequence_info_list",
                v -> TripSyncInvoiceUtil.getDataByJsonKey(v, "flight"),
                ""
        ));

        // 填充发票分录
        TripSyncInvoiceUtil.fillDynamicObject(jsonArray, invoiceEntry, mappings);

        // 保存所有的电子客票号码
        Map<String, String> map = new HashMap<>(16);
        // The map serves as a set: keys are the electronic ticket numbers and values stay empty,
        // so a number repeated across rows is kept once.
        for (int i = 0; i < jsonArray.size(); i++) {
            JSONObject dataJson = jsonArray.getJSONObject(i);
            // A row without the field adds a null key, which HashMap accepts.
            map.put(dataJson.getString("electronic_ticket_number"), "");
        }

        // The set is stored only when "params" holds a Map; otherwise the filled entries remain
        // but no ticket numbers are recorded. Exceptions from the steps above are not caught in
        // this method.
        Object o = params.get("params");
        if(o instanceof Map) {
            Map<String, Object> paramsMap = (Map<String, Object>) o;
            paramsMap.put("ePlaneInvoice", map);
        }
    }
}
