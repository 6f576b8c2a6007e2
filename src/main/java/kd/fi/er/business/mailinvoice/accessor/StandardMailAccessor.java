/*
 * Reads a mailbox over IMAP or POP3 (the context's protocol) with the servers, ports and SSL
 * switch of the provider's settings. The inbox is opened read-only; mails found by a search are
 * kept by message id so their attachments can be downloaded afterwards.
 */
package kd.fi.er.business.mailinvoice.accessor;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.mail.Address;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.internet.MimeUtility;
import javax.mail.search.AndTerm;
import javax.mail.search.ComparisonTerm;
import javax.mail.search.ReceivedDateTerm;

import kd.fi.er.business.mailinvoice.EmailProviderConfigHelper;
import kd.fi.er.common.mailinvoice.EmailProviderConfig;

/**
 * Calls must run in this order: init, connect, searchByDateRange, downloadAttachments, close.
 * Downloads work only for mails found by a search on the same instance.
 */
public class StandardMailAccessor implements MailAccessor {

    private MailAccessorContext context;
    private EmailProviderConfig config;
    private Store store;
    private Folder inbox;
    /**
     * This map is filled by each search and keyed by message id. A later mail with the same id
     * replaces the earlier one.
     */
    private final Map<String, Message> found = new HashMap<>();

    @Override
    public void init(MailAccessorContext context) {
        this.context = context;
        // The provider type chooses the servers, ports and SSL switch used by connect.
        this.config = EmailProviderConfigHelper.getByType(context.getProviderType());
    }

    @Override
    public void connect() throws Exception {
        // Any protocol other than "pop3", including null, means IMAP.
        boolean pop3 = "pop3".equalsIgnoreCase(context.getProtocol());
        // A trailing "s" selects the SSL variant: for example, IMAP with SSL becomes "imaps".
        String protocol = (pop3 ? "pop3" : "imap") + (config.isSsl() ? "s" : "");
        String host = pop3 ? config.getPop3Server() : config.getImapServer();
        int port = pop3 ? config.getPop3Port() : config.getImapPort();
        // A blank server setting stops the connection before any session is made.
        if (host == null || host.trim().isEmpty()) {
            throw new MessagingException("no " + protocol + " server configured for provider " + config.getProviderType());
        }
        Properties props = new Properties();
        props.put("mail.store.protocol", protocol);
        // Connecting and reading each time out after 30 seconds.
        props.put("mail." + protocol + ".connectiontimeout", "30000");
        props.put("mail." + protocol + ".timeout", "30000");
        store = Session.getInstance(props).getStore(protocol);
        store.connect(host.trim(), port, context.getEmailAddress(), context.getPassword());
        inbox = store.getFolder("INBOX");
        // The inbox is opened read-only, so reading the mails changes none of their flags.
        inbox.open(Folder.READ_ONLY);
    }

    @Override
    public List<MailMessage> searchByDateRange(Date from, Date to) throws Exception {
        // IMAP searches on the server by received date; POP3 can't search, so its mails are
        // kept by their sent date.
        boolean pop3 = "pop3".equalsIgnoreCase(context.getProtocol());
        Message[] messages = pop3 ? inbox.getMessages()
                : inbox.search(new AndTerm(new ReceivedDateTerm(ComparisonTerm.GE, from), new ReceivedDateTerm(ComparisonTerm.LE, to)));
        List<MailMessage> result = new ArrayList<>();
        for (Message message : messages) {
            // When a mail has no sent date, its received date is used instead.
            Date sent = message.getSentDate() != null ? message.getSentDate() : message.getReceivedDate();
            // Only POP3 mails are filtered here. IMAP mails come already filtered by the server,
            // even those without any date.
            if (pop3 && (sent == null || sent.before(from) || sent.after(to))) {
                continue;
            }
            result.add(toMailMessage(message, sent));
        }
        return result;
    }

    @Override
    public List<MailMessage.AttachmentData> downloadAttachments(MailMessage msg) throws Exception {
        List<MailMessage.AttachmentData> result = new ArrayList<>();
        // A mail not found by a search on this instance gives an empty list, not an error.
        Message message = found.get(msg.getMessageId());
        if (message != null) {
            collectAttachments(message, result);
        }
        return result;
    }

    @Override
    public void close() {
        try {
            if (inbox != null && inbox.isOpen()) {
                // The inbox is closed without expunging, and errors while closing are ignored.
                inbox.close(false);
            }
            if (store != null) {
                store.close();
            }
        } catch (MessagingException ignored) {
        }
    }

    private MailMessage toMailMessage(Message message, Date sent) throws MessagingException, IOException {
        MailMessage mail = new MailMessage();
        String[] ids = message.getHeader("Message-ID");
        // Without a Message-ID header, the mail's number in the folder serves as its id.
        String id = ids != null && ids.length > 0 ? ids[0] : String.valueOf(message.getMessageNumber());
        mail.setMessageId(id);
        mail.setSubject(message.getSubject());
        Address[] from = message.getFrom();
        mail.setFrom(from != null && from.length > 0 ? MimeUtility.decodeText(from[0].toString()) : "");
        mail.setSentDate(sent);
        StringBuilder body = new StringBuilder();
        List<String> names = new ArrayList<>();
        readParts(message, body, names);
        mail.setBodyText(body.toString());
        mail.setAttachmentNames(names.toArray(new String[0]));
        found.put(id, message);
        return mail;
    }

    private void readParts(Part part, StringBuilder body, List<String> names) throws MessagingException, IOException {
        // Named parts are listed as attachments, and text parts are added to the body. HTML tags
        // become spaces, so "<b>Total</b>" reads " Total ". Other part types are skipped.
        if (isAttachment(part)) {
            names.add(MimeUtility.decodeText(part.getFileName()));
        } else if (part.isMimeType("text/plain")) {
            body.append(part.getContent()).append('\n');
        } else if (part.isMimeType("text/html")) {
            body.append(String.valueOf(part.getContent()).replaceAll("<[^>]*>", " ")).append('\n');
        } else if (part.isMimeType("multipart/*")) {
            Multipart multipart = (Multipart) part.getContent();
            for (int i = 0; i < multipart.getCount(); i++) {
                readParts(multipart.getBodyPart(i), body, names);
            }
        }
    }

    private void collectAttachments(Part part, List<MailMessage.AttachmentData> result) throws MessagingException, IOException {
        if (isAttachment(part)) {
            try (InputStream in = part.getInputStream()) {
                // Each attachment is read fully into memory before it is handed over.
                result.add(new MailMessage.AttachmentData(MimeUtility.decodeText(part.getFileName()), in.readAllBytes()));
            }
        } else if (part.isMimeType("multipart/*")) {
            Multipart multipart = (Multipart) part.getContent();
            for (int i = 0; i < multipart.getCount(); i++) {
                collectAttachments(multipart.getBodyPart(i), result);
            }
        }
    }

    /**
     * A part counts as an attachment when it has a file name and is either marked as an attachment
     * or is not text. A named text part shown inline therefore stays body text.
     */
    private static boolean isAttachment(Part part) throws MessagingException {
        return part.getFileName() != null
                && (Part.ATTACHMENT.equalsIgnoreCase(part.getDisposition()) || !part.isMimeType("text/*"));
    }
}
