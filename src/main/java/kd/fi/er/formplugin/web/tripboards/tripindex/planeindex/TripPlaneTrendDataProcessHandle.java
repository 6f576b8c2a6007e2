/*
 * Monthly trends of the flight board over the months of the period (x axis "yyyy-MM"): "amount" the
 * amount of all orders (p_amount_line), "reversal" the number of change and of refund orders
 * (p_change_line, p_refund_line) and "discount" the average discount of the used, unused and
 * changed original orders (p_averagediscount_line). Each order counts in the month of its row.
 */
package kd.fi.er.formplugin.web.tripboards.tripindex.planeindex;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.time.YearMonth;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bos.form.IPageCache;
import kd.fi.er.formplugin.web.tripboards.model.SummaryModel;
import kd.fi.er.formplugin.web.tripboards.utils.TripBoardsUtil;

/**
 * Each metric fills two month arrays, first and second, whose meaning depends on the metric, and
 * then shapes them into the result.
 */
public class TripPlaneTrendDataProcessHandle extends TripPlaneTakeOffTimeDataProcessHandle {

    /**
     * Ticket statuses (field 5) whose original orders enter the average discount.
     */
    private static final List<String> VALID_STATUS = Arrays.asList("USED", "UNUSED", "CHANGED");

    /**
     * One of amount, reversal or discount.
     */
    private final String metric;

    public TripPlaneTrendDataProcessHandle(Map<String, Object> param, String metric) {
        super(param);
        this.metric = metric;
    }

    @Override
    public Object handleRequest(List<SummaryModel> filterData, List<SummaryModel> allData, IPageCache pageCache) {
        setPageCache(pageCache);
        List<String> months = TripBoardsUtil.getMonthsBetweenDates((LocalDate) getParam().get("startDate"),
                (LocalDate) getParam().get("endDate"), "yyyy-MM");
        // For amount, first holds the sum of field 1. For reversal, first counts change orders
        // ("G") and second counts refund orders ("T"). For discount, first sums the discounts and
        // second counts the orders.
        BigDecimal[] first = new BigDecimal[months.size()];
        BigDecimal[] second = new BigDecimal[months.size()];
        Arrays.fill(first, BigDecimal.ZERO);
        Arrays.fill(second, BigDecimal.ZERO);
        for (Map.Entry<String[], YearMonth> order : orderTags(filterData).entrySet()) {
            // The month is that of the row that first held the tag. YearMonth.toString gives
            // "yyyy-MM", the same form as the axis.
            int at = months.indexOf(order.getValue().toString());
            String[] fields = order.getKey();
            // Orders whose month lies outside the period are dropped.
            if (at < 0) {
                continue;
            }
            if ("amount".equals(metric)) {
                first[at] = first[at].add(number(fields, 1));
            } else if ("reversal".equals(metric)) {
                first[at] = first[at].add("G".equals(fields[6]) ? BigDecimal.ONE : BigDecimal.ZERO);
                second[at] = second[at].add("T".equals(fields[6]) ? BigDecimal.ONE : BigDecimal.ZERO);
            } else if ("O".equals(fields[6]) && VALID_STATUS.contains(fields[5]) && TripBoardsUtil.isIndexValid(fields, 8)) {
                first[at] = first[at].add(number(fields, 8));
                second[at] = second[at].add(BigDecimal.ONE);
            }
        }
        JSONObject result = new JSONObject();
        result.put("xAxis", months);
        if ("reversal".equals(metric)) {
            result.put("change", Arrays.asList(first));
            result.put("refund", Arrays.asList(second));
        } else if ("discount".equals(metric)) {
            BigDecimal[] averages = new BigDecimal[months.size()];
            for (int i = 0; i < averages.length; i++) {
                // Two decimals, half up: discounts 80 and 95 give 175 / 2 = 87.50. A month with no
                // counted orders shows 0 instead of dividing by zero.
                averages[i] = second[i].signum() == 0 ? BigDecimal.ZERO : first[i].divide(second[i], 2, RoundingMode.HALF_UP);
            }
            result.put("data", Arrays.asList(averages));
        } else {
            result.put("data", Arrays.asList(first));
        }
        // The result is kept in the inherited dataResult as well as returned.
        setDataResult(result);
        return result;
    }
}
