/*
 * A card of figures for the chat: a title and one map of label/value pairs per block.
 */
package kd.fi.er.business.ai.response.model;

import java.util.List;
import java.util.Map;

/**
 * A card of figures for the chat: a title and one map of label/value pairs per block.
 */
public class NumCardModel {

    private String title;
    private List<Map<String, Object>> cardBody;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public List<Map<String, Object>> getCardBody() {
        return cardBody;
    }

    public void setCardBody(List<Map<String, Object>> cardBody) {
        this.cardBody = cardBody;
    }
}
