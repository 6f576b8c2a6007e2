/*
 * Picks one trip id from four maps keyed by trip id: a user map, an all-city map, a partial-city
 * map and a date map. If the user map has any entry, only its keys are candidates, and each is
 * graded by which of the other maps also hold it. Otherwise the all-city map is tried, then the
 * partial-city map, then the date map. Candidates are wrapped in TripMatchResult, and the larger
 * priority number wins, with ties keeping the earlier entry. The maps are only read, and only
 * their keys and whether a key's value is non-null matter.
 */
package kd.fi.er.business.trip.util.order;

import java.util.Map;

/**
 * 出差申请单匹配器，按照用户优先级策略匹配最佳申请单
 * 匹配优先级标识从高到低依次为：1-全城市且含日期 2-同部分城市及日期匹配 3-全城市匹配 4-同部分城市匹配 5-相同日期匹配
 */
public class TripMatcher {

    /**
     * Keys are candidate trip ids. A null or empty map means there are no user candidates, and
     * findBestMatch then takes the non-user path.
     */
    private final Map<Object, Object> userTripMapping;

    private final Map<Object, Object> allCityMapping;

    private final Map<Object, Object> locationTripMapping;

    /**
     * Consulted for every candidate: a non-null value for the trip id upgrades a location grade to
     * its time variant.
     */
    private final Map<Object, Object> dateTripMapping;

    public TripMatcher(Map<Object, Object> userTripMapping, Map<Object, Object> allCityMapping,
        Map<Object, Object> locationTripMapping, Map<Object, Object> dateTripMapping) {
        this.userTripMapping = userTripMapping;
        this.allCityMapping = allCityMapping;
        this.locationTripMapping = locationTripMapping;
        this.dateTripMapping = dateTripMapping;
    }

    /**
     * 按照优先级策略找到最合适的申请单
     */
    public Object findBestMatch() {
        if (hasUserTrips()) {
            // Never null here because findBestUserMatch always builds a result. Its id is null
            // only when every user key is null, and match in GetOrderBillTripId then falls back to
            // the first trip row.
            return findBestUserMatch().getTripId();
        }
        // 无用户申请单时，按非用户维度匹配
        TripMatchResult bestNonUserMatch = findBestNonUserMatch();
        return bestNonUserMatch == null ? null : bestNonUserMatch.getTripId();
    }

    private boolean hasUserTrips() {
        return userTripMapping != null && !userTripMapping.isEmpty();
    }

    private TripMatchResult findBestUserMatch() {
        TripMatchResult bestMatch = null;
        Object defaultUserMatch = null;

        // The map's iteration order decides which of several equally graded trips is kept and
        // which becomes the default, because updateBestMatch replaces the best only on a strictly
        // greater priority.
        for (Map.Entry<Object, Object> entry : userTripMapping.entrySet()) {
            Object tripId = entry.getKey();
            if (tripId == null) {
                continue;
            }
            // Remembers the first non-null id, so a result exists even when no user trip appears
            // in any other map.
            if (defaultUserMatch == null) {
                defaultUserMatch = tripId;
            }

            // Example: user keys A then B. A is in the partial-city and date maps, giving
            // USER_PARTIAL_LOCATION_TIME_MATCH. B is in the all-city and date maps, giving
            // USER_FULL_MATCH, so B is returned without reading further entries.
            TripMatchResult currentMatch = evaluateUserMatch(tripId);
            bestMatch = updateBestMatch(bestMatch, currentMatch);

            // 找到最高优先级匹配，直接返回
            if (bestMatch != null && bestMatch.getMatchPriority() == MatchPriority.USER_FULL_MATCH) {
                return bestMatch;
            }
        }

        // 无特定匹配，返回用户默认匹配
        return bestMatch != null ? bestMatch : new TripMatchResult(defaultUserMatch, MatchPriority.USER_DEFAULT_MATCH);
    }

    /**
     * 非用户维度匹配：全城市+日期 → 全城市 → 部分城市+日期 → 部分城市 → 仅日期
     */
    private TripMatchResult findBestNonUserMatch() {
        // 第一步：检查全城市匹配（优先含日期）
        TripMatchResult fullLocationMatch = findBestNonUserMatchInMap(allCityMapping, true);
        // Any entry in the all-city map ends the search here, even one without a date, so
        // partial-city trips never compete with it.
        if (fullLocationMatch != null) {
            return fullLocationMatch;
        }

        // 第二步：检查部分城市匹配（优先含日期）
        TripMatchResult partialLocationMatch = findBestNonUserMatchInMap(locationTripMapping, false);
        if (partialLocationMatch != null) {
            return partialLocationMatch;
        }

        // 第三步：仅日期匹配
        return findTimeOnlyMatch();
    }

    /**
     * Stops at the first key whose id also has a non-null date value and returns its time variant.
     * If no key has a date, every entry gets the same plain location grade, and because ties keep
     * the earlier entry the first non-null key wins. A null or empty map gives null, which moves
     * the caller to the next step.
     */
    private TripMatchResult findBestNonUserMatchInMap(Map<Object, Object> map, boolean isFullLocation) {
        if (map == null || map.isEmpty()) {
            return null;
        }

        TripMatchResult bestMatch = null;
        for (Map.Entry<Object, Object> entry : map.entrySet()) {
            Object tripId = entry.getKey();
            if (tripId == null) {
                continue;
            }

            boolean hasDate = dateTripMapping != null && dateTripMapping.get(tripId) != null;
            TripMatchResult currentMatch;

            if (isFullLocation) {
                currentMatch = hasDate ? new TripMatchResult(tripId, MatchPriority.NON_USER_LOCATION_TIME_MATCH)
                    : new TripMatchResult(tripId, MatchPriority.NON_USER_LOCATION_MATCH);
            } else {
                currentMatch = hasDate ? new TripMatchResult(tripId, MatchPriority.NON_USER_PARTIAL_LOCATION_TIME_MATCH)
                    : new TripMatchResult(tripId, MatchPriority.NON_USER_PARTIAL_LOCATION_MATCH);
            }

            bestMatch = updateBestMatch(bestMatch, currentMatch);

            if (bestMatch != null
                && (bestMatch.getMatchPriority() == MatchPriority.NON_USER_LOCATION_TIME_MATCH
                    || bestMatch.getMatchPriority() == MatchPriority.NON_USER_PARTIAL_LOCATION_TIME_MATCH)) {
                return bestMatch;
            }
        }
        return bestMatch;
    }

    /**
     * Returns the first non-null key in the date map's iteration order, or null when there is
     * none, which lets match fall back to the first trip row.
     */
    private TripMatchResult findTimeOnlyMatch() {
        if (dateTripMapping == null || dateTripMapping.isEmpty()) {
            return null;
        }
        for (Map.Entry<Object, Object> entry : dateTripMapping.entrySet()) {
            Object tripId = entry.getKey();
            if (tripId != null) {
                return new TripMatchResult(tripId, MatchPriority.NON_USER_TIME_ONLY_MATCH);
            }
        }
        return null;
    }

    /**
     * Tests the combinations in a fixed order and returns the first that holds, so partial-city
     * plus date is chosen before all-city without date. A trip found in none of the three maps
     * yields null, which updateBestMatch ignores.
     */
    private TripMatchResult evaluateUserMatch(Object tripId) {
        boolean hasAllCity = allCityMapping != null && allCityMapping.get(tripId) != null;
        boolean hasLocation = locationTripMapping != null && locationTripMapping.get(tripId) != null;
        boolean hasDate = dateTripMapping != null && dateTripMapping.get(tripId) != null;

        if (hasAllCity && hasDate) {
            return new TripMatchResult(tripId, MatchPriority.USER_FULL_MATCH);
        }
        if (hasLocation && hasDate) {
            return new TripMatchResult(tripId, MatchPriority.USER_PARTIAL_LOCATION_TIME_MATCH);
        }
        if (hasAllCity) {
            return new TripMatchResult(tripId, MatchPriority.USER_FULL_LOCATION_MATCH);
        }
        if (hasLocation) {
            return new TripMatchResult(tripId, MatchPriority.USER_PARTIAL_LOCATION_MATCH);
        }
        if (hasDate) {
            return new TripMatchResult(tripId, MatchPriority.USER_TIME_ONLY_MATCH);
        }
        return null;
    }

    /**
     * A null candidate leaves the best unchanged, and on equal priority currentBest is kept, so
     * the earliest entry of a given grade wins.
     */
    private TripMatchResult updateBestMatch(TripMatchResult currentBest, TripMatchResult candidate) {
        if (candidate == null) {
            return currentBest;
        }
        if (currentBest == null) {
            return candidate;
        }
        // 数值越大匹配度越高
        return candidate.getMatchPriority().getPriority() > currentBest.getMatchPriority().getPriority() ? candidate
            : currentBest;
    }
}
