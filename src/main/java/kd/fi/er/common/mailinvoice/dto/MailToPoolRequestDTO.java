/*
 * Asks for scanned mail records (er_mail_invoice_scan ids) of one user to be put into the billing
 * pool under the user's cost company.
 */
package kd.fi.er.common.mailinvoice.dto;

import java.util.List;

public class MailToPoolRequestDTO {

    private List<Long> mailRecordIds;
    private long userId;
    private Long costCompanyId;

    public List<Long> getMailRecordIds() {
        return mailRecordIds;
    }

    public void setMailRecordIds(List<Long> mailRecordIds) {
        this.mailRecordIds = mailRecordIds;
    }

    public long getUserId() {
        return userId;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

    public Long getCostCompanyId() {
        return costCompanyId;
    }

    public void setCostCompanyId(Long costCompanyId) {
        this.costCompanyId = costCompanyId;
    }
}
