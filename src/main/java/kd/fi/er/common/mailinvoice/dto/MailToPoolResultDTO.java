/*
 * Outcome of putting one scanned mail record into the billing pool: the pool records made, or why
 * none was.
 */
package kd.fi.er.common.mailinvoice.dto;

import java.util.ArrayList;
import java.util.List;

public class MailToPoolResultDTO {

    private Long mailRecordId;
    private boolean success;
    private String message;
    private final List<Long> billingPoolIds = new ArrayList<>();

    public MailToPoolResultDTO(Long mailRecordId) {
        this.mailRecordId = mailRecordId;
    }

    public Long getMailRecordId() {
        return mailRecordId;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public List<Long> getBillingPoolIds() {
        return billingPoolIds;
    }
}
