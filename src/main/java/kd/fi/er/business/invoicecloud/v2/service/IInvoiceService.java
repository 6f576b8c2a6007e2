/*
 * One step of the invoice import pipeline.
 */
package kd.fi.er.business.invoicecloud.v2.service;

public interface IInvoiceService {

    void process();
}
