/*
 * Runs the plane and hotel checking-bill push conversions through HostRunner over in-memory
 * records and checks the payment request each one saves. Every test builds a records JSON keyed by
 * entity name and runs the converter class with current user 1001 and a source, target and id
 * list. It then loads the first returned target bill from MemoryStore and reads its header fields
 * and entryentity rows. The OLD payment request with one entry is seeded in each test, and
 * assertAmount compares the decimals.
 */
package kd.fi.er.business.trip.botp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;

import com.alibaba.fastjson.JSON;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.host.HostRunner;
import kd.bos.host.MemoryStore;

/**
 * A settled plane checking bill pushed to a travel payment request becomes a ticket row and a service-fee
 * row, linked to the trip of its order's request, with the applier of the current user, the traveller as the rows'
 * user and the header totals of its business type; a hotel checking bill fills the lodging total; two checking bills
 * become one request that draws the open loan once.
 */
class CheckingBillBOTPCheckingPayTest {

    /**
     * Compares by value with compareTo, so scale is ignored and "500" matches 500.00. The actual
     * value must be a BigDecimal or the cast throws ClassCastException, and a mismatch message
     * shows both values.
     */
    private static void assertAmount(String expected, Object actual) {
        assertEquals(0, new BigDecimal(expected).compareTo((BigDecimal) actual), expected + " <> " + actual);
    }

    @Test
    void settledPlaneCheckingBillBecomesTicketAndServiceRows() throws Exception {
        // an earlier payment request shows the target's entries (the stand-in learns an entity's layout from its records)
        String records = "{\"er_checkingpaybill\": [{\"id\": 900, \"billno\": \"OLD\", \"entryentity\": [{\"id\": 901}]}],"
                + "\"bos_user\": [{\"id\": 1001, \"entryentity\": [{\"id\": 1, \"dpt\": {\"id\": 300}, \"ispartjob\": false}]}],"
                + "\"er_planecheckingbill\": [{\"id\": 1, \"billno\": \"PC-1\", \"formid\": \"er_planecheckingbill\","
                + " \"isbalance\": \"1\", \"billstatus\": \"C\", \"paybillid\": 0, \"period\": \"2024.03\","
                + " \"ordernum\": \"P-1\", \"checkingbillnum\": \"CB-1\", \"oabillnum\": \"SQ-1\", \"oabillformid\": \"er_tripreqbill\","
                + " \"ticketstatus\": \"USED\", \"ticketnum\": \"TK-1\", \"settledept\": 300, \"sourcebookedid\": 1001,"
                + " \"sourcetravelerid\": {\"id\": 1002},"
                + " \"totalamount\": 510.00, \"servicefee\": 10.00, \"serviceamounttax\": 0.57, \"servicedeductrate\": 6.00,"
                + " \"orderamounttax\": 45.00, \"orderdeductrate\": 9.00, \"refundamounttax\": 0.00, \"ticketprice\": 400.00,"
                + " \"airportprice\": 50.00, \"fuelprice\": 50.00, \"endorsementamount\": 0.00, \"refundamount\": 0.00,"
                + " \"otheramount\": 0.00, \"assuranceamount\": 0.00}],"
                + "\"er_planebill\": [{\"id\": 50, \"ordernum\": \"P-1\", \"tripid\": \"102\", \"oabillnum\": \"SQ-1\"}],"
                + "\"er_tripreqbill\": [{\"id\": 9, \"billno\": \"SQ-1\", \"tripentry\": ["
                + " {\"id\": 101, \"tripexpenseitem\": {\"id\": 71}}, {\"id\": 102, \"tripexpenseitem\": {\"id\": 72}}]}]}";

        // The first JSON is the host data, the current user plus the records; the second names the
        // conversion from er_planecheckingbill to er_checkingpaybill for source id 1. The source
        // carries isbalance "1", billstatus C and paybillid 0, the settled state the test name
        // refers to.
        ConvertOperationResult result = (ConvertOperationResult) HostRunner.run(PlaneCheckingBillBOTPCheckingPay.class.getName(),
                JSON.parseObject("{\"context\": {\"user\": {\"id\": 1001}}, \"records\": " + records + "}"),
                JSON.parseObject("{\"source\": \"er_planecheckingbill\", \"target\": \"er_checkingpaybill\", \"ids\": [1]}"));

        assertTrue(result.isSuccess());
        // Reads the first id the result returns; every assertion below is made on that one saved
        // request.
        DynamicObject bill = MemoryStore.find("er_checkingpaybill", result.getTargetBillIds().iterator().next());
        // Applier 1001 is the context user, and department 300 is the dpt of that user's bos_user
        // entry whose ispartjob is false.
        assertEquals(1001L, bill.get("applier_id"));
        assertEquals(300L, bill.get("applierdept_id"));
        DynamicObjectCollection rows = bill.getDynamicObjectCollection("entryentity");
        // Two rows, the ticket first and then the service fee, so row order is part of what is
        // checked.
        assertEquals(2, rows.size());
        DynamicObject ticket = rows.get(0);
        assertEquals("TICKET", ticket.getString("serviceitem"));
        // 500 is ticketprice 400 plus airportprice 50 plus fuelprice 50, the other price parts
        // being zero.
        assertAmount("500", ticket.get("actentryamount"));
        // 455 matches the 500 ticket amount less the 45 orderamounttax.
        assertAmount("455", ticket.get("notaxoriamount"));
        // The ticket number comes from ticketnum, and operation type "2" is expected for a plane
        // bill, where the hotel test expects "1". The row user is the traveller 1002, not the
        // booker 1001.
        assertEquals(List.of("TK-1", "2", 1002L), List.of(ticket.getString("ticketnum"), ticket.getString("entry_operationtype"),
                ticket.get("user_id")));
        // The request links come through the plane order: er_planebill P-1 carries tripid "102"
        // and oabillnum SQ-1. So the row points at request 9, its trip entry 102 and that entry's
        // expense item 72, not entry 101's item 71.
        assertEquals(List.of(9L, 102L, 72L), List.of(ticket.get("sourceapplybillid"), ticket.get("sourceapplyentryid"),
                ticket.get("expenseitem_id")));
        assertEquals("SERVICE", rows.get(1).getString("serviceitem"));
        assertAmount("10", rows.get(1).get("actentryamount"));
        // The service row and the header service total both equal the servicefee of 10.
        assertAmount("10", bill.get("servicetotalamount"));
        // 45.57 is orderamounttax 45 plus serviceamounttax 0.57.
        assertAmount("45.57", bill.get("settaxamount"));
        // payamount equals the source totalamount 510, which is the 500 ticket row plus the 10
        // service fee.
        assertAmount("510", bill.get("payamount"));
        // The plane total of 450 matches the 500 ticket amount less the 50 airport price, which is
        // kept on its own in planeairportprice.
        assertAmount("450", bill.get("planetotalamount"));
        assertAmount("50", bill.get("planeairportprice"));
    }

    @Test
    void hotelCheckingBillFillsTheLodgingTotal() throws Exception {
        // Only the hotel fields this test needs are seeded; with servicefee 0, a single row is
        // expected.
        String records = "{\"er_checkingpaybill\": [{\"id\": 900, \"billno\": \"OLD\", \"entryentity\": [{\"id\": 901}]}],"
                + "\"bos_user\": [{\"id\": 1001, \"entryentity\": [{\"id\": 1, \"dpt\": {\"id\": 300}, \"ispartjob\": false}]}],"
                + "\"er_hotelcheckingbill\": [{\"id\": 2, \"billno\": \"HC-1\", \"formid\": \"er_hotelcheckingbill\","
                + " \"isbalance\": \"1\", \"billstatus\": \"C\", \"paybillid\": 0, \"ordernum\": \"H-1\", \"sourcebookedid\": 1001,"
                + " \"totalamount\": 300.00, \"servicefee\": 0.00, \"serviceamounttax\": 0.00, \"orderamounttax\": 18.00}]}";
        ConvertOperationResult result = (ConvertOperationResult) HostRunner.run(HotelCheckingBillBOTPCheckingPay.class.getName(),
                JSON.parseObject("{\"context\": {\"user\": {\"id\": 1001}}, \"records\": " + records + "}"),
                JSON.parseObject("{\"source\": \"er_hotelcheckingbill\", \"target\": \"er_checkingpaybill\", \"ids\": [2]}"));

        DynamicObject bill = MemoryStore.find("er_checkingpaybill", result.getTargetBillIds().iterator().next());
        DynamicObjectCollection rows = bill.getDynamicObjectCollection("entryentity");
        // One row with operation type "1" for a hotel bill. No traveller is seeded, and the row
        // user is expected to be the booker 1001 from sourcebookedid.
        assertEquals(List.of(1, "1", 1001L), List.of(rows.size(), rows.get(0).getString("entry_operationtype"), rows.get(0).get("user_id")));
        // The 300 totalamount lands in hoteltotalamount, while the plane total stays zero.
        assertAmount("300", bill.get("hoteltotalamount"));
        assertAmount("0", bill.get("planetotalamount"));
    }

    @Test
    void autoDrawWritesTheOpenLoanOffOnceAgainstTheTicketsOfTwoBills() throws Exception {
        // autodrawloanbill true in er_sysparam turns on loan drawing. Both hotel bills and the
        // loan use currency 1, and the loan has status G and one expense entry with 200 open in
        // both amounts at rate 1.
        String records = "{\"er_sysparam\": [{\"id\": 1, \"autodrawloanbill\": true}],"
                + "\"bos_user\": [{\"id\": 1001, \"entryentity\": [{\"id\": 1, \"dpt\": {\"id\": 300}, \"ispartjob\": false}]}],"
                + "\"er_checkingpaybill\": [{\"id\": 900, \"billno\": \"OLD\", \"entryentity\": [{\"id\": 901}]}],"
                + "\"er_hotelcheckingbill\": [{\"id\": 2, \"billno\": \"HC-1\", \"formid\": \"er_hotelcheckingbill\","
                + " \"isbalance\": \"1\", \"billstatus\": \"C\", \"paybillid\": 0, \"ordernum\": \"H-1\", \"sourcebookedid\": 1001,"
                + " \"currency\": {\"id\": 1}, \"totalamount\": 300.00, \"servicefee\": 0.00, \"serviceamounttax\": 0.00,"
                + " \"orderamounttax\": 18.00}, {\"id\": 3, \"billno\": \"HC-2\", \"formid\": \"er_hotelcheckingbill\","
                + " \"isbalance\": \"1\", \"billstatus\": \"C\", \"paybillid\": 0, \"ordernum\": \"H-2\", \"sourcebookedid\": 1001,"
                + " \"currency\": {\"id\": 1}, \"totalamount\": 100.00, \"servicefee\": 0, \"serviceamounttax\": 0, \"orderamounttax\": 6}],"
                + "\"er_dailyloanbill\": [{\"id\": 40, \"billno\": \"JK-1\", \"billstatus\": \"G\", \"currency\": {\"id\": 1},"
                + " \"applier\": {\"id\": 1001, \"name\": \"Li Lei\"},"
                + " \"expenseentryentity\": [{\"id\": 41, \"entrycurrency\": {\"id\": 1},"
                + " \"orgiexpebalanceamount\": 200.00, \"expebalanceamount\": 200.00, \"exchangerate\": 1, \"expquotetype\": \"0\"}]}]}";
        // Source ids 2 and 3 go through in one run. The fields block types
        // writeoffmoney.curraccloanamount as an amount, and the BigDecimal cast in assertAmount
        // depends on that.
        ConvertOperationResult result = (ConvertOperationResult) HostRunner.run(HotelCheckingBillBOTPCheckingPay.class.getName(),
                JSON.parseObject("{\"context\": {\"user\": {\"id\": 1001}}, \"records\": " + records + ","
                        + " \"fields\": {\"er_checkingpaybill\": {\"writeoffmoney.curraccloanamount\": {\"type\": \"amount\"}}}}"),
                JSON.parseObject("{\"source\": \"er_hotelcheckingbill\", \"target\": \"er_checkingpaybill\", \"ids\": [2, 3]}"));

        // The two bills of the same booker are expected to merge into a single request.
        assertEquals(1, result.getTargetBillIds().size());
        DynamicObject bill = MemoryStore.find("er_checkingpaybill", result.getTargetBillIds().iterator().next());
        // One write-off row: the single loan is drawn once, not once per source bill.
        assertEquals(1, bill.getDynamicObjectCollection("writeoffmoney").size());
        DynamicObject loan = bill.getDynamicObjectCollection("writeoffmoney").get(0);
        // The row carries the loan's billno, its applier's name and its id.
        assertEquals(List.of("JK-1", "Li Lei", 40L), List.of(loan.get("loanbillnov1"), loan.get("loanperson"), loan.get("sourcebillid")));
        // The whole 200 balance is drawn, since it is below the 400 owed.
        assertAmount("200", loan.get("curraccloanamount"));
        // 300 plus 100 from the two bills, less the 200 drawn, leaves 200 to pay.
        assertAmount("200", bill.get("payamount"));
    }
}
