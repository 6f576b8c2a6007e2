/*
 * Carries the request data for validating an invoice by serial number. It adds company, bill, tax
 * registration, entity and serial fields to the shared invoice extension parameter. The getters
 * and setters only store and return values with no checks, so a null passes straight through to
 * whatever validation service reads it.
 */
package kd.fi.er.business.invoicecloud.provider.ext.param.req;

import kd.fi.er.common.invoice.ext.InvoiceExtParam;

public class ValidateInvoiceReqExtParam extends InvoiceExtParam {
    private Long invoiceCompanyId;
    private String billId;
    private String taxRegNum;
    private String entityName;
    /**
     * realBillId is a Long while billId is a String; the two are set separately and nothing here
     * keeps them in step.
     */
    private Long realBillId;
    private String serialNo;

    public Long getInvoiceCompanyId() {
        return invoiceCompanyId;
    }

    public void setInvoiceCompanyId(Long invoiceCompanyId) {
        this.invoiceCompanyId = invoiceCompanyId;
    }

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

    public String getSerialNo() {
        return serialNo;
    }

    public void setSerialNo(String serialNo) {
        this.serialNo = serialNo;
    }

    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    public Long getRealBillId() {
        return realBillId;
    }

    public void setRealBillId(Long realBillId) {
        this.realBillId = realBillId;
    }
}
