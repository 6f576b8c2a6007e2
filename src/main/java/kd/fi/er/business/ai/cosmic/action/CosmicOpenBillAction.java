/*
 * Opens a bill inside the assistant's host page. It first checks that entityName and billId are
 * present. It then finds the root view from ROOT_PAGE_ID or, when that is blank, from the page id
 * that ErAIUtils maps to the session id. Next it asks ShowPageUtils to open the bill there and
 * pushes the view's queued action results to that page. An error message is returned only for
 * missing parameters.
 */
package kd.fi.er.business.ai.cosmic.action;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.IFormView;
import kd.bos.form.gpt.IGPTAction;
import kd.bos.msgjet.MsgSendFactory;
import kd.bos.mvc.SessionManager;
import kd.bos.util.Pair;
import kd.fi.er.business.utils.ErAIUtils;
import kd.fi.er.common.ShowPageUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * <p>
 * 智能助手 打开单据
 *
 */
public class CosmicOpenBillAction implements IGPTAction {
    @Override
    public Map<String, String> invokeAction(String action, Map<String, String> params) {

        Map<String, String> returnParams = new HashMap<>(16);

        String billIdStr = params.get("billId");
        String entityName = params.get("entityName");
        String appId = params.get("appId");
        // entityName is checked before billId, so a request missing both reports the missing
        // entity identifier.
        if (StringUtils.isBlank(entityName)) {
            returnParams.put("errorMsg",ResManager.loadKDString("打开单据失败，未获取到需要打开单据的标识。", "CosmicOpenBillAction_0", "fi-er-business"));
            return returnParams;
        }
        if (StringUtils.isBlank(billIdStr)) {
            returnParams.put("errorMsg",ResManager.loadKDString("打开单据失败，请联系管理员。", "CosmicOpenBillAction_1", "fi-er-business"));
            return returnParams;
        }
        IFormView rootView = null;
        String rootPageId = params.get("ROOT_PAGE_ID");
        String sessionId = params.get("sessionid");
        // ROOT_PAGE_ID takes precedence; sessionid is consulted only when it is blank.
        if (StringUtils.isNotBlank(rootPageId)) {
            rootView = SessionManager.getCurrent().getViewNoPlugin(rootPageId);
        } else if (StringUtils.isNotBlank(sessionId)){
            Pair<String,String> identifyType = ErAIUtils.getIdentifytypeBySessionid(sessionId);
            // When the session maps to a blank page id, rootView stays null, nothing opens, and
            // the map still comes back empty.
            if (StringUtils.isNotBlank(identifyType.getValue() )) {
                rootPageId = identifyType.getValue();
                rootView = SessionManager.getCurrent().getViewNoPlugin(rootPageId);
            }
        }
        if (rootView!= null) {
            ShowPageUtils.openBill(appId,entityName,billIdStr, rootView);

            // The commands queued on the root view by openBill are serialised to JSON and sent to
            // the page id through the message sender.
            List<Object> actions = rootView.getActionResult();
            MsgSendFactory.getSender().send(rootPageId, SerializationUtils.toJsonString(actions));
        }
        // Empty on every path that gets past the parameter checks, including when no view was
        // found.
        return returnParams;
    }
}
