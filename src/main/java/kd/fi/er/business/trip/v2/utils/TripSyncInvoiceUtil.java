/*
 * Routes itinerary, invoice, electronic itinerary and electronic train voucher JSON from trip
 * suppliers to per-supplier handlers. It also offers helpers those handlers use to turn JSON into
 * entry rows. Each eval method takes one params map holding jsonfield, jsonvalue, sometimes
 * originJson, and a nested params map. That nested map's operationtype filters which calls go on,
 * and its fieldmap supplies the supplier number. A handler runs only when the supplier number
 * equals a Supplier enum name and jsonfield equals that supplier's path. Handlers then use
 * fillDynamicObject and parseBigdecimal to copy each JSON object into a new row through
 * FieldMapping rules.
 */
package kd.fi.er.business.trip.v2.utils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.trip.supplier.Supplier;
import kd.fi.er.business.trip.v2.model.FieldMapping;
import kd.fi.er.business.trip.v2.plugin.ctrip.onlineinvoice.ElectronicItineraryNodeDeal;
import kd.fi.er.business.trip.v2.plugin.ctrip.onlineinvoice.ElectronicTrainVoucherNodeDeal;
import kd.fi.er.business.trip.v2.plugin.ctrip.onlineinvoice.InvoiceNodeDeal;
import kd.fi.er.business.trip.v2.plugin.ctrip.onlineinvoice.ItineraryNodeDeal;
import kd.fi.er.business.trip.v2.plugin.dtrip.onlineinvoice.DTripElectronicItineraryNodeDeal;
import kd.fi.er.business.trip.v2.plugin.dtrip.onlineinvoice.DTripElectronicTrainVoucherNodeDeal;
import kd.fi.er.business.trip.v2.plugin.dtrip.onlineinvoice.DTripInvoiceNodeDeal;
import kd.fi.er.business.trip.v2.plugin.gtrip.onlineinvoice.GTripInvoiceNodeDeal;
import kd.fi.er.business.utils.JsonHelper;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;

public class TripSyncInvoiceUtil {

    private static final Log logger = LogFactory.getLog(TripSyncInvoiceUtil.class);

    /**
     * 机票 行程信息
     * 仅处理params中operationtype为2、4的数据
     */
    public static void evalItineraryNode(Map<String, Object> params) {

        // The params map must carry a non-null jsonfield, because toString is called on it before
        // any other check.
        String jsonField = params.get("jsonfield").toString();

        Map<String, Object> paramsMap = getParamsMap(params);
        if (paramsMap == null) {
            return;
        }

        // A missing operationtype becomes an empty string, which matches no allowed type, so the
        // call returns early.
        String operationType = paramsMap.getOrDefault("operationtype", "").toString();
        if (!matchOperationType(operationType, Arrays.asList("2", "4"))) {
            return;
        }

        // No supplier check is made here, unlike the other eval methods: any supplier whose
        // jsonfield is itineraryNode reaches the same handler.
        if ("itineraryNode".equals(jsonField)) {

            Object jsonValue = params.get("jsonvalue");
            JSONArray itineraryNode = null;
            // A value that is not a JSONArray, including a single JSONObject, is passed to the
            // handler as null.
            if (jsonValue instanceof JSONArray) {
                itineraryNode = (JSONArray) jsonValue;
            }

            ItineraryNodeDeal.itineraryNodeDeal(params, itineraryNode);
        }
    }

    /**
     * 发票信息
     */
    public static void evalInvoiceNode(Map<String, Object> params) {

        JSONArray invoiceNode = null;
        String field = params.get("jsonfield").toString();
        Object jsonValue = params.get("jsonvalue");
        // A single JSONObject is wrapped into a one-element array so every handler receives an
        // array; any other type leaves the node null.
        if (jsonValue instanceof JSONArray) {
            invoiceNode = (JSONArray) jsonValue;
        } else if (jsonValue instanceof JSONObject) {
            invoiceNode = new JSONArray();
            invoiceNode.add(jsonValue);
        }

        // Invoices get no operationtype filter, so every operation type reaches the supplier match
        // below.
        String serverName = getServerName(params);

        if (Supplier.XIECHENG.name().equals(serverName) && "invoiceNode".equals(field)) {
            //携程
            InvoiceNodeDeal.invoiceNodeDeal(params, invoiceNode);
        } else if (Supplier.DIDI.name().equals(serverName) && "data.invoice_info_list".equals(field)) {
            //滴滴发票
            DTripInvoiceNodeDeal.dTripInvoiceNodeDeal(params, invoiceNode);
        } else if (Supplier.GAODE.name().equals(serverName) && "data".equals(field)) {

            //高德发票开票接口
            if (invoiceNode == null || invoiceNode.isEmpty()) {
                // When the data value is missing or empty, the invoice is rebuilt from the full
                // originJson: its data object is taken out and becomes the only element of the
                // array.
                Map<String, Object> map = (Map<String, Object>) params.get("originJson");
                JSONObject jsonObject = JsonHelper.newConvertMapToJson(map);
                // An existing empty array is reused rather than replaced.
                invoiceNode = invoiceNode == null ? new JSONArray() : invoiceNode;
                invoiceNode.add(jsonObject.getJSONObject(field));
            }

            GTripInvoiceNodeDeal.gTripInvoiceNodeDeal(params, invoiceNode);
        }
    }

    /**
     * 机票 电子行程单
     * 仅处理params中operationtype为2、4的数据
     */
    public static void evalElectronicItineraryNode(Map<String, Object> params) {

        Map<String, Object> paramsMap = getParamsMap(params);
        if (paramsMap == null) {
            return;
        }

        String operationType = paramsMap.getOrDefault("operationtype", "").toString();
        if (!matchOperationType(operationType, Arrays.asList("2", "4"))) {
            return;
        }

        // Only an array is accepted here; a single JSONObject reaches the handler as null, unlike
        // in evalInvoiceNode.
        JSONArray eItineraryNode = null;
        String jsonField = params.get("jsonfield").toString();
        Object jsonValue = params.get("jsonvalue");
        if (jsonValue instanceof JSONArray) {
            eItineraryNode = (JSONArray) jsonValue;
        }

        String serverName = getServerName(params);
        if (Supplier.XIECHENG.name().equals(serverName) && "electronicItineraryNode".equals(jsonField)) {
            //携程
            ElectronicItineraryNodeDeal.electronicItineraryNodeDeal(params, eItineraryNode);

        } else if (Supplier.DIDI.name().equals(serverName) && "data.itinerary_info_list".equals(jsonField)) {
            //滴滴
            DTripElectronicItineraryNodeDeal.dTripElectronicItineraryNodeDeal(params, eItineraryNode);

        }
    }

    /**
     * 火车票 电子客票
     * 仅处理params中operationtype为6的数据
     */
    public static void evalElectronicTrainVoucherNode(Map<String, Object> params) {

        Map<String, Object> paramsMap = getParamsMap(params);
        if (paramsMap == null) {
            return;
        }

        String operationType = paramsMap.getOrDefault("operationtype", "").toString();
        // Train vouchers accept operationtype 6 only, so params with 2 or 4 return here even
        // though they pass the itinerary methods.
        if (!matchOperationType(operationType, Collections.singletonList("6"))) {
            return;
        }

        JSONArray eTrainNode = null;
        Object jsonValue = params.get("jsonvalue");
        String jsonField = params.get("jsonfield").toString();
        if (jsonValue instanceof JSONArray) {
            eTrainNode = (JSONArray) jsonValue;
        }

        String serverName = getServerName(params);
        if (Supplier.XIECHENG.name().equals(serverName) && "electronicTrainVoucherNode".equals(jsonField)) {
            //携程
            ElectronicTrainVoucherNodeDeal.electronicTrainVoucherNodeDeal(params, eTrainNode);

        } else if (Supplier.DIDI.name().equals(serverName) && "data.train_info_list".equals(jsonField)) {
            //滴滴
            DTripElectronicTrainVoucherNodeDeal.dTripElectronicTrainVoucherNodeDeal(params, eTrainNode);

        }
    }

    /**
     * Returns the nested params map, or null when it is absent or not a Map; the eval methods
     * treat null as a signal to stop.
     */
    public static Map<String, Object> getParamsMap(Map<String, Object> params) {

        Object paramsObject = params.get("params");
        if (paramsObject instanceof Map) {
            return (Map<String, Object>) paramsObject;
        } else {
            return null;
        }
    }

    /**
     * Exact string match: with the list 2, 4 the value 2 matches, while 02 or an empty string does
     * not.
     */
    private static Boolean matchOperationType(String operationType, List<String> operationTypeList) {
        return operationTypeList.contains(operationType);
    }

    private static String getServerName(Map<String, Object> params) {

        Map<String, Object> paramsMap = getParamsMap(params);
        // An absent or empty params map yields an empty server name, which equals no Supplier
        // name, so no handler runs.
        if (paramsMap == null || paramsMap.isEmpty()) {
            return "";
        }

        // When the map has entries, fieldmap must be a DynamicObject with a server reference,
        // since the chain is read without null checks.
        DynamicObject fieldmap = (DynamicObject) paramsMap.get("fieldmap");
        return fieldmap.getDynamicObject("server").getString("number");
    }

    /**
     * Adds one row to invoiceEntry per non-empty JSON object and fills the row from mappings in
     * list order, so a later mapping to the same entry field overwrites an earlier one. Example:
     * given a mapping from key price to field amount, the object price=10 sets amount to the
     * converter's result for 10. An object without price sets amount to the mapping's default.
     */
    public static void fillDynamicObject(JSONArray jsonArray, DynamicObjectCollection invoiceEntry, List<FieldMapping> mappings) {

        for (int i = 0; i < jsonArray.size(); i++) {

            JSONObject json = jsonArray.getJSONObject(i);
            // Empty objects add no row, so the row count can be smaller than the array size.
            if (!json.isEmpty()) {

                DynamicObject entry = invoiceEntry.addNew();
                for (FieldMapping mapping : mappings) {

                    Object value;
                    // A mapping with no JSON key is computed by its converter from null, so that
                    // converter must accept a null input.
                    if (mapping.getJsonKey() == null) {
                        value = mapping.getConverter().apply(null);// 无源字段的情况下，convert必须重写
                    } else if (!json.containsKey(mapping.getJsonKey())) {
                        value = mapping.getDefaultValue();
                    } else {
                        Object raw = json.get(mapping.getJsonKey());
                        try {
                            value = mapping.getConverter().apply(raw);
                        } catch (Exception e) {
                            logger.error("数据转换错误:", e);
                            value = mapping.getDefaultValue();
                        }
                    }

                    entry.set(mapping.getEntryFieldName(), value);
                }
            }
        }
    }

    /**
     * Parses the value's string form: null gives null, an empty string gives zero, and 12.50 gives
     * 12.50. Any other text goes to the BigDecimal constructor as is.
     */
    public static BigDecimal parseBigdecimal(Object value) {

        if (Objects.nonNull(value) && StringUtils.isEmpty(value.toString()) && !NumberUtils.isCreatable(value.toString())) {
            return BigDecimal.ZERO;
        }

        if (Objects.nonNull(value)) {
            return new BigDecimal(value.toString());
        }

        return null;
    }

    /**
     * Returns null when there is no nested params map, and an empty string when the map has no
     * operationtype, so callers can tell the two apart.
     */
    public static String getOperationType(Map<String, Object> params) {
        Object paramsObject = params.get("params");
        if (paramsObject instanceof Map) {
            Map<String, Object> paramsMap = (Map<String, Object>) paramsObject;
            return paramsMap.getOrDefault("operationtype", "").toString();
        }

        return null;
    }

    /**
     * Reads one key as a string from a JSONObject, or from the first element of a JSONArray. An
     * empty array or any other type gives an empty string, while an object lacking the key gives
     * null.
     */
    public static String getDataByJsonKey(Object v, String jsonKey) {

        if (v instanceof JSONArray) {
            JSONArray array = (JSONArray) v;
            if (array.isEmpty()) {
                return "";
            } else {
                JSONObject dataJson = array.getJSONObject(0);
                return dataJson.getString(jsonKey);
            }

        } else if (v instanceof JSONObject) {

            JSONObject dataJson = (JSONObject) v;
            return dataJson.getString(jsonKey);

        } else {
            return "";
        }
    }
}
