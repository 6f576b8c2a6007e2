/*
 * The display settings of the boards' progress bars by bar key, registered once by the boards
 * that have them (bar keys are unique across the boards).
 */
package kd.fi.er.formplugin.web.tripboards;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.fi.er.formplugin.web.tripboards.model.TripBoardsParams;

public class ProgressBarConfig {

    private static final Map<String, TripBoardsParams> CONFIGS = new ConcurrentHashMap<>();

    private ProgressBarConfig() {
    }

    public static void registerProgressBarConfig(Map<String, TripBoardsParams> configs) {
        CONFIGS.putAll(configs);
    }

    /** The settings of that bar, or null when none were registered. */
    public static TripBoardsParams get(String barKey) {
        return CONFIGS.get(barKey);
    }
}
