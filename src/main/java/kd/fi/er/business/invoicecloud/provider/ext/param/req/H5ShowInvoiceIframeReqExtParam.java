/*
 * Request for the H5 invoice list page: the invoice organisation and the serial numbers to show.
 */
package kd.fi.er.business.invoicecloud.provider.ext.param.req;

import java.util.List;

import kd.fi.er.common.invoice.ext.InvoiceExtParam;

public class H5ShowInvoiceIframeReqExtParam extends InvoiceExtParam {
    private Long orgId;
    private List<String> serialNos;

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public List<String> getSerialNos() {
        return serialNos;
    }

    public void setSerialNos(List<String> serialNos) {
        this.serialNos = serialNos;
    }
}
