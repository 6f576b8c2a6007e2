/*
 * The invoice cloud's answer to an invoice detail query: code ("0000" on success), description and
 * the invoices; a query of a bill's files also answers the bill's attachments.
 */
package kd.fi.er.common.model.invoice;

import java.util.List;

public class InvoiceDetailRetrunVO {

    private String errcode;
    private String description;
    private List<InvoiceVO> data;
    private List<AttachVo> attachments;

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

    public List<AttachVo> getAttachments() {
        return attachments;
    }

    public void setAttachments(List<AttachVo> attachments) {
        this.attachments = attachments;
    }
}
