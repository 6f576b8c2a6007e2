/*
 * Date text of trip tickets, in the pattern TripBuilder parses.
 */
package kd.fi.er.business.travelmatch.buildtrip;

import java.text.SimpleDateFormat;
import java.util.Date;

public class BuildTripDateUtil {

    private BuildTripDateUtil() {
    }

    public static String getDateStr(Date date) {
        return date == null ? null : new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date);
    }
}
