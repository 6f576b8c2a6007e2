/*
 * One mail as the accessors hand it over: id, subject, sender, sent date, body text and the names
 * of its attachments; AttachmentData is one downloaded file.
 */
package kd.fi.er.business.mailinvoice.accessor;

import java.util.Date;

/**
 * Attachment names are listed when the mail is read. Their bytes come later from the accessor's
 * downloadAttachments.
 */
public class MailMessage {

    /**
     * The scan uses this id to find mails it already saved and to name their storage folder.
     */
    private String messageId;
    private String subject;
    private String from;
    private Date sentDate;
    private String bodyText;
    /**
     * This starts as an empty array, so callers can test its length without a null check.
     */
    private String[] attachmentNames = new String[0];

    public String getMessageId() {
        return messageId;
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public Date getSentDate() {
        return sentDate;
    }

    public void setSentDate(Date sentDate) {
        this.sentDate = sentDate;
    }

    public String getBodyText() {
        return bodyText;
    }

    public void setBodyText(String bodyText) {
        this.bodyText = bodyText;
    }

    public String[] getAttachmentNames() {
        return attachmentNames;
    }

    public void setAttachmentNames(String[] attachmentNames) {
        // Null is stored as an empty array, keeping getAttachmentNames non-null.
        this.attachmentNames = attachmentNames == null ? new String[0] : attachmentNames;
    }

    public static class AttachmentData {

        private final String fileName;
        private final byte[] data;

        /**
         * The byte array is stored and returned as given, not copied, so changes to it show
         * through both.
         */
        public AttachmentData(String fileName, byte[] data) {
            this.fileName = fileName;
            this.data = data;
        }

        public String getFileName() {
            return fileName;
        }

        public byte[] getData() {
            return data;
        }
    }
}
