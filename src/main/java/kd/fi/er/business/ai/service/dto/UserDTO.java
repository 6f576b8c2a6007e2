/*
 * Holds a user's organisational context as a serializable bean: department, company, cost company
 * and a part-time flag, plus an open map for extra attributes.
 */
package kd.fi.er.business.ai.service.dto;

import java.io.Serializable;
import java.util.Map;

/**
 * 用户信息DTO
 */
public class UserDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 部门ID
     */
    private String deptId;

    /**
     * 是否兼职
     */
    private boolean isPartJob;

    /**
     * 公司ID
     */
    private String company;

    /**
     * 成本(费用)公司ID
     */
    private String costCompany;

    /**
     * 预留扩展字段
     */
    private Map<String, Object> extFields;

    public String getDeptId() { return deptId; }
    public void setDeptId(String deptId) { this.deptId = deptId; }

    /**
     * The field is named isPartJob, but the accessors follow bean naming for a boolean property
     * called partJob, so property-based binding sees partJob. The flag defaults to false.
     */
    public boolean isPartJob() { return isPartJob; }
    public void setPartJob(boolean partJob) { isPartJob = partJob; }

    public String getCompany() { return company; }
    public void setCompany(String company) { this.company = company; }

    public String getCostCompany() { return costCompany; }
    public void setCostCompany(String costCompany) { this.costCompany = costCompany; }

    /**
     * The map is stored and returned by reference, without copying.
     */
    public Map<String, Object> getExtFields() { return extFields; }
    public void setExtFields(Map<String, Object> extFields) { this.extFields = extFields; }
}
