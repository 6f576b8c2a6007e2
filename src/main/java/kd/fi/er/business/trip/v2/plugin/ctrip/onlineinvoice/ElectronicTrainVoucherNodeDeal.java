/*
 * Ctrip electronic train tickets (electronicTrainVoucherNode): each voucher becomes an invoice
 * entry row (type "27", itinerary flag set), and the order ids are grouped in the nested params
 * as "eTrainVouchers" by passenger, train number, departure day and stations, the key the train
 * checking records are matched on.
 */
package kd.fi.er.business.trip.v2.plugin.ctrip.onlineinvoice;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.fi.er.business.trip.model.OrderKey;

public class ElectronicTrainVoucherNodeDeal {

    private ElectronicTrainVoucherNodeDeal() {
    }

    public static void electronicTrainVoucherNodeDeal(Map<String, Object> params, JSONArray eTrainNode) {
        if (!CtripVoucherDeal.fill(params, eTrainNode, "eTicketNo", "27")) {
            return;
        }
        Map<OrderKey, Set<String>> orderKeyMap = new HashMap<>(16);
        for (int i = 0; i < eTrainNode.size(); i++) {
            JSONObject voucher = eTrainNode.getJSONObject(i);
            String departTime = voucher.getString("departTime");
            OrderKey key = new OrderKey(voucher.getString("passengerName"), voucher.getString("trainNo"),
                    departTime == null ? "" : departTime.substring(0, Math.min(10, departTime.length())),
                    voucher.getString("departStation"), voucher.getString("arriveStation"));
            orderKeyMap.computeIfAbsent(key, k -> new HashSet<>()).add(voucher.getString("orderId"));
        }
        CtripVoucherDeal.keep(params, "eTrainVouchers", orderKeyMap);
    }
}
