/*
 * Answer of the built-in invoice cloud to a check or recognition: errcode ("0000" when the check
 * passed), its description and the checked invoices.
 */
package kd.fi.er.common.model.invoice.xh;

import java.util.List;

import kd.fi.er.common.model.invoice.InvoiceVO;

public class ValidateInvoiceRespParamXh {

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
