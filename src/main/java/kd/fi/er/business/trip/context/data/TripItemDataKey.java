/*
 * Key of a trip expense item lookup: the order's operation type and the company.
 */
package kd.fi.er.business.trip.context.data;

public class TripItemDataKey {

    private final String operationType;
    private final Long companyId;

    public TripItemDataKey(String operationType, Long companyId) {
        this.operationType = operationType;
        this.companyId = companyId;
    }

    public String getOperationType() {
        return operationType;
    }

    public Long getCompanyId() {
        return companyId;
    }
}
