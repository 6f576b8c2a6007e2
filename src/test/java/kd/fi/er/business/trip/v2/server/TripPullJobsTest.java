package kd.fi.er.business.trip.v2.server;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.host.MemoryStore;
import kd.fi.er.business.utils.ErCommonUtils;

/** Supplier pulls whose field plugins read what the pull template hands them. */
class TripPullJobsTest {

    /**
     * Package prefixes ending in "."; the tests append "sub.Class#method" to name the invoke entry
     * of each mapping.
     */
    private static final String SERVER = "kd.fi.er.business.trip.v2.server.";
    /**
     * Prefix for the field plugins that the mapping entries name.
     */
    private static final String PLUGIN = "kd.fi.er.business.trip.v2.plugin.";
    private static SupplierStandIn supplier;

    @BeforeAll
    static void start() throws Exception {
        supplier = new SupplierStandIn();
    }

    @AfterAll
    static void stop() {
        supplier.close();
    }

    /**
     * Runs before each test so that no body, reply or call from an earlier test leaks into the
     * next.
     */
    @BeforeEach
    void reset() {
        supplier.received.clear();
        supplier.replies.clear();
        supplier.calls.clear();
    }

    /**
     * Sorted so that the assertions do not depend on the row order of the entry collection.
     */
    private static List<String> invoiceNos(DynamicObject bill) {
        return bill.getDynamicObjectCollection("invoiceentry").stream().map(e -> e.getString("invoiceno")).sorted()
                .collect(Collectors.toList());
    }

    /** The request carries the ticket and the batch number, the answer's invoices join the stored bill's. */
    @Test
    void ctripInvoicePullSavesTheInvoiceRows() throws Exception {
        // The ticket mapping's answer; the test expects its Ticket "T-7" to reach the invoice
        // request.
        supplier.replies.put("/ticket", "{\"Status\": {\"Success\": true}, \"Ticket\": \"T-7\"}");
        // One invoice, N2, in the answer, while the stored bill already holds N1.
        supplier.replies.put("/invoices", "{\"Status\": {\"Success\": true}, \"invoiceNode\": [{\"invoiceNumber\": \"N2\","
                + " \"invoiceAmount\": 50, \"productTypeList\": [\"机票\"], \"invoiceFileAddress\": \"\"}]}");
        // Ends in "#" so each entry only appends the plugin's method name.
        String query = PLUGIN + "ctrip.CtripSyncInvoiceQueryPlugin#";
        // Entries 1 and 2 are query entries that fill the request fields ticket and batchNo
        // through plugins. Entry 3 keys the bill by billnum, and entry 4 hands the invoiceNode
        // array to the invoice plugin.
        String entries = "[{\"id\": 1, \"maptype\": \"query\", \"jsonfield\": \"ticket\", \"plugin\": \"" + query + "getTicket\"},"
                + " {\"id\": 2, \"maptype\": \"query\", \"jsonfield\": \"batchNo\", \"plugin\": \"" + query + "getBatchNo\"},"
                + " {\"id\": 3, \"billfield\": \"billnum\", \"iskey\": true,"
                + "  \"plugin\": \"" + PLUGIN + "ctrip.CtripSyncInvoiceFieldMappingPlugin#getBillNo\"},"
                + " {\"id\": 4, \"jsonfield\": \"invoiceNode\", \"plugin\": \"" + PLUGIN + "ctrip.CtripSyncInvoiceFieldMappingPlugin#getInvoiceNode\"}]";
        // Two mappings of the same supplier XIECHENG: the invoice pull and the ticket push.
        // mapping() gives both server id 5, which matches the er_biz_info record whose appkey the
        // ticket entry reads.
        String records = "{\"er_trip_fieldmapping\": [" + supplier.mapping("XIECHENG", "C_INVOICE_P", "er_checkingbill",
                SERVER + "ctrip.CtripSyncInvoiceInvoke#execute", "pull", "/invoices", entries) + ", "
                + supplier.mapping("XIECHENG", "C_ticket", "er_biz_info", SERVER + "ctrip.CtripTicketInvoke#execute", "push",
                "/ticket", "[{\"id\": 1, \"billfield\": \"appkey\", \"jsonfield\": \"appKey\"}]") + "],"
                + " \"er_biz_info\": [{\"id\": 5, \"number\": \"XIECHENG\", \"appkey\": \"pull-app\", \"enable\": \"1\"}],"
                + " \"er_checkingbill\": [{\"id\": 60, \"billnum\": \"CB_4711\", \"invoiceentry\": [{\"id\": 1, \"invoiceno\": \"N1\","
                + " \"downloadurl\": \"\"}]}]}";

        SupplierStandIn.invoke(records, "C_INVOICE_P", "{\"billnum\": \"CB_4711\", \"operationtype\": \"2\"}");

        // received keeps only the last body per path, which here is the single invoice request.
        JSONObject sent = JSON.parseObject(supplier.received.get("/invoices"));
        assertEquals("T-7", sent.getString("ticket"));
        // The expected batch number is the part of billnum "CB_4711" after the underscore, which
        // is "4711".
        assertEquals("4711", sent.getString("batchNo"));
        // The stored N1 stays and N2 from the answer is added, so the bill ends with both.
        assertEquals(List.of("N1", "N2"), invoiceNos(MemoryStore.find("er_checkingbill", 60L)));
    }

    /** Both pages are asked for with the bill id and the settle type, and the invoices of both are saved. */
    @Test
    void didiInvoicePullAsksForBothPages() throws Exception {
        // total_page_num 2 tells the puller that a second page exists; %s becomes the page's
        // invoice number.
        String page = "{\"errno\": 0, \"data\": {\"page_Info\": {\"total_page_num\": 2}, \"invoice_info_list\": [{"
                + "\"invoice_number\": \"%s\", \"settle_type\": 202, \"invoice_type\": \"3\", \"pdf_file_url\": \"\"}]}}";
        supplier.replies.put("/didi/invoices#1", String.format(page, "D1"));
        supplier.replies.put("/didi/invoices#2", String.format(page, "D2"));
        String plugin = PLUGIN + "dtrip.checkinvoice.DtripSyncInvoiceFieldMappingPlugin#";
        // Dotted jsonfields such as param_json.bill_id place values inside param_json. page_size
        // and sign come from default values, and bill_id and settle_type come from plugins.
        String entries = "[{\"id\": 1, \"maptype\": \"query\", \"jsonfield\": \"param_json.bill_id\", \"plugin\": \"" + plugin + "getBillId\"},"
                + " {\"id\": 2, \"maptype\": \"query\", \"jsonfield\": \"param_json.settle_type\", \"plugin\": \"" + plugin + "getSettleType\"},"
                + " {\"id\": 3, \"maptype\": \"query\", \"jsonfield\": \"param_json.page_size\", \"defaultvalue\": \"1\"},"
                + " {\"id\": 4, \"maptype\": \"query\", \"jsonfield\": \"sign\", \"defaultvalue\": \"KEY\"},"
                + " {\"id\": 5, \"billfield\": \"billnum\", \"iskey\": true, \"plugin\": \"" + plugin + "getBillId\"},"
                + " {\"id\": 6, \"jsonfield\": \"data.invoice_info_list\", \"plugin\": \"" + plugin + "getCommonInvoiceNode\"}]";
        String records = "{\"er_trip_fieldmapping\": [" + supplier.mapping("DIDI", "D_INVOICE_P", "er_checkingbill",
                SERVER + "dtrip.checkinvoice.DtripSyncInvoiceInvoke#execute", "pull", "/didi/invoices", entries) + "]}";

        // From billnum "B100-2" the test expects bill_id "B100", the part before the dash.
        SupplierStandIn.invoke(records, "D_INVOICE_P", "{\"billnum\": \"B100-2\", \"operationtype\": \"2\"}");

        // Exactly two requests: one per page and no third.
        assertEquals(2, supplier.calls.size());
        for (int i = 0; i < 2; i++) {
            // Each call is "path body", so the text from the first '{' is the body. param_json is
            // read as a string and parsed again, so it must be sent as JSON text.
            JSONObject asked = JSON.parseObject(JSON.parseObject(supplier.calls.get(i).substring(supplier.calls.get(i).indexOf('{')))
                    .getString("param_json"));
            assertEquals("B100", asked.getString("bill_id"));
            assertEquals(202, asked.getIntValue("settle_type"));
            // Pages are asked for in order: call 0 carries page_num 1 and call 1 carries page_num
            // 2.
            assertEquals(i + 1, asked.getIntValue("page_num"));
        }
        // No bill is stored beforehand, so the invoice numbers are gathered over every
        // er_checkingbill record.
        assertEquals(List.of("D1", "D2"), MemoryStore.records("er_checkingbill").stream().flatMap(b -> invoiceNos(b).stream())
                .sorted().collect(Collectors.toList()));
    }

    /** The answer's data object is the one record; its invoice joins the stored bill's, once where the bill holds it already. */
    @Test
    void gaodeInvoicePullSavesTheInvoiceOfTheAnswer() throws Exception {
        // The answer's data is a single object, not an array, and carries G2, an invoice the
        // stored bill already holds.
        supplier.replies.put("/gaode/invoice", "{\"result\": true, \"data\": {\"invoiceId\": \"I-1\", \"invoiceNo\": \"G2\","
                + " \"invoiceAmount\": 30, \"enterpriseInvoiceUrl\": {\"pdfDownLoadUrl\": \"\"}}}");
        // A query entry whose billfield invoiceId takes its value from the params and sends it as
        // invoiceId.
        String entries = "[{\"id\": 1, \"maptype\": \"query\", \"billfield\": \"invoiceId\", \"jsonfield\": \"invoiceId\"},"
                + " {\"id\": 2, \"billfield\": \"billnum\", \"iskey\": true,"
                + "  \"plugin\": \"" + PLUGIN + "ctrip.CtripSyncInvoiceFieldMappingPlugin#getBillNo\"},"
                + " {\"id\": 3, \"jsonfield\": \"data\", \"plugin\": \"" + PLUGIN
                + "gtrip.checkinvoice.GtripSyncInvoiceFieldMappingPlugin#getCommonInvoiceNode\"}]";
        // Stored bill 50 already has both G1 and G2.
        String records = "{\"er_trip_fieldmapping\": [" + supplier.mapping("GAODE", "G_INVOICE_P", "er_checkingbill",
                SERVER + "gtrip.checkinvoice.GtripSyncInvoiceInvoke#execute", "pull", "/gaode/invoice", entries) + "],"
                + " \"er_checkingbill\": [{\"id\": 50, \"billnum\": \"GB-1\", \"invoiceentry\": [{\"id\": 1, \"invoiceno\": \"G1\","
                + " \"downloadurl\": \"\"}, {\"id\": 2, \"invoiceno\": \"G2\"}]}]}";

        SupplierStandIn.invoke(records, "G_INVOICE_P", "{\"billnum\": \"GB-1\", \"invoiceId\": \"I-1\"}");

        // The gaode request is form-encoded; form() decodes it by field name.
        assertEquals("I-1", supplier.form("/gaode/invoice").get("invoiceId"));
        // G2 appears once, so an invoice the bill already holds is not added again.
        assertEquals(List.of("G1", "G2"), invoiceNos(MemoryStore.find("er_checkingbill", 50L)));
    }

    /** Checking: each checking row finds its order by the key and takes the order's project and cost centre. */
    @Test
    void checkingPullFillsProjectAndCostCentreFromItsOrder() throws Exception {
        // One checking record for order R-5 and checking bill CK-1.
        supplier.replies.put("/didi/checking", "{\"errno\": 0, \"data\": {\"last_id\": \"L1\", \"records\": ["
                + "{\"order_id\": \"R-5\", \"bill_no\": \"CK-1\"}]}}");
        String checking = PLUGIN + "CheckingPlugin#";
        // The project and cost-centre entries carry only a plugin and no jsonfield. In this list
        // the project entry comes before the key entry ordernum.
        String entries = "[{\"id\": 1, \"maptype\": \"query\", \"jsonfield\": \"sign\", \"defaultvalue\": \"KEY\"},"
                + " {\"id\": 2, \"billfield\": \"std_project\", \"plugin\": \"" + checking + "getProject\"},"
                + " {\"id\": 3, \"billfield\": \"ordernum\", \"jsonfield\": \"data.records.[0].order_id\", \"iskey\": true},"
                + " {\"id\": 4, \"billfield\": \"std_costcenter\", \"plugin\": \"" + checking + "getCostCenter\"},"
                + " {\"id\": 5, \"billfield\": \"checkingbillnum\", \"jsonfield\": \"data.records.[0].bill_no\"}]";
        // Rows are written to er_vehiclecheckingbill, while the order they look up is in
        // er_vehiclebill. That is record 40 with ordernum R-5, project 77 and cost centre 88.
        String records = "{\"er_trip_fieldmapping\": [" + supplier.mapping("DIDI", "D_CHECKING_P", "er_vehiclecheckingbill",
                SERVER + "dtrip.DtripSyncCheckingInvoke#execute", "pull", "/didi/checking", entries) + "],"
                + " \"er_vehiclebill\": [{\"id\": 40, \"ordernum\": \"R-5\", \"std_project\": {\"id\": 77},"
                + " \"std_costcenter\": {\"id\": 88}}]}";

        SupplierStandIn.invoke(records, "D_CHECKING_P", "{\"reqnum\": \"SQ-9\"}");

        DynamicObject row = MemoryStore.records("er_vehiclecheckingbill").get(0);
        // getPk reads the id of the reference, so 77 and 88 show that the order's project and cost
        // centre were copied.
        assertEquals(77L, ErCommonUtils.getPk(row.get("std_project")));
        assertEquals(88L, ErCommonUtils.getPk(row.get("std_costcenter")));
        assertEquals("CK-1", row.getString("checkingbillnum"));
    }

    /** Checking orders: TripBiz hotel checking rows are numbered and summed from their siblings in the whole answer. */
    @Test
    void tripBizHotelCheckingPullSavesItsRecords() throws Exception {
        // Row template: %s fills OrderID, RecordId and PayType. Amount, ExtraCharge, Servicefee,
        // ClientName and CityName are the same for every row.
        String row = "{\"SettlementDetail\": {\"OrderID\": \"%s\", \"RecordId\": \"%s\", \"ClientName\": \"Ann\","
                + " \"Amount\": 300, \"PayType\": \"%s\", \"ExtraCharge\": 250, \"Servicefee\": 20}, \"HotelDetail\": {\"CityName\": \"SH\"}}";
        // Two rows: H-1 with RecordId 12345678 and PayType X, and H-2 with RecordId 7 and PayType
        // Z.
        supplier.replies.put("/tripbiz/hotel", "{\"ResponseStatus\": {\"Ack\": \"Success\"}, \"HotelOrderAccountSettlementList\": ["
                + String.format(row, "H-1", "12345678", "X") + ", " + String.format(row, "H-2", "7", "Z") + "]}");
        String tripbiz = PLUGIN + "tripbiz.TripBizOrderAndCheckingPlugin#";
        String detail = "HotelOrderAccountSettlementList.[0].SettlementDetail.";
        // BatchNo is a query entry fed from the params. ordernum is the key built by
        // getHotelOrderNum, and totalamount comes from getHotelServiceFeeOrTotalAmount.
        String entries = "[{\"id\": 1, \"maptype\": \"query\", \"billfield\": \"BatchNo\", \"jsonfield\": \"BatchNo\"},"
                + " {\"id\": 2, \"billfield\": \"ordernum\", \"jsonfield\": \"" + detail + "OrderID\", \"iskey\": true,"
                + "  \"plugin\": \"" + tripbiz + "getHotelOrderNum\"},"
                + " {\"id\": 3, \"billfield\": \"totalamount\", \"jsonfield\": \"" + detail + "Amount\","
                + "  \"plugin\": \"" + tripbiz + "getHotelServiceFeeOrTotalAmount\"}]";
        String records = "{\"er_trip_fieldmapping\": [" + supplier.mapping("TripBiz", "TB_HOTELCHECKING_P", "er_hotelcheckingbill",
                SERVER + "tripbiz.TripBizPullCheckingOrderInvoke#execute", "pull", "/tripbiz/hotel", entries) + "]}";

        SupplierStandIn.invoke(records, "TB_HOTELCHECKING_P", "{\"BatchNo\": \"kd_hotel_20240301\"}");

        // The batch number from the params reaches the request body unchanged.
        assertEquals("kd_hotel_20240301", JSON.parseObject(supplier.received.get("/tripbiz/hotel")).getString("BatchNo"));
        List<DynamicObject> rows = MemoryStore.records("er_hotelcheckingbill");
        // Each expected number joins OrderID, ClientName and CityName, then "O" and the RecordId
        // cut to its last six characters. So 12345678 gives 345678, and "7" is shorter and stays
        // whole.
        assertEquals(List.of("H-1-Ann-SH-O-345678", "H-2-Ann-SH-O-7"), rows.stream().map(r -> r.getString("ordernum")).sorted()
                .collect(Collectors.toList()));
        // Both rows have Amount 300, yet the totals differ (270 and 300), so the plugin's value
        // depends on more than the row's own Amount.
        assertEquals(List.of(270, 300), rows.stream().map(r -> r.getBigDecimal("totalamount").intValue()).sorted()
                .collect(Collectors.toList()));
    }

    /** Orders with OrderPlugin: the order's download link is a stored copy of the supplier's file. */
    @Test
    void orderPullStoresTheDownloadLinkOfTheOrder() throws Exception {
        supplier.replies.put("/tripbiz/orders", "{\"list\": [{\"OrderID\": \"TB-9\", \"Url\": \"" + supplier.base() + "/9.pdf\"}]}");
        // The file content that the stored copy must reproduce.
        supplier.replies.put("/9.pdf", "%PDF-9");
        String entries = "[{\"id\": 1, \"maptype\": \"query\", \"billfield\": \"OrderID\", \"jsonfield\": \"OrderID\"},"
                + " {\"id\": 2, \"billfield\": \"kddownloadlink\", \"jsonfield\": \"list.[0].Url\","
                + "  \"plugin\": \"" + PLUGIN + "OrderPlugin#getKDdownloadlink\"},"
                + " {\"id\": 3, \"billfield\": \"ordernum\", \"jsonfield\": \"list.[0].OrderID\", \"iskey\": true}]";
        // er_biz_info id 5 matches the server id that mapping() writes into the record.
        String records = "{\"er_trip_fieldmapping\": [" + supplier.mapping("TripBiz", "TB_ORDER_P", "er_planebill",
                SERVER + "tripbiz.TripBizPullOrderInvoke#execute", "pull", "/tripbiz/orders", entries) + "],"
                + " \"er_biz_info\": [{\"id\": 5, \"number\": \"TripBiz\", \"enable\": \"1\"}]}";

        SupplierStandIn.invoke(records, "TB_ORDER_P", "{\"ordernum\": \"TB-9\"}");

        DynamicObject order = MemoryStore.records("er_planebill").get(0);
        assertEquals("TB-9", order.getString("ordernum"));
        String link = order.getString("kddownloadlink");
        // The link is read through the attachment file service and must return the same bytes, so
        // it is a stored copy and not the supplier's URL.
        assertEquals("%PDF-9", new String(FileServiceFactory.getAttachmentFileService().getInputStream(link).readAllBytes(), UTF_8));
    }

    /** Checking orders: a rebooked plane row takes its take-off time from its own rebooking, whatever the row before it was. */
    @Test
    void tripBizPlaneCheckingRowTakesTheTakeOffOfItsOwnRebooking() throws Exception {
        // Every row has TakeOffTime 08:00; only the rebooking's time varies.
        String row = "{\"OrderSettlementBaseInfo\": {\"OrderID\": \"%s\", \"OrderDetailType\": \"%s\"},"
                + " \"OrderFlightInfo\": {\"TakeOffTime\": \"08:00\"}, \"OrderRebookInfo\": {\"RebookTakeOffTime\": \"%s\"}}";
        // A plain Ticket row with an empty rebooking time comes first, and the Exchange row
        // rebooked to 10:30 follows it.
        supplier.replies.put("/tripbiz/planes", "{\"FlightOrderAccountSettlementList\": [" + String.format(row, "P1", "Ticket", "")
                + ", " + String.format(row, "P2", "Exchange", "10:30") + "]}");
        String settlementPath = "FlightOrderAccountSettlementList.[0].";
        // departtime is mapped from TakeOffTime but passes through a plugin that looks at
        // OrderDetailType.
        String entries = "[{\"id\": 1, \"billfield\": \"ordernum\", \"jsonfield\": \"" + settlementPath + "OrderSettlementBaseInfo.OrderID\", \"iskey\": true},"
                + " {\"id\": 2, \"billfield\": \"departtime\", \"jsonfield\": \"" + settlementPath + "OrderFlightInfo.TakeOffTime\","
                + "  \"plugin\": \"" + PLUGIN + "tripbiz.TripBizOrderAndCheckingPlugin#getPlaneFieldValueByOrderDetailType\"}]";
        String records = "{\"er_trip_fieldmapping\": [" + supplier.mapping("TripBiz", "TB_PLANECHECKING_P", "er_planecheckingbill",
                SERVER + "tripbiz.TripBizPullCheckingOrderInvoke#execute", "pull", "/tripbiz/planes", entries) + "]}";

        // Empty params: the pull takes nothing from its caller.
        SupplierStandIn.invoke(records, "TB_PLANECHECKING_P", "{}");

        List<DynamicObject> rows = MemoryStore.records("er_planecheckingbill");
        // P1 keeps 08:00 and P2 gets 10:30, so the earlier row has no effect on the rebooked one.
        assertEquals(List.of("P1 08:00", "P2 10:30"), rows.stream().map(r -> r.getString("ordernum") + " " + r.getString("departtime"))
                .sorted().collect(Collectors.toList()));
    }
}
