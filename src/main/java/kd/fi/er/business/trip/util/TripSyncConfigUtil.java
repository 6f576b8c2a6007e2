/*
 * The travel integration settings: records of er_tripsync_setting, "number" (the key) and
 * "value" (text). A key without a record, or with a blank value, reads as the default.
 */
package kd.fi.er.business.trip.util;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

import org.apache.commons.lang3.StringUtils;

public class TripSyncConfigUtil {

    private static final String ENTITY = "er_tripsync_setting";

    private TripSyncConfigUtil() {
    }

    /** The value of the setting; null when it is not set. */
    public static String getTripsyncSettingByKey(String key) {
        if (StringUtils.isBlank(key)) {
            return null;
        }
        DynamicObject setting = QueryServiceHelper.queryOne(ENTITY, "value", new QFilter[] {new QFilter("number", "=", key)});
        String value = setting == null ? null : setting.getString("value");
        return StringUtils.isBlank(value) ? null : value.trim();
    }

    /** "true" (any case) and "1" are true; false when not set. */
    public static boolean getBoolean(String key) {
        return getBoolean(key, Boolean.FALSE);
    }

    public static boolean getBoolean(String key, Boolean defaultValue) {
        String value = getTripsyncSettingByKey(key);
        if (value == null) {
            return Boolean.TRUE.equals(defaultValue);
        }
        return "true".equalsIgnoreCase(value) || "1".equals(value);
    }

    /** The setting as a whole number; the default when it is not set or no number. */
    public static int getIntValue(String key, int defaultValue) {
        String value = getTripsyncSettingByKey(key);
        if (value == null) {
            return defaultValue;
        }
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /** As getIntValue, but a value outside the allowed ones reads as the default. */
    public static int getIntValue(String key, int defaultValue, List<Integer> allowed) {
        int value = getIntValue(key, defaultValue);
        return allowed == null || allowed.contains(value) ? value : defaultValue;
    }

    /** As getIntValue, brought into the range min..max. */
    public static int getIntRang(String key, int defaultValue, int min, int max) {
        int value = getIntValue(key, defaultValue);
        return Math.max(min, Math.min(max, value));
    }
}
