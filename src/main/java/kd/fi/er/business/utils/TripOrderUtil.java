/*
 * Order helpers: train journeys from or to Hong Kong or Macao (e.g. 香港西九龙) carry no input
 * VAT that can be deducted, so their tax is not counted.
 */
package kd.fi.er.business.utils;

public class TripOrderUtil {

    private static final String[] SPECIAL_CITY_NAMES = {"香港", "澳门", "九龙"};

    private TripOrderUtil() {
    }

    public static boolean judgeIsContainsSpecialCityName(String departCity, String arriveCity) {
        for (String name : SPECIAL_CITY_NAMES) {
            if (departCity != null && departCity.contains(name) || arriveCity != null && arriveCity.contains(name)) {
                return true;
            }
        }
        return false;
    }
}
