/*
 * Holds a mail search keyword and scan count together with the applier id and the reimbursing and
 * cost-bearing company and department ids; all values are plain fields set through the setters.
 */
package kd.fi.er.business.ai.service.dto;

import java.io.Serializable;

public class OutlookDownloadModel implements Serializable {

    /**
     * 检索关键词
     */
    private String keyword;

    /**
     * 检索数量
     */
    private int scanCount = 10;

    /**
     * 费用承担公司
     */
    private Long costCompanyId;

    /**
     * 报销公司
     */
    private Long companyId;

    /**
     * 费用承担部门(可为空)
     */
    private Long costDeptId;

    /**
     * 报销部门
     */
    private Long deptId;

    /**
     * 报销申请人
     */
    private Long applierId;

    public String getKeyword() {
        return keyword;
    }

    public void setKeyword(String keyword) {
        this.keyword = keyword;
    }

    public int getScanCount() {
        return scanCount;
    }

    /**
     * There is no range check: zero or negative counts are stored as given, and the value stays at
     * its default of 10 only while the setter is not called.
     */
    public void setScanCount(int scanCount) {
        this.scanCount = scanCount;
    }

    public Long getCostCompanyId() {
        return costCompanyId;
    }

    public void setCostCompanyId(Long costCompanyId) {
        this.costCompanyId = costCompanyId;
    }

    public Long getCompanyId() {
        return companyId;
    }

    public void setCompanyId(Long companyId) {
        this.companyId = companyId;
    }

    /**
     * Unlike the other ids, this one is documented as optional, so readers must allow null here;
     * the other Long ids have no default either.
     */
    public Long getCostDeptId() {
        return costDeptId;
    }

    public void setCostDeptId(Long costDeptId) {
        this.costDeptId = costDeptId;
    }

    public Long getDeptId() {
        return deptId;
    }

    public void setDeptId(Long deptId) {
        this.deptId = deptId;
    }

    public Long getApplierId() {
        return applierId;
    }

    public void setApplierId(Long applierId) {
        this.applierId = applierId;
    }
    
    
}
