/*
 * Carries everything needed to upload one file and attach it to a bill: the entity and bill, the
 * attachment panel, the file name, and the file content as a Base64 string. The class only stores
 * values; no decoding, size check or name check happens here.
 */
package kd.fi.er.business.ai.service.dto;

import java.io.Serializable;

/**
 * 附件上传并绑定接口
 *
 * <p>请求结构：</p>
 * <pre>{
 *   "entityNumber": "er_bizitem",
 *   "billId": 2029731204415757312,
 *   "attachmentPanelKey": "attachmentpanel",
 *   "fileName": "发票-1764045632743.png",
 *   "fileBase64": "VkFSDx..."
 * }</pre>
 */
public class AttachmentUploadAndBindRequest implements Serializable {

    /** 实体编码，例如 er_bizitem */
    private String entityNumber;

    /** 单据ID */
    private Long billId;

    /** 附件面板 key */
    private String attachmentPanelKey;

    /** 文件名 */
    private String fileName;

    /** 文件内容 Base64 */
    private String fileBase64;

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public Long getBillId() {
        return billId;
    }

    public void setBillId(Long billId) {
        this.billId = billId;
    }

    public String getAttachmentPanelKey() {
        return attachmentPanelKey;
    }

    public void setAttachmentPanelKey(String attachmentPanelKey) {
        this.attachmentPanelKey = attachmentPanelKey;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    /**
     * The Base64 text is held unchanged, so the whole encoded file lives in this object and in any
     * serialized copy of it.
     */
    public String getFileBase64() {
        return fileBase64;
    }

    public void setFileBase64(String fileBase64) {
        this.fileBase64 = fileBase64;
    }
}
