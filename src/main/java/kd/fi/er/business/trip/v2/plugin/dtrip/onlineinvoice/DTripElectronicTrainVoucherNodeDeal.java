/*
 * Turns the electronic train voucher rows of the sync payload into invoice entry rows, then groups
 * the order ids of those rows by trip. Like the itinerary handler, it filters rows through
 * DTripInvoiceNodeDeal.filterTripFitJson and fills the "invoiceentry" collection via
 * TripSyncInvoiceUtil.fillDynamicObject. It then stores its grouping in the nested "params" map
 * under "eTrainVouchers". All work after the input check runs inside one try block, so any failure
 * is logged and swallowed rather than passed to the caller.
 */
package kd.fi.er.business.trip.v2.plugin.dtrip.onlineinvoice;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.trip.model.OrderKey;
import kd.fi.er.business.trip.v2.model.FieldMapping;
import kd.fi.er.business.trip.v2.utils.TripSyncInvoiceUtil;

public class DTripElectronicTrainVoucherNodeDeal {

    private final static Log logger = LogFactory.getLog(DTripElectronicTrainVoucherNodeDeal.class);
    public static void dTripElectronicTrainVoucherNodeDeal(Map<String, Object> params, JSONArray eTrainNode) {
        Object object = params.get("dynamicObject");
        // Nothing is done unless a node array is given and params holds a DynamicObject under
        // "dynamicObject".
        if(eTrainNode == null || !(object instanceof DynamicObject)) {
            return;
        }
        // Because one catch wraps both the fill and the grouping, an exception in the grouping
        // loop, such as a departure time that cannot be parsed, leaves the entries already filled
        // but never stores "eTrainVouchers".
        try {
            // 发票分录集合
            DynamicObjectCollection invoiceEntry = ((DynamicObject) object).getDynamicObjectCollection("invoiceentry");

            // 根据业务类型过滤对应的Json数据
            JSONArray jsonArray = DTripInvoiceNodeDeal.filterTripFitJson(params, eTrainNode);
            // 为空或者空集合直接跳过
            if (jsonArray == null || jsonArray.isEmpty()) {
                return;
            }

            // Invoice type is the constant "29" and the itinerary flag is TRUE for every row.
            // Unlike the itinerary mapping, the amount comes from "price", the route fields are
            // read straight from flat keys, and the buyer title is kept instead of the issuer.
            List<FieldMapping> mappings = new ArrayList<>(16);
            // 发票类型
            mappings.add(new FieldMapping(
                    "invoicetype",
                    null,
                    v -> "29",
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
                    "price",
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
            // 购方名称
            mappings.add(new FieldMapping(
                    "buyerorgname",
                    "buyer_invoice_title",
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
                    "electronic_ticket_no",
                    String::valueOf,
                    ""
            ));
            // 出发城市
            mappings.add(new FieldMapping(
                    "invoicefromcity",
                    "departure_station",
                    String::valueOf,
                    ""
            ));
            // 目的城市
            mappings.add(new FieldMapping(
                    "invoicetocity",
                    "arrival_station",
                    String::valueOf,
                    ""
            ));
            // 出发时间
            mappings.add(new FieldMapping(
                    "departtime",
                    "departure_time",
                    String::valueOf,
                    ""
            ));
            // 车次
            mappings.add(new FieldMapping(
                    "number",
                    "train_number",
                    String::valueOf,
                    ""
            ));

            // 填充发票分录
            TripSyncInvoiceUtil.fillDynamicObject(jsonArray, invoiceEntry, mappings);

            // 按乘车人、车次、出发日期、出发站、到达站归集订单号
            Map<OrderKey, Set<String>> orderKeyMap = new HashMap<>(16);
            // 定义日期格式化器
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
            // Rows that share passenger, train number, departure date and both stations fall under
            // one OrderKey, so the grouping relies on OrderKey's equals and hashCode.
            for (int i = 0; i < jsonArray.size(); i++) {
                JSONObject dataJson = jsonArray.getJSONObject(i);
                String departureTime = dataJson.getString("departure_time");
                // The departure time is parsed with the yyyy-MM-dd pattern and formatted back,
                // which drops any time part after the date because parse reads only the leading
                // text. A null time gives an empty date, and text that does not start with that
                // pattern throws ParseException, which is caught below. The formatter is created
                // fresh on each call.
                OrderKey orderKey = new OrderKey(
                        dataJson.getString("passenger_name"),
                        dataJson.getString("train_number"),
                        departureTime == null ? "" : format.format(format.parse(departureTime)),
                        dataJson.getString("departure_station"),
                        dataJson.getString("arrival_station")
                );
                // merge puts a new mutable set for the first row of a key and, for later rows,
                // adds the new order id into the existing set. So order ids A and B on the same
                // trip end up as one set {A, B}, and a repeated id is kept once.
                orderKeyMap.merge(orderKey, new HashSet<>(Collections.singletonList(dataJson.getString("order_id"))), (v1,v2) -> {
                    v1.addAll(v2);
                    return v1;
                });
            }

            Object o = params.get("params");
            if(o instanceof Map) {
                Map<String, Object> paramsMap = (Map<String, Object>) o;
                // Stored only when the nested "params" entry is a Map.
                paramsMap.put("eTrainVouchers", orderKeyMap);
            }
        }catch (Exception ex){
            // The error is only logged; the caller gets no signal that the node failed.
            logger.error("滴滴处理电子火车票节点报错:", ex);
        }
    }
}
