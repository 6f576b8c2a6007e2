/*
 * The reimbursement level name of each traveller of a request bill, by user id.
 */
package kd.fi.er.business.trip.model;

import java.util.HashMap;
import java.util.Map;

/**
 * The reimbursement level name of each traveller of a request bill, by user id.
 */
public class ReimburseLevelContext {

    private final Map<Long, String> userAndReimburseLevelNameMap;

    public ReimburseLevelContext(Map<Long, String> userAndReimburseLevelNameMap) {
        this.userAndReimburseLevelNameMap = userAndReimburseLevelNameMap == null
                ? new HashMap<>() : userAndReimburseLevelNameMap;
    }

    public Map<Long, String> getUserAndReimburseLevelNameMap() {
        return userAndReimburseLevelNameMap;
    }
}
