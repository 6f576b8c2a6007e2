package kd.fi.er.formplugin.web;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;

import com.alibaba.fastjson.JSON;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.HostRunner;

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
}
