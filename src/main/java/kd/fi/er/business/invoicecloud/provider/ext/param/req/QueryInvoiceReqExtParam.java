/*
 * Carries the inputs for querying invoices on a bill, namely bill id, collecting organisation and
 * serial numbers. It also holds the AfterSelectInvoice plugin proxy, which travels with the
 * request to the query code.
 */
package kd.fi.er.business.invoicecloud.provider.ext.param.req;

import java.util.Collection;

import kd.bos.extplugin.PluginProxy;
import kd.fi.er.common.invoice.ext.InvoiceExtParam;
import kd.sdk.fi.er.extpoint.invoicecloud.AfterSelectInvoice;

import org.apache.commons.lang3.StringUtils;

public class QueryInvoiceReqExtParam extends InvoiceExtParam {
    private String billId;

    /**
     * 发票归集到的财务组织
     */
    private Long invoiceOrgId;


    /**
     * 发票云会将其暂存后, 利用查验方法将其返回
     */
    private Collection<String> serialNos;

    /**
     * 用来放 afterSelectInvoicePluginProxy
     */
    private PluginProxy<AfterSelectInvoice> afterSelectInvoicePluginProxy;

    public String getBillId() {
        // Never returns null: a null or empty bill id comes back as "", and any other value comes
        // back unchanged.
        return StringUtils.isEmpty(billId) ? "" : billId;
    }

    public void setBillId(String billId) {
        this.billId = billId;
    }

    public Long getInvoiceOrgId() {
        return invoiceOrgId;
    }

    public void setInvoiceOrgId(Long invoiceOrgId) {
        this.invoiceOrgId = invoiceOrgId;
    }

    public Collection<String> getSerialNos() {
        return serialNos;
    }

    /**
     * The collection is stored by reference, so changes the caller makes afterwards are seen here.
     */
    public void setSerialNos(Collection<String> serialNos) {
        this.serialNos = serialNos;
    }

    public PluginProxy<AfterSelectInvoice> getAfterSelectInvoicePluginProxy() {
        return afterSelectInvoicePluginProxy;
    }

    /**
     * No null check, so a null proxy is stored and handed on as null.
     */
    public void setAfterSelectInvoicePluginProxy(final PluginProxy<AfterSelectInvoice> afterSelectInvoicePluginProxy) {
        this.afterSelectInvoicePluginProxy = afterSelectInvoicePluginProxy;
    }
}
