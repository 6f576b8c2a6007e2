/*
 * Runs the supplier's login, employee push, department push, meal-application push and order pulls
 * against one SupplierStandIn and checks both sides: the content field it received, decrypted with
 * KEY, and the results or records the invoke produced. The instance is created before all tests
 * and closed after them, so its replies and recorded requests are shared by every test. Tests that
 * need a path of their own register its reply first. SUPPLIER puts the Base64 of KEY in the
 * supplier's appsecurity, so requests the invoke encrypts can be decrypted here with the same key.
 */
package kd.fi.er.business.trip.v2.server.mttrip;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import com.alibaba.fastjson.JSON;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.HostRunner;
import kd.bos.host.MemoryStore;
import kd.fi.er.business.trip.util.TripCommonUtil;
import kd.fi.er.business.trip.v2.server.SupplierStandIn;

/** Meituan login address, employee and department push and paged order pull, with AES-wrapped content. */
class MTTripInvokeJobsTest {

    /**
     * Prefix joined with "Class#method" to name the entry point each mapping calls.
     */
    private static final String PKG = "kd.fi.er.business.trip.v2.server.mttrip.";
    /**
     * Sixteen ASCII bytes, so this is an AES-128 key; both aes and the supplier's appsecurity use
     * it.
     */
    private static final byte[] KEY = "0123456789abcdef".getBytes(UTF_8);
    /**
     * A JSON fragment, not a whole object: each test splices it into its records after the mapping
     * array, and its number is the supplier number every mapping here uses.
     */
    private static final String SUPPLIER = "\"er_biz_info\": [{\"id\": 5, \"number\": \"MEITUAN_NEW\", \"enable\": \"1\","
            + " \"appsecurity\": \"" + Base64.getEncoder().encodeToString(KEY) + "\"}]";
    private static SupplierStandIn meituan;

    @BeforeAll
    static void start() throws Exception {
        // Replies registered here serve several tests; paths used by a single test are added
        // inside that test.
        meituan = new SupplierStandIn();
        // The login answer carries the address in Location beside an encrypted empty data field;
        // loginAddressComesBackForTheEncryptedRequest expects this address back unchanged.
        meituan.replies.put("/sso", "{\"status\": 0, \"Location\": \"https://mt.example/home?from=er\", \"data\": \""
                + aes(Cipher.ENCRYPT_MODE, "{}") + "\"}");
        // The employee push answer is encrypted JSON saying there is no next page.
        meituan.replies.put("/staff", "{\"status\": 0, \"data\": \"" + aes(Cipher.ENCRYPT_MODE, "{\"hasNextPage\": false}") + "\"}");
        // One order, M-1 with amount 35, which ordersArePulledAndDecrypted expects to find stored.
        meituan.replies.put("/orders", "{\"status\": 0, \"data\": \"" + aes(Cipher.ENCRYPT_MODE,
                "{\"hasNextPage\": false, \"list\": [{\"orderId\": \"M-1\", \"amount\": 35}]}") + "\"}");
    }

    @AfterAll
    static void stop() {
        meituan.close();
    }

    /**
     * ECB mode takes no IV, so the same text and key always give the same bytes. Encrypting
     * returns standard Base64, while decrypting reads URL-safe Base64, so a '+' or '/' in what the
     * invoke sent would throw IllegalArgumentException. For example, "{}" pads to one 16-byte
     * block, which encodes to 24 characters.
     */
    private static String aes(int mode, String text) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(KEY, "AES"));
        return mode == Cipher.ENCRYPT_MODE ? Base64.getEncoder().encodeToString(cipher.doFinal(text.getBytes(UTF_8)))
                : new String(cipher.doFinal(Base64.getUrlDecoder().decode(text)), UTF_8);
    }

    /** The decrypted content field of the request (JSON, or a form for the login) the stand-in received on the path. */
    private static String content(String path) throws Exception {
        // If nothing was recorded for the path, body is null and startsWith throws
        // NullPointerException.
        String body = meituan.received.get(path);
        // A body starting with "{" is JSON with the ciphertext under content; otherwise it is read
        // as a form, which is how the login request arrives.
        if (body.startsWith("{")) {
            return aes(Cipher.DECRYPT_MODE, JSON.parseObject(body).getString("content"));
        }
        Map<String, String> form = meituan.form(path);
        return aes(Cipher.DECRYPT_MODE, form.get("content"));
    }

    @Test
    void loginAddressComesBackForTheEncryptedRequest() throws Exception {
        // staffNo sits under content, so it is encrypted; entId is a top-level field, and the
        // assertion below shows it stays out of the encrypted part.
        String entries = "[{\"id\": 1, \"jsonfield\": \"content.staffNo\", \"defaultvalue\": \"E1\"},"
                + " {\"id\": 2, \"jsonfield\": \"entId\", \"defaultvalue\": \"ENT\"}]";
        // mapping takes the supplier number, the function number, the entity, the invoke method,
        // push or pull, the path and the field entries.
        String records = "{\"er_trip_fieldmapping\": [" + meituan.mapping("MEITUAN_NEW", "MT_LOGIN_T", "er_triplogin",
                PKG + "MTTripLoginInvoke#getLoginUrl", "push", "/sso", entries) + "], " + SUPPLIER + "}";

        // The invoke returns a list whose first element is a map holding the address under data.
        List<?> results = (List<?>) SupplierStandIn.invoke(records, "MT_LOGIN_T", "{}");

        assertEquals("https://mt.example/home?from=er", ((Map<?, ?>) results.get(0)).get("data"));
        assertEquals("{\"staffNo\":\"E1\"}", content("/sso"));
    }

    @Test
    void employeesArePushedEncrypted() throws Exception {
        // The user's number fills staffNo of the first element of the staffs array inside the
        // encrypted content.
        String entries = "[{\"id\": 1, \"billfield\": \"number\", \"jsonfield\": \"content.staffs.[0].staffNo\"}]";
        String records = "{\"er_trip_fieldmapping\": [" + meituan.mapping("MEITUAN_NEW", "MT_SyncUser", "bos_user",
                PKG + "MTTripSyncUserInvoke#execute", "push", "/staff", entries) + "], " + SUPPLIER + ","
                + " \"bos_user\": [{\"id\": 11, \"number\": \"U1\"}]}";

        SupplierStandIn.invoke(records, "MT_SyncUser", "{}");

        assertEquals("U1", JSON.parseObject(content("/staff")).getJSONArray("staffs").getJSONObject(0).getString("staffNo"));
        // Reads the first sync log record in MemoryStore and expects status A.
        assertEquals("A", MemoryStore.records("er_tripsynclog").get(0).getString("status"));
    }

    /** A push answer is only decoded: it has no paging flag. */
    @Test
    void departmentsArePushedEncryptedInTheirOrder() throws Exception {
        // This answer has a result field but no hasNextPage, matching the note that a push answer
        // is only decoded.
        meituan.replies.put("/dept", "{\"status\": 0, \"data\": \"" + aes(Cipher.ENCRYPT_MODE, "{\"result\": 1}") + "\"}");
        String entries = "[{\"id\": 1, \"billfield\": \"org\", \"jsonfield\": \"content.depts.[0].deptId\"}]";
        // The structure rows are listed child first: the level 2 row for org 301 comes before the
        // level 1 root 300. The assertion below expects 300 then 301, so the push orders rows by
        // the tree rather than by their input order.
        String records = "{\"er_trip_fieldmapping\": [" + meituan.mapping("MEITUAN_NEW", "MT_SyncOrg", "bos_org_structure",
                PKG + "MTTripSyncOrgInvoke#execute", "push", "/dept", entries) + "], " + SUPPLIER + ","
                + " \"bos_org_structure\": [{\"id\": 2, \"org\": {\"id\": 301}, \"level\": 2, \"parent\": 300},"
                + " {\"id\": 1, \"org\": {\"id\": 300}, \"level\": 1, \"parent\": 0}]}";

        SupplierStandIn.invoke(records, "MT_SyncOrg", "{}");

        assertEquals("{\"depts\":[{\"deptId\":300},{\"deptId\":301}]}", content("/dept"));
        DynamicObject log = MemoryStore.records("er_tripsynclog").get(0);
        assertEquals("A", log.getString("status"));
        // The log message holds the decrypted answer under data, so result 1 from the reply is
        // readable there.
        assertEquals(1, JSON.parseObject(log.getString("message")).getJSONObject("data").getIntValue("result"));
    }

    /** Meal application push: a meal application named by its billno alone, as the push dialog names it, is the only one sent. */
    @Test
    void mealApplicationNamedByBillnoIsTheOnlyOneSent() throws Exception {
        meituan.replies.put("/meal", "{\"status\": 0, \"data\": \"" + aes(Cipher.ENCRYPT_MODE, "{}") + "\"}");
        // Two bills exist, MA-1 and MA-2, so sending only MA-1 shows that the billno parameter
        // narrows the selection.
        String records = "{\"er_mealapplication_bill\": [{\"id\": 1, \"billno\": \"MA-1\"}, {\"id\": 2, \"billno\": \"MA-2\"}], " + SUPPLIER
                + ", \"er_trip_fieldmapping\": [" + meituan.mapping("MEITUAN_NEW", "MT_MEAL", "er_mealapplication_bill", PKG
                + "MTtripPushCommonInvoke#execute", "push", "/meal", "[{\"id\": 1, \"billfield\": \"billno\", \"jsonfield\": \"content.applyNo\"}]") + "]}";

        // HostRunner calls TripCommonUtil.invoke with the supplier number, the entity, two nulls
        // and the parameter map {billno, istool}, inside a context whose user id is 7.
        HostRunner.run(TripCommonUtil.class.getName(), JSON.parseObject("{\"context\": {\"user\": {\"id\": 7}}, \"records\": " + records + "}"),
                JSON.parseObject("{\"method\": \"invoke\", \"args\": [\"MEITUAN_NEW\", \"er_mealapplication_bill\", null, null,"
                        + " {\"billno\": \"MA-1\", \"istool\": true}]}"));

        // Each entry of calls begins with the path followed by a space, so split(" ")[0] yields
        // the path. calls is shared by all tests in the class, so it is filtered to /meal and must
        // hold exactly one entry.
        assertEquals(List.of("/meal"), meituan.calls.stream().map(c -> c.split(" ")[0]).filter("/meal"::equals).collect(Collectors.toList()));
        assertEquals("{\"applyNo\":\"MA-1\"}", content("/meal"));
    }

    @Test
    void ordersArePulledAndDecrypted() throws Exception {
        // The query entry puts firstBusinessType into the request with default 1. The other two
        // entries read the first list element of the answer into ordernum, which is the key, and
        // totalamount.
        String entries = "[{\"id\": 1, \"maptype\": \"query\", \"jsonfield\": \"content.firstBusinessType\", \"defaultvalue\": \"1\"},"
                + " {\"id\": 2, \"billfield\": \"ordernum\", \"jsonfield\": \"data.list.[0].orderId\", \"iskey\": true},"
                + " {\"id\": 3, \"billfield\": \"totalamount\", \"jsonfield\": \"data.list.[0].amount\"}]";
        String records = "{\"er_trip_fieldmapping\": [" + meituan.mapping("MEITUAN_NEW", "MT_ORDER_T", "er_vehiclebill",
                PKG + "MTtripPullCommonInvoke#execute", "pull", "/orders", entries) + "], " + SUPPLIER + "}";

        SupplierStandIn.invoke(records, "MT_ORDER_T", "{}");

        // Only the query entry reaches the request content; the bill-field entries only read the
        // answer.
        assertEquals("{\"firstBusinessType\":\"1\"}", content("/orders"));
        DynamicObject order = MemoryStore.records("er_vehiclebill").get(0);
        assertEquals("M-1", order.getString("ordernum"));
        // Amount 35 from the reply becomes totalamount, read back through BigDecimal.
        assertEquals(35, order.getBigDecimal("totalamount").intValue());
    }

    /** The next page of a bill is asked for with the cursor the previous answer gave, until an answer says there is none. */
    @Test
    void pagedPullFollowsTheNextStartId() throws Exception {
        // Template for an answer whose data is the encrypted page.
        String page = "{\"status\": 0, \"data\": \"%s\"}";
        // The keys /paged#1 and /paged#2 supply the answers to the first and second request on
        // /paged. The first page says there is more and gives cursor S2; the second page ends the
        // paging.
        meituan.replies.put("/paged#1", String.format(page, aes(Cipher.ENCRYPT_MODE,
                "{\"hasNextPage\": true, \"nextStartId\": \"S2\", \"list\": [{\"orderId\": \"M-1\"}]}")));
        meituan.replies.put("/paged#2", String.format(page, aes(Cipher.ENCRYPT_MODE,
                "{\"hasNextPage\": false, \"list\": [{\"orderId\": \"M-2\"}]}")));
        String plugin = "kd.fi.er.business.trip.v2.plugin.mttrip.MTtripPlugin#";
        // Both query values come from plugin methods rather than from defaults.
        String entries = "[{\"id\": 1, \"maptype\": \"query\", \"jsonfield\": \"content.firstBusinessType\","
                + "  \"plugin\": \"" + plugin + "getFirstBusinessType\"},"
                + " {\"id\": 2, \"maptype\": \"query\", \"jsonfield\": \"content.nextStartId\", \"plugin\": \"" + plugin + "getNextStartId\"},"
                + " {\"id\": 3, \"billfield\": \"ordernum\", \"jsonfield\": \"data.list.[0].orderId\", \"iskey\": true}]";
        String records = "{\"er_trip_fieldmapping\": [" + meituan.mapping("MEITUAN_NEW", "MT_PAGED_T", "er_vehiclebill",
                PKG + "MTtripPullCommonInvoke#execute", "pull", "/paged", entries) + "], " + SUPPLIER + "}";

        // content.billNo B9 has no mapping entry, and neither request sent below contains it.
        SupplierStandIn.invoke(records, "MT_PAGED_T", "{\"content.firstBusinessType\": \"010\", \"content.billNo\": \"B9\"}");

        List<String> asked = new ArrayList<>();
        // Only calls to this path are kept. substring(7) drops the seven characters of "/paged "
        // to leave the JSON body.
        for (String call : meituan.calls) {
            if (call.startsWith("/paged ")) {
                asked.add(aes(Cipher.DECRYPT_MODE, JSON.parseObject(call.substring(7)).getString("content")));
            }
        }
        // The first request starts from cursor -1. The second request uses S2 from the first
        // answer, and no third request follows because the second answer has no next page.
        assertEquals(List.of("{\"firstBusinessType\":\"010\",\"nextStartId\":\"-1\"}",
                "{\"firstBusinessType\":\"010\",\"nextStartId\":\"S2\"}"), asked);
        // Sorted so the check does not depend on the order in which the two pages were stored.
        assertEquals(List.of("M-1", "M-2"), MemoryStore.records("er_vehiclebill").stream().map(o -> o.getString("ordernum"))
                .sorted().collect(Collectors.toList()));
    }

    /** A login address whose query has a parameter with no value comes back as it is. */
    @Test
    void loginAddressWithAnEmptyParameterComesBack() throws Exception {
        // from= has an empty value and tab has no "=" at all; the assertion expects both to
        // survive as they are.
        meituan.replies.put("/sso2", "{\"status\": 0, \"Location\": \"https://mt.example/home?from=&tab\", \"data\": \""
                + aes(Cipher.ENCRYPT_MODE, "{}") + "\"}");
        String entries = "[{\"id\": 1, \"jsonfield\": \"content.staffNo\", \"defaultvalue\": \"E1\"}]";
        String records = "{\"er_trip_fieldmapping\": [" + meituan.mapping("MEITUAN_NEW", "MT_LOGIN_E", "er_triplogin",
                PKG + "MTTripLoginInvoke#getLoginUrl", "push", "/sso2", entries) + "], " + SUPPLIER + "}";

        List<?> results = (List<?>) SupplierStandIn.invoke(records, "MT_LOGIN_E", "{}");

        assertEquals("https://mt.example/home?from=&tab", ((Map<?, ?>) results.get(0)).get("data"));
    }
}
