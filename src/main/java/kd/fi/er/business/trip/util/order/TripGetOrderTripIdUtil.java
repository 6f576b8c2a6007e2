/*
 * Finds the trip row (tripentry) of a travel request that an order belongs to, from the order's
 * cities, dates and traveller as its bill type names them: plane (fromcityname, tocityname,
 * takeofftime/landingtime), train (departcity, arrivecity, departtime/arrivetime, passeger), hotel
 * (cityname, checkindate/checkoutdate), car (departaddress, arriveaddress, usetime, passeger) and
 * meal (mealcityname, mealtime). A row matches all cities when it goes from and to the order's
 * cities, part of them when one of them is its from or to city, and the date when the order's
 * first date lies within the row's start and end date.
 */
package kd.fi.er.business.trip.util.order;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.fi.er.business.trip.util.order.gettripid.GetOrderBillTripId;

public class TripGetOrderTripIdUtil {

    private TripGetOrderTripIdUtil() {
    }

    /**
     * A null or unknown form id falls back to the meal fields. A null from field means only the
     * order's to city is compared (hotel, meal). A null end field means the date comes from the
     * begin field alone (car, meal).
     */
    public static Object getOrderTripId(String formId, DynamicObject order, DynamicObjectCollection tripColl) {
        switch (formId == null ? "" : formId) {
            case "er_planebill":
                return new Matcher("fromcityname", "tocityname", "takeofftime", "landingtime", "sourcetravelerid")
                        .match(order, tripColl);
            case "er_trainbill":
                return new Matcher("departcity", "arrivecity", "departtime", "arrivetime", "passeger").match(order, tripColl);
            case "er_hotelbill":
                return new Matcher(null, "cityname", "checkindate", "checkoutdate", "sourcetravelerid").match(order, tripColl);
            case "er_vehiclebill":
                return new Matcher("departaddress", "arriveaddress", "usetime", null, "passeger").match(order, tripColl);
            default:
                return new Matcher(null, "mealcityname", "mealtime", null, "sourcebookedid").match(order, tripColl);
        }
    }

    /**
     * Supplies the bill type's field names to the base class's match hooks. Each hook returns the
     * ids of the fitting trip rows in row order, with each id used as both key and value.
     */
    private static final class Matcher extends GetOrderBillTripId {

        /**
         * The from and end names may be null. The begin and traveller names are never null in the
         * calls above.
         */
        private final String fromField;
        private final String toField;
        private final String beginField;
        private final String endField;
        private final String travelerField;

        Matcher(String fromField, String toField, String beginField, String endField, String travelerField) {
            this.fromField = fromField;
            this.toField = toField;
            this.beginField = beginField;
            this.endField = endField;
            this.travelerField = travelerField;
        }

        /**
         * Returns empty text when the field is not set or the order lacks the property, so that
         * city never matches a row.
         */
        private String city(DynamicObject order, String field) {
            return field == null || !order.containsProperty(field) ? "" : fixCity(order.getString(field));
        }

        @Override
        protected Object matchAllCity(DynamicObject orderBill, DynamicObjectCollection tripColl) {
            String from = city(orderBill, fromField);
            String to = city(orderBill, toField);
            Map<Object, Object> result = new LinkedHashMap<>();
            for (DynamicObject trip : tripColl) {
                // An empty to city matches no row. The from city is only checked when the bill
                // type has one. For example, a hotel order whose cityname is X matches a row going
                // from Y to X.
                boolean toMatches = !to.isEmpty() && to.equals(getToCityByTrip(trip));
                boolean fromMatches = fromField == null || !from.isEmpty() && from.equals(getFromCityByTrip(trip));
                if (toMatches && fromMatches) {
                    result.put(trip.getPkValue(), trip.getPkValue());
                }
            }
            return result;
        }

        @Override
        protected Object matchCity(DynamicObject orderBill, DynamicObjectCollection tripColl) {
            String from = city(orderBill, fromField);
            String to = city(orderBill, toField);
            Map<Object, Object> result = new LinkedHashMap<>();
            for (DynamicObject trip : tripColl) {
                String tripFrom = getFromCityByTrip(trip);
                String tripTo = getToCityByTrip(trip);
                // Either order city may equal either end of the row. For example, a train order
                // from A to B matches a row from B to C, because B is that row's from city.
                if (!to.isEmpty() && (to.equals(tripTo) || to.equals(tripFrom))
                        || !from.isEmpty() && (from.equals(tripFrom) || from.equals(tripTo))) {
                    result.put(trip.getPkValue(), trip.getPkValue());
                }
            }
            return result;
        }

        @Override
        protected Object matchDate(DynamicObject orderBill, DynamicObjectCollection tripColl) {
            // When the begin date is missing, the end date is used instead. With neither date, no
            // row matches.
            Date begin = beginField != null && orderBill.containsProperty(beginField) ? orderBill.getDate(beginField) : null;
            if (begin == null && endField != null && orderBill.containsProperty(endField)) {
                begin = orderBill.getDate(endField);
            }
            Map<Object, Object> result = new LinkedHashMap<>();
            if (begin == null) {
                return result;
            }
            // Dates are compared as the text given by date2Str. A row without a start date never
            // matches. A row without an end date is open after its start, and a day equal to the
            // start or end is inside the range.
            String day = date2Str(begin);
            for (DynamicObject trip : tripColl) {
                String start = getStartDateByTrip(trip);
                String end = getEndDateByTrip(trip);
                if (start != null && day.compareTo(start) >= 0 && (end == null || day.compareTo(end) <= 0)) {
                    result.put(trip.getPkValue(), trip.getPkValue());
                }
            }
            return result;
        }

        /**
         * The base class reads the traveller from this property. Meal orders use sourcebookedid.
         */
        @Override
        protected String getTravelerPropName() {
            return travelerField;
        }
    }
}
