/*
 * The progress bars of one board: registers the board as their listener, resets and sets their
 * percent labels, and shows a finished bar's result. A bar with a ProgressBarConfig shows it as the
 * display group it is registered in says: text only (the figure in the result label), chart only
 * (the chart control; an empty chart when there is no result), custom (the custom control gets the
 * result as it is) or text and chart; a bar in no group fills the chart control if it has one, else
 * the label. It then swaps its progress panel for its result panel. A bar without a config sends
 * the result to the chart controls of its unit.
 */
package kd.fi.er.formplugin.web.tripboards.utils;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.fi.er.formplugin.web.tripboards.ProgressBarConfig;
import kd.fi.er.formplugin.web.tripboards.model.TripBoardsParams;
import kd.fi.er.formplugin.web.tripboards.plugins.TripFinanceBoardPlugin;
import kd.fi.er.formplugin.web.tripboards.service.UnitType;

import org.apache.commons.lang3.StringUtils;

public class ProgressBarEventHandler {

    private static final Set<String> CUSTOM = ConcurrentHashMap.newKeySet();
    private static final Set<String> ONLY_CHART = ConcurrentHashMap.newKeySet();
    private static final Set<String> ONLY_TEXT = ConcurrentHashMap.newKeySet();
    private static final Set<String> TEXT_AND_CHART = ConcurrentHashMap.newKeySet();

    private final TripFinanceBoardPlugin plugin;

    public ProgressBarEventHandler(TripFinanceBoardPlugin plugin) {
        this.plugin = plugin;
    }

    public static void registerCustomIndexList(List<String> barKeys) {
        CUSTOM.addAll(barKeys);
    }

    public static void registerOnlyChartIndexList(List<String> barKeys) {
        ONLY_CHART.addAll(barKeys);
    }

    public static void registerOnlyTextIndexList(List<String> barKeys) {
        ONLY_TEXT.addAll(barKeys);
    }

    public static void registerTextAndChartIndexList(List<String> barKeys) {
        TEXT_AND_CHART.addAll(barKeys);
    }

    /** The board gets the ticks of each of its bars (onProgress). */
    public void registerProgressBars() {
        for (String key : plugin.getProgressBarKeys()) {
            ProgressBar bar = plugin.getControl(key);
            bar.addProgressListener(plugin);
        }
    }

    /** Every percent label back to 0%. */
    public void setOriginPercent() {
        for (String key : plugin.getPercentsKeys()) {
            setText(key, "0%");
        }
    }

    /**
     * The percent label of the bar: its config's, else the first of the board's percent labels whose key holds the
     * bar's name (the bar key before "_progres", without a one-letter prefix such as "p_"): p_amount_progressbar
     * goes with trip_plane_amount_percent, org_user_progressbar with org_user_expense_percent.
     */
    public void setPercent(String barKey, int percent) {
        TripBoardsParams config = ProgressBarConfig.get(barKey);
        String percentKey = config != null ? config.getPercentKey() : null;
        int end = barKey.indexOf("_progres");
        String name = (end < 0 ? barKey : barKey.substring(0, end)).replaceFirst("^[a-z]_", "");
        for (String key : plugin.getPercentsKeys()) {
            percentKey = percentKey == null && key.contains(name) ? key : percentKey;
        }
        if (StringUtils.isNotBlank(percentKey)) {
            setText(percentKey, percent + "%");
        }
    }

    public void showResult(String barKey, UnitType unit, Object result) {
        TripBoardsParams config = ProgressBarConfig.get(barKey);
        if (config == null) {
            for (String chartKey : unit == null ? new String[0] : unit.getChartKeys()) {
                setData(chartKey, result == null ? TripBoardsUtil.getNullChartMap() : result);
            }
            return;
        }
        boolean chart = CUSTOM.contains(barKey) || ONLY_CHART.contains(barKey) || TEXT_AND_CHART.contains(barKey)
                || !ONLY_TEXT.contains(barKey) && StringUtils.isNotBlank(config.getChartKey());
        boolean text = ONLY_TEXT.contains(barKey) || TEXT_AND_CHART.contains(barKey) || !chart;
        if (chart && StringUtils.isNotBlank(config.getChartKey())) {
            Object empty = CUSTOM.contains(barKey) ? config.getEmptyValue() : TripBoardsUtil.getNullChartMap();
            setData(config.getChartKey(), result == null ? empty : result);
        }
        if (text && StringUtils.isNotBlank(config.getResultKey())) {
            Object figure = result instanceof Map && ((Map<?, ?>) result).containsKey("total")
                    ? ((Map<?, ?>) result).get("total") : result;
            Object shown = figure == null ? config.getEmptyValue() : figure;
            setText(config.getResultKey(), shown == null ? "" : shown + StringUtils.defaultString(config.getUnitText()));
        }
        show(false, config.getProgressFlexKey());
        show(true, config.getResultFlexKey());
        if (config.isExtraShow()) {
            config.getShownFlexKeys().forEach(key -> show(true, key));
            if (StringUtils.isNotBlank(config.getButtonKey())) {
                plugin.getView().setEnable(Boolean.TRUE, config.getButtonKey());
            }
        }
    }

    private void show(boolean visible, String key) {
        if (StringUtils.isNotBlank(key)) {
            plugin.getView().setVisible(visible, key);
        }
    }

    private void setText(String key, String text) {
        Label label = plugin.getControl(key);
        label.setText(text);
    }

    private void setData(String key, Object data) {
        CustomControl control = plugin.getControl(key);
        control.setData(data);
    }
}
