/*
 * The invoices a user picked in the invoice cloud (or that recognition produced), as passed
 * between the invoice pages, the AI actions and bill generation in JSON: {"invoiceVOs": [...]}.
 */
package kd.fi.er.business.invoicecloud.transf.bo;

import java.util.List;

import kd.fi.er.common.model.invoice.InvoiceVO;

public class SelectedInvoiceInfoBO {

    private List<InvoiceVO> invoiceVOs;

    public List<InvoiceVO> getInvoiceVOs() {
        return invoiceVOs;
    }

    public void setInvoiceVOs(List<InvoiceVO> invoiceVOs) {
        this.invoiceVOs = invoiceVOs;
    }
}
