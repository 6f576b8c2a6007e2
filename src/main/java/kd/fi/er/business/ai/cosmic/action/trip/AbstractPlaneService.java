/*
 * Adapts the generic trip steps of ITripFactory to flight-specific abstract methods that a
 * concrete plane service implements. Each interface method passes the parameter map unchanged to
 * its plane counterpart and returns that result as is, with no checks. The steps are list search,
 * detail, bookability check, save, submit and pay, matching the order of the interface.
 */
package kd.fi.er.business.ai.cosmic.action.trip;

import java.util.Map;

public abstract class AbstractPlaneService implements ITripFactory {

    protected abstract Map<String, Object> searchPlaneList(Map<String, Object> params);

    protected abstract Map<String, Object> searchPlaneDetail(Map<String, Object> params);

    // 检查是否能预定
    protected abstract Map<String, Object> checkPlaneDetail(Map<String, Object> params);

    protected abstract Map<String, Object> savePlaneOrder(Map<String, Object> params);

    protected abstract Map<String, Object> submitPlaneOrder(Map<String, Object> params);

    protected abstract Map<String, Object> payPlaneOrder(Map<String, Object> params);


    /**
     * A null returned by searchPlaneList reaches the caller unchanged; TripListAction treats that
     * as an empty result.
     */
    @Override
    public Map<String, Object> getTripList(Map<String, Object> params) {
        return searchPlaneList(params);
    }

    @Override
    public Map<String, Object> getTripDetail(Map<String, Object> params) {
        return this.searchPlaneDetail(params);
    }

    /**
     * Callers such as TripCheckAction expect "errorMsg" or a String "info" in the returned map.
     */
    @Override
    public Map<String, Object> checkTrip(Map<String, Object> params) {
        return this.checkPlaneDetail(params);
    }

    @Override
    public Map<String, Object> saveOrder(Map<String, Object> params) {
        return this.savePlaneOrder(params);
    }

    @Override
    public Map<String, Object> submitOrder(Map<String, Object> params) {
        return this.submitPlaneOrder(params);
    }


    @Override
    public Map<String, Object> payOrder(Map<String, Object> params) {
        return this.payPlaneOrder(params);
    }
}
