/*
 * The invoice cloud's answer to an invoice detail query: code ("0000" on success), description and
 * the invoices.
 */
package kd.fi.er.common.model.invoice;

import java.util.List;

public class InvoiceDetailRetrunVO {

    private String errcode;
    private String description;
    private List<InvoiceVO> data;

    public String getErrcode() {
        return errcode;
    }

    public void setErrcode(String errcode) {
        this.errcode = errcode;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public List<InvoiceVO> getData() {
        return data;
    }

    public void setData(List<InvoiceVO> data) {
        this.data = data;
    }
}
