/*
 * Adapts the generic trip steps of ITripFactory to hotel-specific abstract methods that a concrete
 * hotel service implements. Each interface method passes the parameter map unchanged to its hotel
 * counterpart and returns that result as is, with no checks. The steps are list search, detail,
 * bookability check, save, submit and pay, matching the order of the interface.
 */
package kd.fi.er.business.ai.cosmic.action.trip;

import java.util.Map;

public abstract class AbstractHotelService implements ITripFactory {

    protected abstract Map<String, Object> searchHotelList(Map<String, Object> params);

    protected abstract Map<String, Object> searchHotelDetail(Map<String, Object> params);

    protected abstract Map<String, Object> checkHotelOrder(Map<String, Object> params);

    protected abstract Map<String, Object> saveHotelOrder(Map<String, Object> params);

    protected abstract Map<String, Object> submitHotelOrder(Map<String, Object> params);

    protected abstract Map<String, Object> payHotelOrder(Map<String, Object> params);


    /**
     * A null returned by searchHotelList reaches the caller unchanged; TripListAction treats that
     * as an empty result.
     */
    @Override
    public Map<String, Object> getTripList(Map<String, Object> params) {
        return searchHotelList(params);
    }

    @Override
    public Map<String, Object> getTripDetail(Map<String, Object> params) {
        return this.searchHotelDetail(params);
    }

    /**
     * Callers such as TripCheckAction expect "errorMsg" or a String "info" in the returned map.
     */
    @Override
    public Map<String, Object> checkTrip(Map<String, Object> params) {
        return this.checkHotelOrder(params);
    }

    @Override
    public Map<String, Object> saveOrder(Map<String, Object> params) {
        return this.saveHotelOrder(params);
    }

    @Override
    public Map<String, Object> submitOrder(Map<String, Object> params) {
        return this.submitHotelOrder(params);
    }


    @Override
    public Map<String, Object> payOrder(Map<String, Object> params) {
        return this.payHotelOrder(params);
    }
}
