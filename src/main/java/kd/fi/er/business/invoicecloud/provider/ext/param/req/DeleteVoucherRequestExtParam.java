/*
 * Carries the inputs for revoking a voucher. It splits them between values that fastjson
 * serializes into the request and values kept only for local use. Voucher id, voucher number,
 * source and serial numbers are written out; expense ids, collecting organisation and entity name
 * are marked serialize=false.
 */
package kd.fi.er.business.invoicecloud.provider.ext.param.req;

import com.alibaba.fastjson.annotation.JSONField;

import java.util.List;

import kd.fi.er.common.invoice.ext.InvoiceExtParam;

/**
 * 撤销凭证的入参对象
 */
public class DeleteVoucherRequestExtParam extends InvoiceExtParam {
    /**
     * 发票云凭证表id
     */
    private String vouchId;
    /**
     * 凭证号
     */
    private String voucherNo;
    /**
     * 凭证来源
     * "4" 代表： 费控凭证
     */
    private String resource = "4";

    /**
     * 序列号
     */
    private List<String> serialNoArray;

    /**
     * serialize=false only stops fastjson from writing this field; it can still be set and read in
     * process to key the result map.
     */
    @JSONField(serialize = false)
    private List<String> expenseIdArray; // 用于计算 返回map 的keys

    /**
     * 以下参数不用于发票云服务，只用于发票云拓展
     */
    @JSONField(serialize = false)
    private Long invoiceOrgId; // 发票归集到的财务组织
    /**
     * Kept out of serialized output like invoiceOrgId.
     */
    @JSONField(serialize = false)
    private String entityName;

    public String getVouchId() {
        return vouchId;
    }

    public void setVouchId(String vouchId) {
        this.vouchId = vouchId;
    }

    public String getResource() {
        return resource;
    }

    /**
     * The default "4" is replaced by whatever is passed, including null.
     */
    public void setResource(String resource) {
        this.resource = resource;
    }

    public List<String> getExpenseIdArray() {
        return expenseIdArray;
    }

    public void setExpenseIdArray(List<String> expenseIdArray) {
        this.expenseIdArray = expenseIdArray;
    }

    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    public Long getInvoiceOrgId() {
        return invoiceOrgId;
    }

    public void setInvoiceOrgId(Long invoiceOrgId) {
        this.invoiceOrgId = invoiceOrgId;
    }

    public List<String> getSerialNoArray() {
        return serialNoArray;
    }

    /**
     * Stores the caller's list itself, so later changes to that list show through this object.
     */
    public void setSerialNoArray(List<String> serialNoArray) {
        this.serialNoArray = serialNoArray;
    }

    public String getVoucherNo() {
        return voucherNo;
    }

    public void setVoucherNo(String voucherNo) {
        this.voucherNo = voucherNo;
    }
}
