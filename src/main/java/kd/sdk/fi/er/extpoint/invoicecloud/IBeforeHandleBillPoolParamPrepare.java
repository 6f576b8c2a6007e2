/*
 * Extension point FI_ER_INVOICE_BEFOREHANLEBILLINGPOOL.
 */
package kd.sdk.fi.er.extpoint.invoicecloud;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Extension point FI_ER_INVOICE_BEFOREHANLEBILLINGPOOL: fills the extension values that travel
 * with a billing pool record when it is generated and when amounts are written back to it.
 */
public interface IBeforeHandleBillPoolParamPrepare {

    void prepareExtParamBeforeGenBillPool(DynamicObject dataEntity, Map<String, Object> extMap);

    void prepareExtParamBeforeAmountBack(DynamicObject dataEntity, Map<String, Object> extMap);

    /**
     * Fields to load in addition when a billing pool record is read for a write-back, appended as
     * they are to the standard field list (so start with a comma); "" for none.
     */
    String prepareSelectPropertiesBeforeAmountBack(Map<String, Object> extMap);
}
