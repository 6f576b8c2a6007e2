/*
 * Runs the mobile trip reimbursement plugin through HostRunner, binding a saved bill and clicking
 * next, then reads control states and the first sent message. The bill has one empty trip row, no
 * account rows and no cost department. The next click must switch from the basic page to the trip
 * page, set the three-step bar and report the missing required field.
 */
package kd.fi.er.business.bizinterface.unique.tripreimbursebilln;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.Test;

import kd.bos.host.HostRunner;
import kd.bos.host.Journal;
import kd.bos.mvc.form.ControlImpl;
import kd.fi.er.formplugin.web.TripReimburseBillMobEdit;

/** The pages and step bar of the mobile trip reimbursement, run by its form's plugin on its events. */
class TripReimburseInterMobServiceTest {

    @Test
    void nextShowsTheTripPageInProcessEmptyEntriesAsWaitingAndAnEmptyRequiredHeadFieldAsError() throws Exception {
        JSONObject data = JSON.parseObject("{\"context\": {\"user\": {\"id\": 1001}},"
                + " \"records\": {\"bos_org\": [{\"id\": 100}]}}");
        HostRunner.run(TripReimburseBillMobEdit.class.getName(), data, JSON.parseObject("{\"formId\": "
                + "\"er_tripreimbursebill_mob\", \"record\": {\"id\": 9, \"billstatus\": \"A\", \"tripentry\": [{\"id\": 1}],"
                + " \"accountentry\": [], \"company\": {\"id\": 100}, \"costcompany\": {\"id\": 100}},"
                + " \"events\": [{\"name\": \"afterBindData\"}, {\"name\": \"click\", \"args\": [\"next\"]}]}"));
        // Next shows tripflex and hides basicflex.
        assertEquals(List.of(true, false), List.of(state("tripflex").get("visible"), state("basicflex").get("visible")));
        Map<?, ?> steps = (Map<?, ?>) state("tipsteps").get("data");
        assertEquals(List.of(Map.of("title", "tipsteps.basic", "status", "error"), // the company's bills require costdept
                Map.of("title", "tipsteps.trip", "status", "process"),
                Map.of("title", "tipsteps.other", "status", "wait")), steps.get("steps"));
        Map<?, ?> check = (Map<?, ?>) ((Map<?, ?>) Journal.snapshot().get("sent").get(0)).get("what");
        // The required-field check is sent once and counts a single error.
        assertEquals(List.of("checkmustinput", 1), List.of(check.get("operation"), check.get("errors")));
    }

    /**
     * Reads a control's state from the last view the host built, so it only works after
     * HostRunner.run.
     */
    private static Map<String, Object> state(String key) {
        return ((ControlImpl) HostRunner.lastView().getControl(key)).getState();
    }
}
