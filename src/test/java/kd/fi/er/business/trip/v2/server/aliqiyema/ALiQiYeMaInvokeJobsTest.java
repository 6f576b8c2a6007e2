package kd.fi.er.business.trip.v2.server.aliqiyema;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URLDecoder;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.HostRunner;
import kd.bos.host.MemoryStore;
import kd.fi.er.business.trip.util.TripCommonUtil;
import kd.fi.er.business.trip.v2.server.SupplierStandIn;

/** Alipay enterprise code invite link, department sync and institution push. */
class ALiQiYeMaInvokeJobsTest {

    /**
     * Prefix for the invoke classes named in the mappings' classforname.
     */
    private static final String PKG = "kd.fi.er.business.trip.v2.server.aliqiyema.";
    private static SupplierStandIn alipay;
    /**
     * Created once; the public half checks the signatures the connectors compute with the private
     * half.
     */
    private static KeyPair keys;
    /**
     * Mapping entry appended to every entries list so that each request gets signed.
     */
    private static String signEntry;

    @BeforeAll
    static void start() throws Exception {
        alipay = new SupplierStandIn();
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        // 2048-bit RSA keys, as SHA256WithRSA signing uses.
        generator.initialize(2048);
        keys = generator.generateKeyPair();
        // The defaultvalue is the Base64 of the private key's standard encoding, which is PKCS#8
        // for an RSA key.
        signEntry = "{\"id\": 9, \"jsonfield\": \"sign\", \"defaultvalue\": \""
                + Base64.getEncoder().encodeToString(keys.getPrivate().getEncoded()) + "\"}";
    }

    @AfterAll
    static void stop() {
        alipay.close();
    }

    /**
     * calls is not cleared here. Each path is used by one test only, so the "#2" reply of /title
     * and the count of /bind calls are not shifted by other tests.
     */
    @BeforeEach
    void reset() {
        alipay.received.clear();
        alipay.replies.clear();
    }

    /** The form fields the stand-in received on the path, after checking their RSA2 signature. */
    private static Map<String, String> signedForm(String path) throws Exception {
        Map<String, String> form = alipay.form(path);
        // Rebuilds the signed text: fields sorted by name (form() returns a TreeMap), without sign
        // or empty values, joined as "key=value" with "&". For the invite request this begins
        // "app_id=A1&biz_content={"enterprise_name":"ACME"}".
        String content = form.entrySet().stream().filter(e -> !"sign".equals(e.getKey()) && !e.getValue().isEmpty())
                .map(e -> e.getKey() + "=" + e.getValue()).collect(Collectors.joining("&"));
        // SHA256WithRSA is the RSA2 scheme the connectors are expected to sign with.
        Signature verifier = Signature.getInstance("SHA256WithRSA");
        verifier.initVerify(keys.getPublic());
        verifier.update(content.getBytes(UTF_8));
        // The content is the failure message, so a mismatch shows exactly what was verified.
        assertTrue(verifier.verify(Base64.getDecoder().decode(form.get("sign"))), content);
        return form;
    }

    @Test
    void inviteLinkComesFromTheSignedRequest() throws Exception {
        // A success answer (code 10000) carrying the PC invite link.
        alipay.replies.put("/invite", "{\"alipay_commerce_ec_enterprise_registerinvite_create_response\":"
                + " {\"code\": \"10000\", \"pc_invite_url\": \"https://invite.example/pc\"}}");
        // Default values only; the dotted path biz_content.enterprise_name nests the name inside
        // the biz_content JSON.
        String entries = "[{\"id\": 1, \"jsonfield\": \"app_id\", \"defaultvalue\": \"A1\"},"
                + " {\"id\": 2, \"jsonfield\": \"biz_content.enterprise_name\", \"defaultvalue\": \"ACME\"}, " + signEntry + "]";
        String records = "{\"er_trip_fieldmapping\": [" + alipay.mapping("ALIQIYEMA", "ALIQYM_INVITE", "er_biz_info",
                PKG + "ALiQiYeMaRegisterinviteInvoke#getLoginUrl", "push", "/invite", entries) + "]}";

        // invoke returns a list whose first element holds the link under "data".
        List<?> results = (List<?>) SupplierStandIn.invoke(records, "ALIQYM_INVITE", "{}");

        assertEquals("https://invite.example/pc", ((Map<?, ?>) results.get(0)).get("data"));
        Map<String, String> form = signedForm("/invite");
        // biz_content is sent as compact JSON text inside the form field.
        assertEquals("{\"enterprise_name\":\"ACME\"}", form.get("biz_content"));
        assertEquals("A1", form.get("app_id"));
    }

    @Test
    void createdDepartmentIsMappedAndThenUpdated() throws Exception {
        alipay.replies.put("/dept/create", "{\"alipay_commerce_ec_department_create_response\":"
                + " {\"msg\": \"Success\", \"department_id\": \"DEP-1\"}}");
        alipay.replies.put("/dept/update", "{\"alipay_commerce_ec_department_info_modify_response\": {\"msg\": \"Success\"}}");
        // The billfield org of the bos_org_structure record becomes department_code. Both the
        // create and update mappings use these entries.
        String entries = "[{\"id\": 1, \"billfield\": \"org\", \"jsonfield\": \"biz_content.department_code\"},"
                + " {\"id\": 2, \"jsonfield\": \"biz_content.department_name\", \"defaultvalue\": \"Sales\"}, " + signEntry + "]";
        // The create and update mappings share one records set, with a single structure row for
        // org 300.
        String records = "{\"er_trip_fieldmapping\": [" + alipay.mapping("ALIQIYEMA", "ALIQYM_ORG_NEW", "bos_org_structure",
                PKG + "ALiQiYeMaSyncOrgCreateInvoke#execute", "push", "/dept/create", entries) + ", "
                + alipay.mapping("ALIQIYEMA", "ALIQYM_SyncOrg_Update", "bos_org_structure",
                PKG + "ALiQiYeMaSyncOrgUpdateInvoke#execute", "push", "/dept/update", entries) + "],"
                + " \"bos_org_structure\": [{\"id\": 1, \"org\": {\"id\": 300}, \"level\": 1, \"parent\": 0}]}";

        // isScheduledTask false: a manual run.
        SupplierStandIn.invoke(records, "ALIQYM_ORG_NEW", "{\"isScheduledTask\": false}");

        // Org 300 is sent as the department code.
        assertEquals(300L, JSON.parseObject(signedForm("/dept/create").get("biz_content")).getLongValue("department_code"));
        // The created department is recorded as inner org 300 mapped to the supplier's DEP-1 under
        // ALIQIYEMA.
        DynamicObject mapped = MemoryStore.records("er_tripsync_datamapping").get(0);
        assertEquals(300L, mapped.getLong("innerdataid"));
        assertEquals("DEP-1", mapped.getString("outdatanumber"));
        assertEquals("ALIQIYEMA", mapped.getString("server"));
        // The same run then sends the update request for org 300.
        assertTrue(signedForm("/dept/update").get("biz_content").contains("300"));
    }

    /** Also from its caller reqPush, whose biz_content.approval_status in the params is a value for the request, no filter of the bill. */
    @Test
    void institutionAndItsStandardAreMapped() throws Exception {
        // The answer gives the institution id and one standard id, and each is expected to get its
        // own mapping record.
        alipay.replies.put("/institution", "{\"alipay_ebpp_invoice_institution_create_response\": {\"msg\": \"Success\","
                + " \"institution_id\": \"INS-1\", \"standard_id_info_list\": [{\"standard_id\": \"STD-1\"}]}}");
        String entries = "[{\"id\": 1, \"billfield\": \"billno\", \"jsonfield\": \"biz_content.outer_source_id\"}, " + signEntry + "]";
        // The replace adds synctype "1" after the string-valued "enable": "1" that mapping()
        // writes once. The server's boolean enable is left untouched.
        String records = "{\"er_trip_fieldmapping\": [" + alipay.mapping("ALIQIYEMA", "ALIQYM_APPLY", "er_tripreqbill",
                PKG + "ALiQiYeMaSyncApplyInvoke#execute", "push", "/institution", entries)
                .replace("\"enable\": \"1\"", "\"enable\": \"1\", \"synctype\": \"1\"") + "],"
                + " \"er_tripreqbill\": [{\"id\": 9, \"billno\": \"SQ-9\"}, {\"id\": 10, \"billno\": \"SQ-10\"}]}";

        // params id 9 picks bill SQ-9, not SQ-10.
        SupplierStandIn.invoke(records, "ALIQYM_APPLY", "{\"id\": 9}");

        assertEquals("{\"outer_source_id\":\"SQ-9\"}", signedForm("/institution").get("biz_content"));
        Map<String, String> outByType = MemoryStore.records("er_tripsync_datamapping").stream()
                .filter(m -> m.getLong("innerdataid") == 9L)
                .collect(Collectors.toMap(m -> m.getString("datatype"), m -> m.getString("outdatanumber")));
        // Bill 9 gets two mappings: er_tripreqbill to INS-1 and er_tripreqbill_rule to STD-1.
        assertEquals(Map.of("er_tripreqbill", "INS-1", "er_tripreqbill_rule", "STD-1"), outByType);

        // reqPush is called with billno SQ-10, id "10", supplier ALIQIYEMA and "1", and it must
        // reach the same institution mapping.
        HostRunner.run(TripCommonUtil.class.getName(), JSON.parseObject("{\"context\": {\"user\": {\"id\": 7}}, \"records\": " + records + "}"),
                JSON.parseObject("{\"method\": \"reqPush\", \"args\": [\"SQ-10\", \"10\", \"ALIQIYEMA\", \"1\"]}"));
        // received keeps only the last body per path, so this reads the request sent by reqPush.
        assertEquals("{\"outer_source_id\":\"SQ-10\"}", signedForm("/institution").get("biz_content"));
    }

    /** Apply, from the trip request consumer: an unaudited request's modification sends the params' approval_status CANCELLED. */
    @Test
    void unauditedInstitutionIsSentCancelled() throws Exception {
        alipay.replies.put("/modify", "{\"alipay_ebpp_invoice_institution_modify_response\": {\"msg\": \"Success\"}}");
        // Entry 2 has no billfield and no default, so approval_status can only come from the
        // params the consumer builds.
        String entries = "[{\"id\": 1, \"billfield\": \"billno\", \"jsonfield\": \"biz_content.outer_source_id\"},"
                + " {\"id\": 2, \"jsonfield\": \"biz_content.approval_status\"}, " + signEntry + "]";
        // synctype "2" here; er_biz_info sets syncapplybilltype 1 for the supplier.
        String records = "{\"er_trip_fieldmapping\": [" + alipay.mapping("ALIQIYEMA", "ALIQYM_APPLY_MODIFY", "er_tripreqbill",
                PKG + "ALiQiYeMaSyncApplyInvoke#execute", "push", "/modify", entries)
                .replace("\"enable\": \"1\"", "\"enable\": \"1\", \"synctype\": \"2\"") + "],"
                + " \"er_biz_info\": [{\"id\": 5, \"number\": \"ALIQIYEMA\", \"enable\": \"1\", \"syncapplybilltype\": 1}],"
                + " \"er_tripreqbill\": [{\"id\": 9000000009, \"billno\": \"SQ-9\", \"applier\": {\"id\": 7}}]}";

        // The consumer receives an unaudit message for bill 9000000009 and runs the sync itself;
        // the test does not call invoke.
        HostRunner.run("kd.fi.er.business.trip.mq.consumer.SyncReqBillToTripConsumer", JSON.parseObject("{\"context\": {\"user\": {\"id\": 7}},"
                + " \"records\": " + records + "}"), JSON.parseObject("{\"message\": {\"billType\": \"er_tripreqbill\", \"billId\": 9000000009,"
                + " \"operationType\": \"unaudit\", \"approveType\": \"alreadyApproved\", \"syncStatus\": \"2\"}, \"messageId\": \"m1\"}"));

        // The request is sent with approval_status CANCELLED.
        assertEquals("CANCELLED", JSON.parseObject(signedForm("/modify").get("biz_content")).getString("approval_status"));
    }

    /** Employees: created employees are mapped to the supplier's ids, then sent again as modifications. */
    @Test
    void createdEmployeesAreMappedAndThenModified() throws Exception {
        alipay.replies.put("/user/create", "{\"alipay_commerce_ec_employee_batchcreate_response\": {\"msg\": \"Success\","
                + " \"employee_add_success_list\": [{\"employee_no\": \"U1\", \"employee_id\": \"EMP-1\"}]}}");
        alipay.replies.put("/user/update", "{\"alipay_commerce_ec_employee_info_modify_response\": {\"msg\": \"Success\","
                + " \"employee_id\": \"EMP-1\"}}");
        // The create request nests employee_no in employee_list at index 0, while the update
        // request sends it flat.
        String createEntries = "[{\"id\": 1, \"billfield\": \"number\", \"jsonfield\": \"biz_content.employee_list.[0].employee_no\"}, "
                + signEntry + "]";
        String updateEntries = "[{\"id\": 1, \"billfield\": \"number\", \"jsonfield\": \"biz_content.employee_no\"}, " + signEntry + "]";
        String records = "{\"er_trip_fieldmapping\": [" + alipay.mapping("ALIQIYEMA", "ALIQYM_USER_NEW", "bos_user",
                PKG + "ALiQiYeMaSyncUserCreateInvoke#execute", "push", "/user/create", createEntries) + ", "
                + alipay.mapping("ALIQIYEMA", "ALIQYM_SyncUser_Update", "bos_user", PKG + "ALiQiYeMaSyncUserUpdateInvoke#execute",
                "push", "/user/update", updateEntries) + "],"
                + " \"bos_user\": [{\"id\": 11, \"number\": \"U1\"}]}";

        // Only the create mapping is run; the update request is still expected to follow.
        SupplierStandIn.invoke(records, "ALIQYM_USER_NEW", "{}");

        assertEquals("{\"employee_list\":[{\"employee_no\":\"U1\"}]}", signedForm("/user/create").get("biz_content"));
        assertEquals("{\"employee_no\":\"U1\"}", signedForm("/user/update").get("biz_content"));
        DynamicObject mapped = MemoryStore.records("er_tripsync_datamapping").get(0);
        // Exactly one mapping record, so the modification does not add a second one.
        assertEquals(1, MemoryStore.records("er_tripsync_datamapping").size());
        assertEquals(11L, mapped.getLong("innerdataid"));
        assertEquals("EMP-1", mapped.getString("outdatanumber"));
        // The mapping keeps user 11's number U1 alongside the supplier's EMP-1.
        assertEquals("U1", mapped.getString("number"));
    }

    /**
     * Invoice titles: each created enterprise title (two in one page) is mapped to the supplier's title id under its
     * own org and tax number, then only the users of those companies (41 under 40, 61 under 60, not 51 under 50) are bound.
     */
    @Test
    void createdEnterpriseTitleIsMapped() throws Exception {
        // The first /title request is answered with TT-1.
        alipay.replies.put("/title", "{\"alipay_ebpp_invoice_enterpriseexctrl_employertitle_create_response\":"
                + " {\"success\": \"true\", \"title_id\": \"TT-1\"}}");
        // The second /title request is answered with TT-6.
        alipay.replies.put("/title#2", "{\"alipay_ebpp_invoice_enterpriseexctrl_employertitle_create_response\":"
                + " {\"success\": \"true\", \"title_id\": \"TT-6\"}}");
        alipay.replies.put("/user/title", "{\"alipay_ebpp_invoice_employeetitle_bind_response\": {\"code\": \"10000\"}}");
        String entries = "[{\"id\": 1, \"billfield\": \"taxno\", \"jsonfield\": \"biz_content.tax_register_no\"},"
                + " {\"id\": 2, \"billfield\": \"name\", \"jsonfield\": \"biz_content.title_name\"}, " + signEntry + "]";
        // Bind entries read the data mapping's outdatanumber and number into list[0] as
        // employee_id and tax_register_no.
        String userEntries = "[{\"id\": 1, \"billfield\": \"outdatanumber\", \"jsonfield\": \"biz_content.list.[0].employee_id\"},"
                + " {\"id\": 2, \"billfield\": \"number\", \"jsonfield\": \"biz_content.list.[0].tax_register_no\"}, " + signEntry + "]";
        // User template: id, number suffix, entry id and the department the user belongs to.
        String user = "{\"id\": %d, \"number\": \"U%d\", \"enable\": \"1\", \"isforbidden\": \"0\", \"entryentity\": [{\"id\": %d, \"dpt\": {\"id\": %d}}]}";
        // Data-mapping template: id, datatype, inner id, supplier id and number.
        String mapping = "{\"id\": %d, \"server\": \"ALIQIYEMA\", \"datatype\": \"%s\", \"innerdataid\": %d, \"outdatanumber\": \"%s\", \"number\": \"%s\"}";
        // Orgs 40, 50 and 60 are accounting orgs with child orgs 41, 51 and 61. Users 11, 12 and
        // 13 sit in 41, 51 and 61. Titles exist for 40 and 60 only, while 50 already has mapping
        // TT-5.
        String records = "{\"er_trip_fieldmapping\": [" + alipay.mapping("ALIQIYEMA", "ALIQYM_SyncOrgTitle", "bos_org_title",
                PKG + "ALiQiYeMaSyncOrgTitleCreateInvoke#execute", "push", "/title", entries) + ", "
                + alipay.mapping("ALIQIYEMA", "ALIQYM_SyncUser_Title", "er_tripsync_datamapping",
                PKG + "ALiQiYeMaSyncUserTitleCreateInvoke#execute", "push", "/user/title", userEntries) + "],"
                + " \"bos_org_title\": [{\"id\": 40, \"taxno\": \"91310000X\", \"name\": \"ACME Ltd\"}, {\"id\": 60, \"taxno\": \"91330000Z\"}],"
                + " \"bos_org\": [{\"id\": 40, \"fisaccounting\": true, \"ftaxregnum\": \"91310000X\"}, {\"id\": 41, \"parent\": 40},"
                + " {\"id\": 50, \"fisaccounting\": true, \"ftaxregnum\": \"91320000Y\"}, {\"id\": 51, \"parent\": 50},"
                + " {\"id\": 60, \"fisaccounting\": true, \"ftaxregnum\": \"91330000Z\"}, {\"id\": 61, \"parent\": 60}],"
                + " \"bos_user\": [" + String.format(user, 11, 1, 1, 41) + ", " + String.format(user, 12, 2, 2, 51) + ", "
                + String.format(user, 13, 3, 3, 61) + "],"
                + " \"er_tripsync_datamapping\": [" + String.format(mapping, 1, "bos_user", 11, "EMP-1", "U1") + ", "
                + String.format(mapping, 2, "bos_user", 12, "EMP-2", "U2") + ", " + String.format(mapping, 4, "bos_user", 13, "EMP-3", "U3") + ", "
                + String.format(mapping, 3, "bos_org_title", 50, "TT-5", "91320000Y") + "]}";

        SupplierStandIn.invoke(records, "ALIQYM_SyncOrgTitle", "{}");

        Map<Long, String> titles = MemoryStore.records("er_tripsync_datamapping").stream()
                .filter(m -> "bos_org_title".equals(m.getString("datatype")))
                .collect(Collectors.toMap(m -> m.getLong("innerdataid"), m -> m.getString("outdatanumber") + " " + m.getString("number")));
        // 40 gets TT-1 and 60 gets TT-6, each with its tax number, while 50 keeps its existing
        // TT-5.
        assertEquals(Map.of(40L, "TT-1 91310000X", 50L, "TT-5 91320000Y", 60L, "TT-6 91330000Z"), titles);
        String bound = signedForm("/user/title").get("biz_content");
        // A single bind request carries EMP-1 and EMP-3. EMP-2 belongs to user 12 under org 51,
        // whose parent's title was not created in this run, and it is left out.
        assertTrue(bound.contains("{\"employee_id\":\"EMP-1\",\"tax_register_no\":\"91310000X\"}")
                && bound.contains("{\"employee_id\":\"EMP-3\",\"tax_register_no\":\"91330000Z\"}") && !bound.contains("EMP-2"), bound);
    }

    /** Employee titles: without a "[0]" field each user's title link is its own request, with its own log. */
    @Test
    void eachEmployeeTitleLinkIsItsOwnRequest() throws Exception {
        alipay.replies.put("/bind", "{\"alipay_ebpp_invoice_employeetitle_bind_response\": {\"code\": \"10000\"}}");
        // employee_id has no "[0]" in its path, so each user gets its own request.
        String entries = "[{\"id\": 1, \"billfield\": \"outdatanumber\", \"jsonfield\": \"biz_content.employee_id\"}, " + signEntry + "]";
        // Both users sit in department 40, the one accounting org.
        String user = "{\"id\": %d, \"number\": \"U%d\", \"enable\": \"1\", \"isforbidden\": \"0\", \"entryentity\": [{\"id\": %d, \"dpt\": {\"id\": 40}}]}";
        String mapping = "{\"id\": %d, \"server\": \"ALIQIYEMA\", \"datatype\": \"bos_user\", \"innerdataid\": %d, \"outdatanumber\": \"E-U%d\"}";
        String records = "{\"er_trip_fieldmapping\": [" + alipay.mapping("ALIQIYEMA", "ALIQYM_SyncUser_Title", "er_tripsync_datamapping",
                PKG + "ALiQiYeMaSyncUserTitleCreateInvoke#execute", "push", "/bind", entries) + "],"
                + " \"bos_org\": [{\"id\": 40, \"fisaccounting\": true, \"ftaxregnum\": \"91310000X\"}],"
                + " \"bos_user\": [" + String.format(user, 11, 1, 1) + ", " + String.format(user, 12, 2, 2) + "],"
                + " \"er_tripsync_datamapping\": [" + String.format(mapping, 1, 11, 1) + ", " + String.format(mapping, 2, 12, 2) + "]}";

        // One run of the bind mapping for both users.
        SupplierStandIn.invoke(records, "ALIQYM_SyncUser_Title", "{}");

        // calls hold the raw form-encoded bodies, so they are decoded before the ids are searched.
        List<String> sent = alipay.calls.stream().filter(c -> c.startsWith("/bind ")).map(c -> URLDecoder.decode(c, UTF_8))
                .collect(Collectors.toList());
        assertEquals(2, sent.size());
        assertTrue(sent.stream().anyMatch(c -> c.contains("E-U1")) && sent.stream().anyMatch(c -> c.contains("E-U2")), sent.toString());
        // One er_tripsynclog record per request, which makes two.
        assertEquals(2, MemoryStore.records("er_tripsynclog").size());
    }
}
