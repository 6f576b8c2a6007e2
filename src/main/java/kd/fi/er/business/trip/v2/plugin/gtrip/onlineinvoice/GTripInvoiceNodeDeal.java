/*
 * Copies invoice records from a JSON array into the invoice entry rows of a form object. Only
 * records whose invoiceId matches the request's invoiceId are copied. The entry method reads the
 * target object under "dynamicObject" and the request parameters under "params" from one shared
 * map, then filters the array through filterTripFitJson. It then builds a list of field mappings,
 * each pairing an entry field with a JSON key, a converter and a default, and passes the filtered
 * records, the entry rows and the mappings to TripSyncInvoiceUtil.fillDynamicObject.
 */
package kd.fi.er.business.trip.v2.plugin.gtrip.onlineinvoice;

import com.alibaba.fastjson.JSONArray;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.fi.er.business.trip.v2.model.FieldMapping;
import kd.fi.er.business.trip.v2.utils.JsonFilterUtil;
import kd.fi.er.business.trip.v2.utils.TripSyncInvoiceUtil;

/**
 * @描述: 网票节点数据处理
 */
public class GTripInvoiceNodeDeal {


    public static void gTripInvoiceNodeDeal(Map<String, Object> map,JSONArray invoiceNode) {
        Object obj = map.get("dynamicObject");
        if (invoiceNode!=null && obj instanceof DynamicObject){
            DynamicObjectCollection dyInvoiceObjs = ((DynamicObject) obj).getDynamicObjectCollection("invoiceentry");
            // 按请求参数中的invoiceId过滤发票数据
            JSONArray fitterTripFitArray = filterTripFitJson(map, invoiceNode);
            // Nothing is written when params is not a map, no invoiceId was sent, or no record
            // matches it.
            if (fitterTripFitArray==null || fitterTripFitArray.isEmpty()){
                return;
            }
            List<FieldMapping> fieldMappings = new ArrayList<>(16);
            fieldMappings.add(new FieldMapping("invoicecode", "invoiceCode", String::valueOf,""));
            fieldMappings.add(new FieldMapping("invoiceno", "invoiceNo", String::valueOf,""));
            // This field has no source key, and its converter always yields false.
            fieldMappings.add(new FieldMapping("flightitineraryandtrain", null, v -> Boolean.FALSE,false));
            fieldMappings.add(new FieldMapping("totalamount", "invoiceAmount", TripSyncInvoiceUtil::parseBigdecimal,BigDecimal.ZERO));
            fieldMappings.add(new FieldMapping("taxamount_invoice", "invoiceTaxAmount", TripSyncInvoiceUtil::parseBigdecimal,BigDecimal.ZERO));
            fieldMappings.add(new FieldMapping("makeoutcompname", "sellerName", String::valueOf,""));
            // The URL is read from the pdfDownLoadUrl key inside the enterpriseInvoiceUrl value,
            // not from that value itself.
            fieldMappings.add(new FieldMapping("downloadurl", "enterpriseInvoiceUrl",
                    v -> TripSyncInvoiceUtil.getDataByJsonKey(v, "pdfDownLoadUrl"),""));
            TripSyncInvoiceUtil.fillDynamicObject(fitterTripFitArray,dyInvoiceObjs,fieldMappings);
        }

    }

    private static JSONArray filterTripFitJson(Map<String, Object> map, JSONArray invoiceNode) {
        Object o = map.get("params");
        if (o instanceof Map) {
            Map<String,Object> params = (Map)o;
            Object invoiceIdValue = params.get("invoiceId");
            if (invoiceIdValue==null){
                return null;
            }
            // The match compares string forms, so a numeric invoiceId 123 in params matches a
            // record whose invoiceId is "123".
            return JsonFilterUtil.filterInvoiceData(invoiceNode, dataJson -> dataJson.getString("invoiceId").equals(invoiceIdValue.toString()));
        }
        return null;
    }

}
