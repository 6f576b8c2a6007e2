/*
 * Older request for revoking a voucher in the invoice cloud. Voucher id and number, source and serial
 * numbers are sent; expense ids, invoice organisation and entity are kept out of the JSON and only
 * used locally.
 */
package kd.fi.er.business.invoicecloud.provider.param.req;

import com.alibaba.fastjson.annotation.JSONField;

import java.util.List;

public class DeleteVoucherRequestParam {
    private String vouchId;
    private String voucherNo;
    private String resource = "4";
    private List<String> serialNoArray;
    @JSONField(serialize = false)
    private List<String> expenseIdArray;
    @JSONField(serialize = false)
    private Long invoiceOrgId;
    @JSONField(serialize = false)
    private String entityName;

    public String getVouchId() {
        return vouchId;
    }

    public void setVouchId(String vouchId) {
        this.vouchId = vouchId;
    }

    public String getVoucherNo() {
        return voucherNo;
    }

    public void setVoucherNo(String voucherNo) {
        this.voucherNo = voucherNo;
    }

    public String getResource() {
        return resource;
    }

    public void setResource(String resource) {
        this.resource = resource;
    }

    public List<String> getSerialNoArray() {
        return serialNoArray;
    }

    public void setSerialNoArray(List<String> serialNoArray) {
        this.serialNoArray = serialNoArray;
    }

    public List<String> getExpenseIdArray() {
        return expenseIdArray;
    }

    public void setExpenseIdArray(List<String> expenseIdArray) {
        this.expenseIdArray = expenseIdArray;
    }

    public Long getInvoiceOrgId() {
        return invoiceOrgId;
    }

    public void setInvoiceOrgId(Long invoiceOrgId) {
        this.invoiceOrgId = invoiceOrgId;
    }

    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }
}
