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
        String input = "{\"formId\": \"er_dailyreimbursebill\", \"record\": {\"approveamount\": 388, \"expenseentryentity\": ["
                + " {\"id\": 1, \"expenseamount\": 88, \"expeapproveamount\": 88}, {\"id\": 2, \"expenseamount\": 300, \"expeapproveamount\": 300}]},"
                + " \"events\": [{\"name\": \"setValue\", \"args\": [\"expenseamount\", 250.00, 1]}]}";
        DynamicObject bill = (DynamicObject) HostRunner.run(DailyReimburseBillEdit.class.getName(),
                JSON.parseObject("{\"context\": {\"user\": {\"id\": 1001}}}"), JSON.parseObject(input));

        assertEquals(0, new BigDecimal("250").compareTo(bill.getDynamicObjectCollection("expenseentryentity").get(1).getBigDecimal("expeapproveamount")));
        assertEquals(0, new BigDecimal("338").compareTo(bill.getBigDecimal("approveamount")));
    }

    /** J91: the billing-pool picker opens for the cost company's pool, and the two picked records become rows. */
    @Test
    void twoPickedBillingPoolRecordsBecomeTheBillsRows() throws Exception {
        String data = "{\"context\": {\"user\": {\"id\": 1001}}, \"records\": {"
                + " \"er_bd_billingpoolcfg\": [{\"id\": 5, \"enable\": \"1\", \"createorg\": {\"id\": 100}}],"
                + " \"er_billingpool\": [{\"id\": 11, \"totalamount\": 80}, {\"id\": 12, \"totalamount\": 20}]}}";
        String input = "{\"formId\": \"er_dailyreimbursebill\", \"record\": {\"id\": 1, \"costcompany\": {\"id\": 100}}, \"events\": ["
                + " {\"name\": \"click\", \"args\": [\"importbilling\"]},"
                + " {\"name\": \"select\", \"args\": [\"importbilling\", [{\"primaryKeyValue\": 11}, {\"primaryKeyValue\": 12}]]}]}";
        DynamicObject bill = (DynamicObject) HostRunner.run(DailyReimburseBillEdit.class.getName(), JSON.parseObject(data), JSON.parseObject(input));

        Map<?, ?> picker = (Map<?, ?>) ((Map<?, ?>) Journal.snapshot().get("sent").get(0)).get("what");
        assertEquals("er_select_billingpool", picker.get("billFormId"));
        assertEquals(List.of("80", "20"), bill.getDynamicObjectCollection("expenseentryentity").stream()
                .map(r -> r.getBigDecimal("expenseamount").stripTrailingZeros().toPlainString()).toList());
        assertEquals(0, new BigDecimal("100").compareTo(bill.getBigDecimal("approveamount")));
    }
}
