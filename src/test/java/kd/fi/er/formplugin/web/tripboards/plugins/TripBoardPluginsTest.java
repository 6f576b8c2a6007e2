/*
 * Runs two board plugins through HostRunner with in-memory org records and scripted events, then
 * reads the resulting control states back from the last view. The flight-board runs store one
 * er_plane_summary record whose tag text holds order strings. They fire the query click and then
 * one onProgress per progress bar the plugin lists, and check each chart's data. The mobile-org
 * run fires the query click and only the first bar's tick, so it checks the state partway through
 * the bar chain. Every check reads HostRunner.lastView(), so it is only valid after the run in the
 * same test.
 */
package kd.fi.er.formplugin.web.tripboards.plugins;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.Test;

import kd.bos.host.HostRunner;
import kd.bos.mvc.form.ControlImpl;
import kd.bos.mvc.form.FormView;
import kd.fi.er.formplugin.web.tripboards.manager.CacheManager;
import kd.fi.er.formplugin.web.tripboards.plugins.mob.TripOrgBoardMobPlugin;

/** The flight board and the mobile organisation board, driven by their progress bars. */
class TripBoardPluginsTest {

    /**
     * Three orgs in one chain: Group (100) is the root (parent 0), Sales (101) sits under it and
     * Sales East (1011) under Sales. It is spliced into the records object of each run, so it must
     * stay a comma-separated list of members without braces.
     */
    private static final String ORGS = "\"bos_org\": [{\"id\": 100, \"name\": \"Group\"}, {\"id\": 101, \"name\": \"Sales\"},"
            + " {\"id\": 1011, \"name\": \"Sales East\"}],"
            + " \"bos_org_structure\": [{\"id\": 1, \"org\": 100, \"parent\": 0}, {\"id\": 2, \"org\": 101, \"parent\": 100},"
            + " {\"id\": 3, \"org\": 1011, \"parent\": 101}]";

    /**
     * Reads the state map of a control of the view from the most recent HostRunner.run; the cast
     * fails for any control that is not a ControlImpl.
     */
    private static Map<String, Object> state(String key) {
        return ((ControlImpl) HostRunner.lastView().getControl(key)).getState();
    }

    /**
     * The data entry of a control's state, where the chart controls keep their series.
     */
    private static JSONObject chart(String key) {
        return (JSONObject) state(key).get("data");
    }

    /**
     * Runs the flight board once; tags are the comma-separated, quoted order strings of the single
     * summary record.
     */
    private static void runPlaneBoard(String tags) throws Exception {
        // Built as an object and then serialized, so a malformed tags argument fails here; the
        // result is JSON text, not an object.
        String summary = JSON.toJSONString(JSON.parseObject("{\"orderNumsAndAmount\": [" + tags + "],"
                + " \"deptrank-changeAndRefund\": {\"changeAndRefundOrderNums\": 2}}"));
        // The summary text is encoded once more as a JSON string value, so otherdatasummary_tag
        // holds it as text inside the record; the record's org 1011 is the leaf of ORGS.
        JSONObject data = JSON.parseObject("{\"context\": {\"user\": {\"id\": 7}, \"account\": \"acc\"}, \"records\": {" + ORGS
                + ", \"er_plane_summary\": [{\"id\": 1, \"orgid\": \"1011\", \"orgtype\": \"dept\", \"summaryamount\": 800,"
                + " \"summarystart\": \"2024-03-01\", \"summaryend\": \"2024-03-31\", \"otherdatasummary_tag\": "
                + JSON.toJSONString(summary) + "}]}}");
        // The query click comes first, so the bars' ticks all run after the query; the loop then
        // adds one onProgress per key, in the order a fresh plugin returns them.
        StringBuilder events = new StringBuilder("[{\"name\": \"itemClick\", \"args\": [\"querytripplanedata\"]}");
        for (String bar : new TripPlaneBoardPlugin().getProgressBarKeys()) {
            events.append(", {\"name\": \"onProgress\", \"args\": [\"").append(bar).append("\"]}");
        }
        // The queried period runs from January to June 2024, so monthly series have six points and
        // index 2 is March, the month of the summary.
        JSONObject input = JSON.parseObject("{\"formId\": \"er_tripplaneboard\", \"record\": {\"org\": 100,"
                + " \"dataperiod_startdate\": \"2024-01-01\", \"dataperiod_enddate\": \"2024-06-30\"}, \"events\": "
                + events + "]}");
        HostRunner.run(TripPlaneBoardPlugin.class.getName(), data, input);
    }

    @Test
    void planeBoardQueryRunsTheBarsAndShowsItsCharts() throws Exception {
        // Two orders: the first takes off at 08:30 with a full date-time, the second gives only a
        // time.
        runPlaneBoard("\"NO1$400$10$0$0$USED$O$CA$100$3$2024-03-05 08:30\", \"NO2$300$5$20$0$CHANGED$G$MU$80$20$14:00\"");

        // Index 4 of the take-off axis is the bucket 08:00-10:00, which holds the 08:30 order
        // alone.
        JSONObject takeOff = (JSONObject) state("p_takeofftime_line").get("data");
        assertEquals("08:00-10:00", takeOff.getJSONArray("xAxis").getString(4));
        assertEquals(1, takeOff.getJSONArray("data").getIntValue(4));
        // The summary is booked on Sales East, yet the ranking names Sales, the child of the
        // queried Group under which 1011 sits, with 2 orders, matching changeAndRefundOrderNums in
        // the tag.
        JSONObject rank = (JSONObject) state("p_dept_retreat_custom").get("data");
        JSONObject first = rank.getJSONObject("changeAndRefund").getJSONArray("others").getJSONObject(0);
        assertEquals(List.of("Sales", 2), List.of(first.getString("deptName"), first.getInteger("orders")));
        assertEquals("90.00%", rank.getJSONObject("averageDiscount").getJSONArray("others").getJSONObject(0)
                .getString("discount"));
        // Each value adds the two orders' second to fifth fields: 400+300, 10+5, 0+20, 0+0.
        assertEquals("[700, 15, 20, 0]", chart("p_expense_bar").getString("data"));
        // Index 2 is 2024-03: one change, no refund and an amount of 700 from the two orders.
        assertEquals(List.of("2024-03", "1", "0", "700"), List.of(chart("p_change_line").getJSONArray("xAxis").getString(2),
                chart("p_change_line").getJSONArray("change").getString(2), chart("p_refund_line").getJSONArray("refund").getString(2),
                chart("p_amount_line").getJSONArray("data").getString(2)));
        // Only March, the month of the summary, has a discount; the other five months read 0.
        assertEquals("[0, 0, 100.00, 0, 0, 0]", chart("p_averagediscount_line").getString("data"));
        assertEquals(List.of("0-3", "1", "CA", "1"), List.of(chart("p_bookinadvanced_bar").getJSONArray("xAxis").getString(0),
                chart("p_bookinadvanced_bar").getJSONArray("data").getString(0),
                chart("p_popularair_custom").getJSONArray("xAxis").getString(0), chart("p_popularair_custom").getJSONArray("data").getString(0)));
        assertEquals(1, chart("p_fullticket_custom").getJSONArray("data").getJSONObject(0).getIntValue("value"));
        // Once every bar has ticked, the query button is enabled again, p_deptrank_pro_flex is
        // hidden and trip_plane_deptrank_percent reads 100%.
        assertEquals(List.of(true, false, "100%"), List.of(state("querytripplanedata").get("enable"),
                state("p_deptrank_pro_flex").get("visible"), state("trip_plane_deptrank_percent").get("text")));
    }

    @Test
    void planeBoardCountsAnOrderWhoseTakeOffTimeIsEmpty() throws Exception {
        // A single order whose last field, the take-off time, is empty.
        runPlaneBoard("\"NO1$400$10$0$0$USED$O$CA$100$3$\"");

        // The March amount still counts that order's 400, so an empty take-off time does not drop
        // the order.
        assertEquals("400", chart("p_amount_line").getJSONArray("data").getString(2));
    }

    @Test
    void mobileOrgBoardQueryFreezesButtonsAndChainsFromTheRankingBar() throws Exception {
        // Only the orgs are stored; this run has no summary records.
        JSONObject data = JSON.parseObject("{\"context\": {\"user\": {\"id\": 7}, \"account\": \"acc\"}, \"records\": {"
                + ORGS + "}}");
        // Only the first bar's tick is fired after the click, so the chain of bars is left
        // partway.
        JSONObject input = JSON.parseObject("{\"formId\": \"er_orgboard_mob\", \"record\": {\"org_mob\": 100,"
                + " \"dataperiod_startdate_mob\": \"2024-01-01\", \"dataperiod_enddate_mob\": \"2024-06-30\"},"
                + " \"events\": [{\"name\": \"click\", \"args\": [\"queryorgdata\"]},"
                + " {\"name\": \"onProgress\", \"args\": [\"map_progressbar_mob\"]}]}");
        HostRunner.run(TripOrgBoardMobPlugin.class.getName(), data, input);

        FormView view = HostRunner.lastView();
        // The page type is cached under the page id, then the account acc from the context, then
        // page_type.
        assertEquals("mob", CacheManager.getSimpleDataCache(view.getPageId() + "acc" + "page_type", String.class));
        // Both query buttons stay disabled while a bar of the chain is still running.
        assertEquals(List.of(false, false), List.of(state("queryorgdata").get("enable"), state("querydata").get("enable")));
        assertEquals(List.of("100%", false, true), List.of(state("map_task_percent").get("text"),
                state("map_flex_progress_mob").get("visible"), state("map_total_flex_mob").get("visible")));
        // After its tick the map bar is no longer started and the yoy bar is, and the page cache
        // names yoy as the running bar.
        assertEquals(List.of(false, true), List.of(state("map_progressbar_mob").get("started"),
                state("yoy_progressbar_mob").get("started")));
        assertEquals("yoy_progressbar_mob", view.getPageCache().get("runningBar"));
    }
}
