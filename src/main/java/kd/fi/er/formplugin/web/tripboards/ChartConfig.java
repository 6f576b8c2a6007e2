/*
 * The parts of a board chart (echarts option): series, axes, tooltip, legend and grid.
 */
package kd.fi.er.formplugin.web.tripboards;

import com.alibaba.fastjson.JSONArray;

import java.util.Map;

/**
 * ChartFactory.createChart treats a null series list as empty and leaves out any axis, tooltip,
 * legend or grid map that is null, so every field may stay unset.
 */
public class ChartConfig {

    /**
     * When the chart is built, each series item that is a JSONObject without a "type" key gets the
     * chart type in lower case; other items are passed through unchanged.
     */
    private JSONArray seriesList;
    /**
     * Placed under the echarts option key xAxis, and yAxisMap under yAxis.
     */
    private Map<String, Object> xAxisMap;
    private Map<String, Object> yAxisMap;
    private Map<String, Object> tooltipMap;
    private Map<String, Object> legendMap;
    private Map<String, Object> gridMap;

    public JSONArray getSeriesList() {
        return seriesList;
    }

    /**
     * The list is kept as it is passed in, so the "type" keys that createChart adds also change
     * the objects held here.
     */
    public void setSeriesList(JSONArray seriesList) {
        this.seriesList = seriesList;
    }

    public Map<String, Object> getxAxisMap() {
        return xAxisMap;
    }

    public void setxAxisMap(Map<String, Object> xAxisMap) {
        this.xAxisMap = xAxisMap;
    }

    public Map<String, Object> getyAxisMap() {
        return yAxisMap;
    }

    public void setyAxisMap(Map<String, Object> yAxisMap) {
        this.yAxisMap = yAxisMap;
    }

    public Map<String, Object> getTooltipMap() {
        return tooltipMap;
    }

    public void setTooltipMap(Map<String, Object> tooltipMap) {
        this.tooltipMap = tooltipMap;
    }

    public Map<String, Object> getLegendMap() {
        return legendMap;
    }

    public void setLegendMap(Map<String, Object> legendMap) {
        this.legendMap = legendMap;
    }

    public Map<String, Object> getGridMap() {
        return gridMap;
    }

    public void setGridMap(Map<String, Object> gridMap) {
        this.gridMap = gridMap;
    }
}
