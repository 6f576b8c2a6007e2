/*
 * Outcome of an invoice check: whether it passed, the cloud's message, and the checked invoice.
 * Read from the cloud's reply, {"errcode", "description", "data": [invoice]}, it passes on errcode
 * "0000" and holds the first invoice of the data.
 */
package kd.fi.er.business.invoicecloud.provider.ext.param.resp;

import java.util.List;

import kd.fi.er.common.model.invoice.InvoiceVO;

public class ValidateInvoiceRespParam {

    private boolean pass;
    private String msg;
    private InvoiceVO invoiceVO;

    public boolean isPass() {
        return pass;
    }

    public void setPass(boolean pass) {
        this.pass = pass;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public InvoiceVO getInvoiceVO() {
        return invoiceVO;
    }

    public void setInvoiceVO(InvoiceVO invoiceVO) {
        this.invoiceVO = invoiceVO;
    }

    public void setErrcode(String errcode) {
        this.pass = "0000".equals(errcode);
    }

    public void setDescription(String description) {
        this.msg = description;
    }

    public void setData(List<InvoiceVO> data) {
        this.invoiceVO = data == null || data.isEmpty() ? null : data.get(0);
    }
}
