/*
 * A request to change a bill's applier.
 */
package kd.fi.er.business.ai.service.dto;

import java.io.Serializable;

/**
 * A request to change a bill's applier: the bill (by id, or an open page), its form, the new applier and department.
 */
public class ChangeApplierReqModel implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long billId;
    private String pageId;
    private String formId;
    private Long newApplierId;
    private Long deptId;

    public Long getBillId() {
        return billId;
    }

    public void setBillId(Long billId) {
        this.billId = billId;
    }

    public String getPageId() {
        return pageId;
    }

    public void setPageId(String pageId) {
        this.pageId = pageId;
    }

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public Long getNewApplierId() {
        return newApplierId;
    }

    public void setNewApplierId(Long newApplierId) {
        this.newApplierId = newApplierId;
    }

    public Long getDeptId() {
        return deptId;
    }

    public void setDeptId(Long deptId) {
        this.deptId = deptId;
    }
}
