/*
 * Older request for telling the invoice cloud about a generated voucher: expense ids, serial numbers
 * and the voucher are sent; invoice organisation and entity are kept out of the JSON and only used
 * locally.
 */
package kd.fi.er.business.invoicecloud.provider.param.req;

import com.alibaba.fastjson.annotation.JSONField;

import java.util.Date;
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
     * The voucher: id, number, source ("4" is an expense voucher), period, and booking and business
     * dates, both written as yyyy-MM-dd.
     */
    public static class VoucherInfo {
        private String vouchId;
        private String vouchNo;
        private String resource = "4";
        private String period;
        @JSONField(format = "yyyy-MM-dd")
        private Date accountDate;
        @JSONField(format = "yyyy-MM-dd")
        private Date businessDate;

        public String getVouchId() {
            return vouchId;
        }

        public void setVouchId(String vouchId) {
            this.vouchId = vouchId;
        }

        public String getVouchNo() {
            return vouchNo;
        }

        public void setVouchNo(String vouchNo) {
            this.vouchNo = vouchNo;
        }

        public String getResource() {
            return resource;
        }

        public void setResource(String resource) {
            this.resource = resource;
        }

        public String getPeriod() {
            return period;
        }

        public void setPeriod(String period) {
            this.period = period;
        }

        public Date getAccountDate() {
            return accountDate;
        }

        public void setAccountDate(Date accountDate) {
            this.accountDate = accountDate;
        }

        public Date getBusinessDate() {
            return businessDate;
        }

        public void setBusinessDate(Date businessDate) {
            this.businessDate = businessDate;
        }
    }
}
