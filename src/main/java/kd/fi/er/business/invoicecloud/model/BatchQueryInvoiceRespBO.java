/*
 * Result of one part of a parallel invoice query: the invoices found, or the exception that
 * stopped it.
 */
package kd.fi.er.business.invoicecloud.model;

import java.util.List;

import kd.fi.er.common.exception.invoice.InvoiceCloudException;
import kd.fi.er.common.model.invoice.InvoiceVO;

public class BatchQueryInvoiceRespBO {

    private List<InvoiceVO> invoiceVOs;
    private InvoiceCloudException exception;

    public List<InvoiceVO> getInvoiceVOs() {
        return invoiceVOs;
    }

    public void setInvoiceVOs(List<InvoiceVO> invoiceVOs) {
        this.invoiceVOs = invoiceVOs;
    }

    public InvoiceCloudException getException() {
        return exception;
    }

    public void setException(InvoiceCloudException exception) {
        this.exception = exception;
    }
}
