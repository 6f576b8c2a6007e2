/*
 * High-season days of a trip: when the company uses high-season trip standards and the trip area
 * (er_triparea) has a high season (peakstartmonth, peakstartday, peakendmonth, peakendday), the
 * days of the trip within it; else 0.
 */
package kd.fi.er.business.utils;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.er.business.tripstd.v2.util.TripStandControlUtils;

public class TripHighSeasonStandardUtil {

    private static final String[] PEAK_FIELDS = {"peakstartmonth", "peakstartday", "peakendmonth", "peakendday"};

    private TripHighSeasonStandardUtil() {
    }

    public static BigDecimal getHighSeasonDays(Long companyId, Date begin, Date end, DynamicObject area,
            DynamicObject expenseItem) {
        if (begin == null || end == null || area == null || !SystemParamterUtil.isEnableHighSeasonTripStandard(companyId)) {
            return BigDecimal.ZERO;
        }
        String[] peak = new String[PEAK_FIELDS.length];
        for (int i = 0; i < PEAK_FIELDS.length; i++) {
            peak[i] = area.containsProperty(PEAK_FIELDS[i]) ? area.getString(PEAK_FIELDS[i]) : null;
            if (peak[i] == null || !peak[i].trim().matches("\\d+")) {
                return BigDecimal.ZERO;
            }
        }
        return BigDecimal.valueOf(TripStandControlUtils.calculatePeakSeasonDays(begin, end, peak[0].trim(), peak[1].trim(),
                peak[2].trim(), peak[3].trim()));
    }
}
