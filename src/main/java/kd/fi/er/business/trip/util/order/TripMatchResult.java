/*
 * Immutable pair of a trip id and the MatchPriority it earned; TripMatcher creates these and
 * compares them by the priority's numeric value.
 */
package kd.fi.er.business.trip.util.order;

/**
 * 出差申请单匹配结果，包含申请单标识和匹配优先级
 */
public class TripMatchResult {

    private final Object tripId;

    private final MatchPriority matchPriority;

    public TripMatchResult(Object tripId, MatchPriority matchPriority) {
        this.tripId = tripId;
        this.matchPriority = matchPriority;
    }

    public Object getTripId() {
        return tripId;
    }

    public MatchPriority getMatchPriority() {
        return matchPriority;
    }

}
