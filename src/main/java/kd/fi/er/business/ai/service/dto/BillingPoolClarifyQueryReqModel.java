/*
 * Bundles the filters for fetching invoice folder detail lines still waiting to be booked: the
 * cost company, the applier, lists of folder IDs, bill statuses, invoice sources and stakeholder
 * IDs, and a repeat-reimbursement flag. Every field is a nullable object reference with no
 * default. An unset filter therefore reaches the reader as null rather than as an empty list.
 */
package kd.fi.er.business.ai.service.dto;

import java.io.Serializable;
import java.util.List;

/**
 * 获取票夹待入账发票明细请求.
 */
public class BillingPoolClarifyQueryReqModel implements Serializable {

    /** 费用承担公司 */
    private Long costCompanyId;

    /** 申请人 */
    private Long applierId;

    /** 票夹单ID列表 pool_id */
    private List<Long> poolIds;

    /** 票夹状态列表 bill_status */
    private List<String> billStatusList;

    /** 发票来源列表 invoice_from */
    private List<String> invoiceFromList;

    /** 业务利益人员 ID 列表 */
    private List<Long> stakeholderIds;

    /** 是否重复报销 true 是 false 不是 */
    private Boolean multipleReimburseFlag;

    public Long getCostCompanyId() {
        return costCompanyId;
    }

    public void setCostCompanyId(Long costCompanyId) {
        this.costCompanyId = costCompanyId;
    }

    public Long getApplierId() {
        return applierId;
    }

    public void setApplierId(Long applierId) {
        this.applierId = applierId;
    }

    public List<Long> getPoolIds() {
        return poolIds;
    }

    public void setPoolIds(List<Long> poolIds) {
        this.poolIds = poolIds;
    }

    /**
     * Status and source values are free strings; nothing here checks them against a fixed set.
     */
    public List<String> getBillStatusList() {
        return billStatusList;
    }

    public void setBillStatusList(List<String> billStatusList) {
        this.billStatusList = billStatusList;
    }

    public List<String> getInvoiceFromList() {
        return invoiceFromList;
    }

    public void setInvoiceFromList(List<String> invoiceFromList) {
        this.invoiceFromList = invoiceFromList;
    }

    public List<Long> getStakeholderIds() {
        return stakeholderIds;
    }

    public void setStakeholderIds(List<Long> stakeholderIds) {
        this.stakeholderIds = stakeholderIds;
    }

    /**
     * The boxed Boolean gives three states: true, false, or null when the flag was never set.
     */
    public Boolean getMultipleReimburseFlag() {
        return multipleReimburseFlag;
    }

    public void setMultipleReimburseFlag(Boolean multipleReimburseFlag) {
        this.multipleReimburseFlag = multipleReimburseFlag;
    }
}
