/*
 * Extension point FI_ER_TRIP_ORDERUPDATEREIM.
 */
package kd.sdk.fi.er.extpoint.trip;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Extension point FI_ER_TRIP_ORDERUPDATEREIM: adjusts a trip reimbursement bill after its rows
 * were built from travel orders.
 */
public interface ITripOrderUpdateReimService {

    void orderUpdateReim(DynamicObject reimburseBill);
}
