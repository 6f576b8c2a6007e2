/*
 * Sends the think cards of a multi-agent run to the assistant page.
 */
package kd.fi.er.business.ai.thinkcard;

import com.alibaba.fastjson.JSONObject;

import java.util.UUID;

import kd.fi.er.business.utils.ErAIUtils;

/**
 * Sends the think cards of a multi-agent run to the assistant page: one top card with the overall
 * progress, and bottom cards (one per agent or planning step) that are created and then edited
 * by their id.
 */
public class ThinkCardSender {

    public static final String SCHEME_TYPE = "thinkcard";

    private ThinkCardSender() {
    }

    /** Opens the top card and returns its id. */
    public static String startThinkCard(String identifytype) {
        String id = newId();
        JSONObject card = card("start", id, null);
        send(identifytype, card);
        return id;
    }

    /** Updates the top card: a title (null keeps it) and how many of the agents are done. */
    public static void editTopCard(String identifytype, String title, Integer done, Integer total) {
        JSONObject card = card("editTop", null, null);
        card.put("title", title);
        card.put("done", done);
        card.put("total", total);
        send(identifytype, card);
    }

    /** Adds a bottom card for an agent and returns its id. */
    public static String createBottom(String identifytype, String agentName, String cutTask) {
        String id = newId();
        JSONObject card = card("createBottom", id, null);
        card.put("title", agentName);
        card.put("content", cutTask);
        card.put("progress", 0);
        send(identifytype, card);
        return id;
    }

    public static void editBottom(String identifytype, String content, String bottomId, int progress) {
        JSONObject card = card("editBottom", bottomId, null);
        card.put("content", content);
        card.put("progress", progress);
        send(identifytype, card);
    }

    /** Adds a planning card in the centre, under the given parent cards, and returns its id. */
    public static String createPlaningCenterBottom(String identifytype, String title, String content, String icon,
                                                   int progress, String[] parentIds) {
        String id = newId();
        JSONObject card = card("createPlaning", id, parentIds);
        card.put("title", title);
        card.put("content", content);
        card.put("icon", icon);
        card.put("progress", progress);
        send(identifytype, card);
        return id;
    }

    /** Adds a sub-agent step under a planning card and returns its id. */
    public static String createPlaningSubAgentCenterBottom(String identifytype, String title, String content,
                                                          String[] parentIds) {
        String id = newId();
        JSONObject card = card("createPlaningSub", id, parentIds);
        card.put("title", title);
        card.put("content", content);
        card.put("progress", 0);
        send(identifytype, card);
        return id;
    }

    public static void editPlaningSubAgentCenterBottom(String identifytype, String content, String id, int progress,
                                                       String[] parentIds) {
        JSONObject card = card("editPlaningSub", id, parentIds);
        card.put("content", content);
        card.put("progress", progress);
        send(identifytype, card);
    }

    private static String newId() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    private static JSONObject card(String action, String id, String[] parentIds) {
        JSONObject card = new JSONObject(true);
        card.put("action", action);
        card.put("id", id);
        if (parentIds != null) {
            card.put("parentIds", parentIds);
        }
        return card;
    }

    private static void send(String identifytype, JSONObject card) {
        ErAIUtils.sendMsgToErAssistant(identifytype, SCHEME_TYPE, card, null);
    }
}
