/*
 * Finds http and https links in a mail body and keeps those whose full text matches an active rule
 * loaded from the er_link_parse_rules entity. It then downloads each kept link directly as an
 * extra attachment. downloadFromLinks drives the flow: it extracts URLs, calls loadRulesIfNeeded
 * once per instance, picks the first matching rule for each URL, and fetches through
 * downloadDirect, which follows redirects itself and runs checkTarget before every hop. The rule
 * list is instance state loaded lazily and never refreshed. Failures are logged and skipped, and
 * the caller always gets a list, possibly empty.
 */
package kd.fi.er.business.mailinvoice;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.er.business.mailinvoice.accessor.MailMessage;

/**
 * 链接解析下载引擎
 * <p>
 * 解析邮件正文中的已知平台发票链接，
 * 直接HTTP下载发票文件作为附件补充。
 * 规则从DB加载。
 * </p>
 */
public class LinkInvoiceDownloader {

    private static final Log logger = LogFactory.getLog(LinkInvoiceDownloader.class);

    /**
     * Applied separately to connecting and to each blocking read on every redirect hop, not as a
     * total budget for one download.
     */
    private static final int DOWNLOAD_TIMEOUT_MS = 30000;
    /**
     * 50 MiB, which is 52,428,800 bytes; enforced while streaming in downloadDirect and checked
     * again before a result is kept.
     */
    private static final int MAX_FILE_SIZE = 50 * 1024 * 1024;
    /**
     * Counts matched links that were attempted, whether or not the download succeeded; links that
     * match no rule do not count.
     */
    private static final int MAX_DOWNLOAD_COUNT = 5;
    // 与JDK默认http.maxRedirects一致
    private static final int MAX_REDIRECTS = 20;

    // DB实体标识
    private static final String ENTITY_LINK_RULES = "er_link_parse_rules";

    /**
     * Null until the first loadRulesIfNeeded call; after that it is non-null, possibly empty, for
     * the life of this instance.
     */
    private List<LinkRule> rules;

    /**
     * 从邮件正文链接提取并下载发票文件
     *
     * @param message 邮件消息对象
     * @return 下载到的附件数据列表
     */
    public List<MailMessage.AttachmentData> downloadFromLinks(MailMessage message) {
        List<MailMessage.AttachmentData> results = new ArrayList<>();

        try {
            String bodyText = message.getBodyText();
            if (bodyText == null || bodyText.isEmpty()) {
                return results;
            }

            // 提取正文中的所有URL
            List<String> urls = new ArrayList<>();
            // The character class ends a URL at whitespace, quotes, angle brackets and similar
            // characters, but keeps trailing punctuation such as ")" or "," that is inside the
            // class. Because matchRule requires a full match, rule patterns must allow for that.
            Matcher matcher = Pattern.compile("https?://[\\w\\-._~:/?#\\[\\]@!$&'()*+,;=%]+",
                    Pattern.CASE_INSENSITIVE).matcher(bodyText);
            while (matcher.find()) {
                urls.add(matcher.group());
            }
            if (urls.isEmpty()) {
                return results;
            }

            // Rules load only after at least one URL is found, so bodies without links never reach
            // the database.
            loadRulesIfNeeded();

            int downloadCount = 0;
            for (String url : urls) {
                // Example: with six matching links, the first five are attempted and the sixth
                // logs this warning and ends the loop.
                if (downloadCount >= MAX_DOWNLOAD_COUNT) {
                    logger.warn("Reached maximum download limit: {}", MAX_DOWNLOAD_COUNT);
                    break;
                }
                LinkRule rule = matchRule(url);
                if (rule == null) {
                    continue;
                }
                try {
                    byte[] fileData = downloadDirect(url);
                    // Null means a non-200 status, too many redirects, a missing Location header
                    // or a body over the limit; an empty body is also dropped.
                    if (fileData != null && fileData.length > 0 && fileData.length <= MAX_FILE_SIZE) {
                        String fileName = extractFileName(url, rule.fileExt);
                        results.add(new MailMessage.AttachmentData(fileName, fileData));
                        logger.info("Downloaded invoice from link: platform={}, url={}, size={}",
                                rule.platformName, url, fileData.length);
                    }
                } catch (Exception e) {
                    // Per-link failures, including SecurityException from checkTarget and
                    // unresolvable hosts, are logged here so the remaining links are still tried.
                    logger.warn("Download from link failed: platform={}, url={}, error={}",
                            rule.platformName, url, e.getMessage());
                }
                // Reached for every matched link, whether it succeeded or failed.
                downloadCount++;
            }
        } catch (Exception e) {
            logger.warn("Link invoice download failed", e);
        }
        return results;
    }

    /**
     * 从DB加载链接解析规则
     */
    private void loadRulesIfNeeded() {
        if (rules != null) {
            return;
        }
        // Assigned before loading, so a failed load leaves an empty list and this instance never
        // tries again; if a later row throws, rows already added stay.
        rules = new ArrayList<>();
        try {
            DynamicObject[] objs = BusinessDataServiceHelper.load(
                    ENTITY_LINK_RULES,
                    "id,platformname,urlpattern,downloadtype,downloadstrategy,isactive",
                    new QFilter[]{new QFilter("isactive", "=", "1")});
            if (objs != null) {
                for (DynamicObject obj : objs) {
                    LinkRule rule = new LinkRule();
                    rule.platformName = obj.getString("platformname");
                    // Compiled case-insensitively and used with matches(), so the pattern must
                    // describe the whole URL, not a fragment of it.
                    rule.urlPattern = Pattern.compile(obj.getString("urlpattern"), Pattern.CASE_INSENSITIVE);
                    rule.downloadType = obj.getInt("downloadtype");

                    // 从downloadstrategy JSON中提取fileExt
                    String strategy = obj.getString("downloadstrategy");
                    if (strategy != null && strategy.contains("fileExt")) {
                        int idx = strategy.indexOf("fileExt");
                        // Looks for a quote starting eight characters after the start of the key,
                        // one past the key's closing quote, and takes the text up to the next
                        // quote. Example: in {"fileExt": "ofd"} the key starts at 2 and the search
                        // starts at 10, finding a quote at 12. That gives start 13 and end 16, so
                        // fileExt is "ofd".
                        int start = strategy.indexOf("\"", idx + 8) + 1;
                        int end = strategy.indexOf("\"", start);
                        // If either quote is missing, start becomes 0 or end is -1, and the value
                        // falls back to pdf below.
                        if (start > 0 && end > start) {
                            rule.fileExt = strategy.substring(start, end);
                        }
                    }
                    if (rule.fileExt == null) {
                        rule.fileExt = "pdf";
                    }
                    rules.add(rule);
                }
            }
        } catch (Exception e) {
            logger.warn("Load link parse rules failed, link download disabled", e);
        }
    }

    private LinkRule matchRule(String url) {
        for (LinkRule rule : rules) {
            if (rule.urlPattern.matcher(url).matches()) {
                return rule;
            }
        }
        return null;
    }

    private static byte[] downloadDirect(String urlStr) throws Exception {
        // SSRF protection: only allow http/https, block internal/private networks (every redirect hop is checked)
        java.net.URL parsedUrl = new java.net.URL(urlStr);
        // The counter holds the number of redirects already followed; once 20 have been followed,
        // a 21st redirect response returns null.
        for (int redirects = 0; ; redirects++) {
            checkTarget(parsedUrl);
            HttpURLConnection conn = (HttpURLConnection) parsedUrl.openConnection();
            conn.setConnectTimeout(DOWNLOAD_TIMEOUT_MS);
            conn.setReadTimeout(DOWNLOAD_TIMEOUT_MS);
            conn.setRequestProperty("User-Agent", "Mozilla/5.0");
            // If the connection followed redirects itself, the later targets would never pass
            // through checkTarget.
            conn.setInstanceFollowRedirects(false);
            try {
                int code = conn.getResponseCode();
                if (code == 301 || code == 302 || code == 303 || code == 307 || code == 308) {
                    String location = conn.getHeaderField("Location");
                    if (location == null || redirects >= MAX_REDIRECTS) {
                        return null;
                    }
                    parsedUrl = new java.net.URL(parsedUrl, location);
                    continue;
                }
                if (code != 200) {
                    return null;
                }
                try (InputStream is = conn.getInputStream();
                     ByteArrayOutputStream bos = new ByteArrayOutputStream()) {
                    byte[] buf = new byte[8192];
                    int len;
                    while ((len = is.read(buf)) != -1) {
                        bos.write(buf, 0, len);
                        // Checked after each chunk, so at most one 8 KB buffer beyond the limit is
                        // held before giving up.
                        if (bos.size() > MAX_FILE_SIZE) {
                            return null;
                        }
                    }
                    return bos.toByteArray();
                }
            } finally {
                // Runs on every exit, including the continue after a redirect, so each hop's
                // connection is released before the next one opens.
                conn.disconnect();
            }
        }
    }

    private static void checkTarget(java.net.URL url) throws Exception {
        String protocol = url.getProtocol();
        if (!"http".equals(protocol) && !"https".equals(protocol)) {
            throw new SecurityException("Unsupported protocol: " + protocol);
        }
        // Lowercased so that the name checks below ignore case.
        String host = url.getHost().toLowerCase();
        if (isInternalHost(host)) {
            throw new SecurityException("Access to internal host is not allowed: " + host);
        }
        // Every resolved address is checked, so a name that resolves to any internal address is
        // rejected even if its other addresses are public; an unresolvable name throws from
        // getAllByName.
        for (InetAddress addr : InetAddress.getAllByName(host)) {
            if (isInternalAddress(addr)) {
                throw new SecurityException("Access to internal host is not allowed: " + host);
            }
        }
    }

    private static boolean isInternalAddress(InetAddress addr) {
        if (addr.isAnyLocalAddress() || addr.isLoopbackAddress() || addr.isLinkLocalAddress()
                || addr.isSiteLocalAddress() || addr.isMulticastAddress()) {
            return true;
        }
        // Covers IPv6 unique-local addresses fc00::/7: for example fd12::1 has first byte 0xfd,
        // and 0xfd & 0xfe is 0xfc.
        return addr instanceof Inet6Address && (addr.getAddress()[0] & 0xfe) == 0xfc;
    }

    /**
     * Textual checks on the host as written, applied before DNS resolution.
     */
    private static boolean isInternalHost(String host) {
        return host.endsWith(".internal") || host.endsWith(".local")
                || "localhost".equals(host) || "127.0.0.1".equals(host)
                || host.startsWith("192.168.") || host.startsWith("10.")
                || host.startsWith("172.16.") || host.startsWith("172.17.")
                || host.startsWith("172.18.") || host.startsWith("172.19.")
                || host.startsWith("172.2") || host.startsWith("172.30.")
                || host.startsWith("172.31.");
    }

    private static String extractFileName(String url, String ext) {
        String path = url;
        int queryIdx = path.indexOf('?');
        // Only the query is cut off; a "#" fragment stays part of the name.
        if (queryIdx > 0) {
            path = path.substring(0, queryIdx);
        }
        int lastSlash = path.lastIndexOf('/');
        if (lastSlash >= 0) {
            path = path.substring(lastSlash + 1);
        }
        if (path.length() > 5 && path.contains(".")) {
            return path;
        }
        return "invoice_" + System.currentTimeMillis() + "." + ext;
    }

    /**
     * Holds one loaded row; fileExt is never null after loading, because pdf is the default.
     */
    private static class LinkRule {
        String platformName;
        Pattern urlPattern;
        int downloadType;
        String fileExt;
    }
}
