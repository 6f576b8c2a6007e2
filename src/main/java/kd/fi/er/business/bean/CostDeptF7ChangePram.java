/*
 * What a cost-department change hands to the cost company look-up: whether the change is on an
 * entry row, the new cost department, the current cost company and the bill's company.
 */
package kd.fi.er.business.bean;

import kd.bos.dataentity.entity.DynamicObject;

public class CostDeptF7ChangePram {

    private final Boolean entry;
    private final DynamicObject costDept;
    private final DynamicObject costCompany;
    private final DynamicObject company;

    public CostDeptF7ChangePram(Boolean entry, DynamicObject costDept, DynamicObject costCompany, DynamicObject company) {
        this.entry = entry;
        this.costDept = costDept;
        this.costCompany = costCompany;
        this.company = company;
    }

    public Boolean isEntry() {
        return entry;
    }

    public DynamicObject getCostDept() {
        return costDept;
    }

    public DynamicObject getCostCompany() {
        return costCompany;
    }

    public DynamicObject getCompany() {
        return company;
    }
}
