/*
 * Writes Alipay messages straight into t_er_alipay_bizcontent on the FI route, runs
 * AlipayMessageHandleTask and reads back each row's status, failure count and remark. The table is
 * emptied before each test, so the ids used here cannot collide with rows left by earlier tests.
 */
package kd.fi.er.business.task;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.host.HostRunner;
import kd.fi.er.business.utils.ErConstants;
import kd.fi.er.common.model.alipay.AlipayEnum;

class AlipayMessageHandleTaskTest {

    @BeforeEach
    void clearMessages() {
        DB.execute(ErConstants.FI_DB_ROUTE, "delete from t_er_alipay_bizcontent");
    }

    private static void message(long id, AlipayEnum api, String body) {
        // Each row starts at status 0 with no failures; its creation time is offset by the id in
        // milliseconds, so a higher id is always created later.
        DB.execute(ErConstants.FI_DB_ROUTE, "insert into t_er_alipay_bizcontent (fid, fmsgid, fmsgapi, fbizcontent, fstatus,"
                + " fcreatetime, ffailcount) values (?, ?, ?, ?, ?, ?, ?)",
                new Object[]{id, "m" + id, api.getApiUrl(), body, "0", new Timestamp(System.currentTimeMillis() + id), 0});
    }

    private static Map<Long, String> states() {
        return DB.query(ErConstants.FI_DB_ROUTE, "select fid, fstatus, ffailcount, fremark from t_er_alipay_bizcontent", rs -> {
            Map<Long, String> states = new HashMap<>();
            while (rs.next()) {
                // Rows are keyed by fid and summed up as status/failcount/remark; a null remark
                // shows as the text null.
                states.put(rs.getLong(1), rs.getString(2) + "/" + rs.getInt(3) + "/" + rs.getString(4));
            }
            return states;
        });
    }

    @Test
    void storedMessagesAreHandledAndMarked() throws Exception {
        // no reason: acknowledged without work; a collect notice without employee fails and is counted
        message(1, AlipayEnum.VOUCHERCHANGE, "{\"pay_no\": \"P1\", \"employee_id\": \"E1\"}");
        message(2, AlipayEnum.CONSUMERCHANGE, "{\"payno\": \"P2\", \"notifyReason\": \"COLLECT\"}");

        HostRunner.run(AlipayMessageHandleTask.class.getName(), JSON.parseObject("{\"records\": {}}"),
                JSON.parseObject("{\"params\": {}}"));

        Map<Long, String> states = states();
        // Message 1 ends at status 1 with zero failures, and its remark is empty once null is
        // stripped.
        assertEquals("1/0/", states.get(1L).replace("null", ""));
        // Message 2 stays at status 0, its fail count goes to 1, and the remark names the two
        // blank fields.
        assertEquals("0/1/payNo or employeeId is blank", states.get(2L));
    }
}
