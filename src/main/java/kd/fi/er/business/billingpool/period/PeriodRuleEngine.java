/*
 * Turns free text from invoice remarks or line fields into accounting periods by trying five regex
 * rules in a fixed order and returning the first hit. Day ranges are cut into calendar months, and
 * a month is kept only when the range covers at least five of its days. Month ranges give one
 * entry per month, single year-month forms give one period, and a bare month takes its year from
 * the invoice date with low confidence. Results go into a mutable MatchResult whose public fields
 * callers read directly. The engine keeps no mutable state between calls.
 */
package kd.fi.er.business.billingpool.period;

import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 期间匹配规则引擎（优先级顺序）
 * <p>
 * 规则优先级：
 * <ol>
 *   <li>3b - 跨天年月区间 2026.01.21-2026.02.20 → 按5天阈值拆月</li>
 *   <li>3a - 跨月区间 202604-202605 → 每月一笔</li>
 *   <li>规则1 - YYYYMM 单期间 202603/202602 → 单月</li>
 *   <li>规则2 - YYYY年MM月 单期间 2025年12月 / 2025.06 → 单月</li>
 *   <li>规则4 - 仅月份 01月 → 取发票年份</li>
 * </ol>
 */
public class PeriodRuleEngine {

    /** 5天阈值（规则3b拆月用） */
    private static final int THRESHOLD_DAYS = 5;

    /**
     * 规则3b: 跨天年月区间 - YYYY.MM.DD-YYYY.MM.DD
     * 支持多种分隔符：. - / ~ _ 至
     */
    private static final Pattern RULE_3B = Pattern.compile(
            "(20[2-9]\\d)[.\\-/](0?[1-9]|1[0-2])[.\\-/](\\d{1,2})\\s*[-~_至]\\s*(20[2-9]\\d)[.\\-/](0?[1-9]|1[0-2])[.\\-/](\\d{1,2})");

    /**
     * 规则3a: 跨月区间 - YYYYMM-YYYYMM
     * 如 202604-202605
     */
    private static final Pattern RULE_3A = Pattern.compile(
            "(20[2-9]\\d)(0[1-9]|1[0-2])\\s*[-~至]\\s*(20[2-9]\\d)(0[1-9]|1[0-2])");

    /**
     * 规则1: 单月 YYYYMM
     * 如 202603 / 202602，出现在发票中的具体月份
     */
    private static final Pattern RULE_1 = Pattern.compile(
            "(20[2-9]\\d)(0[1-9]|1[0-2])(?!\\d)");

    /**
     * 规则2: 单月中文/分段格式 YYYY年M月
     * 如 2025年12月 / 2026年1月 / 2025.12
     */
    private static final Pattern RULE_2 = Pattern.compile(
            "(20[2-9]\\d)[年\\.\\-/](0?[1-9]|1[0-2])月?");

    /**
     * 规则4: 仅月份 01月/09月，取发票年份
     * 前面不能紧跟数字或 . - /
     */
    private static final Pattern RULE_4 = Pattern.compile(
            "(?<![\\d.\\-/])(0?[1-9]|1[0-2])月");

    /**
     * 单次匹配结果
     */
    public static class MatchResult {
        /** 期间开始日期（yyyy-MM-dd格式，多期间时为最早期间） */
        public String erPeriod;
        /** 所有期间日期列表（yyyy-MM-dd格式），单期间时只含一项 */
        public List<String> erPeriods;
        /** 月数（>1表示跨月拆分） */
        public int monthNum;
        /** 是否合并多期间场景 */
        public boolean isMerged;
        /** 原始匹配文本 */
        public String rawValue;
        /** 置信度：high/low */
        public String confidence;

        /**
         * The constructor stores the list reference as given. Callers in this code pass either an
         * immutable singleton list or a freshly built ArrayList.
         */
        public MatchResult(String erPeriod, List<String> erPeriods, int monthNum,
                           boolean isMerged, String rawValue, String confidence) {
            this.erPeriod = erPeriod;
            this.erPeriods = erPeriods;
            this.monthNum = monthNum;
            this.isMerged = isMerged;
            this.rawValue = rawValue;
            this.confidence = confidence;
        }
    }

    /**
     * 从文本中匹配期间（按优先级顺序，一旦命中立即返回）。
     *
     * @param text        待匹配文本（明细 specModel / goodsName，或备注已提取的期间段）
     * @param invoiceDate 发票日期（yyyy-MM-dd）
     * @return MatchResult（含 monthNum）或 null
     */
    public MatchResult match(String text, String invoiceDate) {
        // A null or blank text gives null, so callers can move on to their next source.
        if (text == null || text.trim().isEmpty()) {
            return null;
        }

        // 规则3b 跨天年月区间 → 按5天阈值拆月
        MatchResult r = tryRule3B(text);
        // The order of rules matters. On 2026.01.21-2026.02.20, rule 2 would read only 2026.01 as
        // one month. On 202604-202605, rule 1 would stop at 202604. So the range rules must run
        // first.
        if (r != null) return r;

        // 规则3a 跨月区间 → 每月一笔
        r = tryRule3A(text);
        if (r != null) return r;

        // 规则1 YYYYMM 单期间
        r = tryRule1(text);
        if (r != null) return r;

        // 规则2 YYYY年M月 单期间 → 单月（中文/分段常见）
        r = tryRule2(text);
        // Rule 2 runs after rule 1 because rule 1 needs six contiguous digits, while rule 2 needs
        // a separator between year and month.
        if (r != null) return r;

        // 规则4 仅月份 01月 → 取发票年份
        r = tryRule4(text, invoiceDate);
        // Rule 4 would also match the 1月 inside 2026年1月, so it stays last and is reached only when
        // no year form matched.
        return r;
    }

    // ── Rule 3b: 跨天年月区间 ────────────────────────────────────
    private MatchResult tryRule3B(String text) {
        Matcher m = RULE_3B.matcher(text);
        if (!m.find()) return null;

        // The regex already limits months to 1-12, but days can be anything from 0 to 99, so each
        // date goes through safeDate.
        int sy = Integer.parseInt(m.group(1));
        int sm = Integer.parseInt(m.group(2));
        int sd = Integer.parseInt(m.group(3));
        int ey = Integer.parseInt(m.group(4));
        int em = Integer.parseInt(m.group(5));
        int ed = Integer.parseInt(m.group(6));

        // A day past month end is clamped, so 2026.02.30 becomes 2026-02-28. A day of 0 makes
        // LocalDate throw, and safeDate returns null.
        LocalDate start = safeDate(sy, sm, sd);
        LocalDate end = safeDate(ey, em, ed);
        // When the range is reversed or a date is invalid, this rule gives null and match falls
        // through. Rule 2 then reads the first date's year and month as a single period.
        if (start == null || end == null || start.isAfter(end)) return null;

        // 按5天阈值拆月
        List<String> erPeriods = expandDateRange(start, end);
        // The list is empty when no month reaches five days. For example, 2026-01-29 to 2026-02-02
        // covers 3 and 2 days, so the text falls through to later rules.
        if (erPeriods.isEmpty()) return null;

        // monthNum is computed from the dates and can differ from the number of listed periods
        // (see calcMonthNum).
        int monthNum = calcMonthNum(start, end, erPeriods);
        String erPeriod = erPeriods.get(0);

        // Here isMerged only means more than one month; it does not mean several lines were
        // combined.
        return new MatchResult(erPeriod, erPeriods, monthNum, monthNum > 1, m.group(), "high");
    }

    // ── Rule 3a: 跨月区间 ────────────────────────────────────────
    private MatchResult tryRule3A(String text) {
        Matcher m = RULE_3A.matcher(text);
        if (!m.find()) return null;

        int sy = Integer.parseInt(m.group(1));
        int sm = Integer.parseInt(m.group(2));
        int ey = Integer.parseInt(m.group(3));
        int em = Integer.parseInt(m.group(4));

        // A reversed month range gives null so lower rules can try.
        if (sy > ey || (sy == ey && sm > em)) return null;

        List<String> erPeriods = expandMonthRange(sy, sm, ey, em);
        // Example: 202511-202602 gives (2026-2025)*12 + (2-11) + 1 = 4, which equals the four
        // entries the expansion produces.
        int monthNum = (ey - sy) * 12 + (em - sm) + 1;

        return new MatchResult(String.format("%d-%02d-01", sy, sm), erPeriods, monthNum,
                monthNum > 1, m.group(), "high");
    }

    // ── Rule 1: 单月 YYYYMM ──────────────────────────────────────
    private MatchResult tryRule1(String text) {
        Matcher m = RULE_1.matcher(text);
        if (!m.find()) return null;

        String year = m.group(1);
        String month = m.group(2);
        // The month group is always two digits, so plain concatenation is already zero-padded:
        // 202603 becomes 2026-03-01. The lookahead rejects a month that is directly followed by
        // another digit.
        String erPeriod = year + "-" + month + "-01";

        return new MatchResult(erPeriod, Collections.singletonList(erPeriod), 1, false,
                m.group(), "high");
    }

    // ── Rule 2: 单月中文/分段格式 YYYY年M月 ──────────────────────────
    private MatchResult tryRule2(String text) {
        Matcher m = RULE_2.matcher(text);
        if (!m.find()) return null;

        int year = Integer.parseInt(m.group(1));
        int month = Integer.parseInt(m.group(2));
        // The month may be one digit, so %02d pads it: 2026年1月 and 2026-1 both become 2026-01-01.
        String erPeriod = String.format("%d-%02d-01", year, month);

        return new MatchResult(erPeriod, Collections.singletonList(erPeriod), 1, false,
                m.group(), "high");
    }

    // ── Rule 4: 仅月份 01月 → 取发票年份 ────────────────────────────
    private MatchResult tryRule4(String text, String invoiceDate) {
        Matcher m = RULE_4.matcher(text);
        if (!m.find()) return null;

        int month = Integer.parseInt(m.group(1));

        String year;
        // The year is the first four characters of invoiceDate. Without a usable date, a bare
        // month gives no result.
        if (invoiceDate != null && invoiceDate.length() >= 4) {
            try {
                year = invoiceDate.substring(0, 4);
                // parseInt only rejects a non-numeric prefix; the year's range is not checked.
                Integer.parseInt(year); // 验证
            } catch (Exception e) {
                return null;
            }
        } else {
            return null;
        }

        // Example: 09月 with invoice date 2026-03-15 gives 2026-09-01 with confidence low.
        String erPeriod = year + String.format("-%02d-01", month);
        return new MatchResult(erPeriod, Collections.singletonList(erPeriod), 1, false,
                m.group(), "low");
    }

    // ── Helpers ────────────────────────────────────────────────

    /**
     * 展开月份区间 - 生成期间日期列表
     */
    private List<String> expandMonthRange(int startYear, int startMonth, int endYear, int endMonth) {
        List<String> periods = new ArrayList<>();
        int y = startYear, m = startMonth;
        // Both ends are inclusive, and month 13 rolls to January of the next year. Example:
        // 2025,11 to 2026,2 gives 2025-11-01, 2025-12-01, 2026-01-01, 2026-02-01.
        while (y < endYear || (y == endYear && m <= endMonth)) {
            periods.add(String.format("%d-%02d-01", y, m));
            m++;
            if (m > 12) {
                m = 1;
                y++;
            }
        }
        return periods;
    }

    /**
     * 展开日期区间 - 5天阈值规则
     * <p>
     * 按自然月切分区间，某月内覆盖天数 >= 5 时计入该月；
     * 开始月份计入时取开始日期，其余取当月1日。
     * <p>
     * 例：2026-01-21 至 2026-03-28
     *   → ["2026-01-21", "2026-02-01", "2026-03-01"]
     */
    private List<String> expandDateRange(LocalDate start, LocalDate end) {
        List<String> periods = new ArrayList<>();
        LocalDate cursor = start;

        while (!cursor.isAfter(end)) {
            // Each pass covers the span from cursor to the end of its month, cut short at end.
            LocalDate monthEnd = cursor.withDayOfMonth(cursor.lengthOfMonth());
            LocalDate effectiveEnd = monthEnd.isAfter(end) ? end : monthEnd;
            // The +1 makes the count inclusive. Example: 2026-01-21..2026-01-31 counts 11 days.
            long days = ChronoUnit.DAYS.between(cursor, effectiveEnd) + 1;

            if (days >= THRESHOLD_DAYS) {
                // The first entry added is the range's start date when the start month qualifies,
                // otherwise the first day of its month. Every later entry is the first day of its month.
                if (periods.isEmpty()) {
                    periods.add(cursor.toString());
                } else {
                    periods.add(cursor.withDayOfMonth(1).toString());
                }
            }

            // 推进到下个月
            cursor = monthEnd.plusDays(1);
        }

        return periods;
    }

    /**
     * 计算 monthNum = 月份差 + （结束日 >= 开始日 ? 1 : 0）
     */
    private int calcMonthNum(LocalDate start, LocalDate end, List<String> erPeriods) {
        // Example: 2026-01-21 to 2026-02-20 gives monthDiff 1, and day 20 < 21 gives baseNum 1.
        // The list has two entries, so 2 is returned. For 2025-01-21 to 2026-01-20, monthDiff is
        // 12 and the list has 13 entries, so baseNum 12 is kept.
        int monthDiff = (end.getYear() - start.getYear()) * 12
                + (end.getMonthValue() - start.getMonthValue());
        int baseNum = monthDiff + (end.getDayOfMonth() >= start.getDayOfMonth() ? 1 : 0);

        if (end.getDayOfMonth() < start.getDayOfMonth() && erPeriods.size() > baseNum) {
            // 月份差恰好为12时以 baseNum 为准，否则 = 期间数
            return (monthDiff == 12) ? baseNum : erPeriods.size();
        }
        return baseNum;
    }

    /** 安全的日期构造（日超出当月天数时取月末） */
    private LocalDate safeDate(int year, int month, int day) {
        // An out-of-range month, or a day of 0, makes LocalDate.of throw. The catch turns that
        // into null.
        try {
            int maxDay = LocalDate.of(year, month, 1).lengthOfMonth();
            return LocalDate.of(year, month, Math.min(day, maxDay));
        } catch (Exception e) {
            return null;
        }
    }

}
