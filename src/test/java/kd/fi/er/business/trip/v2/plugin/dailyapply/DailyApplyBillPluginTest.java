/*
 * Runs two DailyApplyBillPlugin methods through HostRunner against one daily application with a
 * creator, an applier and three expense rows.
 */
package kd.fi.er.business.trip.v2.plugin.dailyapply;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.alibaba.fastjson.JSON;

import org.junit.jupiter.api.Test;

import kd.bos.host.HostRunner;

/** The sync values of a daily application, as a field mapping asks for them. */
class DailyApplyBillPluginTest {

    private static Object run(String method) throws Exception {
        // Row 13 has days but no date, so its day counts toward the total but not toward the
        // earliest date.
        String records = "{\"er_dailyapplybill\": [{\"id\": 1, \"creator\": {\"id\": 1, \"number\": \"E1\", \"name\": \"Ann\"},"
                + " \"applier\": {\"id\": 2, \"number\": \"E2\", \"name\": \"Bo\"}, \"expenseentryentity\": ["
                + "  {\"id\": 11, \"happendate\": \"2024-05-03\", \"daysnum\": 2}, {\"id\": 12, \"happendate\": \"2024-05-01\", \"daysnum\": 3},"
                + "  {\"id\": 13, \"daysnum\": 1}]}]}";
        return HostRunner.run(DailyApplyBillPlugin.class.getName(), JSON.parseObject("{\"records\": " + records + "}"), JSON.parseObject(
                "{\"method\": \"" + method + "\", \"args\": [{\"bill\": {\"$record\": \"er_dailyapplybill\", \"id\": 1}}, {\"traceid\": \"t1\"}]}"));
    }

    @Test
    void endTimeAddsAllDaysToTheEarliestDateAndStaffAreCreatorThenApplier() throws Exception {
        // The earliest happendate is row 12's, and the days of all rows, 2 + 3 + 1 = 6, are added
        // to it, giving midnight six days later.
        assertEquals("2024-05-07 00:00:00", run("getEndTime"));
        // The creator comes first and the applier second, each as staffCode and staffName.
        assertEquals("[{\"staffCode\":\"E1\",\"staffName\":\"Ann\"},{\"staffCode\":\"E2\",\"staffName\":\"Bo\"}]", JSON.toJSONString(run("getOrderStaffs")));
    }
}
