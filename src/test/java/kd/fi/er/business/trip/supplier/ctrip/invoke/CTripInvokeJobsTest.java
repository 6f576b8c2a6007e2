/*
 * Runs the older Ctrip invoke classes in the host the way the sync mapping calls them, with a
 * single params map as the only argument, and checks the records they leave in the in-memory
 * store. The shared TRAIN_SETTLEMENT answer is passed as jsondata, and no supplier server runs in
 * these tests. The order update turns it into an er_trainbill, and the checking invoke turns it
 * into an er_checkingbill head with er_traincheckingbill rows. The budget invoke logs a
 * zero-amount request. USERS supplies employee E1 (id 1001, department 200), and both constants
 * are reused by CTripServiceJobsTest.
 */
package kd.fi.er.business.trip.supplier.ctrip.invoke;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.HostRunner;
import kd.bos.host.MemoryStore;

/** Legacy Ctrip invokes run as the sync mapping calls them (Class#method with the params map). */
class CTripInvokeJobsTest {

    /**
     * One user whose number E1 matches PreEmployeeID and EmployeeID in the settlement; its
     * non-part-time entry in department 200 is what passegerdept is expected to resolve to.
     */
    static final String USERS = "\"bos_user\": [{\"id\": 1001, \"number\": \"E1\", \"name\": \"Ann\","
            + " \"entryentity\": [{\"id\": 1, \"dpt\": {\"id\": 200, \"name\": \"Sales\"}, \"ispartjob\": false}]}]";

    /**
     * A single train settlement detail for order T100 with RealAmountHasPost 553 and ServerFee 5;
     * the tests expect totalamount 553, not 553 + 5 = 558.
     */
    static final String TRAIN_SETTLEMENT = "{\"LstTrainSettlement\": [{\"LstTrainSettlementDetail\": [{"
            + "\"TrainSettlementOrder\": {\"OrderId\": \"T100\", \"UserName\": \"Ann\", \"PreEmployeeID\": \"E1\","
            + "  \"TargetDate\": \"2026-01-05 10:00:00.000\"},"
            + "\"TrainSettlementPassenger\": {\"PassengerName\": \"Ann\", \"EmployeeID\": \"E1\"},"
            + "\"TrainSettlementTicket\": {\"ArrivalCityName\": \"Shanghai\", \"DepartureStationName\": \"Beijing South\","
            + "  \"ArrivalStationName\": \"Shanghai Hongqiao\", \"FirstSeatTypeName\": \"二等座\", \"TrainName\": \"G1\"},"
            + "\"TrainSettlementDetail\": {\"DetailType\": \"O\", \"SubDetailType\": \"1\", \"SettlementType\": \"M\","
            + "  \"RealAmountHasPost\": 553, \"ServerFee\": 5, \"Createtime\": \"2026-01-05 10:00:00.000\"}}]}]}";

    /**
     * Wraps the records in a context of user 1001 and org 100 and calls the invoke with params as
     * its one argument.
     */
    private static Object run(Class<?> invoke, String records, JSONObject params) throws Exception {
        JSONObject data = JSON.parseObject("{\"context\": {\"user\": {\"id\": 1001}, \"org\": {\"id\": 100}}, \"records\": "
                + records + "}");
        JSONObject input = new JSONObject();
        // CTripBudgetInvoke is entered through push, every other class through execute.
        input.put("method", invoke == CTripBudgetInvoke.class ? "push" : "execute");
        input.put("args", List.of(params));
        return HostRunner.run(invoke.getName(), data, input);
    }

    @Test
    void orderUpdateStoresTheSettledTrainOrderWithItsPeople() throws Exception {
        JSONObject params = new JSONObject();
        params.put("businessType", "TRAIN");
        params.put("jsondata", TRAIN_SETTLEMENT);
        // USERS is a bare entry, so it is wrapped in braces to form the records object.
        run(CTripOrderUpdateInvoke.class, "{" + USERS + "}", params);

        List<DynamicObject> orders = MemoryStore.records("er_trainbill");
        assertEquals(1, orders.size());
        DynamicObject order = orders.get(0);
        assertEquals("XIECHENG", order.getString("server"));
        // compareTo ignores BigDecimal scale, so 553 and 553.00 both pass where equals would not.
        assertEquals(0, new BigDecimal("553").compareTo(order.getBigDecimal("totalamount")));
        // The seat type name in the ticket comes back as seat code "7", and the order is stored
        // with status "1", type "O" and operation type "6".
        assertEquals("7", order.getString("trainseat"));
        assertEquals("1", order.getString("orderstatus"));
        assertEquals("O", order.getString("ordertype"));
        assertEquals("6", order.getString("operationtype"));
        // Passenger and booker both resolve from employee number E1 to user id 1001.
        assertEquals(1001L, order.get("passeger"));
        assertEquals(1001L, order.get("sourcebookedid"));
        assertEquals(200L, order.getDynamicObject("passegerdept").getPkValue());
    }

    @Test
    void checkingStoresTheBillHeadAndItsTrainRows() throws Exception {
        JSONObject params = new JSONObject();
        params.put("businessType", "TRAIN");
        params.put("jsondata", TRAIN_SETTLEMENT);
        // trip_isdev: a replayed answer (jsondata) still stores the bill head.
        run(CTripCheckingInvoke.class, "{" + USERS + ", \"er_tripsync_setting\": [{\"id\": 1, \"number\": \"trip_isdev\","
                + " \"value\": \"true\"}]}", params);

        // The first stored checking bill is the head, and its number is prefixed by the business
        // type.
        DynamicObject bill = MemoryStore.records("er_checkingbill").get(0);
        assertTrue(bill.getString("billnum").startsWith("TRAIN"));
        assertEquals("XIECHENG", bill.getString("server"));
        List<DynamicObject> rows = MemoryStore.records("er_traincheckingbill");
        assertEquals(1, rows.size());
        DynamicObject row = rows.get(0);
        // With one row, the head's settlementamount equals that row's totalamount.
        assertEquals(0, row.getBigDecimal("totalamount").compareTo(bill.getBigDecimal("settlementamount")));
        assertEquals("7", row.getString("trainseat"));
        assertEquals("1", row.getString("orderstatus"));
        assertEquals(1001L, row.get("passeger"));
        // another account's settlement joins the bill, and pulling it again adds nothing
        params.put("jsondata", TRAIN_SETTLEMENT.replace("T100", "T101"));
        // New invoke instances share the same in-memory store, so these runs see the head the host
        // run saved. Order T101 is new and joins that head, and the second identical run must add
        // nothing.
        new CTripCheckingInvoke().execute(params);
        new CTripCheckingInvoke().execute(params);
        // Two distinct orders of 553 give a head amount of 1106, twice the first row; counting the
        // repeated T101 would make it 1659 and fail.
        assertEquals(0, row.getBigDecimal("totalamount").multiply(BigDecimal.valueOf(2))
                .compareTo(MemoryStore.records("er_checkingbill").get(0).getBigDecimal("settlementamount")));
    }

    @Test
    void checkingOfAnIssuedFlightWithoutPostServiceFeeTakesTheAmount() throws Exception {
        JSONObject params = new JSONObject();
        params.put("businessType", "PLANE");
        // OrderType 1 (issued) with Amount 500 and no post service fee field.
        params.put("jsondata", "{\"FlightOrderAccountSettlementList\": [{\"OrderSettlementList\": [{\"OrderSettlementBaseInfo\":"
                + " {\"OrderID\": \"P100\", \"OrderType\": 1, \"Amount\": 500}, \"OrderPassengerInfo\": {\"PassengerName\": \"Ann\"}}]}]}");
        run(CTripCheckingInvoke.class, "{" + USERS + "}", params);

        DynamicObject row = MemoryStore.records("er_planecheckingbill").get(0);
        // With no post service fee, totalamount takes Amount as it is: 500.
        assertEquals(0, new BigDecimal("500").compareTo(row.getBigDecimal("totalamount")));
    }

    @Test
    void budgetOfAZeroAmountRequestCountsAsSentWithoutACall() throws Exception {
        // approveamount 0 is the case under test; er_biz_info gives the XIECHENG app key and
        // secret.
        String records = "{\"er_tripreqbill\": [{\"id\": 1, \"billno\": \"REQ-1\", \"approveamount\": 0,"
            + " \"applier\": {\"id\": 1001}, \"company\": {\"id\": 100}}],"
            + " \"er_biz_info\": [{\"id\": 9, \"number\": \"XIECHENG\", \"appkey\": \"K\", \"appsecurity\": \"S\"}]}";
        JSONObject params = new JSONObject();
        params.put("billId", 1L);
        Object code = run(CTripBudgetInvoke.class, records, params);
        // Code "200" reports success although no supplier server runs in this test.
        assertEquals("200", code);
        DynamicObject log = MemoryStore.records("er_tripsynclog").get(0);
        assertEquals("REQ-1", log.getString("billno"));
        // The request still gets a sync log entry, billno REQ-1 with status "A".
        assertEquals("A", log.getString("status"));
    }
}
