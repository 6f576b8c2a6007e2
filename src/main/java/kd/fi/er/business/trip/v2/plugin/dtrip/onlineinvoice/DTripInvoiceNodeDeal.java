/*
 * Fills invoice entry rows from the general invoice node and provides the row filter shared by the
 * itinerary and train voucher handlers. filterTripFitJson reads the operation type from params and
 * keeps only rows whose settle_type matches the system-A code derived from it. The handler then
 * maps the kept rows into the "invoiceentry" collection through
 * TripSyncInvoiceUtil.fillDynamicObject, using a list of FieldMapping rules.
 */
package kd.fi.er.business.trip.v2.plugin.dtrip.onlineinvoice;

import com.alibaba.fastjson.JSONArray;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.fi.er.business.trip.supplier.Supplier;
import kd.fi.er.business.trip.v2.model.FieldMapping;
import kd.fi.er.business.trip.v2.plugin.ctrip.mapper.BusinessTypeMapper;
import kd.fi.er.business.trip.v2.utils.JsonFilterUtil;
import kd.fi.er.business.trip.v2.utils.TripSyncInvoiceUtil;

public class DTripInvoiceNodeDeal {

    public static void dTripInvoiceNodeDeal(Map<String, Object> params, JSONArray invoiceNode) {
        Object object = params.get("dynamicObject");
        // Nothing is done unless a node array is given and params holds a DynamicObject under
        // "dynamicObject".
        if (invoiceNode == null || !(object instanceof DynamicObject)) {
            return;
        }

        // 发票分录集合
        DynamicObjectCollection InvoiceEntry = returnInvoiceEntry((DynamicObject) object);

        // 根据业务类型过滤对应的Json数据
        JSONArray jsonArray = filterTripFitJson(params, invoiceNode);
        // 为空或者空集合直接跳过
        if (jsonArray == null || jsonArray.isEmpty()) {
            // A null result means no operation type was found; an empty one means no row matched
            // it.
            return;
        }
        // The invoice code and number, the amounts, the buyer and seller titles and the download
        // link are read from flat keys; the itinerary flag is always FALSE for these rows.
        List<FieldMapping> mappings = new ArrayList<>(16);
        // 发票类型
        mappings.add(new FieldMapping(
                "invoicetype",
                "invoice_type",
                v -> {
                    // The cast makes String.valueOf take the Object overload, so the switch works
                    // on the text form of whatever the source value is.
                    String type = String.valueOf(v);
                    String value = "";
                    // Only three codes are translated: "3" to "2", "5" to "8" and "4" to "9". Any
                    // other value gives an empty string; for example, "7" yields "".
                    switch (type) {
                        case "3":
                            value = "2";
                            break;
                        case "5":
                            value = "8";
                            break;
                        case "4":
                            value = "9";
                            break;
                    }
                    return value;
                }, ""
        ));
        // 发票代码
        mappings.add(new FieldMapping(
                "invoicecode",
                "invoice_code",
                String::valueOf,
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
                v -> Boolean.FALSE,
                Boolean.FALSE
        ));
        // 票面金额(全额)
        mappings.add(new FieldMapping(
                "totalamount",
                "invoice_amount",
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
        // 购方名称
        mappings.add(new FieldMapping(
                "buyerorgname",
                "buyer_invoice_title",
                String::valueOf,
                ""
        ));
        // 销方名称
        mappings.add(new FieldMapping(
                "makeoutcompname",
                "seller_invoicetitle",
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

        // 填充发票分录
        TripSyncInvoiceUtil.fillDynamicObject(jsonArray, InvoiceEntry, mappings);
    }

    /**
     * Returns null when no operation type is found, which every caller in these handlers treats as
     * nothing to process.
     */
    public static JSONArray filterTripFitJson(Map<String, Object> params, JSONArray invoiceNode) {
        String operationType = TripSyncInvoiceUtil.getOperationType(params);
        if(operationType == null) {
            return null;
        }
        // The mapper, the supplier constant and the operation type are passed along with the row
        // predicate; how they are combined is decided inside JsonFilterUtil.filterInvoiceData.
        BusinessTypeMapper mapper = new BusinessTypeMapper();
        return JsonFilterUtil.filterInvoiceData(invoiceNode, operationType, mapper, Supplier.DIDI, dataJson -> {
            // The system-A code is recomputed for every row tested, and parseInt throws on a
            // non-numeric operation type.
            String systemA = mapper.toSystemA(
                    BusinessTypeMapper.fromSystemB(Integer.parseInt(operationType), Supplier.DIDI.name()));
            // A missing settle_type becomes the text "null" and is compared as that text, so a row
            // matches only when its settle_type prints exactly as the derived code.
            Integer settleType = dataJson.getInteger("settle_type");
            return systemA.equals(String.valueOf(settleType));
        });
    }

    /**
     * Reads the entry collection by the same "invoiceentry" key that the other handlers use.
     */
    private static DynamicObjectCollection returnInvoiceEntry(DynamicObject object) {
        return object.getDynamicObjectCollection("invoiceentry");
    }
}
