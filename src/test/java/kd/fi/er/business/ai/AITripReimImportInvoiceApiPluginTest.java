/*
 * Runs the invoice-import plugin through HostRunner, with an in-memory store seeded from JSON
 * records and a local HTTP server that answers its outbound invoice requests. Each test starts the
 * server, writes its port into the er_stdconfig record http.outbound.base and runs the plugin with
 * a command that names the bill and the invoice serial numbers. It then stops the server in a
 * finally block. The checks read the reply card, the bill as MemoryStore holds it afterwards, and
 * the Journal of saved entities.
 */
package kd.fi.er.business.ai;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpServer;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.api.ApiResult;
import kd.bos.host.HostRunner;
import kd.bos.host.Journal;
import kd.bos.host.MemoryStore;
import kd.fi.er.business.ai.response.ErAiResponseModel;

/** Two invoices picked in the chat go into a stored trip reimbursement bill, read from the outside cloud on loopback. */
class AITripReimImportInvoiceApiPluginTest {

    /**
     * The two invoice totals are 300 and 106, so the amount checks expect 406; in the second
     * invoice, the detail of 100 plus tax of 6 gives its total.
     */
    private static final String INVOICES = "[{\"serialNo\": \"S1\", \"invoiceType\": \"10\", \"invoiceNo\": \"1001\", \"invoiceDate\": \"2026-03-01\","
            + " \"totalAmount\": 300, \"items\": [{\"goodsName\": \"ticket\", \"detailAmount\": 300}]},"
            + " {\"serialNo\": \"S2\", \"invoiceType\": \"1\", \"invoiceNo\": \"1002\", \"invoiceDate\": \"2026-03-02\","
            + " \"totalAmount\": 106, \"taxAmount\": 6, \"items\": [{\"goodsName\": \"room\", \"detailAmount\": 100, \"taxAmount\": 6}]}]";

    /**
     * Imports S1 and S2 into a bill that already holds invoice S0 and one expense row of zero.
     */
    @Test
    void importsTheInvoicesIntoTheCurrentTripAndRepliesWithTheCard() throws Exception {
        // Port 0 lets the system pick a free port, which getAddress() reads back when the config
        // record is built.
        HttpServer cloud = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        cloud.createContext("/", exchange -> {
            // Every path gets this same body, which holds both an access token and the invoice
            // list, so whichever requests the plugin sends are answered with it.
            byte[] reply = ("{\"errcode\": \"0000\", \"access_token\": \"T\", \"data\": " + INVOICES + "}").getBytes(UTF_8);
            // The declared length is the byte count of the UTF-8 body, not the string length.
            exchange.sendResponseHeaders(200, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        cloud.start();
        // The base URL points at the local server. The bill holds trip row 11, expense row 111 on
        // trip item 501, and invoice S0 with one item line and one invoice-expense link, and the
        // counts below rely on these.
        String records = "{\"er_stdconfig\": [{\"id\": 1, \"key\": \"http.outbound.base\", \"value\": \"http://127.0.0.1:" + cloud.getAddress().getPort() + "\"},"
                + " {\"id\": 2, \"key\": \"invoicecloud.domain_prod\", \"value\": \"https://cloud.example\"},"
                + " {\"id\": 3, \"key\": \"invoicecloud.othercharges\", \"value\": \"T01\"}],"
                + " \"er_bd_kdinvoicecloudcfg\": [{\"id\": 1, \"org\": {\"id\": 100}, \"enable\": true, \"clientid\": \"C1\", \"clientsecret\": \"S1\"}],"
                + " \"er_invoicecloudprovider\": [{\"id\": 1, \"enable\": \"1\", \"status\": \"C\", \"invoiceserviceentry\": [{\"id\": 11,"
                + "  \"servicename\": \"kd.fi.er.business.invoicecloud.provider.service.CommonInvoiceExtService\","
                + "  \"serviceclass\": \"kd.fi.er.business.invoicecloud.provider.service.std.CommonInvoiceExtServiceImpl\"}]}],"
                + " \"er_invoicetype\": [{\"id\": 1, \"number\": \"1\", \"enable\": \"1\"}, {\"id\": 10, \"number\": \"10\", \"enable\": \"1\"},"
                + "  {\"id\": 11, \"number\": \"11\", \"enable\": \"1\"}],"
                + " \"er_invoicemergerule\": [{\"id\": 1, \"invoicetype\": \"11\", \"invoicetypef7\": {\"id\": 11, \"number\": \"11\"}, \"mergetype\": \"1\"}],"
                + " \"er_invoicefieldmapping\": [{\"id\": 1, \"entitykey\": \"default\", \"entryentity\": []}],"
                + " \"er_tripexpenseitem\": [{\"id\": 501, \"number\": \"T01\"}],"
                + " \"er_tripreimbursebill\": [{\"id\": 1, \"billno\": \"CLBX-1\", \"billkind\": \"0\", \"company\": {\"id\": 100},"
                + "  \"costcompany\": {\"id\": 100}, \"tripentry\": [{\"id\": 11, \"startdate\": \"2026-03-01\", \"to\": {\"id\": 2, \"name\": \"BJ\"},"
                + "   \"entryentity\": [{\"id\": 111, \"expenseitem\": {\"id\": 501}, \"entryamount\": 0.00, \"orientryamount\": 0.00}]}],"
                + "  \"invoiceentry\": [{\"id\": 21, \"serialno\": \"S0\", \"invoiceno\": \"0999\", \"totalamount\": 10.00}],"
                + "  \"invoiceitementry\": [{\"id\": 22, \"invoiceheadentryid\": 21, \"invoiceitemserialno\": \"S0\", \"itementryid\": 0}],"
                + "  \"invoiceandexpense\": [{\"id\": 23, \"expenseentryid\": 0, \"invoiceentryid\": 21}]}]}";
        // User 1001 and org 100; org 100 is the one the invoice cloud config record is enabled
        // for.
        JSONObject data = JSON.parseObject("{\"context\": {\"user\": {\"id\": 1001}, \"org\": {\"id\": 100}}, \"records\": " + records + "}");
        ApiResult result;
        try {
            result = (ApiResult) HostRunner.run(AITripReimImportInvoiceApiPlugin.class.getName(), data, JSON.parseObject(
                    "{\"command\": {\"billId\": \"1\", \"invoceId\": \"S1,S2\", \"cardId\": \"c1\", \"AI_DEVICE\": \"CQ_CHATBOT\"}}"));
        } finally {
            // Stopped in finally, so a failing plugin call does not leave the port bound.
            cloud.stop(0);
        }

        ErAiResponseModel reply = (ErAiResponseModel) result.getData();
        assertEquals("c1", reply.getCardId());
        Map<String, Object> card = reply.getCard().getCardBody().get(0);
        // One expense item for each imported invoice.
        assertEquals(2, ((String[]) card.get("expenseitems")).length);
        // 300 + 106 = 406. Summing int values is enough because both totals are whole numbers.
        assertEquals(406, Arrays.stream((BigDecimal[]) card.get("reimamount")).mapToInt(BigDecimal::intValue).sum(), "the imported amounts");
        DynamicObject bill = MemoryStore.find("er_tripreimbursebill", 1L);
        DynamicObjectCollection expenses = bill.getDynamicObjectCollection("tripentry").get(0).getDynamicObjectCollection("entryentity");
        // The bill had one zero row before the import and holds two after it.
        assertEquals(2, expenses.size());
        // compareTo is used, not equals, so that a value with a different scale, such as 406.00,
        // still matches.
        assertEquals(0, new BigDecimal("406").compareTo(expenses.get(0).getBigDecimal("orientryamount").add(expenses.get(1).getBigDecimal("orientryamount"))));
        assertEquals(501L, expenses.get(0).getDynamicObject("expenseitem").getLong("id"));
        DynamicObjectCollection invoices = bill.getDynamicObjectCollection("invoiceentry");
        // S0 stays first, and the new invoices follow in the order the command lists them.
        assertEquals("S0,S1,S2", invoices.stream().map(r -> r.getString("serialno")).reduce((a, b) -> a + "," + b).get());
        DynamicObjectCollection lines = bill.getDynamicObjectCollection("invoiceitementry");
        // The third item line points at the third invoice row, S2's, so new lines carry the id of
        // their own invoice head.
        assertEquals(invoices.get(2).getLong("id"), lines.get(2).getLong("invoiceheadentryid"));
        // The one link for S0 already existed, so 3 means the import added two.
        assertEquals(3, bill.getDynamicObjectCollection("invoiceandexpense").size());
    }

    /**
     * Imports one invoice with detail lines of 200 and 100 and an airport construction fee of 50,
     * 350 in all, into a bill whose business item permits trip item 501.
     */
    @Test
    void anImportedRowKeepsTheTripItemThatItsBusinessItemAllowsAndItsInvoicesAirportFeeOnce() throws Exception {
        HttpServer cloud = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        cloud.createContext("/", exchange -> {
            // The fee sits on the invoice head, not on the items: 200 + 100 + 50 = 350 only if the
            // fee is counted once.
            byte[] reply = ("{\"errcode\": \"0000\", \"access_token\": \"T\", \"data\": [{\"serialNo\": \"S1\", \"invoiceType\": \"10\","
                    + " \"invoiceDate\": \"2026-03-01\", \"totalAmount\": 350, \"airportConstructionFee\": 50, \"items\": [{\"goodsName\": \"ticket\", \"detailAmount\": 200},"
                    + " {\"goodsName\": \"ticket\", \"detailAmount\": 100}]}]}").getBytes(UTF_8);
            exchange.sendResponseHeaders(200, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        cloud.start();
        // Standard type 8, DomesticTravel, links to trip expense item 501 through
        // tripexpenseitementity, and %d takes the server port.
        String records = """
                {"er_stdconfig": [{"id": 1, "key": "http.outbound.base", "value": "http://127.0.0.1:%d"},
                  {"id": 2, "key": "invoicecloud.domain_prod", "value": "https://cloud.example"}, {"id": 3, "key": "invoicecloud.othercharges", "value": "T01"}],
                 "er_bd_kdinvoicecloudcfg": [{"id": 1, "org": {"id": 100}, "enable": true, "clientid": "C1", "clientsecret": "S1"}],
                 "er_invoicecloudprovider": [{"id": 1, "enable": "1", "status": "C", "invoiceserviceentry": [{"id": 11,
                  "servicename": "kd.fi.er.business.invoicecloud.provider.service.CommonInvoiceExtService",
                  "serviceclass": "kd.fi.er.business.invoicecloud.provider.service.std.CommonInvoiceExtServiceImpl"}]}],
                 "er_invoicetype": [{"id": 10, "number": "10", "enable": "1"}],
                 "er_invoicemergerule": [{"id": 1, "invoicetype": "10", "invoicetypef7": {"id": 10, "number": "10"}, "mergetype": "2"}],
                 "er_invoicefieldmapping": [{"id": 1, "entitykey": "default", "entryentity": []}],
                 "er_tripexpenseitem": [{"id": 501, "number": "T01"}],
                 "er_standard_type": [{"id": 8, "number": "DomesticTravel", "entryentity": [{"id": 81, "expenseitem": {"id": 601}}],
                  "tripexpenseitementity": [{"id": 82, "tripexpenseitem": {"id": 501}}]}],
                 "er_tripreimbursebill": [{"id": 1, "billkind": "0", "company": {"id": 100}, "costcompany": {"id": 100}, "bizitem": {"id": 8, "number": "DomesticTravel"},
                  "tripentry": [{"id": 11, "startdate": "2026-03-01", "entryentity": [{"id": 111, "expenseitem": {"id": 501}, "entryamount": 0, "airportconstructionfee": 0}]}]}]}
                """.formatted(cloud.getAddress().getPort());
        JSONObject data = JSON.parseObject("{\"context\": {\"user\": {\"id\": 1001}, \"org\": {\"id\": 100}}, \"records\": " + records + "}");
        try {
            HostRunner.run(AITripReimImportInvoiceApiPlugin.class.getName(), data, JSON.parseObject(
                    "{\"command\": {\"billId\": \"1\", \"invoceId\": \"S1\", \"cardId\": \"c1\", \"AI_DEVICE\": \"CQ_CHATBOT\"}}"));
        } finally {
            cloud.stop(0);
        }

        // The save must be journaled; checking the stored row alone would not show that a save
        // ran.
        assertTrue(Journal.snapshot().get("saved").contains(Map.of("entity", "er_tripreimbursebill", "id", 1L)));
        DynamicObject row = MemoryStore.find("er_tripreimbursebill", 1L).getDynamicObjectCollection("tripentry").get(0)
                .getDynamicObjectCollection("entryentity").get(0);
        // 200 + 100 = 300: the amount comes from the detail lines and leaves the fee out.
        assertEquals(300, row.getBigDecimal("orientryamount").intValue());
        // If the fee were carried per line, the result would be 50 + 50 = 100.
        assertEquals(50, row.getBigDecimal("airportconstructionfee").intValue(), "the two lines of one invoice carry its fee once");
        assertEquals(501L, row.getDynamicObject("expenseitem").getLong("id"), "the business item allows trip item 501");
    }
}
