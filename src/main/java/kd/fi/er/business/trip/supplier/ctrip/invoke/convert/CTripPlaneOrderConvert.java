/*
 * Fills the base fields of a plane order from one settlement row of the supplier.
 */
package kd.fi.er.business.trip.supplier.ctrip.invoke.convert;

import com.alibaba.fastjson.JSONObject;

import kd.fi.er.business.trip.model.AbstractOrderModel;
import kd.fi.er.business.trip.model.PlaneOrderModel;
import kd.fi.er.business.trip.supplier.Supplier;
import kd.fi.er.business.trip.util.TripCommonUtil;

/**
 * Fills the base fields of a plane order from one settlement row of the supplier: the request
 * bill, the people, the dates and the flight.
 */
public class CTripPlaneOrderConvert {

    private static final String TIME_FORMAT = "yyyy-MM-dd HH:mm:ss.SSS";

    private CTripPlaneOrderConvert() {
    }

    public static void updateConvert(PlaneOrderModel planeOrderModel, JSONObject settlement) {
        // Each child falls back to an empty JSONObject when its part of the row is missing, so the
        // text reads below never see a null object and an absent field reads as "".
        JSONObject settlementBase = child(settlement, "OrderSettlementBaseInfo");
        JSONObject orderBase = child(settlement, "OrderBaseInfo");
        JSONObject passenger = child(settlement, "OrderPassengerInfo");
        JSONObject flight = child(settlement, "OrderFlightInfo");

        planeOrderModel.setServer(Supplier.XIECHENG.name());
        planeOrderModel.setOaBillNum(text(orderBase, "JourneyID"));
        planeOrderModel.setParentOrderNum(text(settlementBase, "OrderID"));
        // Every date of the row is parsed with the one pattern TIME_FORMAT, which includes
        // milliseconds.
        planeOrderModel.setHappendDate(TripCommonUtil.strToDate(text(settlementBase, "CreateTime"), TIME_FORMAT));
        planeOrderModel.setOrderDate(TripCommonUtil.strToDate(text(orderBase, "OrderDate"), TIME_FORMAT));
        // A FlightClass of exactly "I" picks OrderSort.B with OperationType.D; any other value,
        // including an absent one (read as ""), picks OrderSort.A with OperationType.B.
        if ("I".equals(text(orderBase, "FlightClass"))) {
            planeOrderModel.setOrderSort(AbstractOrderModel.OrderSort.B);
            planeOrderModel.setOperationType(AbstractOrderModel.OperationType.D);
        } else {
            planeOrderModel.setOrderSort(AbstractOrderModel.OrderSort.A);
            planeOrderModel.setOperationType(AbstractOrderModel.OperationType.B);
        }
        // Order nature and status are set to A for every row, whatever the settlement says.
        planeOrderModel.setOrderNatrue(AbstractOrderModel.OrderNatrue.A);
        planeOrderModel.setOrderStatus(PlaneOrderModel.OrderStatus.A);
        planeOrderModel.setSourceBookedId(text(orderBase, "PreEmployeeID"));
        planeOrderModel.setBookedname(text(orderBase, "Name"));
        // travelerId is never null because text returns "" for a missing field.
        String travelerId = text(passenger, "EmployeeID");
        // When the passenger part has no EmployeeID (for example the key is absent, so text gives
        // ""), the traveler id falls back to the EmployeeID of OrderBaseInfo.
        planeOrderModel.setSourceTravelerId(travelerId.isEmpty() ? text(orderBase, "EmployeeID") : travelerId);
        planeOrderModel.setTravelername(text(passenger, "PassengerName"));
        planeOrderModel.setTicketNum(text(passenger, "TicketNo"));
        planeOrderModel.setFlightNo(text(flight, "Flight"));
        planeOrderModel.setFromCityName(text(flight, "DCityName"));
        planeOrderModel.setToCityName(text(flight, "ACityName"));
        planeOrderModel.setCabin(text(flight, "ClassName"));
        planeOrderModel.setCabinClass(text(flight, "SubClass"));
        planeOrderModel.setAirlineName(text(flight, "AirLineName"));
        planeOrderModel.setTakeOffTime(TripCommonUtil.strToDate(text(flight, "TakeOffTime"), TIME_FORMAT));
        planeOrderModel.setLandingtime(TripCommonUtil.strToDate(text(flight, "ArrivalTime"), TIME_FORMAT));
    }

    /**
     * A null parent, or a key that is absent or holds null, gives a new empty object rather than
     * null.
     */
    private static JSONObject child(JSONObject parent, String key) {
        JSONObject child = parent == null ? null : parent.getJSONObject(key);
        return child == null ? new JSONObject() : child;
    }

    /**
     * json must not be null, which child guarantees here; a null or absent value becomes "", and
     * any other value is its toString, so a number comes back as its text.
     */
    private static String text(JSONObject json, String key) {
        Object value = json.get(key);
        return value == null ? "" : value.toString();
    }
}
