/*
 * Connects to the QQ Mail IMAP server with the configured address and auth code, then lists inbox
 * messages or finds messages whose subject contains a keyword. For matched messages it reads
 * whitelisted attachments into memory and uploads them through the attachment file service. All
 * public methods share one cached Store, guarded by STORE_LOCK and rebuilt after five minutes.
 * Each call opens and closes its own INBOX folder. Attachment fetch results are cached in a
 * distributed cache for thirty minutes under a key built from keyword and scan count;
 * mockFetchCache and clearFetchCache write and remove entries under that same key.
 */
package kd.fi.er.business.ai.service;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.mail.BodyPart;
import javax.mail.FetchProfile;
import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.internet.MimeUtility;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.threads.ThreadPools;
import kd.bos.util.FileNameUtils;
import kd.fi.er.business.utils.ErStdConfig;

import org.apache.commons.lang3.StringUtils;

public class QqMailOpenApiService {
    private static final Log logger = LogFactory.getLog(QqMailOpenApiService.class);

    private static final String IMAP_HOST = "imap.qq.com";
    private static final int    IMAP_PORT = 993;

    private static final DateTimeFormatter DTF = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static final long MAX_ATTACHMENT_SIZE = 50L * 1024 * 1024; // 50MB
    private static final int CONNECT_MAX_RETRY = 3;
    private static final String CACHE_REGION = "qqmail_upload";
    private static final int CACHE_TTL_SECONDS = 30 * 60; // 30分钟
    private static final int MAIL_BATCH_SIZE = 5; // 每批处理5封邮件

    // 文件后缀白名单
    private static final Set<String> ALLOWED_EXTENSIONS = new HashSet<>(Arrays.asList(
            ".pdf", ".jpg", ".jpeg", ".png", ".ofd", ".bmp", ".tiff", ".tif", ".gif"
    ));

    /**
     * Shared by every instance and thread; written only inside STORE_LOCK, volatile so readers see
     * the latest reference.
     */
    private static volatile Store cachedStore;
    private static volatile long lastConnectTime;
    /**
     * Measured from lastConnectTime, the moment of connection, not from last use; a store older
     * than five minutes is replaced once no call is still using it.
     */
    private static final long STORE_MAX_IDLE_MS = 5 * 60 * 1000; // 连接超过5分钟即重建

    /**
     * Takes the suffix after the last dot, so "Invoice.PDF" yields ".pdf" and passes, while
     * "scan.tar.gz" yields ".gz" and is rejected; blank names and names without a dot are
     * rejected.
     */
    private static boolean isAllowedFile(String fileName) {
        if (StringUtils.isBlank(fileName)) {
            return false;
        }
        String lower = fileName.toLowerCase();
        int dotIdx = lower.lastIndexOf('.');
        if (dotIdx < 0) {
            return false;
        }
        return ALLOWED_EXTENSIONS.contains(lower.substring(dotIdx));
    }

    private static DistributeSessionlessCache getCache() {
        return CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(CACHE_REGION);
    }

    // 写入模拟的附件抓取缓存条目
    public String mockFetchCache(String keyword, int scanCount, Object data) {
        // Same key format as fetchAndUploadAttachments, so a later fetch with the same keyword and
        // scanCount returns this data instead of reading mail; that fetch parses it as a List, so
        // data should serialize to a JSON array.
        String cacheKey = "qqmail_fetch:" + keyword + ":" + scanCount;
        String json = SerializationUtils.toJsonString(data);
        getCache().put(cacheKey, json, CACHE_TTL_SECONDS);
        logger.info("Mock cache written: cacheKey={}", cacheKey);
        return cacheKey;
    }

    // 清除附件抓取缓存条目
    public String clearFetchCache(String keyword, int scanCount) {
        // No default is applied to scanCount here, unlike the fetch, so clearing the entry a fetch
        // made with scanCount 0 needs scanCount 100.
        String cacheKey = "qqmail_fetch:" + keyword + ":" + scanCount;
        getCache().remove(cacheKey);
        logger.info("Mock cache cleared: cacheKey={}", cacheKey);
        return cacheKey;
    }

    private static final Object STORE_LOCK = new Object();
    // Calls currently using cachedStore; guarded by STORE_LOCK.
    private static int storeUsers;

    /**
     * Config is checked before taking the lock, so a missing email or auth code fails fast with
     * IllegalArgumentException and never touches the cached store.
     */
    private Store connectStore() throws Exception {
        String email = ErStdConfig.getQqMailEmail();
        String authCode = ErStdConfig.getQqMailAuthCode();
        if (StringUtils.isBlank(email)) {
            throw new IllegalArgumentException("qqmail.email not configured in er_stdconfig");
        }
        if (StringUtils.isBlank(authCode)) {
            throw new IllegalArgumentException("qqmail.auth_code not configured in er_stdconfig");
        }

        synchronized (STORE_LOCK) {
            // Reuse needs a store that exists and reports connected, and that is either younger
            // than STORE_MAX_IDLE_MS or still in use by another call.
            if (cachedStore != null && isStoreAlive(cachedStore) &&
                    (System.currentTimeMillis() - lastConnectTime < STORE_MAX_IDLE_MS || storeUsers > 0)) {
                storeUsers++;
                return cachedStore;
            }
            // A stale or disconnected store is closed and cleared before building a new one, so a
            // failed reconnect leaves cachedStore null rather than pointing at the old store.
            if (cachedStore != null) {
                try { cachedStore.close(); } catch (Exception ignored) {}
                cachedStore = null;
                lastConnectTime = 0;
                storeUsers = 0;
            }

            Properties props = new Properties();
            props.put("mail.store.protocol", "imaps");
            props.put("mail.imap.host", IMAP_HOST);
            props.put("mail.imap.port", String.valueOf(IMAP_PORT));
            props.put("mail.imap.ssl.enable", "true");
            props.put("mail.imap.timeout", "30000");
            props.put("mail.imap.connectiontimeout", "10000");
            Session session = Session.getInstance(props);
            Store store = session.getStore("imaps");
            // Up to three connect attempts on the same Store; after a failure it waits 1000 ms
            // times the attempt number (1 s, then 2 s), and the third failure closes the store and
            // rethrows.
            for (int attempt = 1; attempt <= CONNECT_MAX_RETRY; attempt++) {
                try {
                    store.connect(IMAP_HOST, email, authCode);
                    break;
                } catch (MessagingException e) {
                    if (attempt == CONNECT_MAX_RETRY) {
                        try { store.close(); } catch (Exception ignored) {}
                        throw e;
                    }
                    logger.warn("IMAP connect attempt {} failed, retrying...", attempt);
                    Thread.sleep(1000L * attempt);
                }
            }
            // Only a successful connect reaches here, so cachedStore is always either null or a
            // store that connected at least once.
            cachedStore = store;
            lastConnectTime = System.currentTimeMillis();
            storeUsers = 1;
            logger.info("QQ mail IMAP store connected");
            return store;
        }
    }

    private static boolean isStoreAlive(Store store) {
        try {
            return store != null && store.isConnected();
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * A scanCount of zero or less becomes 100; results are numbered from 1 in the order
     * findMatchedMails returns them, oldest first.
     */
    public List<Map<String, Object>> searchMails(String keyword, int scanCount, boolean markAsRead) {
        if (scanCount <= 0) { scanCount = 100; }
        List<Map<String, Object>> result = new ArrayList<>();
        Store store = null;
        Folder inbox = null;
        try {
            store = connectStore();
            inbox = store.getFolder("INBOX");
            // The folder is opened writable only when the SEEN flag will be set; read-only
            // otherwise.
            inbox.open(markAsRead ? Folder.READ_WRITE : Folder.READ_ONLY);

            List<Message> matched = findMatchedMails(inbox, scanCount, keyword);

            for (int i = 0; i < matched.size(); i++) {
                Message msg = matched.get(i);
                Map<String, Object> item = new HashMap<>();
                item.put("index", i + 1);
                item.put("subject", safeSubject(msg));
                item.put("receivedDateTime", safeDate(msg));
                item.put("from", safeFrom(msg));
                result.add(item);
            }

            // Flags are set after all summaries are built, so an exception while reading any
            // message leaves every match unread.
            if (markAsRead && !matched.isEmpty()) {
                inbox.setFlags(matched.toArray(new Message[0]), new Flags(Flags.Flag.SEEN), true);
            }
        } catch (Exception e) {
            logger.error("Search QQ mail failed", e);
            throw new RuntimeException("Search QQ mail failed: " + e.getMessage(), e);
        } finally {
            // Closes only the folder; the store stays open in cachedStore for the next call.
            closeQuietly(inbox, store);
        }
        return result;
    }

    /**
     * Returns the newest count messages, newest first; count of zero or less becomes 10.
     */
    public List<Map<String, Object>> readMails(int count, boolean markAsRead) {
        if (count <= 0) { count = 10; }
        List<Map<String, Object>> result = new ArrayList<>();
        Store store = null;
        Folder inbox = null;
        try {
            store = connectStore();
            inbox = store.getFolder("INBOX");
            inbox.open(markAsRead ? Folder.READ_WRITE : Folder.READ_ONLY);

            int total = inbox.getMessageCount();
            // For example, total 57 and count 10 give from 48, so messages 48 to 57 are read; with
            // fewer messages than count it starts at 1.
            int from = Math.max(1, total - count + 1);
            Message[] msgs = inbox.getMessages(from, total);
            FetchProfile fp = new FetchProfile();
            fp.add(FetchProfile.Item.ENVELOPE);
            // Prefetching envelopes in one round trip lets the subject, date and sender reads
            // below avoid a server request per message.
            inbox.fetch(msgs, fp);

            // Walks the array backwards so index 1 is the highest message number, normally the
            // most recently received.
            for (int i = msgs.length - 1; i >= 0; i--) {
                Message msg = msgs[i];
                Map<String, Object> item = new HashMap<>();
                item.put("index", msgs.length - i);
                item.put("subject", safeSubject(msg));
                item.put("receivedDateTime", safeDate(msg));
                item.put("from", safeFrom(msg));
                result.add(item);
            }

            if (markAsRead && msgs.length > 0) {
                inbox.setFlags(msgs, new Flags(Flags.Flag.SEEN), true);
            }
        } catch (Exception e) {
            logger.error("Read QQ mail failed", e);
            throw new RuntimeException("Read QQ mail failed: " + e.getMessage(), e);
        } finally {
            closeQuietly(inbox, store);
        }
        return result;
    }

    public List<Map<String, Object>> fetchAndUploadAttachments(String keyword, int scanCount, boolean markAsRead) {
        // The default is applied before the cache key is built, so scanCount 0 and 100 share one
        // cache entry.
        if (scanCount <= 0) { scanCount = 100; }

        // markAsRead is not part of the key, so a cache hit returns earlier results without
        // opening the mailbox or marking anything as read.
        String cacheKey = "qqmail_fetch:" + keyword + ":" + scanCount;
        try {
            String cached = getCache().get(cacheKey);
            if (StringUtils.isNotBlank(cached)) {
                logger.info("Return cached result for keyword={}", keyword);
                return SerializationUtils.fromJsonString(cached, List.class);
            }
        } catch (Exception e) {
            // Any cache read failure is logged and treated as a miss; the mailbox is then read
            // normally.
            logger.warn("Read cache failed, proceed without cache", e);
        }

        FileService fileService = FileServiceFactory.getAttachmentFileService();

        Store store = null;
        Folder inbox = null;
        List<Map<String, Object>> result;
        try {
            store = connectStore();
            inbox = store.getFolder("INBOX");
            inbox.open(markAsRead ? Folder.READ_WRITE : Folder.READ_ONLY);

            List<Message> matched = findMatchedMails(inbox, scanCount, keyword);

            // 分批读取附件字节 + 上传：每批处理完后清空
            result = new ArrayList<>(matched.size());
            // For example, 12 matches give batches 0 to 4, 5 to 9 and 10 to 11; only one batch's
            // attachment bytes are held in memory at a time.
            for (int batchStart = 0; batchStart < matched.size(); batchStart += MAIL_BATCH_SIZE) {
                int batchEnd = Math.min(batchStart + MAIL_BATCH_SIZE, matched.size());

                List<MailAttachmentData> batchData = new ArrayList<>(batchEnd - batchStart);
                for (int i = batchStart; i < batchEnd; i++) {
                    Message msg = matched.get(i);
                    MailAttachmentData mailData = new MailAttachmentData();
                    mailData.index = i + 1;
                    mailData.subject = safeSubject(msg);
                    mailData.receivedDateTime = safeDate(msg);
                    // Reads every whitelisted attachment of the message fully into memory; skipped
                    // or oversized parts do not appear in the list.
                    mailData.attachments = readAttachmentBytes(msg);
                    batchData.add(mailData);
                }

                for (MailAttachmentData mailData : batchData) {
                    Map<String, Object> mailResult = new HashMap<>();
                    mailResult.put("index", mailData.index);
                    mailResult.put("subject", mailData.subject);
                    mailResult.put("receivedDateTime", mailData.receivedDateTime);

                    // Blocks until this mail's uploads finish or time out, so mails are uploaded
                    // one after another while each mail's attachments upload in parallel.
                    List<Map<String, Object>> fileList = parallelUpload(mailData.attachments, fileService);
                    mailResult.put("files", fileList);
                    mailResult.put("attachmentCount", fileList.size());
                    result.add(mailResult);
                }
                // Dropping the batch list releases the byte arrays before the next batch is read.
                batchData.clear();
            }

            // Marking happens only after every batch has been uploaded; a failure earlier throws
            // and nothing is marked.
            if (markAsRead && !matched.isEmpty()) {
                inbox.setFlags(matched.toArray(new Message[0]), new Flags(Flags.Flag.SEEN), true);
            }
        } catch (Exception e) {
            logger.error("Fetch QQ mail attachments failed", e);
            throw new RuntimeException("Fetch QQ mail attachments failed: " + e.getMessage(), e);
        } finally {
            closeQuietly(inbox, store);
        }

        try {
            // Written only after a successful run, since any failure above has already thrown; a
            // cache write failure is logged and the result is still returned.
            getCache().put(cacheKey, SerializationUtils.toJsonString(result), CACHE_TTL_SECONDS);
        } catch (Exception e) {
            logger.warn("Write cache failed", e);
        }
        return result;
    }

    /**
     * Looks only at the top-level parts of a multipart message; nested multiparts and inline parts
     * are not descended into, and a non-multipart message yields an empty list.
     */
    private List<AttachmentBytes> readAttachmentBytes(Message msg) throws Exception {
        List<AttachmentBytes> list = new ArrayList<>();
        if (!msg.isMimeType("multipart/*")) {
            return list;
        }
        Multipart mp = (Multipart) msg.getContent();
        for (int i = 0; i < mp.getCount(); i++) {
            BodyPart bp = mp.getBodyPart(i);
            // Only parts whose disposition is exactly "attachment", in any case, are taken; a null
            // disposition is skipped.
            if (!Part.ATTACHMENT.equalsIgnoreCase(bp.getDisposition())) {
                continue;
            }
            String fileName = bp.getFileName();
            if (fileName == null) {
                continue;
            }
            // Decodes MIME encoded-word names so the whitelist check and the uploaded file name
            // use the readable form.
            fileName = MimeUtility.decodeText(fileName);

            // 白名单校验
            if (!isAllowedFile(fileName)) {
                logger.info("Attachment skipped by whitelist: fileName={}", fileName);
                continue;
            }

            String contentType = bp.getContentType();

            // Returns null instead of data when the part exceeds MAX_ATTACHMENT_SIZE.
            byte[] bytes = readBytesWithLimit(bp.getInputStream());
            if (bytes == null) {
                logger.warn("Attachment too large, skipped: fileName={}", fileName);
                continue;
            }

            AttachmentBytes ab = new AttachmentBytes();
            ab.fileName = fileName;
            ab.contentType = contentType;
            ab.data = bytes;
            list.add(ab);
        }
        return list;
    }

    /**
     * Each attachment becomes one task; the latch starts at the attachment count and every task
     * counts down in finally, so a failing task still releases the waiter.
     */
    private List<Map<String, Object>> parallelUpload(List<AttachmentBytes> attachments, FileService fileService) {
        if (attachments.isEmpty()) {
            return new ArrayList<>();
        }

        // 线程安全的容器
        List<Map<String, Object>> fileList = Collections.synchronizedList(new ArrayList<>());
        CountDownLatch latch = new CountDownLatch(attachments.size());

        for (AttachmentBytes ab : attachments) {
            // The pool call is the variant that includes the request context, which uploadSingle
            // reads for the tenant and account ids.
            ThreadPools.executeOnceIncludeRequestContext(CACHE_REGION, () -> {
                try {
                    fileList.add(uploadSingle(ab, fileService));
                } catch (Exception e) {
                    // This path runs only if uploadSingle itself throws; its own upload errors are
                    // already recorded in the map it returns.
                    Map<String, Object> err = new HashMap<>();
                    err.put("uploadStatus", false);
                    err.put("uploadError", e.getMessage());
                    fileList.add(err);
                } finally {
                    latch.countDown();
                }
            });
        }

        try {
            // Waits until every task has counted down; after 120 seconds it throws instead of
            // returning the results added by then. The copy is in completion order rather than
            // attachment order.
            if (!latch.await(120, TimeUnit.SECONDS)) {
                throw new IllegalStateException("Parallel upload did not finish within 120 seconds");
            }
        } catch (InterruptedException e) {
            logger.warn("Parallel upload interrupted", e);
            Thread.currentThread().interrupt();
        }

        // 返回普通 List 副本
        return new ArrayList<>(fileList);
    }

    /**
     * Never throws for an upload failure: the returned map always has fileName, contentType and
     * size, plus fileUrl with uploadStatus true, or uploadError with uploadStatus false.
     */
    private Map<String, Object> uploadSingle(AttachmentBytes ab, FileService fileService) {
        Map<String, Object> fileResult = new HashMap<>();
        fileResult.put("fileName", ab.fileName);
        fileResult.put("contentType", ab.contentType);
        fileResult.put("size", ab.data.length);
        try {
            RequestContext ctx = RequestContext.get();
            // A random UUID without dashes keeps stored paths distinct even when two attachments
            // share a file name.
            String uuid = UUID.randomUUID().toString().replace("-", "");
            String pathParam = FileNameUtils.getAttachmentFileName(
                    ctx.getTenantId(), ctx.getAccountId(), uuid, ab.fileName);
            FileItem fileItem = new FileItem(ab.fileName, pathParam, new ByteArrayInputStream(ab.data));
            String uploadUrl = fileService.upload(fileItem);
            fileResult.put("fileUrl", uploadUrl);
            fileResult.put("uploadStatus", true);
            logger.info("QQ mail attachment uploaded: fileName={}, url={}", ab.fileName, uploadUrl);
        } catch (Exception e) {
            logger.error("Attachment upload failed: fileName={}", ab.fileName, e);
            fileResult.put("uploadStatus", false);
            fileResult.put("uploadError", e.getMessage());
        }
        return fileResult;
    }

    /**
     * Searches the whole folder on the server first and keeps the last scanCount hits; for
     * example, 250 hits with scanCount 100 give start 150, so hits 150 to 249 are kept in server
     * order.
     */
    private List<Message> findMatchedMails(Folder inbox, int scanCount, String keyword) throws Exception {
        try {
            javax.mail.Message[] serverMatched = inbox.search(new javax.mail.search.SubjectTerm(keyword));
            if (serverMatched != null && serverMatched.length > 0) {
                int start = Math.max(0, serverMatched.length - scanCount);
                List<javax.mail.Message> result = new ArrayList<>(serverMatched.length - start);
                for (int i = start; i < serverMatched.length; i++) {
                    result.add(serverMatched[i]);
                }
                return result;
            }
        } catch (Exception e) {
            logger.warn("IMAP server-side search failed, fallback to local scan", e);
        }
        // Reached when the server search throws or finds nothing; the local scan then checks only
        // the newest scanCount messages.
        return localScanMails(inbox, scanCount, keyword);
    }

    private List<Message> localScanMails(Folder inbox, int scanCount, String keyword) throws Exception {
        int total = inbox.getMessageCount();
        // Same window arithmetic as readMails: total 57 and scanCount 100 give from 1, so all 57
        // messages are scanned.
        int from = Math.max(1, total - scanCount + 1);
        Message[] msgs = inbox.getMessages(from, total);
        FetchProfile fp = new FetchProfile();
        fp.add(FetchProfile.Item.ENVELOPE);
        inbox.fetch(msgs, fp);
        List<Message> matched = new ArrayList<>(msgs.length);
        for (Message msg : msgs) {
            try {
                String subject = msg.getSubject();
                // Plain contains, so the match is case-sensitive, and messages with a null subject
                // never match.
                if (subject != null && subject.contains(keyword)) {
                    matched.add(msg);
                }
            } catch (Exception e) {
                // skip unreadable
            }
        }
        return matched;
    }

    /**
     * Checks the running total before writing each chunk, so at most MAX_ATTACHMENT_SIZE bytes are
     * ever buffered; exactly 50 MB is accepted, one byte more returns null.
     */
    private static byte[] readBytesWithLimit(InputStream is) throws Exception {
        try (ByteArrayOutputStream bos = new ByteArrayOutputStream()) {
            byte[] buf = new byte[8192];
            long total = 0;
            int len;
            while ((len = is.read(buf)) != -1) {
                total += len;
                if (total > MAX_ATTACHMENT_SIZE) {
                    return null;
                }
                bos.write(buf, 0, len);
            }
            return bos.toByteArray();
        } finally {
            // The part's stream is closed on every path, including the early null return.
            try { is.close(); } catch (Exception ignored) {}
        }
    }

    private static String safeSubject(Message msg) throws MessagingException {
        String s = msg.getSubject();
        return s != null ? s : "(no subject)";
    }

    private static String safeDate(Message msg) throws MessagingException {
        // Formatted in the JVM's default time zone, so the same message can show different times
        // on differently configured servers.
        return msg.getReceivedDate() != null
                ? DTF.format(msg.getReceivedDate().toInstant().atZone(ZoneId.systemDefault()))
                : "unknown";
    }

    private static String safeFrom(Message msg) throws MessagingException {
        javax.mail.Address[] froms = msg.getFrom();
        // Only the first From address is returned, using the Address toString form.
        return (froms != null && froms.length > 0) ? froms[0].toString() : "unknown";
    }

    private static void closeQuietly(Folder folder, Store store) {
        try {
            // close(false) closes the folder without expunging deleted messages; close errors are
            // ignored so they cannot hide the method's own result or exception.
            if (folder != null && folder.isOpen()) folder.close(false);
        } catch (Exception ignored) {}
        if (store != null) {
            synchronized (STORE_LOCK) {
                if (store == cachedStore && storeUsers > 0) {
                    storeUsers--;
                }
            }
        }
    }

    /**
     * Holds one mail's summary and attachment bytes between the read and upload phases of a batch.
     */
    private static class MailAttachmentData {
        int index;
        String subject;
        String receivedDateTime;
        List<AttachmentBytes> attachments;
    }

    /**
     * Holds one decoded attachment fully in memory; data is never null here, since oversized parts
     * are skipped before this is built.
     */
    private static class AttachmentBytes {
        String fileName;
        String contentType;
        byte[] data;
    }
}
