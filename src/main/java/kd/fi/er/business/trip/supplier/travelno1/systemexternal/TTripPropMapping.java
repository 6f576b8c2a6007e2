/*
 * Maps supplier train seat names onto the seat codes of the train order form.
 */
package kd.fi.er.business.trip.supplier.travelno1.systemexternal;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Maps supplier train seat names onto the seat codes of the train order form.
 */
public class TTripPropMapping {

    private static final Map<String, String> TRAIN_SEAT;

    static {
        Map<String, String> seats = new HashMap<>();
        seats.put("硬座", "1");
        seats.put("软座", "2");
        seats.put("硬卧", "3");
        seats.put("软卧", "4");
        seats.put("高级软卧", "5");
        seats.put("一等座", "6");
        seats.put("二等座", "7");
        seats.put("商务座", "8");
        seats.put("特等座", "9");
        seats.put("动卧", "10");
        seats.put("无座", "11");
        TRAIN_SEAT = Collections.unmodifiableMap(seats);
    }

    private TTripPropMapping() {
    }

    /** Seat code by seat name. */
    public static Map<String, String> trainSeatMap() {
        return TRAIN_SEAT;
    }
}
