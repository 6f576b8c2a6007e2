/*
 * Runs the reimbursement consumer on one audit message for daily bill D-1 and checks which hotel
 * orders change reimbursement status. D-1 has encashamount 0 and one order entry naming hotel
 * order H-1 of server XIECHENG. Hotel order 5 (H-1) is expected to go from A to C, while order 6
 * (H-2), which the bill does not carry, stays A.
 */
package kd.fi.er.business.trip.mq.consumer;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.alibaba.fastjson.JSON;

import org.junit.jupiter.api.Test;

import kd.bos.host.HostRunner;
import kd.bos.host.MemoryStore;

/** A daily reimbursement bill audited with nothing left to pay marks the orders it carries as settled. */
class ReimburseBillReverseOrderConsumerTest {

    @Test
    void auditedDailyBillSettlesItsOrders() throws Exception {
        String data = "{\"context\": {\"user\": {\"id\": 1001}, \"org\": {\"id\": 100}}, \"records\": {"
                + "\"er_dailyreimbursebill\": [{\"id\": 1, \"billno\": \"D-1\", \"encashamount\": 0,"
                + "  \"orderentry\": [{\"id\": 11, \"server\": \"XIECHENG\", \"orderformid\": \"er_hotelbill\", \"ordernumber\": \"H-1\"}]}],"
                + "\"er_hotelbill\": [{\"id\": 5, \"ordernum\": \"H-1\", \"server\": \"XIECHENG\", \"reimbursestatus\": \"A\"},"
                + "  {\"id\": 6, \"ordernum\": \"H-2\", \"server\": \"XIECHENG\", \"reimbursestatus\": \"A\"}]}}";
        // The message addresses bill id 1 of er_dailyreimbursebill, with isReimburse and isAudit
        // both true and operateKey audit.
        String input = "{\"message\": {\"billIds\": [1], \"isReimburse\": true, \"isAudit\": true, \"operateKey\": \"audit\","
                + " \"entityName\": \"er_dailyreimbursebill\"}, \"messageId\": \"m1\", \"resend\": false}";
        HostRunner.run(ReimburseBillReverseOrderConsumer.class.getName(), JSON.parseObject(data), JSON.parseObject(input));
        assertEquals("C", MemoryStore.find("er_hotelbill", 5L).getString("reimbursestatus"));
        assertEquals("A", MemoryStore.find("er_hotelbill", 6L).getString("reimbursestatus"));
    }
}
