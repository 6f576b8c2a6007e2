package kd.fi.er.formplugin.invoicecloud;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.host.HostRunner;

/**
 * J83: the query action of the diagnostic form. Its other actions call the fi/er service erGetBizBillInfoImpl,
 * which is not in the tree.
 */
class XbrlHelperFormPluginTest {

    @Test
    void queryListsTheBillsOfTheNumberAndReplacesOldRows() throws Exception {
        JSONObject data = JSON.parseObject("{\"context\": {\"user\": {\"id\": 1001}}, \"records\": {"
                + "\"er_dailyreimbursebill\": ["
                + " {\"id\": 7, \"billno\": \"BX-1\", \"applier\": {\"id\": 1001}, \"createtime\": \"2024-03-01 10:00:00\"},"
                + " {\"id\": 8, \"billno\": \"BX-2\", \"applier\": {\"id\": 1002}}]}}");
        JSONObject input = JSON.parseObject("{\"formId\": \"er_xbrlhelper\", \"record\": {\"billtype\": \"er_dailyreimbursebill\","
                + " \"billno\": \"BX-1\", \"entryentity\": [{\"billid\": 99, \"billno1\": \"OLD\"}]},"
                + " \"events\": [{\"name\": \"itemClick\", \"args\": [\"query\"]}]}");
        DynamicObject form = (DynamicObject) HostRunner.run(XbrlHelperFormPlugin.class.getName(), data, input);
        DynamicObjectCollection rows = form.getDynamicObjectCollection("entryentity");
        assertEquals(1, rows.size());
        assertEquals(List.of(7L, "BX-1", 1001L), List.of(rows.get(0).getLong("billid"), rows.get(0).getString("billno1"),
                rows.get(0).getLong("applier")));
        assertEquals("2024-03-01", String.format("%tF", rows.get(0).getDate("createtime")));
    }
}
