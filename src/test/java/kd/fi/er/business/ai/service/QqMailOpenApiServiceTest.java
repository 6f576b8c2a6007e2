/*
 * Runs the mail service's read, fetch and cache calls through the host runner with settings
 * records only. Each run either fails on a missing setting or is answered from the fetch cache.
 * The cache key in the answers is built from the keyword and a number. A fetch for the keyword
 * returns what mockFetchCache stored, until clearFetchCache removes it.
 */
package kd.fi.er.business.ai.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.Test;

import kd.bos.host.HostRunner;

/**
 * The IMAP host is fixed in the code (not taken from settings), so nothing here reaches a mail
 * server: the runs stop at the missing mail settings or are answered from the fetch cache.
 */
class QqMailOpenApiServiceTest {

    /**
     * The varargs are wrapped with List.of, so no argument may be null.
     */
    private static Object run(String records, String method, Object... args) throws Exception {
        JSONObject data = JSON.parseObject("{\"context\": {\"user\": {\"id\": 1001}}, \"records\": " + records + "}");
        JSONObject input = new JSONObject();
        input.put("method", method);
        input.put("args", List.of(args));
        return HostRunner.run(QqMailOpenApiService.class.getName(), data, input);
    }

    @Test
    void readingMailNeedsTheAuthCodeBeforeAnyConnection() {
        // The mailbox is set but the auth code is not, so the read is expected to fail on the auth
        // code alone.
        Exception e = assertThrows(RuntimeException.class, () -> run(
                "{\"er_stdconfig\": [{\"id\": 1, \"key\": \"qqmail.email\", \"value\": \"me@example.invalid\"}]}",
                "readMails", 5, false));
        assertEquals("Read QQ mail failed: qqmail.auth_code not configured in er_stdconfig", e.getMessage());
    }

    @Test
    void fetchAnswersFromTheCacheUntilItIsCleared() throws Exception {
        List<Map<String, Object>> files = List.of(Map.of("index", 1, "subject", "Invoice 42", "attachmentCount", 0));
        // mockFetchCache stores the list and answers with the key it used, made from the keyword
        // Invoice and 100.
        assertEquals("qqmail_fetch:Invoice:100", run("{}", "mockFetchCache", "Invoice", 100, files));

        // The fetch passes 0 and true, and it still gets the entry stored under 100.
        Object cached = run("{}", "fetchAndUploadAttachments", "Invoice", 0, true);
        assertEquals(JSON.toJSON(files), JSON.toJSON(cached));

        assertEquals("qqmail_fetch:Invoice:100", run("{}", "clearFetchCache", "Invoice", 100));
        // Once the entry is cleared, the same fetch goes on to read settings. With empty records
        // it stops at the missing mailbox setting.
        Exception e = assertThrows(RuntimeException.class, () -> run("{}", "fetchAndUploadAttachments", "Invoice", 0, true));
        assertEquals("Fetch QQ mail attachments failed: qqmail.email not configured in er_stdconfig", e.getMessage());
    }
}
