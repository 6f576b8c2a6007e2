/*
 * Hotel figures of the travel boards: the amount of a group of hotel orders (totalamount plus
 * servicefee, what the company spent) under "h_month_amount", or under "h_month_amount_yoy" for
 * the same period of the year before.
 */
package kd.fi.er.formplugin.web.tripboards.tripindex.financeindex;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.er.formplugin.web.tripboards.utils.TripBoardsUtil;

public class HotelDataProcessHandle {

    public void dataDeal(HashMap<String, Object> resultMap, List<DynamicObject> orders, Boolean yearBefore) {
        BigDecimal amount = BigDecimal.ZERO;
        for (DynamicObject order : orders) {
            amount = amount.add(TripBoardsUtil.getValue(order, "totalamount", BigDecimal.ZERO, BigDecimal::new))
                    .add(TripBoardsUtil.getValue(order, "servicefee", BigDecimal.ZERO, BigDecimal::new));
        }
        resultMap.put(Boolean.TRUE.equals(yearBefore) ? "h_month_amount_yoy" : "h_month_amount", amount);
    }
}
