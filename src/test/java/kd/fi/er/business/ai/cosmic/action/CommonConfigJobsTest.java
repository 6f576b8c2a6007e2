/*
 * Runs two config-reading actions through HostRunner with seeded records. One lists the current
 * user's fee standards as a single text; the other returns selected standard config values. run
 * returns the raw result, which each test casts to a map.
 */
package kd.fi.er.business.ai.cosmic.action;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.Test;

import kd.bos.host.HostRunner;

/** The assistant actions that rest only on the common classes, run as the platform calls them. */
class CommonConfigJobsTest {

    private static Object run(Class<?> action, String records, String input) throws Exception {
        JSONObject data = JSON.parseObject("{\"context\": {\"user\": {\"id\": 1001}, \"org\": {\"id\": 100}}, \"records\": "
                + records + "}");
        return HostRunner.run(action.getName(), data, JSON.parseObject(input));
    }

    @Test
    void myFeeStandardsListsTheEnabledOnesOfMyLevelsAndOfEveryone() throws Exception {
        // Standard 11 matches level 7 of user 1001, 12 needs level 8, 13 is disabled, and 14 names
        // no level, so it is listed as applying to everyone.
        String records = "{"
                + "\"er_reimbursesetting_rel\": [{\"id\": 1, \"user\": {\"id\": 1001}, \"reimburselevel\": {\"id\": 7}}],"
                + "\"er_feestandard\": ["
                + " {\"id\": 11, \"enable\": \"1\", \"stardardtype\": {\"id\": 1, \"name\": \"Meals\"}, \"dimension\": \"per person\","
                + "  \"standardamount\": 300, \"currency\": {\"id\": 1, \"name\": \"CNY\"}, \"otherstand\": true, \"otherstandamount\": 80.5,"
                + "  \"reimburselevel\": [{\"fbasedataid\": {\"id\": 7}}]},"
                + " {\"id\": 12, \"enable\": \"1\", \"stardardtype\": {\"id\": 2, \"name\": \"Gifts\"}, \"dimension\": \"per bill\","
                + "  \"standardamount\": 999, \"reimburselevel\": [{\"fbasedataid\": {\"id\": 8}}]},"
                + " {\"id\": 13, \"enable\": \"0\", \"stardardtype\": {\"id\": 3, \"name\": \"Old\"}, \"dimension\": \"per bill\","
                + "  \"standardamount\": 1},"
                + " {\"id\": 14, \"enable\": \"1\", \"stardardtype\": {\"id\": 4, \"name\": \"Meetings\"}, \"dimension\": \"per day\","
                + "  \"standardamount\": 200, \"otherstand\": false}]}";
        Map<?, ?> result = (Map<?, ?>) run(CosmicQueryMyFeeStandardAction.class, records,
                "{\"action\": \"queryMyFeeStandardAction\"}");
        // Each standard is numbered and its parts are separated by three spaces. Amounts get two
        // decimals and the currency name only when one is set. The drinks standard appears only
        // when otherstand is true, so 80.5 shows as 80.50 CNY and standard 14 has neither.
        assertEquals("1.业务事项：Meals   业务维度：per person   标准：300.00 CNY   酒水标准：80.50 CNY   "
                + "2.业务事项：Meetings   业务维度：per day   标准：200.00   ", result.get("myFeeStandard"));
        assertEquals(1, result.size());
    }

    @Test
    void stdConfigReturnsTheSetKeysWithUnderscores() throws Exception {
        String records = "{\"er_stdconfig\": ["
                + " {\"id\": 1, \"key\": \"invoicecloud.app\", \"value\": \"dingding\"},"
                + " {\"id\": 2, \"key\": \"ai.ocr.clsnumber\", \"value\": \"CLS-01\"},"
                + " {\"id\": 3, \"key\": \"er.dev\", \"value\": \" \"}]}";
        Map<?, ?> result = (Map<?, ?>) run(GetErStdConfigAction.class, records,
                "{\"action\": \"getErStdConfig\", \"params\": {\"keys\": \"invoicecloud.app,ai.ocr.clsnumber,er.dev,not.set\"}}");
        // Dots in keys become underscores; er.dev, whose value is blank, and not.set, which has no
        // record, are left out.
        assertEquals(Map.of("invoicecloud_app", "dingding", "ai_ocr_clsnumber", "CLS-01"), result);
    }
}
