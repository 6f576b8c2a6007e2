/*
 * How well a trip row of a travel request fits an order; a larger priority fits better. Rows of
 * the order's traveller come before all others; then all cities with date, part of the cities
 * with date, all cities, part of the cities, date only.
 */
package kd.fi.er.business.trip.util.order;

public enum MatchPriority {
    USER_FULL_MATCH(11),
    USER_PARTIAL_LOCATION_TIME_MATCH(10),
    USER_FULL_LOCATION_MATCH(9),
    USER_PARTIAL_LOCATION_MATCH(8),
    USER_TIME_ONLY_MATCH(7),
    USER_DEFAULT_MATCH(6),
    NON_USER_LOCATION_TIME_MATCH(5),
    NON_USER_PARTIAL_LOCATION_TIME_MATCH(4),
    NON_USER_LOCATION_MATCH(3),
    NON_USER_PARTIAL_LOCATION_MATCH(2),
    NON_USER_TIME_ONLY_MATCH(1);

    private final int priority;

    MatchPriority(int priority) {
        this.priority = priority;
    }

    public int getPriority() {
        return priority;
    }
}
