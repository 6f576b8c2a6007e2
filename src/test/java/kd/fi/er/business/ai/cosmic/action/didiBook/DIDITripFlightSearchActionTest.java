/*
 * Checks that the flight search action answers null, even for a request that gives a departure
 * city.
 */
package kd.fi.er.business.ai.cosmic.action.didiBook;

import static org.junit.jupiter.api.Assertions.assertNull;

import com.alibaba.fastjson.JSON;

import org.junit.jupiter.api.Test;

import kd.bos.host.HostRunner;

/** The placeholder flight search answers nothing. */
class DIDITripFlightSearchActionTest {

    @Test
    void flightSearchAnswersNull() throws Exception {
        // HostRunner.run returns the action's answer itself, and here that answer must be null.
        assertNull(HostRunner.run(DIDITripFlightSearchAction.class.getName(),
                JSON.parseObject("{\"context\": {\"user\": {\"id\": 1001}}}"),
                JSON.parseObject("{\"action\": \"flightSearch\", \"params\": {\"from\": \"Beijing\"}}")));
    }
}
