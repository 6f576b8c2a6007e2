/*
 * What a cost-department change hands to the cost company look-up: the new cost department, the
 * current cost company and the bill's company (entry tells whether the change is on an entry row;
 * the look-up does not need it).
 */
package kd.fi.er.business.bean;

import kd.bos.dataentity.entity.DynamicObject;

public class CostDeptF7ChangePram {

    private final DynamicObject costDept;
    private final DynamicObject costCompany;
    private final DynamicObject company;

    public CostDeptF7ChangePram(Boolean entry, DynamicObject costDept, DynamicObject costCompany, DynamicObject company) {
        this.costDept = costDept;
        this.costCompany = costCompany;
        this.company = company;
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
