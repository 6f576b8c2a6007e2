/*
 * How one progress bar of a board shows its result: the unit it computes (blank: the unit that
 * returnIndexOrder names for it), the label for the figure and the one for its percent, the
 * progress panel and the result panel, the chart (custom) control, a unit text after the figure and
 * the value shown when there is no result. With extraShow set, the finished bar also shows the
 * further result panels and enables the button given.
 */
package kd.fi.er.formplugin.web.tripboards.model;

import java.util.Collections;
import java.util.List;

public class TripBoardsParams {

    private final String unitType;
    private final String resultKey;
    private final String percentKey;
    private final String progressFlexKey;
    private final String resultFlexKey;
    private final String chartKey;
    private final String unitText;
    private final Object emptyValue;
    private final boolean extraShow;
    private final String buttonKey;
    private final List<String> shownFlexKeys;

    public TripBoardsParams(String unitType, String resultKey, String percentKey, String progressFlexKey,
            String resultFlexKey, String chartKey, String unitText, Object emptyValue) {
        this(unitType, resultKey, percentKey, progressFlexKey, resultFlexKey, chartKey, unitText, emptyValue,
                Boolean.FALSE, null, null);
    }

    public TripBoardsParams(String unitType, String resultKey, String percentKey, String progressFlexKey,
            String resultFlexKey, String chartKey, String unitText, Object emptyValue, Boolean extraShow,
            List<String> shownFlexKeys) {
        this(unitType, resultKey, percentKey, progressFlexKey, resultFlexKey, chartKey, unitText, emptyValue,
                extraShow, null, shownFlexKeys);
    }

    public TripBoardsParams(String unitType, String resultKey, String percentKey, String progressFlexKey,
            String resultFlexKey, String chartKey, String unitText, Object emptyValue, Boolean extraShow,
            String buttonKey, List<String> shownFlexKeys) {
        this.unitType = unitType;
        this.resultKey = resultKey;
        this.percentKey = percentKey;
        this.progressFlexKey = progressFlexKey;
        this.resultFlexKey = resultFlexKey;
        this.chartKey = chartKey;
        this.unitText = unitText;
        this.emptyValue = emptyValue;
        this.extraShow = Boolean.TRUE.equals(extraShow);
        this.buttonKey = buttonKey;
        this.shownFlexKeys = shownFlexKeys == null ? Collections.emptyList() : shownFlexKeys;
    }

    public String getUnitType() {
        return unitType;
    }

    public String getResultKey() {
        return resultKey;
    }

    public String getPercentKey() {
        return percentKey;
    }

    public String getProgressFlexKey() {
        return progressFlexKey;
    }

    public String getResultFlexKey() {
        return resultFlexKey;
    }

    public String getChartKey() {
        return chartKey;
    }

    public String getUnitText() {
        return unitText;
    }

    public Object getEmptyValue() {
        return emptyValue;
    }

    public boolean isExtraShow() {
        return extraShow;
    }

    public String getButtonKey() {
        return buttonKey;
    }

    public List<String> getShownFlexKeys() {
        return shownFlexKeys;
    }
}
