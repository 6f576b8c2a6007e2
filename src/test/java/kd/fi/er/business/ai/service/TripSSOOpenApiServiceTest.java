/*
 * Runs the travel single sign-on service's getAllLoginUrls through the host runner against a
 * supplier played by a loopback HTTP server. The first test seeds two supplier records, one
 * enabled and one not. It also seeds a field mapping that points the enabled supplier's login
 * function at the server's /sso path. The server records the query string and posted body and
 * answers with a redirect URL. The second test, with no supplier records, checks who may book
 * against an approved trip request.
 */
package kd.fi.er.business.ai.service;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpServer;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.host.HostRunner;

/** The login URLs of the enabled travel suppliers, from a loopback supplier's single sign-on. */
class TripSSOOpenApiServiceTest {

    /**
     * A concurrent map is used because the handler writes from the server's thread while the test
     * thread reads.
     */
    private static final Map<String, String> RECEIVED = new ConcurrentHashMap<>();
    private static HttpServer supplier;

    @BeforeAll
    static void startSupplier() throws Exception {
        supplier = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        supplier.createContext("/sso", exchange -> {
            RECEIVED.put("query", exchange.getRequestURI().getQuery());
            // The body is read inside the handler because the exchange is closed once the reply is
            // sent.
            RECEIVED.put("body", new String(exchange.getRequestBody().readAllBytes(), UTF_8));
            byte[] reply = "{\"errorCode\": \"0\", \"redirectUrl\": \"https://dtg.example/home?t=9\"}".getBytes(UTF_8);
            exchange.sendResponseHeaders(200, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        supplier.start();
    }

    @AfterAll
    static void stopSupplier() {
        supplier.stop(0);
    }

    @Test
    void enabledSupplierGivesItsSingleSignOnUrl() throws Exception {
        String server = "{\"id\": 5, \"number\": \"TONGCHENG\", \"name\": \"Tongcheng\", \"enable\": \"1\", \"reservedfield3\": \"SECRET\"}";
        // Supplier 6 has enable 0 and is expected to be left out, so the answer holds only the
        // enabled supplier, keyed by its number. One mapping entry gives param.appId a fixed
        // default. The other fills param.mapping from the mapping's own number field.
        String records = "{\"bos_user\": [{\"id\": 1001, \"number\": \"U1\", \"name\": \"Ann\"}],"
                + " \"er_biz_info\": [" + server + ", {\"id\": 6, \"number\": \"ALI\", \"name\": \"Ali\", \"enable\": \"0\"}],"
                + " \"er_trip_fieldmapping\": [{\"id\": 1, \"number\": \"DTG_Login\", \"enable\": \"1\", \"server\": " + server + ","
                + "  \"function\": {\"id\": \"er_triplogin\", \"number\": \"er_triplogin\"},"
                + "  \"classforname\": \"kd.fi.er.business.trip.v2.server.dtgtrip.DTGLoginInvoke#getLoginUrl\","
                + "  \"url\": \"http://127.0.0.1:" + supplier.getAddress().getPort() + "/sso?sign=old\","
                + "  \"fieldmapentry\": [{\"id\": 1, \"jsonfield\": \"param.appId\", \"defaultvalue\": \"APP-1\"},"
                + "   {\"id\": 2, \"billfield\": \"number\", \"jsonfield\": \"param.mapping\"}]}]}";
        JSONObject data = JSON.parseObject("{\"context\": {\"user\": {\"id\": 1001}}, \"records\": " + records + "}");

        // The single argument carries the business type and a PC flag. The business type is
        // expected to be echoed in the supplier's entry.
        Map<?, ?> result = (Map<?, ?>) HostRunner.run(TripSSOOpenApiService.class.getName(), data,
                JSON.parseObject("{\"method\": \"getAllLoginUrls\", \"args\": [{\"businessType\": \"hotel\", \"isPC\": true}]}"));

        assertEquals(Boolean.TRUE, result.get("success"));
        Map<?, ?> suppliers = (Map<?, ?>) result.get("suppliers");
        assertEquals(1, suppliers.size());
        Map<?, ?> tongcheng = (Map<?, ?>) suppliers.get("TONGCHENG");
        assertEquals("https://dtg.example/home?t=9", tongcheng.get("loginUrl"));
        assertEquals(Boolean.TRUE, tongcheng.get("success"));
        assertEquals("hotel", tongcheng.get("businessType"));
        // The posted body is expected to nest both mapped fields under param, as the dotted json
        // field names give.
        assertEquals(JSON.parseObject("{\"param\": {\"appId\": \"APP-1\", \"mapping\": \"DTG_Login\"}}"),
                JSON.parseObject(RECEIVED.get("body")));
        // The mapping URL already carries sign=old. The query should hold a single sign made of 32
        // lowercase hex digits instead.
        assertTrue(RECEIVED.get("query").matches("sign=[0-9a-f]{32}"), RECEIVED.get("query"));
    }

    @Test
    void anotherEmployeesApprovedRequestIsNotBookable() throws Exception {
        // Request TR-7 has status E and applier 1002, and its only traveller is user 1003. The
        // context user is 1001.
        JSONObject data = JSON.parseObject("{\"context\": {\"user\": {\"id\": 1001}}, \"records\": {"
                + " \"bos_user\": [{\"id\": 1001, \"number\": \"U1\", \"name\": \"Ann\"}, {\"id\": 1003, \"number\": \"U3\", \"name\": \"Eve\"}],"
                + " \"er_tripreqbill\": [{\"id\": 7, \"billno\": \"TR-7\", \"billstatus\": \"E\", \"applier\": {\"id\": 1002},"
                + "  \"tripentry\": [{\"id\": 71, \"travelers\": [{\"fbasedataid\": {\"id\": 1003}}]}]}]}}");
        Map<?, ?> result = (Map<?, ?>) HostRunner.run(TripSSOOpenApiService.class.getName(), data,
                JSON.parseObject("{\"method\": \"getAllLoginUrls\", \"args\": [{\"applyBillNumber\": \"TR-7\"}]}"));
        // Without a user number, the context user 1001, who is neither applier nor traveller, is
        // expected to be refused.
        assertEquals(Boolean.FALSE, result.get("canBook"));

        // Passing userNumber U3, the traveller, is expected to allow booking. User 1002 has no
        // record, so only the traveller path is shown.
        result = (Map<?, ?>) HostRunner.run(TripSSOOpenApiService.class.getName(), data,
                JSON.parseObject("{\"method\": \"getAllLoginUrls\", \"args\": [{\"applyBillNumber\": \"TR-7\", \"userNumber\": \"U3\"}]}"));
        assertEquals(Boolean.TRUE, result.get("canBook"));
    }
}
