/*
 * Runs bill form plugins through HostRunner on a view built from a JSON record and a list of
 * events, then checks the view and the Journal of sent messages. The run helper wraps the given
 * records in a context for user 1001; the trip type case calls HostRunner directly with its own
 * data. A click on importbilling must open the billing-pool picker with the bill's orgs and linked
 * pools. A company change must clear a trip type missing from the store. The mobile trip request
 * must build its step bar, refuse a submit and list its trip overview from the trip rows.
 */
package kd.fi.er.business.bizinterface.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.Test;

import kd.bos.host.HostRunner;
import kd.bos.host.Journal;
import kd.bos.mvc.form.ControlImpl;
import kd.fi.er.formplugin.web.DailyReimburseBillEdit;
import kd.fi.er.formplugin.web.TripReqBillMobEdit;

/** Service interfaces of default methods that bill forms mix in, run on a view of the record. */
class CommonBillServicesTest {

    /**
     * The records fragment is spliced inside the records object unchanged, so an empty string
     * gives an empty record set.
     */
    private static Object run(Class<?> service, String records, String input) throws Exception {
        JSONObject data = JSON.parseObject("{\"context\": {\"user\": {\"id\": 1001}}, \"records\": {" + records + "}}");
        return HostRunner.run(service.getName(), data, JSON.parseObject(input));
    }

    /** A date as fastjson reads it into a record: a java.util.Date at the start of the day. */
    private static String day(String date) {
        // The result is spliced unquoted into the record JSON as a Date expression, and the system
        // default zone fixes the millisecond value of midnight.
        return "new Date(" + LocalDate.parse(date).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli() + ")";
    }

    @Test
    void billingPoolPickerOpensWithTheBillsOrgsAndLinkedPools() throws Exception {
        String records = "\"er_bd_billingpoolcfg\": [{\"id\": 5, \"enable\": \"1\", \"createorg\": {\"id\": 100},"
                + " \"number\": \"P1\", \"ctrlstrategy\": 1}]";
        // Invoice row 2 has an empty billingpoolid, so only pools 31 and 32 are expected among the
        // linked ids.
        run(DailyReimburseBillEdit.class, records, "{\"formId\": \"er_dailyreimbursebill\", \"record\": {"
                + " \"costcompany\": {\"id\": 100}, \"org\": {\"id\": 200}, \"company\": {\"id\": 100},"
                + " \"invoiceentry\": [{\"id\": 1, \"billingpoolid\": 31}, {\"id\": 2, \"billingpoolid\": \"\"},"
                + "  {\"id\": 3, \"billingpoolid\": 32}]},"
                + " \"events\": [{\"name\": \"click\", \"args\": [\"importbilling\"]}]}");
        // The picker request is the only message sent.
        List<Object> sent = Journal.snapshot().get("sent");
        assertEquals(1, sent.size());
        Map<?, ?> form = (Map<?, ?>) ((Map<?, ?>) sent.get(0)).get("what");
        // The close callback is the plugin class name and the clicked key joined by #.
        assertEquals(List.of("showForm", "bos_listf7", "er_select_billingpool", "Modal", DailyReimburseBillEdit.class.getName() + "#importbilling"),
                List.of(form.get("action"), form.get("formId"), form.get("billFormId"), form.get("showType"), form.get("closeCallBack")));
        Map<String, Object> custom = new HashMap<>();
        custom.put("costcompany", 100L);
        custom.put("org", 200L);
        custom.put("company", 100L);
        // The ids of the three org fields and the non-empty pool ids of the invoice rows, in row
        // order, all as Long.
        custom.put("billingpoolIds", List.of(31L, 32L));
        assertEquals(custom, form.get("customParams"));
    }

    @Test
    void tripTypeOutsideTheCompanysBaseDataIsCleared() throws Exception {
        // The store holds trip type 8 alone, so setting company 100 must clear the record's trip
        // type 7.
        HostRunner.run(kd.fi.er.formplugin.web.TripReimburseBillEdit.class.getName(), JSON.parseObject("{\"context\": {\"user\":"
                + " {\"id\": 1001}}, \"records\": {\"er_triptype\": [{\"id\": 8}], \"bos_org\": [{\"id\": 100}]}}"), JSON.parseObject(
                "{\"formId\": \"er_tripreimbursebill\", \"record\": {\"triptype\": {\"id\": 7}},"
                + " \"events\": [{\"name\": \"setValue\", \"args\": [\"company\", 100]}]}"));
        assertNull(HostRunner.lastView().getModel().getValue("triptype"));
    }

    @Test
    void tripOverviewChainsRowsThatGoOnFromTheLastArrival() throws Exception {
        // The expected overview has two groups. Rows 1 and 2 are joined because row 2 departs from
        // Beijing, where row 1 arrives. Row 4 stands alone. Row 3, with no destination or dates,
        // appears in neither group.
        String record = "{\"tripentry\": ["
                + " {\"id\": 1, \"from\": {\"id\": 1, \"name\": \"Shenzhen\"}, \"to\": {\"id\": 2, \"name\": \"Beijing\"},"
                + "  \"startdate\": \"2024-03-01\", \"enddate\": \"2024-03-03\"}," // dates as text, as the date fields take them
                + " {\"id\": 2, \"from\": {\"id\": 2, \"name\": \"Beijing\"}, \"to\": {\"id\": 3, \"name\": \"Tianjin\"},"
                + "  \"startdate\": \"2024-03-03\", \"enddate\": \"2024-03-04\"},"
                + " {\"id\": 3, \"from\": {\"id\": 3, \"name\": \"Tianjin\"}},"
                + " {\"id\": 4, \"from\": {\"id\": 3, \"name\": \"Tianjin\"}, \"to\": {\"id\": 1, \"name\": \"Shenzhen\"},"
                + "  \"startdate\": " + day("2024-03-05") + "}]}";
        // afterBindData runs first, so the step bar and overview exist before the submit is
        // invoked.
        run(TripReqBillMobEdit.class, "", "{\"formId\": \"er_tripreqbill_mob\", \"record\": " + record
                + ", \"events\": [{\"name\": \"afterBindData\"}, {\"name\": \"invokeOperation\", \"args\": [\"submit\"]}]}");
        Map<?, ?> steps = (Map<?, ?>) ((ControlImpl) HostRunner.lastView().getControl("tipsteps")).getState().get("data");
        assertEquals(List.of(Map.of("title", "tipsteps.basic", "status", "process"),
                Map.of("title", "tipsteps.trip", "status", "error")), steps.get("steps"), "the third trip has no arrival nor dates");
        // The tip is the second message sent; the first is not checked.
        Map<?, ?> tip = (Map<?, ?>) ((Map<?, ?>) Journal.snapshot().get("sent").get(1)).get("what");
        assertEquals("行程内容为空，请填写行程城市及日期。", tip.get("content"), "a submit with an unfinished trip is cancelled");
        JSONObject data = (JSONObject) JSON.toJSON(((ControlImpl) HostRunner.lastView().getControl("ertripsimlist"))
                .getState().get("data"));
        // The random entry is dropped so the comparison covers only the list.
        data.remove("random");
        // Day counts include both ends: 1 to 3 March is 3 days and 3 to 4 March is 2 days, while
        // row 4 with no end date counts 0 days. Fill is 1 on a reached arrival, and 0 with an
        // empty day on row 4's arrival, which has no end date.
        assertEquals(JSON.parseObject("{\"list\": ["
                + " {\"leftList\": [{\"daycount\": \"3天\"}, {\"daycount\": \"2天\"}], \"rightList\": ["
                + "  {\"city\": \"Shenzhen\", \"day\": \"2024-03-01\", \"tripIndex\": 0},"
                + "  {\"city\": \"Beijing\", \"fill\": \"1\", \"day\": \"2024-03-03\", \"tripIndex\": 0},"
                + "  {\"city\": \"Tianjin\", \"fill\": \"1\", \"day\": \"2024-03-04\", \"tripIndex\": 1}]},"
                + " {\"leftList\": [{\"daycount\": \"0天\"}], \"rightList\": ["
                + "  {\"city\": \"Tianjin\", \"day\": \"2024-03-05\", \"tripIndex\": 3},"
                + "  {\"city\": \"Shenzhen\", \"fill\": \"0\", \"day\": \"\", \"tripIndex\": 3}]}]}"), data);
    }
}
