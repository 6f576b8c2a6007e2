/*
 * Takes three JSON string arrays from the parameters ("entityArr", "billnoArr", "errorMsgArr") and
 * returns the last element of each under "entity", "billno" and "errorMsg". The literal text
 * "null" as that element becomes a real null. Unparseable or missing input is only logged, leaving
 * the map empty or partly filled.
 */
package kd.fi.er.business.ai.cosmic.action.billProcess;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.HashMap;
import java.util.Map;

import kd.bos.form.gpt.IGPTAction;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class CosmicGetLoopArrayLastElement implements IGPTAction {
    private static final Log logger = LogFactory.getLog(CosmicGetMetadataFieldAction.class);
    private static final String GetLoopArrayLastElement = "getLoopArrayLastElement";

    @Override
    public Map<String, String> invokeAction(String action, Map<String, String> params) {
        logger.info(GetLoopArrayLastElement + " action:{},params:{}", action, params);
        Map<String, String> result = new HashMap<>(16);
        if (GetLoopArrayLastElement.equals(action)) {
            try {
                ObjectMapper mapper = new ObjectMapper();
                // All three arrays are parsed before any value is stored, so a parse failure in
                // any of them leaves the result map empty.
                String[] entityArr = mapper.readValue(params.get("entityArr"), String[].class);
                String[] billnoArr = mapper.readValue(params.get("billnoArr"), String[].class);
                String[] errorMsgArr = mapper.readValue(params.get("errorMsgArr"), String[].class);
                // Example: entityArr ["a","null"] puts null under "entity"; an empty array throws
                // here and stops the later puts.
                result.put("entity", "null".equals(entityArr[entityArr.length - 1]) ? null : entityArr[entityArr.length - 1]);
                result.put("billno", "null".equals(billnoArr[billnoArr.length - 1]) ? null : billnoArr[billnoArr.length - 1]);
                result.put("errorMsg", "null".equals(errorMsgArr[errorMsgArr.length - 1]) ? null : errorMsgArr[errorMsgArr.length - 1]);
            } catch (Exception e) {
                logger.error("getLoopArrayLastElement error:", e);
            }
        }
        return result;
    }
}
