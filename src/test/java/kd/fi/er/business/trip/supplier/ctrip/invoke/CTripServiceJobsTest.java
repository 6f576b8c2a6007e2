/*
 * Runs Ctrip jobs against a loopback server that is started fresh for each test. startCtrip
 * registers the order ticket, login ticket and train settlement replies before every test, and
 * stopCtrip closes the server after it. run seeds every host call with http.outbound.base pointing
 * at that server and an enabled XIECHENG er_biz_info with key ck and secret cs. Each test then
 * checks the request bodies the server received and the records or client messages left behind.
 */
package kd.fi.er.business.trip.supplier.ctrip.invoke;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.net.URLDecoder;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.HostRunner;
import kd.bos.host.Journal;
import kd.bos.host.MemoryStore;
import kd.fi.er.business.ai.service.TripSSOOpenApiService;
import kd.fi.er.business.trip.supplier.ctrip.systemexternal.CorpSync;
import kd.fi.er.business.trip.task.ctrip.CTripOrderBillUpdateTask;
import kd.fi.er.business.trip.util.TripCommonUtil;
import kd.fi.er.business.trip.v2.server.SupplierStandIn;

/** Jobs that reach Ctrip through CTripService (loaded by TripServiceFactory), against a loopback Ctrip. */
class CTripServiceJobsTest {

    private static final String TRAIN_PATH = "/switchapi/SettlementTrainOrder/SearchSettlementTrainOrderDetail";
    private SupplierStandIn ctrip;

    @BeforeEach
    void startCtrip() throws Exception {
        ctrip = new SupplierStandIn();
        // The SwitchAPI ticket TK is what the order query and the budget push are expected to put
        // into Auth.Ticket.
        ctrip.replies.put("/SwitchAPI/Order/Ticket", "{\"Status\": {\"Success\": true}, \"Ticket\": \"TK\"}");
        // The login ticket tk-c is expected as Ticket inside the login addresses.
        ctrip.replies.put("/corpservice/authorize/getticket", "{\"Success\": true, \"Token\": \"tk-c\"}");
        // substring(1) drops TRAIN_SETTLEMENT's opening brace, so the Status object and the
        // settlement join into one JSON object.
        ctrip.replies.put(TRAIN_PATH, "{\"Status\": {\"Success\": true}, " + CTripInvokeJobsTest.TRAIN_SETTLEMENT.substring(1));
    }

    @AfterEach
    void stopCtrip() {
        // Closing after each test frees the port, and the next test gets a new server.
        ctrip.close();
    }

    /**
     * Extra records are spliced after er_biz_info inside the records object, so callers pass
     * comma-separated entries without braces.
     */
    private Object run(Class<?> type, String records, String input) throws Exception {
        return HostRunner.run(type.getName(), JSON.parseObject("{\"context\": {\"user\": {\"id\": 1001}, \"org\": {\"id\": 100}},"
                + " \"records\": {\"er_stdconfig\": [{\"id\": 1, \"key\": \"http.outbound.base\", \"value\": \"" + ctrip.base() + "\"}],"
                + " \"er_biz_info\": [{\"id\": 5, \"number\": \"XIECHENG\", \"name\": \"Ctrip\", \"enable\": \"1\", \"appkey\": \"ck\","
                + " \"appsecurity\": \"cs\"}], " + records + "}}"), JSON.parseObject(input));
    }

    @Test
    void orderUpdateTaskStoresTheSettledOrdersCtripSent() throws Exception {
        // The task reads the business type from params.businesstype.
        run(CTripOrderBillUpdateTask.class, CTripInvokeJobsTest.USERS, "{\"params\": {\"businesstype\": \"TRAIN\"}}");

        JSONObject query = JSON.parseObject(ctrip.received.get(TRAIN_PATH));
        assertEquals("TK", query.getJSONObject("Auth").getString("Ticket"));
        // The query asks for SettlementType M, the settlement type the reply carries.
        assertEquals("M", query.getString("SettlementType"));
        DynamicObject order = MemoryStore.records("er_trainbill").get(0);
        assertEquals("XIECHENG", order.getString("server"));
        assertEquals(0, new BigDecimal("553").compareTo(order.getBigDecimal("totalamount")));
    }

    @Test
    void checkingBillOfEachMainAccountIsFetchedByBatchAndSaved() throws Exception {
        // One corporate account setting with account A01 and main account M1; the method gets
        // business type TRAIN as its argument.
        run(CorpSync.class, CTripInvokeJobsTest.USERS + ", \"er_corpaccountsetting\": [{\"id\": 3, \"server\": \"XIECHENG\","
                + " \"entryentity\": [{\"id\": 31, \"accountnumber\": \"A01\", \"mainaccountname\": \"M1\"}]}]",
                "{\"method\": \"getCheckingBillByBatchNo\", \"args\": [\"TRAIN\"]}");

        // The batch number starts with account number and main account name joined by underscores:
        // A01_M1_ followed by more.
        assertTrue(JSON.parseObject(ctrip.received.get(TRAIN_PATH)).getString("BatchNo").startsWith("A01_M1_"));
        DynamicObject bill = MemoryStore.records("er_checkingbill").get(0);
        assertEquals("XIECHENG", bill.getString("server"));
        assertEquals(0, new BigDecimal("553").compareTo(bill.getBigDecimal("settlementamount")));
        assertEquals(1, MemoryStore.records("er_traincheckingbill").size());
    }

    @Test
    void bookingEntryOpensTheCtripLoginWithItsTicket() throws Exception {
        // openURL with supplier corp and page home; bos_user is empty, so EmployeeID can only come
        // from the employeeNumber argument.
        run(TripCommonUtil.class, "\"bos_user\": []", "{\"formId\": \"er_tripreqbill\", \"record\": {}, \"method\": \"openURL\","
                + " \"args\": [\"corp\", \"home\", {\"isPC\": true, \"employeeNumber\": \"E1\"}]}");

        // The first journal message sent carries the client action under what.
        Map<?, ?> opened = (Map<?, ?>) ((Map<?, ?>) Journal.snapshot().get("sent").get(0)).get("what");
        assertEquals("openUrl", opened.get("action"));
        String url = opened.get("url").toString();
        JSONObject sent = JSON.parseObject(URLDecoder.decode(url.substring(url.indexOf("paramsMap=") + 10), UTF_8));
        assertEquals("tk-c", sent.getString("Ticket"));
        assertEquals("E1", sent.getString("EmployeeID"));
        assertEquals("ck", JSON.parseObject(ctrip.received.get("/corpservice/authorize/getticket")).getString("appKey"));
    }

    @Test
    void budgetOfTheApprovedRequestIsSentToCtrip() throws Exception {
        ctrip.replies.put("/PreApproval/saveBudget", "{\"status\": {\"success\": true, \"errorCode\": 0}}");
        // the push waits 10 s first; an interrupt ends that wait and the push goes on
        Thread.currentThread().interrupt();
        // The Ctrip_budget_interface setting is true; the request has approveamount 1000 and
        // company 100, and the arguments are bill id 1, bill number, supplier and "1".
        run(TripCommonUtil.class, "\"er_tripsync_setting\": [{\"id\": 1, \"number\": \"Ctrip_budget_interface\", \"value\": \"true\"}],"
                + " \"er_tripreqbill\": [{\"id\": 1, \"billno\": \"REQ-1\", \"approveamount\": 1000, \"company\": {\"id\": 100}}]",
                "{\"method\": \"tripBudgetPush\", \"args\": [1, \"REQ-1\", \"XIECHENG\", \"1\"]}");

        JSONObject budget = JSON.parseObject(ctrip.received.get("/PreApproval/saveBudget"));
        assertEquals("REQ-1", budget.getString("ApprovalNumber"));
        // BudgetAmount is sent as the text 1000, the request's approveamount.
        assertEquals("1000", budget.getJSONArray("BudgetInfoList").getJSONObject(0).getString("BudgetAmount"));
        assertEquals("TK", budget.getJSONObject("Auth").getString("Ticket"));
        // The sync log must not record status B for this push.
        assertNotEquals("B", MemoryStore.records("er_tripsynclog").get(0).getString("status"));
    }

    @Test
    void singleSignOnLinkOfCtripIsItsPcLoginAddress() throws Exception {
        // getAllLoginUrls returns a map whose suppliers entry is keyed by supplier number.
        Map<?, ?> result = (Map<?, ?>) run(TripSSOOpenApiService.class, "\"bos_user\": [{\"id\": 1001, \"number\": \"E1\"}]",
                "{\"method\": \"getAllLoginUrls\", \"args\": [{\"businessType\": \"hotel\", \"isPC\": false}]}");

        Map<?, ?> link = (Map<?, ?>) ((Map<?, ?>) result.get("suppliers")).get("XIECHENG");
        assertEquals(Boolean.TRUE, link.get("success"));
        String url = link.get("loginUrl").toString();
        JSONObject sent = JSON.parseObject(URLDecoder.decode(url.substring(url.indexOf("paramsMap=") + 10), UTF_8));
        assertEquals("tk-c", sent.getString("Ticket"));
        // businessType hotel gives initPage HotelHome, and isPC false still yields an address with
        // paramsMap.
        assertEquals("HotelHome", sent.getString("initPage"));
        // With no bill number the signed text is ckE1 then 0, so the expected signature is
        // md5("ckE10" + md5("cs")), the PC login's value without SQ-1.
        assertEquals(SupplierStandIn.md5("ckE10" + SupplierStandIn.md5("cs")), sent.getString("Signature"));
    }
}
