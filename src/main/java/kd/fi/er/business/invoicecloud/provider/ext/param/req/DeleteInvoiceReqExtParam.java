/*
 * Carries the inputs for deleting invoices from a bill: bill id, tax number, collecting
 * organisation and an operation descriptor.
 */
package kd.fi.er.business.invoicecloud.provider.ext.param.req;

import com.fasterxml.jackson.annotation.JsonIgnore;

import kd.fi.er.business.invoicecloud.provider.param.req.BillOperationInfo;
import kd.fi.er.common.invoice.ext.InvoiceExtParam;

/**
 * 删除发票的入参对象
 */
public class DeleteInvoiceReqExtParam extends InvoiceExtParam {

    private String billId;
    /**
     * 税号, 会影响到流程引擎的查询发票操作
     */
    private String taxRegNum;
    /**
     * 发票归集组织
     */
    private Long orgId;

    /**
     * Left out of Jackson serialization but still readable in process through its getter.
     */
    @JsonIgnore
    private BillOperationInfo billOperationInfo;

    public String getBillId() {
        return billId;
    }

    public void setBillId(String billId) {
        this.billId = billId;
    }

    public String getTaxRegNum() {
        return taxRegNum;
    }

    public void setTaxRegNum(String taxRegNum) {
        this.taxRegNum = taxRegNum;
    }

    /**
     * Boxed, so null stands for no organisation given.
     */
    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    /**
     * The getter returns the stored reference itself, not a copy.
     */
    public BillOperationInfo getBillOperationInfo() {
        return billOperationInfo;
    }

    public void setBillOperationInfo(BillOperationInfo billOperationInfo) {
        this.billOperationInfo = billOperationInfo;
    }
}
