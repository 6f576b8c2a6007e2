/*
 * Collects both halves of a pool-then-reimburse call in one object: the pool outcome with its
 * records and attachment recognition JSON, and the reimbursement outcome with the bill's id,
 * number, entity, apply-pull results, a data snapshot and the submit check result. Each half has
 * its own success flag and error message, so one half can report failure while the other still
 * holds data. All fields start null and are filled only through the setters.
 */
package kd.fi.er.business.ai.service.dto;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * 发票入池并报销结果数据
 * 入池结果与报销单数据快照一起返回
 */
public class InvoiceToPoolAndReimburseResultDTO implements Serializable {

    // ==================== 入池结果 ====================
    private Boolean poolSuccess;
    /**
     * Paired with poolSuccess, but the two are set independently, so a reader should check the
     * flag rather than infer success from a null message.
     */
    private String poolErrorMsg;

    /**
     * 附件结构化识别数据（JSON 字符串）
     */
    private String recognizeAttachmentsVisually;

    /**
     * 入池后的池记录列表
     */
    private List<InvoiceToPoolResultDTO.PoolInfoDTO> poolList;

    // ==================== 拉报销单结果 ====================
    private Boolean reimburseSuccess;
    /**
     * Reimbursement failure text, kept apart from the pool error so that a pool success followed
     * by a reimbursement failure can report both states.
     */
    private String reimburseErrorMsg;
    /**
     * Id, number and entity code of the reimbursement bill; together they identify the bill that
     * the snapshot below describes.
     */
    private Long billId;
    private String billNo;
    private String entityId;

    /**
     * 拉单结果（包含拉单错误信息）
     */
    private List<DrawApplyResultDTO> drawApplyResults;

    /**
     * 报销单数据快照
     */
    private Map<String, Object> billSnapshot;

    /**
     * 提交校验结果
     */
    private Map<String, Object> submitValidate;

    public Boolean getPoolSuccess() {
        return poolSuccess;
    }

    public void setPoolSuccess(Boolean poolSuccess) {
        this.poolSuccess = poolSuccess;
    }

    public String getPoolErrorMsg() {
        return poolErrorMsg;
    }

    public void setPoolErrorMsg(String poolErrorMsg) {
        this.poolErrorMsg = poolErrorMsg;
    }

    public String getRecognizeAttachmentsVisually() {
        return recognizeAttachmentsVisually;
    }

    public void setRecognizeAttachmentsVisually(String recognizeAttachmentsVisually) {
        this.recognizeAttachmentsVisually = recognizeAttachmentsVisually;
    }

    public List<InvoiceToPoolResultDTO.PoolInfoDTO> getPoolList() {
        return poolList;
    }

    public void setPoolList(List<InvoiceToPoolResultDTO.PoolInfoDTO> poolList) {
        this.poolList = poolList;
    }

    public Boolean getReimburseSuccess() {
        return reimburseSuccess;
    }

    public void setReimburseSuccess(Boolean reimburseSuccess) {
        this.reimburseSuccess = reimburseSuccess;
    }

    public String getReimburseErrorMsg() {
        return reimburseErrorMsg;
    }

    public void setReimburseErrorMsg(String reimburseErrorMsg) {
        this.reimburseErrorMsg = reimburseErrorMsg;
    }

    public Long getBillId() {
        return billId;
    }

    public void setBillId(Long billId) {
        this.billId = billId;
    }

    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public List<DrawApplyResultDTO> getDrawApplyResults() {
        return drawApplyResults;
    }

    public void setDrawApplyResults(List<DrawApplyResultDTO> drawApplyResults) {
        this.drawApplyResults = drawApplyResults;
    }

    public Map<String, Object> getBillSnapshot() {
        return billSnapshot;
    }

    public void setBillSnapshot(Map<String, Object> billSnapshot) {
        this.billSnapshot = billSnapshot;
    }

    public Map<String, Object> getSubmitValidate() {
        return submitValidate;
    }

    /**
     * The parameter is named saveValidateResult, but it is stored into submitValidate, which
     * getSubmitValidate returns.
     */
    public void setSubmitValidate(Map<String, Object> saveValidateResult) {
        this.submitValidate = saveValidateResult;
    }
}
