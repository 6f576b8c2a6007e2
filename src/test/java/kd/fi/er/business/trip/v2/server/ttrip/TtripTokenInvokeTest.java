/*
 * Checks the token invoke and a request push that sends its token; each test opens its own
 * SupplierStandIn in try-with-resources. The token helper runs the T_TOKEN function and reads the
 * token out of the first result. The first test shows a second call is answered without a new
 * request. The second shows the push fetching a token for the supplier's own appkey and sending it
 * with every traveller and every trip row.
 */
package kd.fi.er.business.trip.v2.server.ttrip;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.Test;

import kd.bos.host.MemoryStore;
import kd.fi.er.business.trip.v2.server.SupplierStandIn;

/** The T-trip token is fetched once and then served from the cache kept per appkey; a request push sends it. */
class TtripTokenInvokeTest {

    private static Object token(String records) throws Exception {
        // The invoke returns a list of maps; the first map's data is itself a list whose first
        // element holds the supplier's answer.
        List<?> data = (List<?>) ((Map<?, ?>) ((List<?>) SupplierStandIn.invoke(records, "T_TOKEN", "{}")).get(0)).get("data");
        // Converting to a JSON string and back lets the element be read as a JSONObject, whatever
        // type it came as.
        return JSON.parseObject(JSON.toJSONString(data.get(0))).getJSONObject("data").getString("token");
    }

    @Test
    void tokenIsCachedForItsLifetime() throws Exception {
        try (SupplierStandIn ttrip = new SupplierStandIn()) {
            // expires_in is a string of seconds, 3600 here.
            ttrip.replies.put("/token", "{\"code\": 0, \"data\": {\"token\": \"tk-1\", \"expires_in\": \"3600\"}}");
            String entries = "[{\"id\": 1, \"billfield\": \"appkey\", \"jsonfield\": \"appKey\"}]";
            String records = "{\"er_trip_fieldmapping\": [" + ttrip.mapping("CHAILVYIHAO", "T_TOKEN", "er_biz_info",
                    "kd.fi.er.business.trip.v2.server.ttrip.TtripTokenInvoke#execute", "push", "/token", entries) + "],"
                    + " \"er_biz_info\": [{\"id\": 5, \"number\": \"CHAILVYIHAO\", \"appkey\": \"ttrip-app\", \"enable\": \"1\"}]}";

            assertEquals("tk-1", token(records));
            // remove empties received, so the emptiness asserted after the second call proves that
            // call sent nothing.
            assertEquals("ttrip-app", JSON.parseObject(ttrip.received.remove("/token")).getString("appKey"));
            assertEquals("tk-1", token(records));
            assertTrue(ttrip.received.isEmpty());
        }
    }

    /** The request carries the token of the supplier's own record, every traveller and each trip row's destination. */
    @Test
    void requestPushSendsTheTokenTravellersAndEveryTrip() throws Exception {
        try (SupplierStandIn ttrip = new SupplierStandIn()) {
            // This answer uses errcode and access_token, a different shape from the first test,
            // and its appkey ttrip-req differs from ttrip-app, so a token cached by the first test
            // cannot answer this one.
            ttrip.replies.put("/token", "{\"errcode\": \"0\", \"data\": {\"access_token\": \"tk-7\", \"expires_in\": \"3600\"}}");
            ttrip.replies.put("/apply", "{\"errcode\": \"0\"}");
            String plugin = "kd.fi.er.business.trip.v2.plugin.ttrip.TtripPlugin#";
            // The token, the traveller list and each trip's destination are all filled by plugins.
            String entries = "[{\"id\": 1, \"billfield\": \"billno\", \"jsonfield\": \"applyNo\"},"
                    + " {\"id\": 2, \"jsonfield\": \"token\", \"plugin\": \"" + plugin + "getCacheToken\"},"
                    + " {\"id\": 3, \"billfield\": \"tripentry.traveler\", \"jsonfield\": \"staffList\", \"plugin\": \"" + plugin + "getStaffList\"},"
                    + " {\"id\": 4, \"billfield\": \"tripentry.to.name\", \"jsonfield\": \"trips.[0].toCity\", \"plugin\": \"" + plugin + "getToCity\"}]";
            // Two trip rows with one traveller each, so the assertions below need both rows to be
            // read.
            String trips = "[{\"id\": 1, \"to\": {\"id\": 2, \"name\": \"上海\"}, \"traveler\": [{\"id\": 1, \"fbasedataid\": {\"id\": 11, \"number\": \"U1\", \"name\": \"Ann\"}}]},"
                    + " {\"id\": 2, \"to\": {\"id\": 3, \"name\": \"广州\"}, \"traveler\": [{\"id\": 2, \"fbasedataid\": {\"id\": 12, \"number\": \"U2\", \"name\": \"Bob\"}}]}]";
            // A second enabled record with its own appkey sits before the supplier's record; the
            // token request must still use ttrip-req.
            String records = "{\"er_trip_fieldmapping\": [" + ttrip.mapping("CHAILVYIHAO", "T_TOKEN", "er_biz_info",
                    "kd.fi.er.business.trip.v2.server.ttrip.TtripTokenInvoke#execute", "push", "/token",
                    "[{\"id\": 1, \"billfield\": \"appkey\", \"jsonfield\": \"appKey\"}]") + ", "
                    + ttrip.mapping("CHAILVYIHAO", "T_REQ", "er_tripreqbill", "kd.fi.er.business.trip.v2.function.PushInvoke#execute",
                    "push", "/apply", entries) + "],"
                    + " \"er_biz_info\": [{\"id\": 4, \"number\": \"DIDI\", \"appkey\": \"didi-app\", \"enable\": \"1\"},"
                    + " {\"id\": 5, \"number\": \"CHAILVYIHAO\", \"appkey\": \"ttrip-req\", \"enable\": \"1\"}],"
                    + " \"er_tripreqbill\": [{\"id\": 9, \"billno\": \"SQ-9\", \"tripentry\": " + trips + "}]}";

            SupplierStandIn.invoke(records, "T_REQ", "{\"id\": 9}");

            assertEquals("ttrip-req", JSON.parseObject(ttrip.received.get("/token")).getString("appKey"));
            JSONObject sent = JSON.parseObject(ttrip.received.get("/apply"));
            assertEquals("tk-7", sent.getString("token"));
            // Travellers from both rows are sent in row order, identified by their user numbers.
            assertEquals("[\"U1\",\"U2\"]", JSON.toJSONString(sent.getJSONArray("staffList").stream()
                    .map(staff -> ((JSONObject) staff).getString("empID")).collect(Collectors.toList())));
            // The second trip entry carries the second row's destination, so the trips.[0] mapping
            // fills one trip per row.
            assertEquals("广州", sent.getJSONArray("trips").getJSONObject(1).getString("toCity"));
            // Picks the push's own log by its function number and expects status A.
            assertEquals("A", MemoryStore.records("er_tripsynclog").stream()
                    .filter(log -> "T_REQ".equals(log.getString("function"))).findFirst().get().getString("status"));
        }
    }
}
