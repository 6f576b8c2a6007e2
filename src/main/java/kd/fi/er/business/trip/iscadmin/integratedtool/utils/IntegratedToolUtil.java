/*
 * Maps a trip type name to a code string: PLANE "2", TRAIN "3", HOTEL "4", CAR "6", and anything
 * else "1". A null type throws NullPointerException in the string switch.
 */
package kd.fi.er.business.trip.iscadmin.integratedtool.utils;

public class IntegratedToolUtil {
    public static String getCType(String type) {
        switch (type) {
            case "PLANE":
                return "2";
            case "HOTEL":
                return "4";
            case "CAR":
                return "6";
            case "TRAIN":
                return "3";
            default:
                return "1";
        }
    }

}
