/*
 * Older request for checking one invoice by serial number: invoice organisation, bill key and real
 * bill id, tax number and entity.
 */
package kd.fi.er.business.invoicecloud.provider.param.req;

/**
 * A mutable bean with no checks: all six fields start null, and the setters store their values as
 * given.
 */
public class ValidateInvocieReqParam {
    /**
     * A boxed Long, so null means that no invoice organisation was set.
     */
    private Long invoiceCompanyId;
    private String billId;
    private String taxRegNum;
    private String entityName;
    /**
     * The bill is described twice: billId is a String key and realBillId a Long id, and the two
     * are held separately without being checked against each other.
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

    public String getSerialNo() {
        return serialNo;
    }

    public void setSerialNo(String serialNo) {
        this.serialNo = serialNo;
    }
}
