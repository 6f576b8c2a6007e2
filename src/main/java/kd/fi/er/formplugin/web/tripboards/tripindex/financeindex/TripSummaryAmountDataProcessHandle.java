/*
 * Amount of one kind of travel order (plane, hotel, train or vehicle) on the boards: the total of
 * the distinct orders of the period (field 1 of the '$'-separated order tags of the summary rows)
 * and the amount per month of the period ("xAxis" as "yyyy-MM", "data").
 */
package kd.fi.er.formplugin.web.tripboards.tripindex.financeindex;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.form.IPageCache;
import kd.fi.er.formplugin.web.tripboards.model.SummaryModel;
import kd.fi.er.formplugin.web.tripboards.service.Handle;
import kd.fi.er.formplugin.web.tripboards.utils.TripBoardsUtil;

import org.apache.commons.lang3.math.NumberUtils;

/**
 * Tags are de-duplicated across all rows, so an order held by several summary rows adds its amount
 * once, to the month of the first row that holds it.
 */
public class TripSummaryAmountDataProcessHandle implements Handle {

    private final Map<String, Object> param;

    public TripSummaryAmountDataProcessHandle(Map<String, Object> param) {
        this.param = param;
    }

    @Override
    public Object handleRequest(List<SummaryModel> filterData, List<SummaryModel> allData, IPageCache pageCache) {
        List<String> months = TripBoardsUtil.getMonthsBetweenDates((LocalDate) param.get("startDate"),
                (LocalDate) param.get("endDate"), "yyyy-MM");
        // One slot per entry of months, each starting at zero, so a month with no orders still
        // shows 0.
        BigDecimal[] amounts = new BigDecimal[months.size()];
        Arrays.fill(amounts, BigDecimal.ZERO);
        BigDecimal total = BigDecimal.ZERO;
        Set<String> seen = new HashSet<>();
        for (SummaryModel row : filterData) {
            JSONObject summary = JSONObject.parseObject(row.getOtherSummary());
            List<Object> orders = summary == null ? null : summary.getJSONArray("orderNumsAndAmount");
            // The first seven characters of the ISO start date give its "yyyy-MM" form, matching
            // months. A row starting outside the listed months gives -1.
            int at = months.indexOf(TripBoardsUtil.convertDateToLocalDate(row.getSummaryStart()).toString().substring(0, 7));
            // A null summary or a missing orderNumsAndAmount array yields no orders for the row.
            for (Object order : orders == null ? List.of() : orders) {
                // Field 1 is the amount, so a tag "A1$250.5" adds 250.5.
                String[] fields = String.valueOf(order).split("\\$");
                // seen.add runs first, so a tag is recorded even when its amount is unreadable,
                // and a repeated tag never counts twice.
                if (seen.add(String.valueOf(order)) && fields.length > 1 && NumberUtils.isCreatable(fields[1])) {
                    total = total.add(new BigDecimal(fields[1]));
                    // Orders of rows outside the month list still count in total but in no month.
                    if (at >= 0) {
                        amounts[at] = amounts[at].add(new BigDecimal(fields[1]));
                    }
                }
            }
        }
        JSONObject result = new JSONObject();
        result.put("total", total);
        result.put("xAxis", months);
        result.put("data", Arrays.asList(amounts));
        return result;
    }

    @Override
    public Handle getNext() {
        return null;
    }
}
