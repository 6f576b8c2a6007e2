/*
 * Describes a request to put invoices into the pool: a list of per-invoice items, plus the invoice
 * source and the applier, department and companies the invoices belong to. The nested
 * InvoicePoolItem identifies each invoice by serial number and business item id and still carries
 * two deprecated fields. A compliance flag records whether checks already ran before pooling.
 */
package kd.fi.er.business.ai.service.dto;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

public class InvoiceToPoolReqModel implements Serializable {

    /**
     * 发票业务项列表
     */
    private List<InvoicePoolItem> invoiceItems;

    /**
     * 发票来源
     */
    private String invoiceFrom;

    /**
     * 提交人ID
     */
    private Long applierId;

    /**
     * 报销部门ID
     */
    private Long deptId;

    /**
     * 报销人所属公司ID
     */
    private Long companyId;

    /**
     * 承担公司ID（费用承担公司）
     */
    private Long costCompanyId;

    /**
     * 是否已在入池前完成合规校验
     */
    private boolean complianceChecked = false;

    /**
     * A primitive boolean initialised to false, so it is never null, and a request that never
     * calls the setter reports false.
     */
    public boolean isComplianceChecked() {
        return complianceChecked;
    }

    public void setComplianceChecked(boolean complianceChecked) {
        this.complianceChecked = complianceChecked;
    }

    /**
     * Returns the caller's list reference unchanged; it is null when no items were set, so code
     * that iterates it must check first.
     */
    public List<InvoicePoolItem> getInvoiceItems() {
        return invoiceItems;
    }

    public void setInvoiceItems(List<InvoicePoolItem> invoiceItems) {
        this.invoiceItems = invoiceItems;
    }

    public String getInvoiceFrom() {
        return invoiceFrom;
    }

    public void setInvoiceFrom(String invoiceFrom) {
        this.invoiceFrom = invoiceFrom;
    }

    /**
     * The applier, department, company and cost company ids are boxed Longs with no defaults, so
     * any of them may be null.
     */
    public Long getApplierId() {
        return applierId;
    }

    public void setApplierId(Long applierId) {
        this.applierId = applierId;
    }

    public Long getDeptId() {
        return deptId;
    }

    public void setDeptId(Long deptId) {
        this.deptId = deptId;
    }

    public Long getCompanyId() {
        return companyId;
    }

    public void setCompanyId(Long companyId) {
        this.companyId = companyId;
    }

    public Long getCostCompanyId() {
        return costCompanyId;
    }

    public void setCostCompanyId(Long costCompanyId) {
        this.costCompanyId = costCompanyId;
    }

    /**
     * 发票业务项
     */
    public static class InvoicePoolItem implements Serializable {

        /**
         * 流水号
         */
        private String serialNo;

        /**
         * 发票业务项id
         */
        private Long bizItemId;

        /**
         * @deprecated 报销时间字段已不使用
         */
        @Deprecated
        private Date reimDate;

        /**
         * @deprecated 报销天数字段已不使用
         */
        @Deprecated
        private Integer monthNum;


        /**
         * Only the monthNum and reimDate fields are marked deprecated, not their accessors, so the
         * accessors still store and return whatever value is set.
         */
        public Integer getMonthNum() {
            return monthNum;
        }

        public void setMonthNum(Integer monthNum) {
            this.monthNum = monthNum;
        }

        public String getSerialNo() {
            return serialNo;
        }

        public void setSerialNo(String serialNo) {
            this.serialNo = serialNo;
        }

        public Long getBizItemId() {
            return bizItemId;
        }

        public void setBizItemId(Long bizItemId) {
            this.bizItemId = bizItemId;
        }

        public Date getReimDate() {
            return reimDate;
        }

        public void setReimDate(Date reimDate) {
            this.reimDate = reimDate;
        }
    }
}
