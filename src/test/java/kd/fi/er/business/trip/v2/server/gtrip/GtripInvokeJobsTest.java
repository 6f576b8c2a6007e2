/*
 * Runs Gaode invoke jobs against a SupplierStandIn whose replies and captures are emptied before
 * each test. Push jobs send form bodies whose signature signedForm recomputes and checks before
 * returning the parsed form. Pull jobs build the query from query-type entries and store each
 * reply element into the entity, matching existing rows by the iskey field. The invoice pulls also
 * fetch each file from the supplier address in downloadurl into the attachment service and write
 * the internal addresses back to the invoice row.
 */
package kd.fi.er.business.trip.v2.server.gtrip;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.host.MemoryStore;
import kd.fi.er.business.trip.v2.server.SupplierStandIn;

/** Gaode user sync, travel request push with id mapping, order, regulation and reconciliation-bill pulls. */
class GtripInvokeJobsTest {

    private static final String PKG = "kd.fi.er.business.trip.v2.server.gtrip.";
    /**
     * Entry id 9 is appended to each test's entries so every pushed form carries a sign to check.
     */
    private static final String SIGN = "{\"id\": 9, \"jsonfield\": \"sign\", \"defaultvalue\": \"KEY\"}";
    private static SupplierStandIn gaode;

    @BeforeAll
    static void start() throws Exception {
        gaode = new SupplierStandIn();
    }

    @AfterAll
    static void stop() {
        gaode.close();
    }

    @BeforeEach
    void reset() {
        gaode.received.clear();
        gaode.replies.clear();
    }

    /** The form the stand-in received, after checking its Gaode signature (sorted pairs, then key=KEY, upper MD5). */
    private static Map<String, String> signedForm(String path) throws Exception {
        // The captured body is parsed into its form pairs, read here in the map's iteration order.
        Map<String, String> form = gaode.form(path);
        StringBuilder content = new StringBuilder();
        form.forEach((k, v) -> {
            // sign itself and empty values are left out of the signed content.
            if (!"sign".equals(k) && !v.isEmpty()) {
                content.append(k).append('=').append(v).append('&');
            }
        });
        // A form of only applyId=SQ-9 gives md5 of "applyId=SQ-9&key=KEY", upper-cased, as the
        // expected sign.
        assertEquals(SupplierStandIn.md5(content + "key=KEY").toUpperCase(), form.get("sign"));
        return form;
    }

    /** Gaode's success (result true, code 1) is logged as one, so the mapping's last sync time moves. */
    @Test
    void usersAreSignedAndPushed() throws Exception {
        gaode.replies.put("/user/sync", "{\"result\": true, \"code\": 1, \"message\": \"ok\"}");
        // userList.[0] is a template: each bos_user record adds one element.
        String entries = "[{\"id\": 1, \"billfield\": \"number\", \"jsonfield\": \"userList.[0].employeeId\"}, " + SIGN + "]";
        String records = "{\"er_trip_fieldmapping\": [" + gaode.mapping("GAODE", "G_USER_T", "bos_user",
                PKG + "GtripSyncUserInvoke#execute", "push", "/user/sync", entries) + "],"
                + " \"bos_user\": [{\"id\": 11, \"number\": \"U1\"}, {\"id\": 12, \"number\": \"U2\"}]}";

        SupplierStandIn.invoke(records, "G_USER_T", "{}");

        // Two users give a two-element list, sent as JSON text in the userList form field.
        assertEquals("[{\"employeeId\":\"U1\"},{\"employeeId\":\"U2\"}]", signedForm("/user/sync").get("userList"));
        assertEquals("A", MemoryStore.records("er_tripsynclog").get(0).getString("status"));
        // lastsynctime is set on the mapping only after a success is logged.
        assertNotNull(MemoryStore.records("er_trip_fieldmapping").get(0).getDate("lastsynctime"));
    }

    @Test
    void pushedRequestIsMappedToTheSupplierRecord() throws Exception {
        // The reply's data text 7700 becomes the long outdataid of the mapping row.
        gaode.replies.put("/apply", "{\"result\": true, \"data\": \"7700\"}");
        String entries = "[{\"id\": 1, \"billfield\": \"billno\", \"jsonfield\": \"applyId\"}, " + SIGN + "]";
        String records = "{\"er_trip_fieldmapping\": [" + gaode.mapping("GAODE", "G_REQ_T", "er_tripreqbill",
                PKG + "GtripSyncReqInvoke#execute", "push", "/apply", entries) + "],"
                + " \"er_tripreqbill\": [{\"id\": 9, \"billno\": \"SQ-9\"}]}";

        // The parameters name the bill that was pushed, and they are what the mapping row is keyed
        // on.
        SupplierStandIn.invoke(records, "G_REQ_T", "{\"id\": 9, \"billno\": \"SQ-9\", \"status\": \"1\"}");

        assertEquals("SQ-9", signedForm("/apply").get("applyId"));
        DynamicObject mapped = MemoryStore.records("er_tripsync_datamapping").get(0);
        assertEquals(9L, mapped.getLong("innerdataid"));
        assertEquals(7700L, mapped.getLong("outdataid"));
        assertEquals("SQ-9", mapped.getString("number"));
    }

    @Test
    void orderPullAsksForTheOrderAndReadsItsTextFields() throws Exception {
        // applyRecord holds JSON as text; the remark path reads applyId out of it.
        gaode.replies.put("/orders", "{\"result\": true, \"orders\": [{\"amapOrderId\": \"A-1\","
                + " \"applyRecord\": \"{\\\"applyId\\\": \\\"SQ-9\\\"}\"}]}");
        String entries = "[{\"id\": 1, \"maptype\": \"query\", \"jsonfield\": \"startTime\", \"defaultvalue\": \"2024-05-01\"},"
                + " {\"id\": 2, \"maptype\": \"query\", \"jsonfield\": \"sign\", \"defaultvalue\": \"KEY\"},"
                + " {\"id\": 3, \"billfield\": \"ordernum\", \"jsonfield\": \"orders.[0].amapOrderId\", \"iskey\": true},"
                + " {\"id\": 4, \"billfield\": \"remark\", \"jsonfield\": \"orders.[0].applyRecord.applyId\"}]";
        String records = "{\"er_trip_fieldmapping\": [" + gaode.mapping("GAODE", "G_ORDER_T", "er_vehiclebill",
                PKG + "GtripSyncOrderInvoke#execute", "pull", "/orders", entries) + "]}";

        SupplierStandIn.invoke(records, "G_ORDER_T", "{\"ordernum\": \"A-1\"}");

        Map<String, String> form = signedForm("/orders");
        assertEquals("A-1", form.get("amapOrderId"));
        // Asking for one order by amapOrderId sends that key instead of the startTime default.
        assertEquals(null, form.get("startTime"));
        DynamicObject order = MemoryStore.records("er_vehiclebill").get(0);
        assertEquals("A-1", order.getString("ordernum"));
        // The value read from inside the applyRecord text lands in remark.
        assertEquals("SQ-9", order.getString("remark"));
    }

    @Test
    void regulationPullIsSignedAndStored() throws Exception {
        gaode.replies.put("/regulation", "{\"result\": true, \"data\": [{\"regulationId\": \"R-1\", \"name\": \"Standard\"}]}");
        String entries = "[{\"id\": 1, \"maptype\": \"query\", \"jsonfield\": \"enterpriseId\", \"defaultvalue\": \"ENT\"},"
                + " {\"id\": 2, \"maptype\": \"query\", \"jsonfield\": \"sign\", \"defaultvalue\": \"KEY\"},"
                + " {\"id\": 3, \"billfield\": \"number\", \"jsonfield\": \"data.[0].regulationId\", \"iskey\": true},"
                + " {\"id\": 4, \"billfield\": \"name\", \"jsonfield\": \"data.[0].name\"}]";
        String records = "{\"er_trip_fieldmapping\": [" + gaode.mapping("GAODE", "G_REGULATION_T", "er_tripstandard",
                PKG + "GtripSyncRegulationInvoke#execute", "pull", "/regulation", entries) + "]}";

        SupplierStandIn.invoke(records, "G_REGULATION_T", "{}");

        // The enterpriseId default is sent in the signed form.
        assertEquals("ENT", signedForm("/regulation").get("enterpriseId"));
        DynamicObject regulation = MemoryStore.records("er_tripstandard").get(0);
        assertEquals("R-1", regulation.getString("number"));
        assertEquals("Standard", regulation.getString("name"));
    }

    /** A pulled reconciliation bill is stored and its invoices get internal download addresses. */
    @Test
    void reconciliationBillGetsInternalInvoiceLinks() throws Exception {
        // The bill's amount 88 updates the existing bill GB-1 found by the billnum key.
        gaode.replies.put("/bills", "{\"result\": true, \"data\": [{\"billNo\": \"GB-1\", \"amount\": 88}]}");
        // The invoice file the job downloads from the supplier address.
        gaode.replies.put("/a.pdf", "%PDF-A");
        String entries = "[{\"id\": 1, \"maptype\": \"query\", \"jsonfield\": \"month\", \"defaultvalue\": \"2024-05\"},"
                + " {\"id\": 2, \"maptype\": \"query\", \"jsonfield\": \"sign\", \"defaultvalue\": \"KEY\"},"
                + " {\"id\": 3, \"billfield\": \"billnum\", \"jsonfield\": \"data.[0].billNo\", \"iskey\": true},"
                + " {\"id\": 4, \"billfield\": \"settlementamount\", \"jsonfield\": \"data.[0].amount\"}]";
        // Bill 50 already holds an invoice row whose downloadurl points at the SupplierStandIn
        // base address.
        String records = "{\"er_trip_fieldmapping\": [" + gaode.mapping("GAODE", "G_INVOICE_T", "er_checkingbill",
                PKG + "checkinvoice.GtripSyncInvoiceInvoke#execute", "pull", "/bills", entries) + "],"
                + " \"er_checkingbill\": [{\"id\": 50, \"billnum\": \"GB-1\", \"invoiceentry\": [{\"id\": 1,"
                + " \"invoiceno\": \"N1\", \"invoicetype\": \"1\", \"downloadurl\": \"" + gaode.base() + "/a.pdf\"}]}]}";

        SupplierStandIn.invoke(records, "G_INVOICE_T", "{}");

        assertEquals("2024-05", signedForm("/bills").get("month"));
        DynamicObject bill = MemoryStore.find("er_checkingbill", 50L);
        // The existing record 50 is updated in place rather than a new bill being added.
        assertEquals(88, bill.getBigDecimal("settlementamount").intValue());
        String inner = bill.getDynamicObjectCollection("invoiceentry").get(0).getString("innerdownloadurl");
        // The internal address points at the attachment download path under the supplier's invoice
        // folder.
        assertTrue(inner.contains("/attachment/download.do?path=er%2Ftripinvoice%2FGAODE%2F"), inner);
        // Reading the internal address back returns the same bytes the supplier served.
        assertEquals("%PDF-A", new String(FileServiceFactory.getAttachmentFileService().getInputStream(inner).readAllBytes(), UTF_8));
    }

    /** An invoice row with two links gets one internal link for each. */
    @Test
    void eachInvoiceLinkGetsItsOwnInternalLink() throws Exception {
        gaode.replies.put("/bills", "{\"result\": true, \"data\": [{\"billNo\": \"GB-2\"}]}");
        for (int i = 1; i <= 2; i++) {
            gaode.replies.put("/b" + i + ".pdf", "%PDF-" + i);
        }
        String entries = "[{\"id\": 1, \"maptype\": \"query\", \"jsonfield\": \"sign\", \"defaultvalue\": \"KEY\"},"
                + " {\"id\": 2, \"billfield\": \"billnum\", \"jsonfield\": \"data.[0].billNo\", \"iskey\": true}]";
        String records = "{\"er_trip_fieldmapping\": [" + gaode.mapping("GAODE", "G_INVOICE_T", "er_checkingbill",
                PKG + "checkinvoice.GtripSyncInvoiceInvoke#execute", "pull", "/bills", entries) + "],"
                + " \"er_checkingbill\": [{\"id\": 51, \"billnum\": \"GB-2\", \"invoiceentry\": [{\"id\": 1, \"invoiceno\": \"N2\","
                + " \"invoicetype\": \"1\", \"downloadurl\": \"" + gaode.base() + "/b1.pdf," + gaode.base() + "/b2.pdf\"}]}]}";

        SupplierStandIn.invoke(records, "G_INVOICE_T", "{}");

        // The internal addresses come back comma-joined in the same order as the supplier
        // addresses.
        String[] inner = MemoryStore.find("er_checkingbill", 51L).getDynamicObjectCollection("invoiceentry").get(0)
                .getString("innerdownloadurl").split(",");
        assertEquals(2, inner.length);
        for (int i = 0; i < 2; i++) {
            // Each internal address holds its own file's content, so the first maps to b1 and the
            // second to b2.
            assertEquals("%PDF-" + (i + 1), new String(FileServiceFactory.getAttachmentFileService().getInputStream(inner[i]).readAllBytes(), UTF_8));
        }
    }
}
