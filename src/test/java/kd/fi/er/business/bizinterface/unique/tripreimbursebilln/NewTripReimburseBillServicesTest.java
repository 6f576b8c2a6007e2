/*
 * Runs the trip reimbursement form plugin through HostRunner, and run returns the bill the host
 * hands back. Each bill keeps trip cards in tripentry and detail rows in each card's entryentity.
 * setValue, row selection, copy and delete events must carry their changes to card, header and
 * summary. The checks cover amount roll-up, costs passed on when a card is deleted, untaxed price
 * from deductible tax, and loan clearing against the payee amount. They also cover trip dates,
 * loan bill links, standard currency per expense item and the standard amount's precision.
 */
package kd.fi.er.business.bizinterface.unique.tripreimbursebilln;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.host.HostRunner;
import kd.bos.host.Journal;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.formplugin.web.TripReimburseBillEdit;

/** Amount roll-up, row copies and deletes, links and trip standards of the trip reimbursement, run by its form's plugin on its events. */
class NewTripReimburseBillServicesTest {

    /**
     * The records fragment is spliced into the store under user 1001, and the host's return value
     * is cast to the bill.
     */
    private static DynamicObject run(String records, String input) throws Exception {
        JSONObject data = JSON.parseObject("{\"context\": {\"user\": {\"id\": 1001}}, \"records\": {" + records + "}}");
        return (DynamicObject) HostRunner.run(TripReimburseBillEdit.class.getName(), data, JSON.parseObject(input));
    }

    @Test
    void aDetailAmountAndTaxRollUpIntoItsTripCardAndTheSummaryButARefusedApprovedAmountDoesNot() throws Exception {
        // Currency 1 with precision 2 sets the scale of the derived amounts.
        DynamicObject bill = run("\"bd_currency\": [{\"id\": 1, \"amtprecision\": 2}]",
                "{\"formId\": \"er_tripreimbursebill\", \"record\": {\"currency\": {\"id\": 1}, \"tripentry\": [{\"id\": 1,"
                + " \"tripamount\": 0.00, \"tripappamount\": 0.00, \"entryentity\": [{\"id\": 11, \"orientryamount\": 0.00},"
                + " {\"id\": 12, \"orientryamount\": 0.00}]}]}, \"events\": [{\"name\": \"setValue\", \"args\": [\"orientryamount\", 100, 0]},"
                + " {\"name\": \"setValue\", \"args\": [\"orientryamount\", 50.5, 1]}, {\"name\": \"setValue\", \"args\": [\"orientryappamount\", 700.0, 0]},"
                + " {\"name\": \"setValue\", \"args\": [\"taxamount\", 4.5, 1]}]}");
        DynamicObject trip = bill.getDynamicObjectCollection("tripentry").get(0);
        DynamicObject row = trip.getDynamicObjectCollection("entryentity").get(1);
        // Row 1 gets 50.5, shown as 50.50 in entryamount and entryappamount. The card sums 100 and
        // 50.5 to 150.50 in both totals. The 700 set as row 0's approved amount does not reach the
        // totals, so the summary stays at 150.50. Row 1's tax of 4.5 becomes the card's tax total
        // without rescaling.
        assertEquals(List.of("50.50", "50.50", "150.50", "150.50", "4.5", "150.50"), List.of(row.getBigDecimal("entryamount").toPlainString(),
                row.getBigDecimal("entryappamount").toPlainString(), trip.getBigDecimal("tripamount").toPlainString(),
                trip.getBigDecimal("tripappamount").toPlainString(), trip.getBigDecimal("taxamounttotalori").toPlainString(),
                bill.getDynamicObjectCollection("summaryamountentry").get(0).getBigDecimal("sumtripappamount").toPlainString()));
    }

    @Test
    void aCopiedDetailRowRunsItsChainAndADeletedFirstCardHandsItsCostOnToTheNextAndADeletedRowLeavesItsCardAndTheSummary() throws Exception {
        // Card 2 is selected and its row 21 copied, giving it two rows. Deleting card 1 leaves
        // card 2 first, so its cost department 202 and cost company 101 move onto the header.
        // Deleting a detail row then brings card and summary totals to 100.00.
        DynamicObject bill = run("\"bd_currency\": [{\"id\": 1, \"amtprecision\": 2}],"
                + " \"er_sysparam\": [{\"id\": 1, \"org\": {\"id\": 100}, \"expensesassumeshowtypes\": \"2\"}]",
                "{\"formId\": \"er_tripreimbursebill\", \"record\": {\"company\": {\"id\": 100}, \"currency\": {\"id\": 1}, \"tripentry\": ["
                + " {\"id\": 1, \"entrycostdept\": {\"id\": 201}, \"entryentity\": [{\"id\": 11, \"orientryamount\": 80}]},"
                + " {\"id\": 2, \"entrycostdept\": {\"id\": 202}, \"entrycostcompany\": {\"id\": 101},"
                + " \"entryentity\": [{\"id\": 21, \"orientryamount\": 100}]}]}, \"events\": [{\"name\": \"selectRows\", \"args\": [\"tripentry\", 1]},"
                + " {\"name\": \"selectRows\", \"args\": [\"entryentity\", 0]}, {\"name\": \"invokeOperation\", \"args\": [\"copyentryentityrow\"]},"
                + " {\"name\": \"selectRows\", \"args\": [\"tripentry\", 0]}, {\"name\": \"setValue\", \"args\": [\"orientryamount\", 30, 0, 1]},"
                + " {\"name\": \"deleteRow\", \"args\": [\"tripentry\", 0]}, {\"name\": \"deleteRow\", \"args\": [\"entryentity\", 0]}]}");
        DynamicObject trip = bill.getDynamicObjectCollection("tripentry").get(0);
        assertEquals(List.of(2L, 202L, 101L, "100.00", "100.00"), List.of(trip.getPkValue(), ErCommonUtils.getPk(bill.get("costdept")),
                ErCommonUtils.getPk(bill.get("costcompany")), trip.getBigDecimal("tripamount").toPlainString(),
                bill.getDynamicObjectCollection("summaryamountentry").get(0).getBigDecimal("sumtripamount").toPlainString()));
    }

    @Test
    void aWholeNumberDeductibleTaxLeavesTheUntaxedPriceOnTheRowAndItsTripCard() throws Exception {
        DynamicObject bill = run("\"bd_currency\": [{\"id\": 1, \"amtprecision\": 2}]",
                "{\"formId\": \"er_tripreimbursebill\", \"record\": {\"currency\": {\"id\": 1}, \"tripentry\": [{\"id\": 1,"
                + " \"entryentity\": [{\"id\": 11, \"entrycurrency\": {\"id\": 1}, \"orientryamount\": 0.00}]}]},"
                + " \"events\": [{\"name\": \"setValue\", \"args\": [\"orientryamount\", 106, 0]},"
                + " {\"name\": \"setValue\", \"args\": [\"taxamount\", 6, 0]}, {\"name\": \"setValue\", \"args\": [\"deductibletax\", 6, 0]}]}");
        DynamicObject trip = bill.getDynamicObjectCollection("tripentry").get(0);
        DynamicObject row = trip.getDynamicObjectCollection("entryentity").get(0);
        // The row's amount of 106 carries tax 6, all of it deductible. Price, curprice and the
        // card's tripappnottaxamount all come to 106 - 6 = 100.
        assertEquals(List.of(0, 0, 0), List.of(new BigDecimal(100).compareTo(row.getBigDecimal("price")),
                new BigDecimal(100).compareTo(row.getBigDecimal("curprice")), new BigDecimal(100).compareTo(trip.getBigDecimal("tripappnottaxamount"))));
    }

    @Test
    void aClearedLoanIsTheCheckLoanAmountAndComesOffThePayeesAmount() throws Exception {
        DynamicObject bill = run("", "{\"formId\": \"er_tripreimbursebill\", \"record\": {\"approveamount\": 500,"
                + " \"clearloanentry\": [{\"id\": 1, \"loanaccbalanceamount\": 200, \"loanclearamount\": 0}],"
                + " \"accountentry\": [{\"id\": 2, \"receiveamount\": 500}]}, \"events\": [{\"name\": \"setValue\", \"args\": [\"loanclearamount\", 120, 0]}]}");
        // Clearing 120 of the loan's 200 balance sets the check loan amount to 120 and lowers the
        // payee's 500 to 380.
        assertEquals(List.of(0, 0), List.of(new BigDecimal(120).compareTo(bill.getBigDecimal("checkloanamount")),
                new BigDecimal(380).compareTo(bill.getDynamicObjectCollection("accountentry").get(0).getBigDecimal("receiveamount"))));
    }

    @Test
    void aTripsStartDateDatesTheTrip() throws Exception {
        DynamicObject bill = run("", "{\"formId\": \"er_tripreimbursebill\", \"record\": {\"tripentry\": [{\"id\": 1}]},"
                + " \"events\": [{\"name\": \"setValue\", \"args\": [\"startdate\", \"2026-03-02\", 0]}]}");
        // Setting card 0's start date copies the same day into its triphappendate.
        assertEquals("2026-03-02", new SimpleDateFormat("yyyy-MM-dd").format(
                bill.getDynamicObjectCollection("tripentry").get(0).getDate("triphappendate")));
    }

    @Test
    void aLoanBillNumberOpensThatLoanBill() throws Exception {
        // Clicking the loan bill number on row 0 must open the form named by srcbilltype, with
        // loanbillid as its primary key.
        run("", "{\"formId\": \"er_tripreimbursebill\", \"record\": {\"clearloanentry\": [{\"id\": 1, \"loanbillid\": 77,"
                + " \"srcbilltype\": \"er_dailyloanbill\"}]}, \"events\": [{\"name\": \"hyperLinkClick\", \"args\": [\"loanbillno\", 0]}]}");
        Map<?, ?> form = (Map<?, ?>) ((Map<?, ?>) Journal.snapshot().get("sent").get(0)).get("what");
        // pkId is compared as text, so its stored type does not affect the check.
        assertEquals(List.of("er_dailyloanbill", "77"), List.of(form.get("formId"), String.valueOf(form.get("pkId"))));
    }

    @Test
    void standardCurrencyComesFromTheDestinationCountrysSettingPerExpenseItem() throws Exception {
        // Setting 50 of org 100 gives country 86 currency 2, and its entry gives expense item 7
        // currency 3; applytoall is false.
        String records = "\"er_standardcurrency_set\": [{\"id\": 50, \"enable\": \"1\", \"createorg\": {\"id\": 100},"
                + " \"ctrlstrategy\": \"7\", \"country\": {\"id\": 86}, \"currency\": {\"id\": 2}, \"applytoall\": false,"
                + " \"entry\": [{\"id\": 51, \"expenseitem\": {\"id\": 7}, \"entrycurrency\": {\"id\": 3}}]}],"
                + " \"bd_admindivision\": [{\"id\": 5, \"country\": {\"id\": 86}}]";
        // Destination 5 is a division of country 86, so setting it on card 0 picks setting 50. Row
        // 11 with item 7 gets entry currency 3. Row 12 with item 8 gets currency 1, matching the
        // bill's currency rather than the setting's currency 2.
        run(records, "{\"formId\": \"er_tripreimbursebill\", \"record\": {"
                + " \"company\": {\"id\": 100}, \"currency\": {\"id\": 1}, \"tripentry\": [{\"id\": 1, \"entryentity\": ["
                + "  {\"id\": 11, \"expenseitem\": {\"id\": 7}, \"stdentrycurrency\": null},"
                + "  {\"id\": 12, \"expenseitem\": {\"id\": 8}, \"stdentrycurrency\": null}]}]},"
                + " \"events\": [{\"name\": \"setValue\", \"args\": [\"to\", 5, 0]}]}");
        IDataModel model = HostRunner.lastView().getModel();
        assertEquals(List.of(3L, 1L), List.of(ErCommonUtils.getPk(model.getValue("stdentrycurrency", 0, 0)),
                ErCommonUtils.getPk(model.getValue("stdentrycurrency", 1, 0))));
    }

    @Test
    void anIndirectlyQuotedStandardAmountTakesTheStandardCurrencysPrecision() throws Exception {
        // Quote type 1 divides by the rate: 100 / 0.3 = 333.33…, which currency 3's precision of 0
        // turns into 333.
        DynamicObject bill = run("\"bd_currency\": [{\"id\": 1, \"amtprecision\": 2}, {\"id\": 3, \"amtprecision\": 0}]",
                "{\"formId\": \"er_tripreimbursebill\", \"record\": {\"currency\": {\"id\": 1}, \"tripentry\": [{\"id\": 1, \"entryentity\": [{\"id\": 11,"
                + " \"entrycurrency\": {\"id\": 1}, \"stdentrycurrency\": {\"id\": 3}, \"oristdexchangerate\": 0.3, \"oristdquotetype\": \"1\","
                + " \"orientryamount\": 0.00, \"orientryappamount\": 0.00}]}]}, \"events\": [{\"name\": \"setValue\", \"args\": [\"orientryamount\", 100, 0]},"
                + " {\"name\": \"setValue\", \"args\": [\"orientryappamount\", 100, 0]}]}");
        DynamicObject row = bill.getDynamicObjectCollection("tripentry").get(0).getDynamicObjectCollection("entryentity").get(0);
        assertEquals("333", row.getBigDecimal("entryappamountstd").toPlainString());
    }
}
