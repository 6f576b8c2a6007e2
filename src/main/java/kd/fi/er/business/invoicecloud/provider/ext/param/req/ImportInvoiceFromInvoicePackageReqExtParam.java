/*
 * Carries the organisation id and the list of NameAndKey entries for importing invoices from an
 * invoice package.
 */
package kd.fi.er.business.invoicecloud.provider.ext.param.req;

import java.util.List;

import kd.fi.er.business.invoicecloud.provider.ext.param.model.NameAndKey;
import kd.fi.er.common.invoice.ext.InvoiceExtParam;

/**
 * 从发票夹导入发票
 */
public class ImportInvoiceFromInvoicePackageReqExtParam extends InvoiceExtParam {
    /**
     * 组织
     */
    private Long orgInvoiceId;
    /**
     * 发票信息
     */
    private List<NameAndKey> nameKeys;

    public Long getOrgInvoiceId() {
        return orgInvoiceId;
    }

    public void setOrgInvoiceId(Long orgInvoiceId) {
        this.orgInvoiceId = orgInvoiceId;
    }

    public List<NameAndKey> getNameKeys() {
        return nameKeys;
    }

    /**
     * The list is stored by reference, not copied.
     */
    public void setNameKeys(List<NameAndKey> nameKeys) {
        this.nameKeys = nameKeys;
    }
}
