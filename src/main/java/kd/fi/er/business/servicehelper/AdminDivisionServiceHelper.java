/*
 * Cities of the administrative divisions (bd_admindivision, enabled and flagged as cities), found
 * by name: "杭州" finds the city named "杭州" or "杭州市".
 */
package kd.fi.er.business.servicehelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * Finds city records by name in one query: the single-name lookup drops blank input and delegates
 * to the collection lookup, which widens each name to its bare and suffixed forms before one
 * filtered load. Every path returns a list, never null.
 */
public class AdminDivisionServiceHelper {

    private AdminDivisionServiceHelper() {
    }

    public static List<DynamicObject> getCityByName(String name) {
        return StringUtils.isBlank(name) ? Collections.emptyList() : getCityByNames(Collections.singletonList(name));
    }

    public static List<DynamicObject> getCityByNames(Collection<String> names) {
        if (names == null || names.isEmpty()) {
            return Collections.emptyList();
        }
        Set<String> wanted = new LinkedHashSet<>();
        for (String name : names) {
            if (StringUtils.isNotBlank(name)) {
                // Each name adds two candidates, trimmed and trimmed plus "市"; the LinkedHashSet
                // drops duplicates, e.g. "杭州" and "杭州 " give one pair.
                wanted.addAll(Arrays.asList(name.trim(), name.trim() + "市"));
            }
        }
        // All-blank names leave the set empty, so no query runs with an empty "in" list.
        if (wanted.isEmpty()) {
            return Collections.emptyList();
        }
        DynamicObject[] cities = BusinessDataServiceHelper.load("bd_admindivision", "id,name,number", new QFilter[]{
                new QFilter("iscity", "=", Boolean.TRUE), new QFilter("enable", "=", Boolean.TRUE),
                new QFilter("name", "in", wanted)});
        // Copied into an ArrayList, so this result can be modified, unlike the empty lists
        // returned above.
        return new ArrayList<>(Arrays.asList(cities));
    }
}
