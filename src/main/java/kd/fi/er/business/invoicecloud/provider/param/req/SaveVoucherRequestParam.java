/*
 * Older request for telling the invoice cloud about a generated voucher: expense ids, serial numbers
 * and the voucher are sent; invoice organisation and entity are kept out of the JSON and only used
 * locally.
 */
package kd.fi.er.business.invoicecloud.provider.param.req;

import com.alibaba.fastjson.annotation.JSONField;

import java.util.List;

public class SaveVoucherRequestParam {
    private List<String> expenseIdArray;
    private List<String> serialNoArray;
    @JSONField(serialize = false)
    private Long invoiceOrgId;
    @JSONField(serialize = false)
    private String entityName;
    private VoucherInfo voucherInfo;

    public List<String> getExpenseIdArray() {
        return expenseIdArray;
    }

    public void setExpenseIdArray(List<String> expenseIdArray) {
        this.expenseIdArray = expenseIdArray;
    }

    public List<String> getSerialNoArray() {
        return serialNoArray;
    }

    public void setSerialNoArray(List<String> serialNoArray) {
        this.serialNoArray = serialNoArray;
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

    public VoucherInfo getVoucherInfo() {
        return voucherInfo;
    }

    public void setVoucherInfo(VoucherInfo voucherInfo) {
        this.voucherInfo = voucherInfo;
    }

    /**
     * The voucher; the same fields as the extension requests' VoucherInfo.
     */
    public static class VoucherInfo extends kd.fi.er.business.invoicecloud.provider.ext.param.model.VoucherInfo {
    }
}
