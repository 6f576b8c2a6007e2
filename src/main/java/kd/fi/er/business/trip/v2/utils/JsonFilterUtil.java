/*
 * Filters a JSON array of order records with a predicate supplied by the caller. The first
 * overload checks the operation type before filtering. An empty type, or one whose business type
 * has no counterpart in the given BusinessTypeMapper, yields an empty array. Otherwise it
 * delegates to the second overload, which keeps, in their original order, the non-null and
 * non-empty objects that the predicate accepts.
 */
package kd.fi.er.business.trip.v2.utils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.function.Predicate;

import kd.fi.er.business.trip.supplier.Supplier;
import kd.fi.er.business.trip.v2.plugin.ctrip.mapper.BusinessType;
import kd.fi.er.business.trip.v2.plugin.ctrip.mapper.BusinessTypeMapper;

/**
 * Json 过滤工具
 *
 */
public class JsonFilterUtil {

    /**
     * 过滤订单数据，业务类型无法映射时返回空数组
     */
    public static JSONArray filterInvoiceData(JSONArray invoiceNode, String operationType,
                                               BusinessTypeMapper businessTypeMapper,Supplier supplier,
                                               Predicate<JSONObject> matchStrategy) {
        //1.判断是否需要过滤
        if (operationType == null || operationType.trim().isEmpty()) {
            return new JSONArray();
        }
        // operationType must be an integer string, because Integer.parseInt throws
        // NumberFormatException on anything else. The supplier's enum name is passed along, or
        // null when there is no supplier.
        BusinessType businessType = BusinessTypeMapper.fromSystemB(Integer.parseInt(operationType),supplier == null ? null : supplier.name());
        String systemA = businessTypeMapper.toSystemA(businessType);
        if (systemA == null) {
            return new JSONArray();
        }
        return filterInvoiceData(invoiceNode, matchStrategy);
    }

    /**
     * 过滤订单数据
     */
    public static JSONArray filterInvoiceData(JSONArray invoiceNode, Predicate<JSONObject> matchStrategy) {

        JSONArray filteredArray = new JSONArray();

        for (int i = 0; i < invoiceNode.size(); i++) {
            JSONObject dataJson = invoiceNode.getJSONObject(i);
            // Null and empty elements are dropped before the predicate is called, so predicates
            // never see them.
            if (dataJson != null && !dataJson.isEmpty() && matchStrategy.test(dataJson)) {
                filteredArray.add(dataJson);
            }
        }

        return filteredArray;
    }

}
