/*
 * Puts travelers in the same order across hotel settlement records that belong to one order,
 * editing the JSON in place. handleHotelJson groups records by SettlementDetail.OrderID and takes
 * the EmployeeID sequence of the first record's ClientDetailList as the reference. For each later
 * record whose sequence differs, it calls dealDiffOrder to rebuild that record's list in reference
 * order. getEmployeeID supplies the IDs for both steps. dealInvoiceType separately maps a hotel's
 * special-invoice flag to a code.
 */
package kd.fi.er.business.trip.util;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.orm.util.CollectionUtils;
import kd.sdk.annotation.SdkDeprecated;

import org.apache.commons.lang3.StringUtils;

public class CTripHotelUtil {
    public static void handleHotelJson(JSONArray detailCheckingBill) {
        Map<String, List<Object>> orderIdMap = detailCheckingBill.stream()
                .collect(Collectors.groupingBy(o -> ((JSONObject) o).getJSONObject("SettlementDetail").getString("OrderID")));
        for (Map.Entry<String, List<Object>> entry : orderIdMap.entrySet()) {
            // dataList holds the reference EmployeeID order and sortMap holds each ID's position
            // in it; both are rebuilt for every order group. If an ID repeats, sortMap keeps its
            // last position.
            List<String> dataList = Lists.newArrayListWithCapacity(detailCheckingBill.size());
            Map<String, Integer> sortMap = Maps.newHashMapWithExpectedSize(16);
            List<Object> orderList = entry.getValue();
            if (CollectionUtils.isEmpty(orderList)) {
                continue;
            }
            JSONObject settlementInfoDetailObject = (JSONObject) orderList.get(0);
            JSONObject orderDetailObject = settlementInfoDetailObject.getJSONObject("OrderDetail");
            orderDetailObject = (orderDetailObject == null) ? new JSONObject() : orderDetailObject;
            JSONArray travelers = orderDetailObject.getJSONArray("ClientDetailList");
            travelers = (travelers == null) ? new JSONArray() : travelers;
            for (int i = 0; i < travelers.size(); i++) {
                String tmpEmployeeID = getEmployeeID(travelers, i);
                dataList.add(tmpEmployeeID);
                sortMap.put(tmpEmployeeID, i);
            }
            // Starts at 1 because record 0 is the reference.
            for (int i = 1; i < orderList.size(); i++) {
                JSONObject otherSettlementInfoDetailObject = (JSONObject) orderList.get(i);
                JSONObject otherOrderDetailObject = otherSettlementInfoDetailObject.getJSONObject("OrderDetail");
                otherOrderDetailObject = (otherOrderDetailObject == null) ? new JSONObject() : otherOrderDetailObject;
                JSONArray otherTravelers = otherOrderDetailObject.getJSONArray("ClientDetailList");
                otherTravelers = (otherTravelers == null) ? new JSONArray() : otherTravelers;
                List<String> tmpList = Lists.newArrayListWithCapacity(otherTravelers.size());
                for (int z = 0; z < otherTravelers.size(); z++) {
                    tmpList.add(getEmployeeID(otherTravelers, z));
                }
                // The sequences are compared by joining the IDs with no separator, so a record
                // already in reference order skips the rebuild.
                boolean equals = String.join("", tmpList).equals(String.join("", dataList));
                if (!equals) {
                    dealDiffOrder(sortMap, otherOrderDetailObject, otherTravelers);
                }
            }
        }
    }

    /**
     * Places each traveler at its reference position in a TreeMap, so iterating the map yields
     * reference order. For example, reference [A, B, C] and list [C, A] give positions 2 and 0,
     * which produces [A, C]. Travelers whose ID is not in the reference are placed last, and
     * travelers that map to the same position keep their original relative order.
     */
    private static void dealDiffOrder(Map<String, Integer> sortMap, JSONObject orderDetailObject, JSONArray travelers) {
        Map<Integer, List<JSONObject>> innerSortMap = Maps.newTreeMap();
        JSONArray finalTravelers = new JSONArray();
        for (int i = 0; i < travelers.size(); i++) {
            JSONObject traveler = travelers.getJSONObject(i);
            Integer index = sortMap.get(getEmployeeID(travelers, i));
            innerSortMap.computeIfAbsent(index == null ? Integer.MAX_VALUE : index, k -> Lists.newArrayList()).add(traveler);
        }
        if (!innerSortMap.isEmpty()) {
            Set<Map.Entry<Integer, List<JSONObject>>> entries = innerSortMap.entrySet();
            for (Map.Entry<Integer, List<JSONObject>> entry : entries) {
                finalTravelers.addAll(entry.getValue());
            }
            orderDetailObject.remove("ClientDetailList");
            orderDetailObject.put("ClientDetailList", finalTravelers);
        }
    }

    /**
     * A missing traveler object or a missing EmployeeID key gives an empty string.
     */
    public static String getEmployeeID(JSONArray travelers, int i) {
        JSONObject traveler = travelers.getJSONObject(i);
        if (null == traveler) {
            return "";
        }
        return (String) traveler.getOrDefault("EmployeeID", "");
    }

    @SdkDeprecated
    public static Integer dealInvoiceType(JSONObject hotelObject){
        String isHasSpecialInvoice = (String) hotelObject.getOrDefault("IsHasSpecialInvoice","");
        // Returns 2 for "T", 1 for "F", and 9999 when the flag is absent, empty or any other
        // value.
        if(StringUtils.isEmpty(isHasSpecialInvoice)) return 9999;
        switch (isHasSpecialInvoice){
            case "T":
                return 2;//专票
            case "F":
                return 1;//普票
            default:return 9999;
        }
    }
}
