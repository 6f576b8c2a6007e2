/*
 * Extension point that receives the raw invoice cloud answer to an invoice detail query.
 */
package kd.sdk.fi.er.extpoint.invoicecloud;

/**
 * Extension point that receives the raw invoice cloud answer to an invoice detail query, so it can
 * keep fields that the standard model drops.
 */
public interface AfterSelectInvoice {

    void cacheJsonFromInvoiceCloud(String invoiceCloudJson);
}
