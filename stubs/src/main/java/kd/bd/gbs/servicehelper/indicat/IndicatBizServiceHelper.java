// Stand-in for the platform: another app (indicators); the periods still to compute are the store records of
// "gbs_indicatperiod" (number, period); pushed values and disabled schedules are recorded in the Journal.
package kd.bd.gbs.servicehelper.indicat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bd.gbs.core.common.args.IndicatBizArgs;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Journal;
import kd.bos.host.MemoryStore;

public class IndicatBizServiceHelper {
    private static final String PERIODS = "gbs_indicatperiod";

    /** The pending periods of each indicator; indicators without any are left out. */
    public static Map<String, String[]> getIndicatPeriodRange(String[] numbers) {
        Map<String, List<String>> periods = new LinkedHashMap<>();
        List<String> wanted = Arrays.asList(numbers);
        for (DynamicObject rec : MemoryStore.records(PERIODS)) {
            if (wanted.contains(rec.getString("number"))) {
                periods.computeIfAbsent(rec.getString("number"), k -> new ArrayList<>()).add(rec.getString("period"));
            }
        }
        Map<String, String[]> result = new LinkedHashMap<>();
        periods.forEach((number, list) -> result.put(number, list.toArray(new String[0])));
        return result;
    }

    public static boolean pushIndicatData(List<IndicatBizArgs> values) {
        Journal.sent("indicator", new ArrayList<>(values));
        return true;
    }

    /** Removes the given periods from the pending ones. */
    public static boolean cleanIndicatPeriodRange(Map<String, String[]> periodsByNumber) {
        for (DynamicObject rec : new ArrayList<>(MemoryStore.records(PERIODS))) {
            String[] periods = periodsByNumber.get(rec.getString("number"));
            if (periods != null && Arrays.asList(periods).contains(rec.getString("period"))) {
                MemoryStore.remove(PERIODS, rec.getPkValue());
            }
        }
        return true;
    }

    public static void disableSchedule(String[] numbers) {
        Journal.sent("indicator.disableSchedule", Arrays.asList(numbers));
    }
}
