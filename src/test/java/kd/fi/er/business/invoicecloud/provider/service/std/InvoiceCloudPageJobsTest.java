/*
 * Exercises the std services' invoice-cloud page builders and cloud calls against a loopback HTTP
 * server started once for the class. Each request body is recorded by path and each path answers
 * from a fixed reply table, so tests can assert both what was sent and how the reply was used.
 * Both run helpers wrap every call in the same records: the outbound base on the loopback port,
 * the cloud's page addresses, one cloud configuration for org 100, and user 1001's phone and
 * email. The store, the journal and the received bodies are cleared before each test, because all
 * three outlive a single test.
 */
package kd.fi.er.business.invoicecloud.provider.service.std;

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

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.HostRunner;
import kd.bos.host.Journal;
import kd.bos.host.MemoryStore;
import kd.fi.er.business.invoicecloud.provider.param.resp.IframeParam;
import kd.fi.er.business.invoicecloud.provider.param.resp.SaveVoucherResp;
import kd.fi.er.business.invoicecloud.provider.param.resp.UpdateInvoiceStatusRespParam;
import kd.fi.er.common.utils.MD5;

/** Invoice-cloud pages and calls, against a loopback stand-in of the cloud. */
class InvoiceCloudPageJobsTest {

    /**
     * Paths not listed here get errcode 9999, which the voucher test relies on. The auth-code
     * reply ends with a space, and the unbind test expects that space to be gone from the URL.
     */
    private static final Map<String, String> REPLIES = Map.of(
            "/api/token", "{\"errcode\": \"0000\", \"access_token\": \"T-1\"}",
            "/api/userkey", "{\"errcode\": \"0000\", \"data\": {\"userKey\": \"UK-1\"}}",
            "/api/invoice/status", "{\"errcode\": \"0000\", \"description\": \"ok\"}",
            "/unbind/authcode", "{\"auth_code\": \"AC-1 \"}");
    /**
     * Keeps the last body received per path. It is a concurrent map because the server's handler
     * thread writes it while the test thread reads it.
     */
    private static final Map<String, String> RECEIVED = new ConcurrentHashMap<>();
    private static HttpServer cloud;

    @BeforeAll
    static void startCloud() throws Exception {
        cloud = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        cloud.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // The body is stored before the reply is sent, so it is already in RECEIVED by the
            // time the client gets its answer.
            RECEIVED.put(path, new String(exchange.getRequestBody().readAllBytes(), UTF_8));
            byte[] reply = REPLIES.getOrDefault(path, "{\"errcode\": \"9999\"}").getBytes(UTF_8);
            exchange.sendResponseHeaders(200, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        cloud.start();
    }

    @AfterAll
    static void stopCloud() {
        cloud.stop(0);
    }

    @BeforeEach
    void reset() {
        MemoryStore.clear();
        Journal.clear();
        RECEIVED.clear();
    }

    private static Object run(Class<?> service, String method, String args) throws Exception {
        // Every call through this helper uses the daily reimbursement form and record id 1. args
        // is JSON array text spliced in as it is.
        return run(service.getName(), "{\"method\": \"" + method + "\", \"formId\": \"er_dailyreimbursebill\", \"record\": {\"id\": 1}, \"args\": " + args + "}");
    }

    private static Object run(String service, String input) throws Exception {
        // The port comes from the running server, so this helper only works between startCloud and
        // stopCloud.
        String records = "{\"er_stdconfig\": ["
                + " {\"id\": 1, \"key\": \"http.outbound.base\", \"value\": \"http://127.0.0.1:" + cloud.getAddress().getPort() + "\"},"
                + " {\"id\": 2, \"key\": \"invoicecloud.domain_prod\", \"value\": \"https://cloud.example\"},"
                + " {\"id\": 3, \"key\": \"invoicecloud.pc_surl_prod\", \"value\": \"https://cloud.example/select\"},"
                + " {\"id\": 4, \"key\": \"invoicecloud.mob.h5.importurl\", \"value\": \"https://cloud.example/h5\"},"
                + " {\"id\": 5, \"key\": \"invoicecloud.unbind.authcode.url\", \"value\": \"https://cloud.example/unbind/authcode\"},"
                + " {\"id\": 6, \"key\": \"invoicecloud.unbind.url\", \"value\": \"https://cloud.example/unbind?code=\"}],"
                + " \"er_bd_kdinvoicecloudcfg\": [{\"id\": 1, \"org\": {\"id\": 100}, \"enable\": true, \"clientid\": \"C1\","
                + "  \"clientsecret\": \"S1\", \"taxregnum\": \"TAX1\", \"firmname\": \"Acme\"}],"
                + " \"er_invoicecloudprovider\": [{\"id\": 1, \"enable\": \"1\", \"status\": \"C\", \"invoiceserviceentry\": []}],"
                + " \"bos_user\": [{\"id\": 1001, \"phone\": \"138\", \"email\": \"a@b.c\"}]}";
        JSONObject data = JSON.parseObject("{\"context\": {\"user\": {\"id\": 1001}, \"org\": {\"id\": 100}}, \"records\": " + records + "}");
        return HostRunner.run(service, data, JSON.parseObject(input));
    }

    @Test
    void pcImportPageIsSignedForTheCompanyAndTalksBackOverTheSocket() throws Exception {
        IframeParam page = (IframeParam) run(InvoiceExtServicePCImpl.class, "getImportInvoiceIframeParam", "[{\"invoiceCompanyId\": 100,"
                + " \"serialNo\": \"S1,S2\", \"dataEntityName\": \"er_dailyreimbursebill\", \"billId\": \"1\", \"entityName\": \"er_dailyreimbursebill\"}]");
        Map<String, Object> content = page.getContent();
        assertEquals("https://cloud.example/select", page.getUrl());
        // bxd_key is the entity name and the bill id joined by an underscore:
        // er_dailyreimbursebill and 1 give er_dailyreimbursebill_1.
        assertEquals("er_dailyreimbursebill_1", content.get("bxd_key"));
        assertEquals("S1,S2", content.get("invoiceSerialNos"));
        assertEquals("Acme", content.get("ghf_mc"));
        // The sign is checked by recomputing it. Client id C1, secret S1, tax number TAX1 and user
        // id 1001 are concatenated with the page's own timestamp, then hashed with MD5.md5crypt.
        assertEquals(MD5.md5crypt("C1S1TAX11001" + content.get("timestamp")), content.get("sign"));
        // The socket URL is built on the host's own address, not on the cloud's, and it names the
        // selectInvoice action.
        assertTrue(page.getSocketUrl().startsWith("http://127.0.0.1:8080/ier/invoicecloud/ws.html?"));
        assertTrue(page.getSocketUrl().contains("actionType=selectInvoice"));
    }

    @Test
    void oldSwitchImportPageBuiltFieldByFieldFindsTheCompanyByItsTaxNumber() throws Exception {
        // This page takes no args. Its bill key and tax number come from customParams, and %s is
        // filled with the method name for each call.
        String input = "{\"method\": \"%s\", \"formId\": \"er_invoicecloudpage_pc\", \"record\": {\"id\": 1},"
                + " \"customParams\": {\"bxd_key\": \"er_dailyreimbursebill_5001\", \"taxRegNum\": \"TAX1\"}, \"args\": []}";
        String service = "kd.fi.er.business.invoicecloud.provider.service.InvoiceSwitchService";
        IframeParam page = (IframeParam) run(service, input.formatted("getImportInvoiceIframeParam"));
        Map<String, Object> content = page.getContent();
        assertEquals("er_dailyreimbursebill_5001", content.get("bxd_key"));
        // The bill type is the bill key without its trailing _5001. The firm name Acme is that of
        // the configuration whose tax number is TAX1.
        assertEquals("er_dailyreimbursebill", content.get("billType"));
        assertEquals("Acme", content.get("ghf_mc"));
        assertEquals(MD5.md5crypt("C1S1TAX11001" + content.get("timestamp")), content.get("sign"));
        // The delete-attachment page of the same request keeps the whole bill key.
        Map<String, Object> delete = ((IframeParam) run(service, input.formatted("getDeleteAttachIframeParam"))).getContent();
        assertEquals("er_dailyreimbursebill_5001", delete.get("bxd_key"));
        // Both bxd_key and billNumber keep the full key er_dailyreimbursebill_5001, unlike
        // billType above.
        assertEquals("er_dailyreimbursebill_5001", delete.get("billNumber"));
    }

    @Test
    void mobileImportPageCarriesTheUserKeyOfTheCloud() throws Exception {
        IframeParam page = (IframeParam) run(InvoiceExtServiceMobImpl.class, "getImportInvoiceIframeParam",
                "[{\"billId\": \"er_dailyreimbursebill_1\", \"companyId\": 100}]");
        assertEquals("importInvoice", page.getContent().get("openType"));
        // UK-1 is the user key the userkey path returns, so the mobile URL must have fetched it
        // from the cloud first.
        assertTrue(((String) page.getContent().get("importInvoiceUrlInMobH5")).matches("https://cloud\\.example/h5\\?.*userKey=UK-1.*"));
        assertTrue(page.getUrl().startsWith("http://127.0.0.1:8080/ier/invoicecloud/checkback.html?pageId="));
        JSONObject request = JSON.parseObject(RECEIVED.get("/api/userkey"));
        // For the bill id er_dailyreimbursebill_1, the user-key request is expected to carry
        // billType er_daily and the configured tax number.
        assertEquals("er_daily", request.getString("billType"));
        assertEquals("TAX1", request.getString("tin"));
    }

    @Test
    void legacyUnbindPageAppendsTheAuthCodeOfTheCloud() throws Exception {
        IframeParam page = (IframeParam) run(InvoiceServiceForPCImpl.class, "getInvocieUnbindUrl", "[{}]");
        // The reply's auth code AC-1 with a trailing space is expected to be appended to the
        // configured unbind prefix without the space.
        assertEquals("https://cloud.example/unbind?code=AC-1", page.getUrl());
        // The auth-code request body carries user 1001's phone, 138.
        assertTrue(RECEIVED.get("/unbind/authcode").contains("phone=138"));
    }

    @Test
    void updateInvoiceStatusSendsTheStatusAndLogsTheCall() throws Exception {
        UpdateInvoiceStatusRespParam resp = (UpdateInvoiceStatusRespParam) run(CommonInvoiceExtServiceImpl.class, "updateInvoiceStatus",
                "[{\"orgId\": 100, \"billId\": \"1\", \"billNumber\": \"FY-1\", \"invoiceStatus\": \"REIMBURSED\", \"billOperationInfo\":"
                + " {\"billId\": \"1\", \"billNumber\": \"FY-1\", \"billMetadataNumber\": \"er_dailyreimbursebill\", \"operationId\": \"audit\"}}]");
        assertEquals("0000", resp.getErrcode());
        JSONObject sent = JSON.parseObject(RECEIVED.get("/api/invoice/status"));
        // Status REIMBURSED is expected to go out as 2, and bxd_key as the bill id 1.
        assertEquals("2", sent.getString("invoiceStatus"));
        assertEquals("1", sent.getString("bxd_key"));
        // One async log row is written for the call, with reqstatus 1 after the call got errcode
        // 0000.
        List<DynamicObject> logs = MemoryStore.records("er_invoiceasynclog");
        assertEquals(1, logs.size());
        assertEquals("1", logs.get(0).getString("reqstatus"));
    }

    @Test
    void aVoucherWithoutExpenseIdsIsDeletedInTheCloudBeforeItIsSaved() throws Exception {
        SaveVoucherResp resp = (SaveVoucherResp) run(CommonInvoiceExtServiceImpl.class, "saveVoucher",
                "[{\"invoiceOrgId\": 100, \"entityName\": \"er_dailyreimbursebill\", \"voucherInfo\": {\"vouchId\": \"V1\"}}]");
        // The delete path is not in the reply table, so it answers 9999, as does every unlisted
        // path, and that errcode is what the response carries. The delete body names voucher V1.
        assertEquals("9999", resp.getErrcode());
        assertEquals("V1", JSON.parseObject(RECEIVED.get("/api/voucher/delete")).getString("vouchId"));
    }
}
