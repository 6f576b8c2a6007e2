/*
 * A trip expense item together with the order operation types it covers.
 */
package kd.fi.er.business.trip.context.data;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;

public class TripItemDataObject {

    private final Set<String> operationTypes;
    private final DynamicObject tripItem;

    /**
     * A null set becomes an empty one, so the check answers false instead of failing. The given
     * set is kept as is, not copied, so later changes by the caller show here.
     */
    public TripItemDataObject(HashSet<String> operationTypes, DynamicObject tripItem) {
        this.operationTypes = operationTypes == null ? new HashSet<>() : operationTypes;
        this.tripItem = tripItem;
    }

    /**
     * The type string must match an entry exactly.
     */
    public boolean containOerationType(String operationType) {
        return operationTypes.contains(operationType);
    }

    public DynamicObject getTripItem() {
        return tripItem;
    }
}
