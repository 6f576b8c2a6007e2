/*
 * Text helpers of the trip standard assistant.
 */
package kd.fi.er.business.ai.cosmic.action;

import java.util.ArrayList;

import org.apache.commons.lang3.StringUtils;

/**
 * Text helpers of the trip standard assistant.
 */
public class CosmicGetTripStandardAction {

    private CosmicGetTripStandardAction() {
    }

    /** Joins the distinct, non-blank texts in their order with the separator. */
    public static String unionArrays(ArrayList<String> texts, String separator) {
        if (texts == null || texts.isEmpty()) {
            return "";
        }
        return texts.stream().filter(StringUtils::isNotBlank).distinct()
                .reduce((a, b) -> a + separator + b).orElse("");
    }
}
