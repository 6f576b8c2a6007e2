/*
 * Common base of the order pulls (trip orders of a supplier into the order bills). It keeps the
 * pull flow of PullInvoke; before saving it drops pulled orders without an order number, which
 * cannot be matched with later pulls.
 */
package kd.fi.er.business.trip.v2.server;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.er.business.trip.v2.function.PullInvoke;

public class OrderCommonInvoke extends PullInvoke {

    @Override
    protected List<DynamicObject> saveInfos(Object infos) {
        if (!(infos instanceof List)) {
            return new ArrayList<>();
        }
        List<DynamicObject> orders = new ArrayList<>();
        for (Object info : (List<?>) infos) {
            DynamicObject order = (DynamicObject) info;
            if (!order.containsProperty("ordernum") || order.getString("ordernum") != null
                    && !order.getString("ordernum").trim().isEmpty()) {
                orders.add(order);
            }
        }
        return super.saveInfos(orders);
    }
}
