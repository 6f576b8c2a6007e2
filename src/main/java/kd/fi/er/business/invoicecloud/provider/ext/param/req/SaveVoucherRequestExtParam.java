/*
 * Carries the inputs for generating a voucher: expense ids, serial numbers and a nested
 * VoucherInfo, which fastjson serializes, plus organisation and entity name, which are marked
 * serialize=false. Unlike the revoke request, expenseIdArray has no annotation here, so it is
 * written out with the request.
 */
package kd.fi.er.business.invoicecloud.provider.ext.param.req;

import com.alibaba.fastjson.annotation.JSONField;

import java.util.List;

import kd.fi.er.business.invoicecloud.provider.ext.param.model.VoucherInfo;
import kd.fi.er.common.invoice.ext.InvoiceExtParam;

/**
 * 生成凭证请求对象
 */
public class SaveVoucherRequestExtParam extends InvoiceExtParam {

    /**
     * 用于计算 返回map 的keys
     */
    private List<String> expenseIdArray;

    /**
     * 发票云需要记录暂存每条费用单明细对应的对应入参对象
     */
    private List<String> serialNoArray;

    /**
     * 以下参数不用于发票云服务，只用于发票云拓展
     */
    @JSONField(serialize = false)
    private Long invoiceOrgId; // 发票归集到的财务组织
    /**
     * Kept out of fastjson output like invoiceOrgId above; it can still be set and read in
     * process.
     */
    @JSONField(serialize = false)
    private String entityName;

    /**
     * Serialized as a nested object, so its date-only formats and default source code apply to
     * this request.
     */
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

    public VoucherInfo getVoucherInfo() {
        return voucherInfo;
    }

    /**
     * The VoucherInfo is stored by reference; changing it later also changes this request.
     */
    public void setVoucherInfo(VoucherInfo voucherInfo) {
        this.voucherInfo = voucherInfo;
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

}
