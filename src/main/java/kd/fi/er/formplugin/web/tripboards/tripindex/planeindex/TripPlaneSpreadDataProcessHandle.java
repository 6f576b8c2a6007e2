/*
 * Spreads of the flight board over the orders of the period: "expense" the amount, service, change
 * and refund fees of all orders with their total (p_expense_bar); of the original orders,
 * "bookinadvanced" the number per range of days booked in advance (p_bookinadvanced_bar),
 * "popularair" the ten airlines with the most orders (p_popularair_custom) and "fullticket" the
 * number of full-price (discount of 100% or more) and of discounted tickets (p_fullticket_custom).
 */
package kd.fi.er.formplugin.web.tripboards.tripindex.planeindex;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.form.IPageCache;
import kd.fi.er.formplugin.web.tripboards.model.SummaryModel;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;

/**
 * Inherits orderTags and number for reading tags, and the page cache and result fields.
 */
public class TripPlaneSpreadDataProcessHandle extends TripPlaneTakeOffTimeDataProcessHandle {

    /**
     * Discount threshold in percent: field 8 at 100 or more is a full-price ticket.
     */
    private static final BigDecimal FULL_PRICE = new BigDecimal(100);

    /**
     * Lower bounds of the advance-day buckets, aligned by index with ADVANCE_DAYS.
     */
    private static final int[] ADVANCE_DAYS_FROM = {0, 4, 8, 15};

    private static final List<String> ADVANCE_DAYS = Arrays.asList("0-3", "4-7", "8-14", "15+");

    /**
     * One of expense, bookinadvanced, popularair or fullticket. It selects both which keys are
     * seeded and how each order is grouped.
     */
    private final String metric;

    public TripPlaneSpreadDataProcessHandle(Map<String, Object> param, String metric) {
        super(param);
        this.metric = metric;
    }

    @Override
    public Object handleRequest(List<SummaryModel> filterData, List<SummaryModel> allData, IPageCache pageCache) {
        setPageCache(pageCache);
        // Insertion order becomes the x-axis order. Seeding the expense and bookinadvanced keys
        // makes every bar show even at zero.
        Map<String, BigDecimal> values = new LinkedHashMap<>();
        if ("expense".equals(metric)) {
            for (String name : new String[] {"amount", "servicefee", "changefee", "refundfee"}) {
                values.put(name, BigDecimal.ZERO);
            }
        } else if ("bookinadvanced".equals(metric)) {
            ADVANCE_DAYS.forEach(range -> values.put(range, BigDecimal.ZERO));
        }
        // orderTags has already removed duplicate tags and tags with fewer than 11 fields, so
        // fields[6] to fields[10] exist.
        for (String[] fields : orderTags(filterData).keySet()) {
            if ("expense".equals(metric)) {
                // The i-th seeded name takes field i+1: amount 1, servicefee 2, changefee 3,
                // refundfee 4. A blank or non-numeric field adds zero, and orders of every type
                // count here.
                List<String> names = new ArrayList<>(values.keySet());
                for (int i = 0; i < names.size(); i++) {
                    values.merge(names.get(i), number(fields, i + 1), BigDecimal::add);
                }
            } else if ("O".equals(fields[6])) {
                // Adds one for each original order under the group key returns.
                values.merge(key(fields), BigDecimal.ONE, BigDecimal::add);
            }
        }
        // Drops the count kept under the null key, which holds orders with a blank airline or
        // unreadable advance days.
        values.remove(null);
        JSONObject result = new JSONObject();
        // Both rows are always written, with zero for a group with no orders.
        if ("fullticket".equals(metric)) {
            JSONArray data = new JSONArray();
            for (String name : new String[] {"full", "discounted"}) {
                JSONObject row = new JSONObject();
                row.put("name", name);
                row.put("value", values.getOrDefault(name, BigDecimal.ZERO));
                data.add(row);
            }
            result.put("data", data);
        } else {
            // For popularair, entries are sorted by count descending and cut to ten. The sort is
            // stable, so ties keep the order in which airlines were first seen, and LinkedHashMap
            // keeps the sorted order.
            Map<String, BigDecimal> shown = !"popularair".equals(metric) ? values : values.entrySet().stream()
                    .sorted(Map.Entry.<String, BigDecimal>comparingByValue().reversed()).limit(10)
                    .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue, BigDecimal::add, LinkedHashMap::new));
            result.put("xAxis", new ArrayList<>(shown.keySet()));
            result.put("data", new ArrayList<>(shown.values()));
            if ("expense".equals(metric)) {
                // The total adds the four sums: amount 1000, service fee 20, change fee 0 and
                // refund fee 50 give 1070.
                result.put("total", values.values().stream().reduce(BigDecimal.ZERO, BigDecimal::add));
            }
        }
        // The result is kept in the inherited dataResult as well as returned.
        setDataResult(result);
        return result;
    }

    /** The group of an original order; null when the order has no value for it. */
    private String key(String[] fields) {
        // Field 7 is the airline, and a blank one has no group.
        if ("popularair".equals(metric)) {
            return StringUtils.isBlank(fields[7]) ? null : fields[7];
        }
        if ("fullticket".equals(metric)) {
            // An unreadable discount reads as 0, so such a ticket counts as discounted.
            return number(fields, 8).compareTo(FULL_PRICE) >= 0 ? "full" : "discounted";
        }
        if (!NumberUtils.isCreatable(fields[9])) {
            return null;
        }
        // The last bound not above the day count wins. For 10 days, 0, 4 and 8 pass but 15 does
        // not, giving bucket 2, "8-14". Negative days stay in bucket 0, and intValue drops
        // decimals, so 3.9 days fall in "0-3".
        int bucket = 0;
        for (int i = 0; i < ADVANCE_DAYS_FROM.length; i++) {
            bucket = number(fields, 9).intValue() >= ADVANCE_DAYS_FROM[i] ? i : bucket;
        }
        return ADVANCE_DAYS.get(bucket);
    }
}
