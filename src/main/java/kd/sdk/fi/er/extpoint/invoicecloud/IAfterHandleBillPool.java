/*
 * Extension point FI_ER_INVOICE_AFTERHANLEBILLINGPOOL.
 */
package kd.sdk.fi.er.extpoint.invoicecloud;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Extension point FI_ER_INVOICE_AFTERHANLEBILLINGPOOL: runs after a bill's amounts were written
 * back to a billing pool record, with the extension values prepared for that write-back.
 */
public interface IAfterHandleBillPool {

    void handleExtMapAfterAmountBack(Map<String, Object> extMap, DynamicObject billingPool);
}
