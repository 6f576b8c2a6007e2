/*
 * Describes one business bill together with its invoice files: the bill identity, the company,
 * department and applier IDs attached to it, the list of invoice files, and a list of invoice
 * serial numbers that are not to be recognized. All fields are independent nullable references set
 * through setters. Nothing links the two lists to each other or checks that the IDs agree.
 */
package kd.fi.er.business.ai.service.dto;

import java.io.Serializable;
import java.util.List;

/**
 * 整单（BillInvoiceModel）
 *
 * - 业务单信息：billId / entityName / costCompanyId / companyId / costDeptId / deptId / applierId
 * - 发票文件列表：fileList
 * - 不识别发票流水号：serialNos
 */
public class BillInvoiceModel implements Serializable {

    /**
     * 业务单ID（billId）。
     */
    private Long billId;

    /**
     * 业务单实体名称（entityName）。
     */
    private String entityName;

    /**
     * The cost company and cost department are held apart from the company and department, so the
     * two pairs may name different organizations.
     */
    private Long costCompanyId;
    private Long companyId;
    private Long costDeptId;
    private Long deptId;
    private Long applierId;

    /**
     * Invoice files of this bill; the getter returns this same list, so edits made through it
     * change the model.
     */
    private List<InvoiceFileModel> fileList;

    /**
     * 不识别发票流水号列表（serialNo）。
     */
    private List<String> serialNos;

    public Long getBillId() {
        return billId;
    }

    public void setBillId(Long billId) {
        this.billId = billId;
    }

    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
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

    public List<InvoiceFileModel> getFileList() {
        return fileList;
    }

    public void setFileList(List<InvoiceFileModel> fileList) {
        this.fileList = fileList;
    }

    public List<String> getSerialNos() {
        return serialNos;
    }

    public void setSerialNos(List<String> serialNos) {
        this.serialNos = serialNos;
    }
}
