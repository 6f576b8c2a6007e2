/*
 * Asks for one mailbox (an er_email_config id) of one user to be scanned for invoice mails sent
 * between two dates ("yyyy-MM-dd"; empty means the last 7 days up to now).
 */
package kd.fi.er.common.mailinvoice.dto;

public class MailScanRequestDTO {

    private String emailConfigId;
    private Long userId;
    private String dateFrom;
    private String dateTo;

    public String getEmailConfigId() {
        return emailConfigId;
    }

    public void setEmailConfigId(String emailConfigId) {
        this.emailConfigId = emailConfigId;
    }

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public String getDateFrom() {
        return dateFrom;
    }

    public void setDateFrom(String dateFrom) {
        this.dateFrom = dateFrom;
    }

    public String getDateTo() {
        return dateTo;
    }

    public void setDateTo(String dateTo) {
        this.dateTo = dateTo;
    }
}
