/*
 * Answers every action with null instead of a result map, whatever the parameters.
 */
package kd.fi.er.business.ai.cosmic.action.didiBook;

import java.util.Map;

import kd.bos.form.gpt.IGPTAction;

public class DIDITripFlightSearchAction implements IGPTAction {

    @Override
    public Map<String, String> invokeAction(String s, Map<String, String> params) {
        return null;
    }


}
