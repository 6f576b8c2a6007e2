/*
 * The result of binding one attachment (by id, or by file url and name) to a bill.
 */
package kd.fi.er.business.ai.service.dto;

import java.io.Serializable;
import java.util.Objects;

/**
 * The result of binding one attachment (by id, or by file url and name) to a bill.
 */
public class AttachmentBindingResultDTO implements Serializable {

    /**
     * The fixed serialVersionUID keeps serialized results readable while the fields stay
     * compatible; changing it makes older serialized instances fail with InvalidClassException.
     */
    private static final long serialVersionUID = 1L;

    /**
     * These fields are private and assigned only in of, and there are no setters, so a result
     * built by success or fail cannot change afterwards; a bare new instance stays all null with
     * success false.
     */
    private String entityId;
    private Long billId;
    private String attachmentId;
    private String fileUrl;
    private String fileName;
    private boolean success;
    private String errorMsg;

    /**
     * Arguments are stored as given, nulls included; nothing checks that either an attachment id
     * or a url and name is present, and errorMsg is always null here.
     */
    public static AttachmentBindingResultDTO success(String entityId, Long billId, String attachmentId,
                                                     String fileUrl, String fileName) {
        return of(entityId, billId, attachmentId, fileUrl, fileName, true, null);
    }

    /**
     * Same as success but with success false and the message kept as given, so a failure may still
     * carry a null errorMsg.
     */
    public static AttachmentBindingResultDTO fail(String entityId, Long billId, String attachmentId,
                                                  String fileUrl, String fileName, String errorMsg) {
        return of(entityId, billId, attachmentId, fileUrl, fileName, false, errorMsg);
    }

    private static AttachmentBindingResultDTO of(String entityId, Long billId, String attachmentId, String fileUrl,
                                                 String fileName, boolean success, String errorMsg) {
        AttachmentBindingResultDTO dto = new AttachmentBindingResultDTO();
        dto.entityId = entityId;
        dto.billId = billId;
        dto.attachmentId = attachmentId;
        dto.fileUrl = fileUrl;
        dto.fileName = fileName;
        dto.success = success;
        dto.errorMsg = errorMsg;
        return dto;
    }

    public String getEntityId() {
        return entityId;
    }

    public Long getBillId() {
        return billId;
    }

    public String getAttachmentId() {
        return attachmentId;
    }

    public String getFileUrl() {
        return fileUrl;
    }

    public String getFileName() {
        return fileName;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    /**
     * All seven fields take part, each null-safe through Objects.equals; two failures for the same
     * bill and attachment whose messages differ, say "timeout" and "not found", are not equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AttachmentBindingResultDTO)) {
            return false;
        }
        AttachmentBindingResultDTO that = (AttachmentBindingResultDTO) o;
        return success == that.success && Objects.equals(entityId, that.entityId)
                && Objects.equals(billId, that.billId) && Objects.equals(attachmentId, that.attachmentId)
                && Objects.equals(fileUrl, that.fileUrl) && Objects.equals(fileName, that.fileName)
                && Objects.equals(errorMsg, that.errorMsg);
    }

    /**
     * Hashes exactly the fields equals compares, so equal results land in the same bucket and a
     * HashSet of results collapses true duplicates.
     */
    @Override
    public int hashCode() {
        return Objects.hash(entityId, billId, attachmentId, fileUrl, fileName, success, errorMsg);
    }
}
