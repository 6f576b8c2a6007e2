/*
 * Maps the supplier's train settlement codes onto the values of the travel forms.
 */
package kd.fi.er.business.trip.supplier.ctrip.systemexternal;

import java.util.HashMap;
import java.util.Map;

import kd.fi.er.business.trip.model.AbstractOrderModel;

/**
 * Maps the supplier's train settlement codes onto the values of the travel forms.
 */
public class CTripPropMapping {

    private static final Map<String, String> TRAIN_ORDER_STATUS = new HashMap<>();

    static {
        // DetailType: O issued, G changed, T refunded; train order status 1 issued, 2 changed, 3 refunded.
        TRAIN_ORDER_STATUS.put("O", "1");
        TRAIN_ORDER_STATUS.put("G", "2");
        TRAIN_ORDER_STATUS.put("T", "3");
    }

    private CTripPropMapping() {
    }

    /** Train order status by the settlement detail type. */
    public static Map<String, String> ctripTrainOrderStatusMap() {
        return TRAIN_ORDER_STATUS;
    }

    /** Order type by the settlement detail type: G change, T refund, anything else a normal order. */
    public static AbstractOrderModel.OrderType setOrderType(String detailType) {
        if ("G".equalsIgnoreCase(detailType)) {
            return AbstractOrderModel.OrderType.G;
        }
        if ("T".equalsIgnoreCase(detailType)) {
            return AbstractOrderModel.OrderType.T;
        }
        return AbstractOrderModel.OrderType.O;
    }

    /** Product type by the settlement type: M (company monthly settlement) is business, else private. */
    public static AbstractOrderModel.ProductType setProductType(String settlementType) {
        return "M".equalsIgnoreCase(settlementType) ? AbstractOrderModel.ProductType.B : AbstractOrderModel.ProductType.A;
    }
}
