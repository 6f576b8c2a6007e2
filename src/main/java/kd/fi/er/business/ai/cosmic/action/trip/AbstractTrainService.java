/*
 * Adapts the generic trip steps of ITripFactory to train-specific abstract methods that a concrete
 * train service implements. Each interface method passes the parameter map unchanged to its train
 * counterpart and returns that result as is, with no checks. The steps are list search, detail,
 * bookability check, save, submit and pay, matching the order of the interface.
 */
package kd.fi.er.business.ai.cosmic.action.trip;

import java.util.Map;

public abstract class AbstractTrainService implements ITripFactory {

    protected abstract Map<String, Object> searchTrainList(Map<String, Object> params);

    protected abstract Map<String, Object> searchTrainDetail(Map<String, Object> params);

    protected abstract Map<String, Object> checkTrainOrder(Map<String, Object> params);

    protected abstract Map<String, Object> saveTrainOrder(Map<String, Object> params);

    protected abstract Map<String, Object> submitTrainOrder(Map<String, Object> params);

    protected abstract Map<String, Object> payTrainOrder(Map<String, Object> params);


    /**
     * A null returned by searchTrainList reaches the caller unchanged; TripListAction treats that
     * as an empty result.
     */
    @Override
    public Map<String, Object> getTripList(Map<String, Object> params) {
        return searchTrainList(params);
    }

    @Override
    public Map<String, Object> getTripDetail(Map<String, Object> params) {
        return this.searchTrainDetail(params);
    }

    /**
     * Callers such as TripCheckAction expect "errorMsg" or a String "info" in the returned map.
     */
    @Override
    public Map<String, Object> checkTrip(Map<String, Object> params) {
        return this.checkTrainOrder(params);
    }

    @Override
    public Map<String, Object> saveOrder(Map<String, Object> params) {
        return this.saveTrainOrder(params);
    }

    @Override
    public Map<String, Object> submitOrder(Map<String, Object> params) {
        return this.submitTrainOrder(params);
    }


    @Override
    public Map<String, Object> payOrder(Map<String, Object> params) {
        return this.payTrainOrder(params);
    }
}
