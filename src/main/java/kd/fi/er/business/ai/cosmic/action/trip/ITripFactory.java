/*
 * Common contract for trip services, made of six booking steps that each take and return a loose
 * map. The action classes read the "info" and "errorMsg" keys from these results.
 */
package kd.fi.er.business.ai.cosmic.action.trip;

import java.util.Map;

public interface ITripFactory {

    public Map<String,Object> getTripList(Map<String,Object> params);

    public Map<String,Object> getTripDetail(Map<String,Object> params);


    public Map<String,Object> checkTrip(Map<String,Object> params);

    public Map<String,Object> saveOrder(Map<String,Object> params);


    public Map<String,Object> submitOrder(Map<String,Object> params);

    public Map<String,Object> payOrder(Map<String,Object> params);

}
