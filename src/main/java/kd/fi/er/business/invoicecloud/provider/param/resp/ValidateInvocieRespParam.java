/*
 * Outcome of an invoice check: whether it passed, the cloud's message, and the checked invoice.
 */
package kd.fi.er.business.invoicecloud.provider.param.resp;

import kd.fi.er.common.model.invoice.InvoiceVO;

public class ValidateInvocieRespParam {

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
}
