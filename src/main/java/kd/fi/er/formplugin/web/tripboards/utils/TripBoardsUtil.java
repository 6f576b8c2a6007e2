/*
 * Helpers of the travel boards.
 */
package kd.fi.er.formplugin.web.tripboards.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.time.LocalDate;
import java.time.YearMonth;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.er.business.trip.v2.utils.TripDataDealUtils;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.formplugin.web.tripboards.model.SummaryModel;

import org.apache.commons.lang3.StringUtils;

/**
 * Helpers of the travel boards: date conversions, month lists for chart axes, amount units and
 * reading order values.
 */
public class TripBoardsUtil {

    private static final Pattern CHINESE = Pattern.compile("[\\u4e00-\\u9fa5]");

    private static final BigDecimal TEN_THOUSAND = new BigDecimal(10000);

    private TripBoardsUtil() {
    }

    public static LocalDate convertDateToLocalDate(Date date) {
        return ErCommonUtils.getLocalDateFromDate(date);
    }

    /**
     * Midnight of the given day in the system time zone.
     */
    public static Date converLocalDataToDate(LocalDate localDate) {
        return localDate == null ? null : ErCommonUtils.getDateFromLocalDate(localDate);
    }

    /**
     * Every month from the month of start to the month of end, both included, formatted with the
     * pattern (for example "MM" gives 01 .. 12); empty when end is before start.
     */
    public static List<String> getMonthsBetweenDates(LocalDate start, LocalDate end, String pattern) {
        List<String> months = new ArrayList<>(12);
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern(pattern);
        YearMonth last = YearMonth.from(end);
        for (YearMonth month = YearMonth.from(start); !month.isAfter(last); month = month.plusMonths(1)) {
            months.add(month.atDay(1).format(formatter));
        }
        return months;
    }

    public static boolean containsChinese(String text) {
        return text != null && CHINESE.matcher(text).find();
    }

    /**
     * An empty chart: no axis labels, no legend entries, no series.
     */
    public static Map<String, Object> getNullChartMap() {
        Map<String, Object> chart = new HashMap<>(4);
        Map<String, Object> xAxis = new HashMap<>(2);
        xAxis.put("data", new ArrayList<>(0));
        Map<String, Object> legend = new HashMap<>(2);
        legend.put("data", new ArrayList<>(0));
        chart.put("xAxis", xAxis);
        chart.put("legend", legend);
        chart.put("series", new ArrayList<>(0));
        return chart;
    }

    /**
     * Whether amounts are better shown in units of ten thousand: true when their average absolute
     * value is at least 10000; false for no amounts.
     */
    public static Boolean amountUnitConvert(List<BigDecimal> amounts) {
        if (amounts == null || amounts.isEmpty()) {
            return Boolean.FALSE;
        }
        BigDecimal sum = BigDecimal.ZERO;
        for (BigDecimal amount : amounts) {
            if (amount != null) {
                sum = sum.add(amount.abs());
            }
        }
        BigDecimal average = sum.divide(new BigDecimal(amounts.size()), 2, RoundingMode.HALF_UP);
        return average.compareTo(TEN_THOUSAND) >= 0;
    }

    /**
     * The amount in units of ten thousand, two decimals, when toTenThousand is set; else as given.
     */
    public static BigDecimal numberFormatter(BigDecimal amount, boolean toTenThousand) {
        if (amount == null || !toTenThousand) {
            return amount;
        }
        return amount.divide(TEN_THOUSAND, 2, RoundingMode.HALF_UP);
    }

    /**
     * The number as text without trailing zeros after the point, for example 120.50 gives "120.5"
     * and 120.00 gives "120"; null gives "".
     */
    public static String formatDecimal(BigDecimal amount) {
        if (amount == null) {
            return "";
        }
        return new DecimalFormat("0.##########").format(amount);
    }

    /**
     * The summary rows of the entity (er_*_summary) in the period: those that start on or after its start and end
     * before the day after its end; none for a blank entity.
     */
    public static List<SummaryModel> querySummary(String entity, LocalDate start, LocalDate end) {
        List<SummaryModel> rows = new ArrayList<>();
        if (StringUtils.isBlank(entity)) {
            return rows;
        }
        QFilter period = new QFilter("summarystart", ">=", converLocalDataToDate(start))
                .and(new QFilter("summaryend", "<", converLocalDataToDate(end.plusDays(1))));
        for (DynamicObject row : QueryServiceHelper.query(entity,
                "orgid,orgtype,summarystart,summaryend,summaryamount,otherdatasummary_tag", new QFilter[] {period})) {
            rows.add(new SummaryModel(row.getString("otherdatasummary_tag"), row.getBigDecimal("summaryamount"),
                    row.getDate("summarystart"), row.getDate("summaryend"), row.getString("orgtype"), row.getString("orgid")));
        }
        return rows;
    }

    /**
     * Whether a delimited record has a non-blank value at the index.
     */
    public static boolean isIndexValid(String[] fields, int index) {
        return fields != null && index >= 0 && index < fields.length
                && StringUtils.isNotBlank(fields[index]) && !"null".equalsIgnoreCase(fields[index].trim());
    }

    /**
     * The field's value converted from its text, or the default when the field is empty or the
     * text does not convert.
     */
    public static <T> T getValue(DynamicObject obj, String key, T defaultValue, Function<String, T> converter) {
        return TripDataDealUtils.convert(obj == null ? null : obj.get(key), defaultValue, converter);
    }
}
