/*
 * The answer of an AI command to the chat.
 */
package kd.fi.er.business.ai.response;

import kd.fi.er.business.ai.response.model.NumCardModel;

/**
 * The answer of an AI command to the chat: either plain text or a card (as JSON) tied to the
 * chat's card id, with optional actions.
 */
public class ErAiResponseModel {

    public static final String TYPE_TEXT = "text";
    public static final String TYPE_CARD_JSON = "cardJson";

    private String type;
    private String text;
    private Object cardId;
    private NumCardModel card;
    private Object actions;

    public static ErAiResponseModel createTextResponse(String text) {
        ErAiResponseModel model = new ErAiResponseModel();
        model.type = TYPE_TEXT;
        model.text = text;
        return model;
    }

    public static ErAiResponseModel createCardJsonResponse(NumCardModel card, Object cardId, Object actions) {
        ErAiResponseModel model = new ErAiResponseModel();
        model.type = TYPE_CARD_JSON;
        model.card = card;
        model.cardId = cardId;
        model.actions = actions;
        return model;
    }

    public String getType() {
        return type;
    }

    public String getText() {
        return text;
    }

    public Object getCardId() {
        return cardId;
    }

    public NumCardModel getCard() {
        return card;
    }

    public Object getActions() {
        return actions;
    }
}
