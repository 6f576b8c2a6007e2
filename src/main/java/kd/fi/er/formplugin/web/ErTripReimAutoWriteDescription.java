/*
 * Writes the summary of a trip reimbursement bill from the trips' departure and arrival cities.
 */
package kd.fi.er.formplugin.web;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;

import org.apache.commons.lang3.StringUtils;

/**
 * 差旅报销单自动填写摘要：按行程的出发地-目的地生成，如“差旅报销：北京-上海,上海-北京”
 */
public class ErTripReimAutoWriteDescription {

    /**
     * Summaries are cut to this many characters; StringUtils.left keeps the first 255 and leaves
     * shorter text unchanged.
     */
    private static final int MAX_LENGTH = 255;

    /**
     * Rebuilds the summary from the trip entries and returns without changing it when the form has
     * no description field, has no trips, or has no trip with either city named. For example,
     * trips A to B and B to an unset city give the loaded prefix followed by "A-B,B-".
     */
    public static void setDiscription(IFormView view) {
        IDataModel model = view.getModel();
        if (model.getProperty("description") == null) {
            return;
        }
        DynamicObjectCollection tripEntries = model.getDataEntity(true).getDynamicObjectCollection("tripentry");
        if (tripEntries == null || tripEntries.isEmpty()) {
            return;
        }
        List<String> routes = new ArrayList<>(tripEntries.size());
        for (DynamicObject trip : tripEntries) {
            String from = cityName(trip.getDynamicObject("from"));
            String to = cityName(trip.getDynamicObject("to"));
            // A trip is kept when at least one city has a name, so a missing side leaves an empty
            // half of the route.
            if (StringUtils.isNotEmpty(from) || StringUtils.isNotEmpty(to)) {
                routes.add(from + "-" + to);
            }
        }
        if (routes.isEmpty()) {
            return;
        }
        String description = ResManager.loadKDString("差旅报销：", "ErTripReimAutoWriteDescription_0", "fi-er-formplugin")
                + String.join(",", routes);
        // The cut is made after the prefix is joined, so a long list of routes loses its tail, not
        // its prefix.
        model.setValue("description", StringUtils.left(description, MAX_LENGTH));
    }

    /**
     * Gives empty text for a missing city or a null name, so the text "null" never enters a route.
     */
    private static String cityName(DynamicObject city) {
        return city == null ? "" : StringUtils.defaultString(city.getString("name"));
    }

    private ErTripReimAutoWriteDescription() {
    }
}
