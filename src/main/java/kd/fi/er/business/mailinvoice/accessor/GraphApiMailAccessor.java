/*
 * Reads an Outlook mailbox through Microsoft Graph REST calls authorized by a bearer token,
 * instead of a mail protocol. init takes the token from ErStdConfig, and connect proves it with a
 * small profile request before searchByDateRange or downloadAttachments are used. Every call goes
 * through doGraphGet, which builds and closes its own HTTP client, so the token is the only state
 * kept between calls. A search yields MailMessage objects whose attachment names are only a
 * placeholder; downloadAttachments then fetches the real files by Graph message id, keeping PDF,
 * OFD and XML files.
 */
package kd.fi.er.business.mailinvoice.accessor;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.utils.ErStdConfig;

import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

/**
 * Microsoft Graph API MailAccessor。
 * <p>
 * 直接使用 HTTP REST + Bearer Token。
 */
public class GraphApiMailAccessor implements MailAccessor {

    private static final Log logger = LogFactory.getLog(GraphApiMailAccessor.class);
    private static final String GRAPH_BASE = "https://graph.microsoft.com/v1.0/me";
    /**
     * Milliseconds, used for both the connect timeout and the socket read timeout of every
     * request.
     */
    private static final int TIMEOUT = 30000;

    /**
     * Set only by init; until then it is null, and connect refuses to proceed.
     */
    private String accessToken;

    @Override
    public void init(MailAccessorContext context) {
        // The context argument is not read; the token always comes from ErStdConfig.
        this.accessToken = ErStdConfig.getOutlookAccessToken();
    }

    @Override
    public void connect() throws Exception {
        // A null or empty token fails here, before any network call is made.
        if (accessToken == null || accessToken.isEmpty()) {
            throw new RuntimeException("Outlook access_token not found, please complete OAuth2 auth first");
        }
        // 验证 token 有效性
        doGraphGet(GRAPH_BASE + "?$select=displayName");
        logger.info("Graph API token verified");
    }

    @Override
    public List<MailMessage> searchByDateRange(Date since, Date before) throws Exception {
        // Created per call because SimpleDateFormat keeps mutable state; with the UTC zone and a
        // literal Z, local midnight in UTC+8 is written as 16:00 of the previous day.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));

        // ge and le make both bounds inclusive, as the interface contract requires.
        String filter = "receivedDateTime ge " + sdf.format(since)
            + " and receivedDateTime le " + sdf.format(before);
        // Only the filter value is encoded; spaces become '+' and colons become %3A, while the $
        // parameter names stay literal.
        String encodedFilter = URLEncoder.encode(filter, "UTF-8");

        // One request returns at most 200 inbox messages, newest first, and $select limits the
        // fields to those convertGraphMail reads.
        String url = GRAPH_BASE + "/mailFolders/inbox/messages?$filter=" + encodedFilter
            + "&$top=200&$select=id,subject,receivedDateTime,from,bodyPreview,hasAttachments"
            + "&$orderby=receivedDateTime%20desc";

        List<MailMessage> result = new ArrayList<>();
        while (url != null) {
            JSONObject resp = doGraphGet(url);
            // A page without a value array adds nothing, not an error.
            JSONArray values = resp.getJSONArray("value");

            if (values != null) {
                for (int i = 0; i < values.size(); i++) {
                    JSONObject mail = values.getJSONObject(i);
                    MailMessage msg = convertGraphMail(mail);
                    result.add(msg);
                }
            }
            url = resp.getString("@odata.nextLink");
        }
        return result;
    }

    @Override
    public List<MailMessage.AttachmentData> downloadAttachments(MailMessage message) throws Exception {
        // This is the Graph id stored by convertGraphMail from the id field, not an internet
        // Message-ID header.
        String msgId = message.getMessageId();
        String url = GRAPH_BASE + "/messages/" + msgId
            + "/attachments?$select=name,contentBytes,contentType";

        JSONObject resp = doGraphGet(url);
        JSONArray values = resp.getJSONArray("value");

        List<MailMessage.AttachmentData> result = new ArrayList<>();
        if (values != null) {
            for (int i = 0; i < values.size(); i++) {
                JSONObject att = values.getJSONObject(i);
                String fileName = att.getString("name");
                // Attachments without a name cannot pass the extension check, so they are dropped
                // first.
                if (fileName == null) {
                    continue;
                }
                String lower = fileName.toLowerCase();
                // The check ignores case, so INVOICE.PDF is kept and scan.jpg is dropped.
                if (!(lower.endsWith(".pdf") || lower.endsWith(".ofd") || lower.endsWith(".xml"))) {
                    continue;
                }

                String base64 = att.getString("contentBytes");
                // Entries without contentBytes are skipped silently, not reported.
                if (base64 != null) {
                    // Malformed base64 throws IllegalArgumentException, which ends the whole
                    // download.
                    byte[] data = Base64.getDecoder().decode(base64);
                    result.add(new MailMessage.AttachmentData(fileName, data));
                }
            }
        }
        return result;
    }

    @Override
    public void close() {
        // 每次请求单独创建并关闭 HTTP 客户端，无需关闭
    }

    // ---- private ----

    private MailMessage convertGraphMail(JSONObject mail) {
        MailMessage mm = new MailMessage();
        mm.setMessageId(mail.getString("id"));
        mm.setSubject(mail.getString("subject"));
        mm.setBodyText(mail.getString("bodyPreview"));
        mm.setFrom(extractFrom(mail));

        // receivedDateTime is stored as the sent date; if it does not parse, the exception is
        // swallowed and sentDate stays unset.
        String dateStr = mail.getString("receivedDateTime");
        if (dateStr != null) {
            try {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
                sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
                mm.setSentDate(sdf.parse(dateStr));
            } catch (Exception ignored) {}
        }

        // 标记是否有附件，具体附件在 downloadAttachments 中下载
        boolean hasAtt = mail.getBooleanValue("hasAttachments");
        // Only the array length carries the flag: one placeholder entry means attachments exist,
        // an empty array means none.
        mm.setAttachmentNames(hasAtt ? new String[]{"(has attachments)"} : new String[0]);
        return mm;
    }

    /**
     * Name N and address A give "N <A>"; without a name only the address is returned, and a
     * missing from or emailAddress block gives an empty string.
     */
    private static String extractFrom(JSONObject mail) {
        JSONObject from = mail.getJSONObject("from");
        if (from == null) {
            return "";
        }
        JSONObject addr = from.getJSONObject("emailAddress");
        if (addr == null) {
            return "";
        }
        String name = addr.getString("name");
        String email = addr.getString("address");
        if (name != null && !name.isEmpty()) {
            return name + " <" + email + ">";
        }
        return email != null ? email : "";
    }

    private JSONObject doGraphGet(String url) {
        try (CloseableHttpClient client = HttpClients.custom().build()) {
            HttpGet get = new HttpGet(url);
            get.setHeader("Authorization", "Bearer " + accessToken);
            get.setHeader("Accept", "application/json");
            get.setConfig(RequestConfig.custom()
                .setConnectTimeout(TIMEOUT).setSocketTimeout(TIMEOUT).build());

            try (CloseableHttpResponse resp = client.execute(get)) {
                // The body is read before the status check so that a failure message includes
                // Graph's own error text.
                int code = resp.getStatusLine().getStatusCode();
                String body = EntityUtils.toString(resp.getEntity(), "UTF-8");
                EntityUtils.consume(resp.getEntity());
                if (code != 200) {
                    throw new RuntimeException("Graph API failed(" + code + "): " + body);
                }
                return JSON.parseObject(body);
            }
        } catch (Exception e) {
            // Every failure, including the non-200 one thrown above, is wrapped once more, so
            // callers see only RuntimeException.
            throw new RuntimeException("Graph API request failed: " + e.getMessage(), e);
        }
    }
}
