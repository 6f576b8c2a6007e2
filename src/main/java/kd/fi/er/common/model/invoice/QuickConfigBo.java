/*
 * One one-click reimbursement setting.
 */
package kd.fi.er.common.model.invoice;

import java.util.Date;

/**
 * One one-click reimbursement setting: the bill group and business item it creates a bill for, how it
 * shows in the menu, and its bill operation.
 */
public class QuickConfigBo {

    /**
     * Boxed Long ids stay null until their setters run, so a setting built field by field can be
     * read before its id or business item is known.
     */
    private Long id;
    private String name;
    private Long bizItem;
    private Long group;
    private String srcFormId;
    private String reimburseType;
    /**
     * Boxed, so besides true and false it can hold null when no value was set.
     */
    private Boolean fastReimburse;
    private String menuImg;
    private Long invoicePlugin;
    private Long createOrg;
    /**
     * The setter stores the caller's Date object itself, so later changes to that Date show
     * through here.
     */
    private Date createTime;
    /**
     * Created with the setting and never replaced, since there is no setter: getOperation always
     * returns this same non-null object, and callers fill it in place.
     */
    private OperationConfigBo operation = new OperationConfigBo();

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Long getBizItem() {
        return bizItem;
    }

    public void setBizItem(Long bizItem) {
        this.bizItem = bizItem;
    }

    public void setGroup(Long group) {
        this.group = group;
    }

    public void setSrcFormId(String srcFormId) {
        this.srcFormId = srcFormId;
    }

    public void setReimburseType(String reimburseType) {
        this.reimburseType = reimburseType;
    }

    public void setFastReimburse(Boolean fastReimburse) {
        this.fastReimburse = fastReimburse;
    }

    public void setMenuImg(String menuImg) {
        this.menuImg = menuImg;
    }

    public void setInvoicePlugin(Long invoicePlugin) {
        this.invoicePlugin = invoicePlugin;
    }

    public void setCreateOrg(Long createOrg) {
        this.createOrg = createOrg;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }

    public OperationConfigBo getOperation() {
        return operation;
    }
}
