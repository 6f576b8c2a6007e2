/*
 * Runs the supplier's department push, order pull and statement-bill pull against one shared
 * SupplierStandIn, checking each request's sign and what lands in MemoryStore. Every reply has
 * code 200. In the statement-bill test one invoke feeds another: the bill number in the /bills
 * answer becomes the query of the mapping for the formid that answer names. The rows then land in
 * that form's entity, not in the bill mapping's own entity.
 */
package kd.fi.er.business.trip.v2.server.qtrip;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.MemoryStore;
import kd.fi.er.business.trip.v2.server.SupplierStandIn;

/** Qicheng department push, order pull and statement-bill pull handing each bill to its checking pull. */
class QTripInvokeJobsTest {

    /**
     * Prefix joined with "Class#method" to name each mapping's invoke method.
     */
    private static final String PKG = "kd.fi.er.business.trip.v2.server.qtrip.";
    /**
     * A query entry whose default KEY is the signing secret; signedForm below appends the same KEY
     * when it recomputes the sign.
     */
    private static final String SIGN = "{\"id\": 9, \"maptype\": \"query\", \"jsonfield\": \"sign\", \"defaultvalue\": \"KEY\"}";
    private static SupplierStandIn qicheng;

    @BeforeAll
    static void start() throws Exception {
        qicheng = new SupplierStandIn();
        qicheng.replies.put("/dept", "{\"code\": \"200\"}");
        qicheng.replies.put("/orders", "{\"code\": \"200\", \"list\": [{\"orderNo\": \"QO-1\", \"price\": 660}]}");
        // The answer names a bill QB-1 of form er_planecheckingbill; the statement-bill test
        // relies on that formid to pick the checking mapping.
        qicheng.replies.put("/bills", "{\"code\": \"200\", \"tripSync\": {\"data\": [{\"formid\": \"er_planecheckingbill\","
                + " \"billnum\": \"QB-1\"}]}}");
        // The checking answer lists order QO-1 at 660; the statement-bill test expects this as the
        // stored row.
        qicheng.replies.put("/checking", "{\"code\": \"200\", \"list\": [{\"orderNo\": \"QO-1\", \"price\": 660}]}");
    }

    @AfterAll
    static void stop() {
        qicheng.close();
    }

    /** The form the stand-in received, after checking its Qicheng signature (sorted pairs, then the key, upper MD5). */
    private static Map<String, String> signedForm(String path) throws Exception {
        Map<String, String> form = qicheng.form(path);
        StringBuilder content = new StringBuilder();
        // The digest follows the map's iteration order, so the assertion holds only if the form
        // comes back in the order the signer used.
        form.forEach((k, v) -> {
            // The sign field itself and any empty value are left out. Each kept pair ends with
            // "&", so the key follows directly: a form {depts=X, sign=S} is checked against the
            // upper-case MD5 of "depts=X&KEY".
            if (!"sign".equals(k) && !v.isEmpty()) {
                content.append(k).append('=').append(v).append('&');
            }
        });
        assertEquals(SupplierStandIn.md5(content + "KEY").toUpperCase(), form.get("sign"));
        return form;
    }

    @Test
    void departmentsArePushedParentsFirst() throws Exception {
        // Here the sign entry carries no query maptype, yet the form is still checked for a valid
        // sign.
        String entries = "[{\"id\": 1, \"billfield\": \"number\", \"jsonfield\": \"depts.[0].code\"},"
                + " {\"id\": 2, \"jsonfield\": \"sign\", \"defaultvalue\": \"KEY\"}]";
        // The child D2 (level 2) is listed before ROOT (level 1); the assertion below expects ROOT
        // first.
        String records = "{\"er_trip_fieldmapping\": [" + qicheng.mapping("QICHENG", "Q_DEPT_T", "bos_org",
                PKG + "QTripSyncOrgInvoke#execute", "push", "/dept", entries) + "],"
                + " \"bos_org\": [{\"id\": 3, \"number\": \"D2\", \"level\": 2, \"parent\": 1},"
                + " {\"id\": 1, \"number\": \"ROOT\", \"level\": 1, \"parent\": 0}]}";

        SupplierStandIn.invoke(records, "Q_DEPT_T", "{}");

        // depts travels as one form field whose value is a JSON array string.
        assertEquals("[{\"code\":\"ROOT\"},{\"code\":\"D2\"}]", signedForm("/dept").get("depts"));
    }

    @Test
    void orderPullIsSignedAndStored() throws Exception {
        // The query entry takes the ordernum parameter and sends it as orderNo. The last two
        // entries read the first list element of the answer into the bill.
        String entries = "[{\"id\": 1, \"maptype\": \"query\", \"billfield\": \"ordernum\", \"jsonfield\": \"orderNo\"}, " + SIGN + ","
                + " {\"id\": 2, \"billfield\": \"ordernum\", \"jsonfield\": \"list.[0].orderNo\", \"iskey\": true},"
                + " {\"id\": 3, \"billfield\": \"totalamount\", \"jsonfield\": \"list.[0].price\"}]";
        String records = "{\"er_trip_fieldmapping\": [" + qicheng.mapping("QICHENG", "Q_ORDER_T", "er_planebill",
                PKG + "QTripSyncOrderInvoke#execute", "pull", "/orders", entries) + "]}";

        SupplierStandIn.invoke(records, "Q_ORDER_T", "{\"ordernum\": \"QO-1\"}");

        assertEquals("QO-1", signedForm("/orders").get("orderNo"));
        DynamicObject order = MemoryStore.records("er_planebill").get(0);
        assertEquals("QO-1", order.getString("ordernum"));
        // Price 660 becomes totalamount.
        assertEquals(660, order.getBigDecimal("totalamount").intValue());
    }

    @Test
    void announcedStatementBillIsPulledByTheMappingOfItsForm() throws Exception {
        String billEntries = "[" + SIGN + ", {\"id\": 1, \"billfield\": \"billnum\", \"jsonfield\": \"tripSync.data.[0].billnum\"}]";
        // The checking pull gets billNum from the checkingbillnum value it is handed, and keys its
        // rows by orderNo.
        String checkingEntries = "[{\"id\": 1, \"maptype\": \"query\", \"billfield\": \"checkingbillnum\", \"jsonfield\": \"billNum\"}, "
                + SIGN + ", {\"id\": 2, \"billfield\": \"ordernum\", \"jsonfield\": \"list.[0].orderNo\", \"iskey\": true}]";
        // Two mappings: the bill pull on er_checkingbill, and the checking pull on
        // er_planecheckingbill, the same form the /bills answer names.
        String records = "{\"er_trip_fieldmapping\": [" + qicheng.mapping("QICHENG", "Q_BILL_T", "er_checkingbill",
                PKG + "QTripSyncCheckingBillInvoke#execute", "pull", "/bills", billEntries) + ", "
                + qicheng.mapping("QICHENG", "Q_CHECK_T", "er_planecheckingbill", PKG + "QTripSyncCheckingInvoke#execute",
                "pull", "/checking", checkingEntries) + "]}";

        // Only the bill function is invoked; reaching /checking depends on the bill pull handing
        // QB-1 on.
        SupplierStandIn.invoke(records, "Q_BILL_T", "{}");

        // Called only for its sign assertion.
        signedForm("/bills");
        assertEquals("QB-1", signedForm("/checking").get("billNum"));
        DynamicObject row = MemoryStore.records("er_planecheckingbill").get(0);
        assertEquals("QO-1", row.getString("ordernum"));
        // The /checking answer holds no bill number, so checkingbillnum QB-1 comes from the value
        // the bill pull passed in.
        assertEquals("QB-1", row.getString("checkingbillnum"));
        // The statement bill itself is not stored under the bill mapping's entity.
        assertEquals(0, MemoryStore.records("er_checkingbill").size());
    }
}
