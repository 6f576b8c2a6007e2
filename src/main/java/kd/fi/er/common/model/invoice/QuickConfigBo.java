package kd.fi.er.common.model.invoice;

import java.util.Date;

/**
 * One one-click reimbursement setting: the bill group and business item it creates a bill for, how it
 * shows in the menu, and its bill operation.
 */
public class QuickConfigBo {

    private Long id;
    private String name;
    private Long bizItem;
    private Long group;
    private String srcFormId;
    private String reimburseType;
    private Boolean fastReimburse;
    private String menuImg;
    private Long invoicePlugin;
    private Long createOrg;
    private Date createTime;
    private OperationConfigBo operation = new OperationConfigBo();

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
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

    public Long getGroup() {
        return group;
    }

    public void setGroup(Long group) {
        this.group = group;
    }

    public String getSrcFormId() {
        return srcFormId;
    }

    public void setSrcFormId(String srcFormId) {
        this.srcFormId = srcFormId;
    }

    public String getReimburseType() {
        return reimburseType;
    }

    public void setReimburseType(String reimburseType) {
        this.reimburseType = reimburseType;
    }

    public Boolean getFastReimburse() {
        return fastReimburse;
    }

    public void setFastReimburse(Boolean fastReimburse) {
        this.fastReimburse = fastReimburse;
    }

    public String getMenuImg() {
        return menuImg;
    }

    public void setMenuImg(String menuImg) {
        this.menuImg = menuImg;
    }

    public Long getInvoicePlugin() {
        return invoicePlugin;
    }

    public void setInvoicePlugin(Long invoicePlugin) {
        this.invoicePlugin = invoicePlugin;
    }

    public Long getCreateOrg() {
        return createOrg;
    }

    public void setCreateOrg(Long createOrg) {
        this.createOrg = createOrg;
    }

    public Date getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }

    public OperationConfigBo getOperation() {
        return operation;
    }

    public void setOperation(OperationConfigBo operation) {
        this.operation = operation;
    }
}
