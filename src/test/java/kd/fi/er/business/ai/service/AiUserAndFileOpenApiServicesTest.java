/*
 * Runs the user, change-applier and file upload services through HostRunner against in-memory
 * records, with current user 1001 and org 100, and checks the DTOs and maps returned. The upload
 * test also checks what the Journal records under sent. reset and run work as in the query service
 * tests: stores and context are fresh for each test, and records are spliced into a fixed context.
 */
package kd.fi.er.business.ai.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.host.HostRunner;
import kd.bos.host.Journal;
import kd.bos.host.MemoryStore;
import kd.bos.login.cache.LoginCacheService;
import kd.fi.er.business.ai.service.dto.AuthUserDTO;
import kd.fi.er.business.ai.service.dto.FileDTO;

/** The assistant's user and file open API services, run as the platform calls them. */
class AiUserAndFileOpenApiServicesTest {

    /**
     * Users 1001 and 1002 sit in Sales 200 and Service 300, both under company 100; only 1001 has
     * an email.
     */
    private static final String USERS = """
            "bos_org": [{"id": 100, "name": "Head office", "orgpattern": {"patterntype": "1"}},
                        {"id": 200, "name": "Sales", "parent": {"id": 100}},
                        {"id": 300, "name": "Service", "parent": {"id": 100}}],
            "bos_user": [
              {"id": 1001, "name": "Li Lei", "username": "lilei", "number": "U1", "phone": "131", "email": "li@x.cn",
               "entryentity": [{"id": 1, "dpt": {"id": 200, "name": "Sales"}, "ispartjob": false}]},
              {"id": 1002, "name": "Han Mei", "username": "hanmei", "number": "U2", "phone": "132",
               "entryentity": [{"id": 2, "dpt": {"id": 300, "name": "Service"}, "ispartjob": false}]}]
            """;

    @BeforeEach
    void reset() {
        MemoryStore.clear();
        Journal.clear();
        RequestContext.set(new RequestContext());
    }

    /**
     * With an empty records string, as in the upload test, the records object comes out empty.
     */
    private static Object run(Class<?> service, String records, String method, Object... args) throws Exception {
        JSONObject data = JSON.parseObject("{\"context\": {\"user\": {\"id\": 1001}, \"org\": {\"id\": 100}}, \"records\": {"
                + records + "}}");
        JSONObject input = new JSONObject();
        input.put("method", method);
        input.put("args", new JSONArray(Arrays.asList(args)));
        return HostRunner.run(service.getName(), data, input);
    }

    @Test
    void aLoginCodeGivesItsUserOnce() throws Exception {
        // The code is stored in the login cache before the call; the service resolves it to user
        // 1002 and fills the DTO from that user's record.
        new LoginCacheService().put("code-7", "1002");
        AuthUserDTO user = (AuthUserDTO) run(AuthUserOpenApiService.class, USERS, "getUserInfoByCode", "code-7");
        assertEquals(1002L, user.getUserId());
        assertEquals("hanmei", user.getUserName());
        assertEquals("Han Mei", user.getName());
        assertEquals("U2", user.getWorkNumber());
        assertEquals("132", user.getMobile());
        // The same code now yields null, so a code is spent by its first lookup.
        assertNull(run(AuthUserOpenApiService.class, USERS, "getUserInfoByCode", "code-7"));
    }

    @Test
    void changingTheApplierMovesTheBillToTheNewUsersDepartment() throws Exception {
        String records = USERS + """
                , "er_dailyreimbursebill": [{"id": 9, "billno": "RC-9", "billstatus": "A", "formid": "er_dailyreimbursebill",
                   "applier": {"id": 1001}, "tel": "131", "org": {"id": 200}, "costdept": {"id": 200}, "company": {"id": 100}}]
                """;
        // The request is a single JSON object argument naming the bill, its form and the new
        // applier.
        JSONObject req = JSON.parseObject("{\"billId\": 9, \"formId\": \"er_dailyreimbursebill\", \"newApplierId\": 1002}");
        Map<?, ?> result = (Map<?, ?>) run(ChangeApplierOpenApiService.class, records, "changeApplier", req);
        // The message prints the whole result, so a failure shows what the service reported.
        assertEquals(Boolean.TRUE, result.get("success"), String.valueOf(result));
        Map<?, ?> head = (Map<?, ?>) ((Map<?, ?>) result.get("changedValues")).get("head");
        // Applier, tel and position are the request's own fields; the department (a reference: id and name) moves with the new applier.
        assertEquals("{\"id\":\"300\",\"name\":\"Service\"}", String.valueOf(head.get("org")));
        // costdept moves from 200 to 300 as well. The comparison is on the serialized text, so key
        // order and the id as a string both matter.
        assertEquals("{\"id\":\"300\",\"name\":\"Service\"}", String.valueOf(head.get("costdept")));
    }

    @Test
    void uploadStoresEachDecodedFileAndReportsBadContent() throws Exception {
        // A data URL prefix followed by the Base64 of hello, while the second file carries content
        // that is not valid Base64.
        String good = "data:text/plain;base64," + Base64.getEncoder().encodeToString("hello".getBytes());
        JSONArray files = JSON.parseArray("[{\"fileName\": \"a.txt\", \"fileBase64\": \"" + good + "\"},"
                + " {\"fileName\": \"b.txt\", \"fileBase64\": \"***\"}]");
        List<?> result = (List<?>) run(FileOpenApiService.class, "", "uploadFiles", files);
        FileDTO ok = (FileDTO) result.get(0);
        FileDTO bad = (FileDTO) result.get(1);
        assertTrue(ok.isStatus());
        // The decoded file carries code 0000 and the undecodable one 9999, and each file gets its
        // own DTO in input order.
        assertEquals("0000", ok.getErrorCode());
        assertTrue(ok.getUrl().endsWith("a.txt"), ok.getUrl());
        assertEquals(false, bad.isStatus());
        assertEquals("9999", bad.getErrorCode());
        // Exactly one send on the file channel carries the stored URL; the failed file adds no
        // send.
        assertEquals(List.of(Map.of("channel", "file", "what", ok.getUrl())),
                JSON.parseArray(JSON.toJSONString(Journal.snapshot().get("sent"))));
    }
}
