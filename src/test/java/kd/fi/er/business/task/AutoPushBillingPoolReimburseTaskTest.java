/*
 * Loads one push setting for company 100 with pushmode 0 and seven billing-pool records, runs
 * AutoPushBillingPoolReimburseTask and checks the single message it sends. Each record differs
 * from the others in one field, so each left-out record shows which rule drops it.
 */
package kd.fi.er.business.task;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import org.junit.jupiter.api.Test;

import kd.bos.host.HostRunner;
import kd.bos.host.Journal;
import kd.bos.workflow.engine.msg.info.MessageInfo;

/**
 * In reminder mode the overdue billing-pool records of the configured company are counted by business item and
 * each applier gets one message; records not yet due, settled or of another company are left out.
 */
class AutoPushBillingPoolReimburseTaskTest {

    @Test
    void overdueRecordsGiveTheirApplierOneReminder() throws Exception {
        // Template filled per record with id, bill number suffix, status, balance, expected date,
        // company, applier and business item.
        String pool = "{\"id\": %d, \"billno\": \"BP-%d\", \"billstatus\": \"%s\", \"oribalanceamount\": %s,"
                + " \"expectedreimbursedate\": \"%s\", \"company\": {\"id\": %d}, \"applier\": {\"id\": %d},"
                + " \"bizitem\": {\"id\": %d, \"name\": \"%s\"}, \"costcompany\": {\"id\": 100}}";
        // The setting pushes from the billing pool to the daily reimbursement bill, names the
        // applier as push person and uses user 1 as bill creator.
        String records = "{\"er_tripreim_autocreate\": [{\"id\": 1, \"srcbilltype\": \"er_billingpool\","
                + " \"tarbilltype\": \"er_dailyreimbursebill\", \"enable\": \"1\", \"pushtime\": 3, \"pushmode\": \"0\","
                + " \"pushperson\": \"applier\", \"createorg\": {\"id\": 100}, \"billcreator\": {\"id\": 1}}],"
                + " \"er_billingpool\": ["
                + String.format(pool, 11, 11, "E", "80.00", "2024-01-01", 100, 1001, 7, "Taxi") + ","
                + String.format(pool, 12, 12, "J", "20.00", "2024-01-02", 100, 1001, 7, "Taxi") + ","
                + String.format(pool, 13, 13, "E", "50.00", "2024-01-03", 100, 1001, 8, "Meal") + ","
                + String.format(pool, 14, 14, "E", "50.00", "2999-01-01", 100, 1001, 8, "Meal") + ","
                + String.format(pool, 15, 15, "C", "50.00", "2024-01-01", 100, 1002, 8, "Meal") + ","
                + String.format(pool, 16, 16, "E", "0.00", "2024-01-01", 100, 1002, 8, "Meal") + ","
                + String.format(pool, 17, 17, "E", "50.00", "2024-01-01", 200, 1002, 8, "Meal") + "]}";

        HostRunner.run(AutoPushBillingPoolReimburseTask.class.getName(),
                JSON.parseObject("{\"context\": {\"user\": {\"id\": 1}}, \"records\": " + records + "}"),
                JSON.parseObject("{\"params\": {}}"));

        List<Object> sent = Journal.snapshot().get("sent");
        // One journal entry in all: a single message for applier 1001.
        assertEquals(1, sent.size());
        MessageInfo message = (MessageInfo) ((Map<?, ?>) sent.get(0)).get("what");
        assertEquals(List.of(1001L), message.getUserIds());
        assertEquals("您的Taxi（已关联2张发票）、Meal（已关联1张发票）可报销。", message.getContent());
    }
}
