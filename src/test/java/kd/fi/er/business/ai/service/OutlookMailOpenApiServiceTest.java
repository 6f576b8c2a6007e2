/*
 * Runs the mail service against a small HTTP server on the loopback interface that plays both the
 * mail API and a file host. Settings in er_stdconfig give the mailbox, the access token and the
 * API base, which points at that server's random port. The search handler records the query string
 * and authorization header into a shared map, which each test clears and then inspects. The file
 * handler answers every path under /files/ with the same eight bytes, typed as PDF.
 */
package kd.fi.er.business.ai.service;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetSocketAddress;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpServer;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.host.HostRunner;
import kd.bos.host.Journal;
import kd.bos.host.MemoryStore;

/** Mails read from a loopback mail server, files downloaded from it and uploaded. */
class OutlookMailOpenApiServiceTest {

    /**
     * A concurrent map is used because the handlers run on the server's threads while the test
     * thread reads the map.
     */
    private static final Map<String, String> RECEIVED = new ConcurrentHashMap<>();
    private static HttpServer mail;

    @BeforeAll
    static void startMailServer() throws Exception {
        // Port 0 lets the system pick a free port, so every URL has to be built from base().
        mail = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Each search overwrites the recorded query and header, so only the last request's values
        // remain.
        mail.createContext("/graph/mailFolders/inbox/messages", exchange -> {
            RECEIVED.put("query", exchange.getRequestURI().getQuery());
            RECEIVED.put("auth", exchange.getRequestHeaders().getFirst("Authorization"));
            byte[] reply = ("{\"value\": [{\"id\": \"M1\", \"subject\": \"Invoice 42\", \"receivedDateTime\": \"2024-05-01T08:00:00Z\","
                    + " \"from\": {\"emailAddress\": {\"address\": \"shop@example.com\"}}}]}").getBytes(UTF_8);
            exchange.sendResponseHeaders(200, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        // Every path under /files/ gets the same PDF bytes whatever the name, so the two links in
        // the batch test differ only in their file names.
        mail.createContext("/files/", exchange -> {
            byte[] reply = "%PDF-1.4".getBytes(UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/pdf");
            exchange.sendResponseHeaders(200, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        mail.start();
    }

    @AfterAll
    static void stopMailServer() {
        mail.stop(0);
    }

    @BeforeEach
    void reset() {
        MemoryStore.clear();
        Journal.clear();
        RECEIVED.clear();
    }

    /**
     * Reads the port the server was actually given.
     */
    private static String base() {
        return "http://127.0.0.1:" + mail.getAddress().getPort();
    }

    private static Object run(String method, String args) throws Exception {
        // The API base ends in /graph, so the service's message search is expected to reach the
        // handler under /graph/mailFolders/inbox/messages.
        String records = "{\"er_stdconfig\": ["
                + " {\"id\": 1, \"key\": \"outlook.email\", \"value\": \"me@example.com\"},"
                + " {\"id\": 2, \"key\": \"outlook.access_token\", \"value\": \"AT-1\"},"
                + " {\"id\": 3, \"key\": \"outlook.graph_base\", \"value\": \"" + base() + "/graph\"}]}";
        JSONObject data = JSON.parseObject("{\"context\": {\"user\": {\"id\": 1001}, \"tenant\": \"t1\", \"account\": \"a1\"},"
                + " \"records\": " + records + "}");
        return HostRunner.run(OutlookMailOpenApiService.class.getName(), data,
                JSON.parseObject("{\"method\": \"" + method + "\", \"args\": " + args + "}"));
    }

    @Test
    void searchMailsAsksForUnreadMailsWithTheKeywordAndListsThem() throws Exception {
        // The args are the keyword and the maximum count. The assertions expect the count to reach
        // the server as $top and the keyword inside a contains filter on subject.
        List<?> mails = (List<?>) run("searchMails", "[\"Invoice\", 5]");

        // The sender is expected flattened to its address, and the other fields passed through as
        // the server sent them.
        assertEquals(Map.of("id", "M1", "subject", "Invoice 42", "receivedDateTime", "2024-05-01T08:00:00Z",
                "from", "shop@example.com"), mails.get(0));
        assertEquals(1, mails.size());
        // The stored token AT-1 should arrive as a bearer authorization header.
        assertEquals("Bearer AT-1", RECEIVED.get("auth"));
        assertTrue(RECEIVED.get("query").contains("contains(subject,'Invoice')") && RECEIVED.get("query").contains("$top=5"),
                RECEIVED.get("query"));
    }

    @Test
    void batchDownloadUploadsAllowedFilesAndSkipsTheOthers() throws Exception {
        // The single argument is a list of two URLs, one ending in .pdf and one in .html.
        List<?> results = (List<?>) run("batchDownloadAndUpload",
                "[[\"" + base() + "/files/inv.pdf\", \"" + base() + "/files/page.html\"]]");

        Map<?, ?> pdf = (Map<?, ?>) results.get(0);
        assertEquals(Boolean.TRUE, pdf.get("uploadStatus"));
        assertEquals("inv.pdf", pdf.get("fileName"));
        // 8 is the byte length of the file handler's reply body.
        assertEquals(8, pdf.get("size"));
        Map<?, ?> html = (Map<?, ?>) results.get(1);
        assertEquals(Boolean.TRUE, html.get("skipped"));
        // The journal's sent channel should hold one entry, for the PDF only, and its what value
        // should equal the file URL returned for it.
        List<Object> sent = Journal.snapshot().get("sent");
        assertEquals(1, sent.size());
        assertEquals(pdf.get("fileUrl"), ((Map<?, ?>) sent.get(0)).get("what"));
    }
}
