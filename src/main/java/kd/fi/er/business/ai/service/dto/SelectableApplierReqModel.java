/*
 * A request for the users a bill's applier may be changed to, optionally narrowed by name or number.
 */
package kd.fi.er.business.ai.service.dto;

import java.io.Serializable;

/**
 * A request for the users a bill's applier may be changed to, optionally narrowed by name or number.
 */
public class SelectableApplierReqModel implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long billId;
    private String pageId;
    private String formId;
    private String applierName;
    private String applierNumber;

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

    public String getApplierName() {
        return applierName;
    }

    public void setApplierName(String applierName) {
        this.applierName = applierName;
    }

    public String getApplierNumber() {
        return applierNumber;
    }

    public void setApplierNumber(String applierNumber) {
        this.applierNumber = applierNumber;
    }
}
