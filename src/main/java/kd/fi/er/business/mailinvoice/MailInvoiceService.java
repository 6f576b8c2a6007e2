/*
 * Scans one mailbox for invoice mails. It reads the mailbox settings (er_email_config), connects
 * through the provider's accessor, and scores every mail of the date range with
 * InvoiceMailIdentifier. A candidate mail not seen before (same user, mailbox and message id) is
 * saved as an er_mail_invoice_scan record waiting for the billing pool (processstatus 1), with one
 * invoicefileentry row per invoice file: the attachments and the files behind invoice links of the
 * body, each kept in the file service.
 */
package kd.fi.er.business.mailinvoice;

import java.io.ByteArrayInputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.er.business.mailinvoice.accessor.MailAccessor;
import kd.fi.er.business.mailinvoice.accessor.MailAccessorContext;
import kd.fi.er.business.mailinvoice.accessor.MailAccessorFactory;
import kd.fi.er.business.mailinvoice.accessor.MailMessage;
import kd.fi.er.common.mailinvoice.dto.MailScanRequestDTO;

public class MailInvoiceService {

    private static final Log logger = LogFactory.getLog(MailInvoiceService.class);

    static final String SCAN_ENTITY = "er_mail_invoice_scan";
    /**
     * This is the look-back in days used when the request gives no start date.
     */
    private static final int DEFAULT_DAYS = 7;

    /**
     * @return the mail records saved by this scan (one per new candidate mail)
     */
    public List<DynamicObject> scanMailbox(MailScanRequestDTO request) throws Exception {
        // The config id comes as text and is parsed to a long, so a non-numeric id fails here.
        DynamicObject config = BusinessDataServiceHelper.loadSingle(Long.valueOf(request.getEmailConfigId()),
                "er_email_config", "id,userid,emailaddress,providertype,authcode,status");
        if (config == null) {
            throw new KDBizException("email config not found: " + request.getEmailConfigId());
        }
        String email = config.getString("emailaddress");
        // A date-only end covers its whole day, up to its last millisecond. A missing end means
        // now.
        Date to = parseDate(request.getDateTo(), true);
        if (to == null) {
            to = new Date();
        }
        // A missing start is counted back DEFAULT_DAYS days from the end, whether that end was
        // given or defaulted.
        Date from = parseDate(request.getDateFrom(), false);
        if (from == null) {
            Calendar cal = Calendar.getInstance();
            cal.setTime(to);
            cal.add(Calendar.DAY_OF_MONTH, -DEFAULT_DAYS);
            from = cal.getTime();
        }

        // The stored auth code is used as the password. The protocol is left at the context's
        // default, imap.
        MailAccessorContext context = new MailAccessorContext();
        context.setProviderType(config.getString("providertype"));
        context.setEmailAddress(email);
        context.setPassword(config.getString("authcode"));

        List<DynamicObject> saved = new ArrayList<>();
        // The accessor is closed when the loop ends or throws. All downloads must happen inside
        // this block, because attachments are fetched from the open mailbox.
        try (MailAccessor accessor = MailAccessorFactory.createConnected(context)) {
            LinkInvoiceDownloader linkDownloader = new LinkInvoiceDownloader();
            for (MailMessage mail : accessor.searchByDateRange(from, to)) {
                int score = InvoiceMailIdentifier.calculateScore(mail.getSubject(), mail.getFrom(),
                        mail.getAttachmentNames(), mail.getBodyText());
                // A mail is skipped when it scores too low or when a record for the same user,
                // mailbox and message id was saved by an earlier scan.
                if (!InvoiceMailIdentifier.isCandidate(score) || isKnown(request.getUserId(), email, mail.getMessageId())) {
                    continue;
                }
                List<MailMessage.AttachmentData> files = new ArrayList<>();
                // The mailbox is asked for attachments only when the mail listed any by name.
                // Files behind body links are fetched in every case.
                if (mail.getAttachmentNames().length > 0) {
                    files.addAll(accessor.downloadAttachments(mail));
                }
                files.addAll(linkDownloader.downloadFromLinks(mail));
                saved.add(newRecord(request.getUserId(), config.getLong("id"), email, mail, score, files));
            }
        }
        // All records are saved in one call after the mailbox is closed. If the scan throws part
        // way, none of its records are saved.
        if (!saved.isEmpty()) {
            SaveServiceHelper.save(saved.toArray(new DynamicObject[0]));
        }
        logger.info("scanMailbox email={}, from={}, to={}, saved {} candidates", email, from, to, saved.size());
        return saved;
    }

    private boolean isKnown(Long userId, String email, String messageId) {
        return QueryServiceHelper.exists(SCAN_ENTITY, new QFilter[]{
                new QFilter("userid.id", "=", userId),
                new QFilter("emailaccount", "=", email),
                new QFilter("messageid", "=", messageId)});
    }

    /**
     * Each file is uploaded while the record is built, and the record's rows point to the upload
     * paths.
     */
    private DynamicObject newRecord(Long userId, long configId, String email, MailMessage mail, int score,
                                    List<MailMessage.AttachmentData> files) {
        DynamicObject record = BusinessDataServiceHelper.newDynamicObject(SCAN_ENTITY);
        record.set("userid", BusinessDataServiceHelper.loadSingleFromCache(userId, "bos_user"));
        record.set("emailconfigid", configId);
        record.set("emailaccount", email);
        record.set("messageid", mail.getMessageId());
        record.set("subject", mail.getSubject());
        record.set("sender", mail.getFrom());
        record.set("sentdate", mail.getSentDate());
        record.set("score", score);
        record.set("highconfidence", InvoiceMailIdentifier.isHighConfidence(score));
        // A new record waits for the billing pool with status "1", and each of its files starts as
        // not reimbursed, "0".
        record.set("processstatus", "1");
        record.set("createtime", new Date());
        DynamicObjectCollection entries = record.getDynamicObjectCollection("invoicefileentry");
        for (MailMessage.AttachmentData file : files) {
            // Files are stored under the user id and the absolute hash of the message id, so files
            // of one mail share a folder.
            String path = "/er/mailinvoice/" + userId + "/" + Math.abs(mail.getMessageId().hashCode()) + "/" + safeFileName(file.getFileName());
            FileServiceFactory.getAttachmentFileService().upload(
                    new FileItem(file.getFileName(), path, new ByteArrayInputStream(file.getData())));
            DynamicObject entry = entries.addNew();
            entry.set("filename", file.getFileName());
            entry.set("fileurl", path);
            entry.set("filesize", file.getData().length);
            entry.set("reimbursestatus", "0");
            entry.set("updatetime", new Date());
        }
        return record;
    }

    /** The last segment of a mail-supplied file name, so it stays inside the mail's folder. */
    private static String safeFileName(String name) {
        // Only the text after the last slash or backslash is kept; for example "a/b\\c.pdf"
        // becomes "c.pdf". An empty name, "." or ".." becomes "attachment".
        String base = name == null ? "" : name.substring(Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\')) + 1);
        return base.isEmpty() || ".".equals(base) || "..".equals(base) ? "attachment" : base;
    }

    /** "yyyy-MM-dd" (the day's start, or its end when endOfDay) or "yyyy-MM-dd HH:mm:ss"; blank gives null. */
    private static Date parseDate(String text, boolean endOfDay) throws ParseException {
        if (text == null || text.trim().isEmpty()) {
            return null;
        }
        String value = text.trim();
        // Any text longer than ten characters must carry a time, and it is taken as given, with no
        // end-of-day shift.
        if (value.length() > 10) {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(value);
        }
        Date day = new SimpleDateFormat("yyyy-MM-dd").parse(value);
        // One day minus one millisecond is added, so an end date includes all of that day.
        return endOfDay ? new Date(day.getTime() + 24L * 3600 * 1000 - 1) : day;
    }
}
