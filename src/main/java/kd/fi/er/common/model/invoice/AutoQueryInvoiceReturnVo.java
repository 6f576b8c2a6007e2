/*
 * Answer of the built-in invoice cloud to an automatic invoice collection: its code (JSON key
 * "errorCode", "0000" on success) and the collected invoices.
 */
package kd.fi.er.common.model.invoice;

import com.alibaba.fastjson.annotation.JSONField;

import java.util.List;

public class AutoQueryInvoiceReturnVo {

    @JSONField(name = "errorCode")
    private String errCode;
    private List<InvoiceVO> data;

    public String getErrCode() {
        return errCode;
    }

    public void setErrCode(String errCode) {
        this.errCode = errCode;
    }

    public List<InvoiceVO> getData() {
        return data;
    }

    public void setData(List<InvoiceVO> data) {
        this.data = data;
    }
}
