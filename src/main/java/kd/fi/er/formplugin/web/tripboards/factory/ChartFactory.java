/*
 * Turns a chart config into the chart data a board control shows (echarts option keys xAxis,
 * yAxis, series, tooltip, legend, grid). Every series without a type gets the chart type
 * ("BAR" gives "bar").
 */
package kd.fi.er.formplugin.web.tripboards.factory;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import kd.fi.er.formplugin.web.tripboards.ChartConfig;

public class ChartFactory {

    private ChartFactory() {
    }

    public static Map<String, Object> createChart(String type, ChartConfig config) {
        Map<String, Object> chart = new HashMap<>(8);
        JSONArray series = new JSONArray();
        if (config.getSeriesList() != null) {
            for (Object item : config.getSeriesList()) {
                if (item instanceof JSONObject && !((JSONObject) item).containsKey("type")) {
                    ((JSONObject) item).put("type", type.toLowerCase(Locale.ROOT));
                }
                series.add(item);
            }
        }
        chart.put("series", series);
        putIfSet(chart, "xAxis", config.getxAxisMap());
        putIfSet(chart, "yAxis", config.getyAxisMap());
        putIfSet(chart, "tooltip", config.getTooltipMap());
        putIfSet(chart, "legend", config.getLegendMap());
        putIfSet(chart, "grid", config.getGridMap());
        return chart;
    }

    private static void putIfSet(Map<String, Object> chart, String key, Map<String, Object> value) {
        if (value != null) {
            chart.put(key, value);
        }
    }
}
