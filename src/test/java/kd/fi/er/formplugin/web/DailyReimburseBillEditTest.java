/*
 * Runs DailyReimburseBillEdit through HostRunner and checks the bill record that results. One test
 * edits an expense amount with setValue. Two others click importbilling and then select
 * billing-pool records, and pickTwoPoolRecords builds their shared data so only the bill's
 * starting fields differ. Amounts are compared with compareTo, so a difference in scale such as
 * 250 against 250.00 does not fail a check.
 */
package kd.fi.er.formplugin.web;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.HostRunner;
import kd.bos.host.Journal;

/** The daily bill's head: an edited expense amount is the row's approved amount, and the head's is the rows' sum. */
class DailyReimburseBillEditTest {

    @Test
    void anEditedExpenseAmountRollsUpToTheHeadsApprovedAmount() throws Exception {
        // setValue sets expenseamount to 250 on row index 1, the second row. That row's approved
        // amount follows it from 300 to 250, and the head becomes 88 + 250 = 338.
        String input = "{\"formId\": \"er_dailyreimbursebill\", \"record\": {\"approveamount\": 388, \"expenseentryentity\": ["
                + " {\"id\": 1, \"expenseamount\": 88, \"expeapproveamount\": 88}, {\"id\": 2, \"expenseamount\": 300, \"expeapproveamount\": 300}]},"
                + " \"events\": [{\"name\": \"setValue\", \"args\": [\"expenseamount\", 250.00, 1]}]}";
        DynamicObject bill = (DynamicObject) HostRunner.run(DailyReimburseBillEdit.class.getName(),
                JSON.parseObject("{\"context\": {\"user\": {\"id\": 1001}}}"), JSON.parseObject(input));

        assertEquals(0, new BigDecimal("250").compareTo(bill.getDynamicObjectCollection("expenseentryentity").get(1).getBigDecimal("expeapproveamount")));
        assertEquals(0, new BigDecimal("338").compareTo(bill.getBigDecimal("approveamount")));
    }

    /**
     * The billing-pool picker opens for the cost company's pool, and the two picked records come in through the
     * daily invoice import: expense rows with the mapped item, and invoice rows linked to their records.
     */
    @Test
    void twoPickedBillingPoolRecordsBecomeTheBillsRows() throws Exception {
        // An empty string adds no fields, so the bill starts without expense rows.
        DynamicObject bill = pickTwoPoolRecords("");

        // The first sent journal entry is the picker request; its "what" map names the form that
        // opens.
        Map<?, ?> picker = (Map<?, ?>) ((Map<?, ?>) Journal.snapshot().get("sent").get(0)).get("what");
        assertEquals("er_select_billingpool", picker.get("billFormId"));
        // The amounts come from the pool records' totals, 80 and 20. Item 39 is the expense item
        // whose number "OTHER" is set as invoicecloud.othercharges.
        assertEquals(List.of("80:39", "20:39"), amountsAndItems(bill));
        // Each invoice row carries the id of its pool record, in the order the records were
        // picked.
        assertEquals(List.of("11", "12"), bill.getDynamicObjectCollection("invoiceentry").stream()
                .map(row -> row.getString("billingpoolid")).toList());
        // 80 + 20 = 100.
        assertEquals(0, new BigDecimal("100").compareTo(bill.getBigDecimal("approveamount")));
    }

    /** A bill that already has an expense row keeps it and gets the picked records' rows after it. */
    @Test
    void poolRecordsPickedIntoABillWithARowComeAfterIt() throws Exception {
        // The existing row of 50 with item 31 stays first. The head becomes 50 + 80 + 20 = 150.
        DynamicObject bill = pickTwoPoolRecords(", \"expenseentryentity\": [{\"id\": 7, \"expenseitem\": {\"id\": 31},"
                + " \"expenseamount\": 50, \"expeapproveamount\": 50}]");

        assertEquals(List.of("50:31", "80:39", "20:39"), amountsAndItems(bill));
        assertEquals(List.of("S1", "S2"), bill.getDynamicObjectCollection("invoiceentry").stream()
                .map(row -> row.getString("serialno")).toList());
        assertEquals(0, new BigDecimal("150").compareTo(bill.getBigDecimal("approveamount")));
    }

    /** The bill (id 1, cost company 100, and the given fields) after picking pool records 11 and 12 into it. */
    private static DynamicObject pickTwoPoolRecords(String fields) throws Exception {
        // Pool config 5 has createorg 100, the same as the bill's cost company. Both pool records
        // have invoice type 11, which has one enabled invoice type, one merge rule and a default
        // field mapping.
        String data = "{\"context\": {\"user\": {\"id\": 1001}}, \"records\": {"
                + " \"er_bd_billingpoolcfg\": [{\"id\": 5, \"enable\": \"1\", \"createorg\": {\"id\": 100}}],"
                + " \"er_billingpool\": [{\"id\": 11, \"serialno\": \"S1\", \"invoicetype\": {\"id\": 11, \"number\": \"11\"}, \"totalamount\": 80},"
                + "  {\"id\": 12, \"serialno\": \"S2\", \"invoicetype\": {\"id\": 11, \"number\": \"11\"}, \"totalamount\": 20}],"
                + " \"er_invoicecloudprovider\": [{\"id\": 1, \"enable\": \"1\", \"status\": \"C\"}],"
                + " \"er_invoicefieldmapping\": [{\"id\": 1, \"entitykey\": \"default\", \"entryentity\": []}],"
                + " \"er_invoicetype\": [{\"id\": 11, \"number\": \"11\", \"enable\": \"1\"}],"
                + " \"er_invoicemergerule\": [{\"id\": 1, \"invoicetype\": \"11\", \"invoicetypef7\": {\"id\": 11, \"number\": \"11\"},"
                + "  \"mergetype\": \"1\"}],"
                + " \"er_stdconfig\": [{\"id\": 3, \"key\": \"invoicecloud.othercharges\", \"value\": \"OTHER\"}],"
                + " \"er_expenseitemedit\": [{\"id\": 31, \"number\": \"TAXI\"}, {\"id\": 39, \"number\": \"OTHER\"}]}}";
        // The fields are inserted straight after costcompany, so a non-empty value must start with
        // a comma. The click opens the picker, and the select returns records 11 and 12.
        String input = "{\"formId\": \"er_dailyreimbursebill\", \"record\": {\"id\": 1, \"costcompany\": {\"id\": 100}" + fields + "}, \"events\": ["
                + " {\"name\": \"click\", \"args\": [\"importbilling\"]},"
                + " {\"name\": \"select\", \"args\": [\"importbilling\", [{\"primaryKeyValue\": 11}, {\"primaryKeyValue\": 12}]]}]}";
        return (DynamicObject) HostRunner.run(DailyReimburseBillEdit.class.getName(), JSON.parseObject(data), JSON.parseObject(input));
    }

    /** Each expense row as "amount:expense item id". */
    private static List<String> amountsAndItems(DynamicObject bill) {
        // stripTrailingZeros turns 80.00 into 8E+1, and toPlainString gives "80". Every row must
        // have an expense item, or getPkValue is called on null.
        return bill.getDynamicObjectCollection("expenseentryentity").stream().map(r -> r.getBigDecimal("expenseamount")
                .stripTrailingZeros().toPlainString() + ":" + r.getDynamicObject("expenseitem").getPkValue()).toList();
    }
}
