/*
 * Derives a reimbursement period for an invoice from three sources in turn: its remark, then each
 * line's spec model, then each line's goods name. Each is passed through PeriodRuleEngine, the
 * first source that matches wins, and the result is tagged with that source's name. The remark is
 * searched in narrower slices before the whole text. Line items give one hit per line, and several
 * hits are reduced to one cross-month hit or a merged multi-month result. Cleaning strips room
 * areas, two-decimal amounts and long digit runs that the engine would otherwise read as periods.
 * One shared date formatter handles both formatting and parsing.
 */
package kd.fi.er.business.billingpool.period;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.fi.er.business.billingpool.period.model.PeriodExtractResult;
import kd.fi.er.common.model.invoice.InvoiceItemVO;
import kd.fi.er.common.model.invoice.InvoiceVO;

/**
 * 报账期间提取服务（发票VO入口）
 * <p>
 * 接收 InvoiceVO 对象，按以下顺序提取：
 * <ol>
 *   <li>Stage 1: 从备注提取（优先级由 {@link PeriodRuleEngine} 决定）</li>
 *   <li>Stage 2: 从发票明细的 specModel 提取</li>
 *   <li>Stage 3: 从发票明细的 goodsName 提取</li>
 * </ol>
 */
public class ReimPeriodExtractService {

    /**
     * The engine keeps no state, so one instance serves every call on this service.
     */
    private final PeriodRuleEngine ruleEngine = new PeriodRuleEngine();

    /** 长数字（≥7位）：如发票号/合同号 */
    private static final Pattern LONG_DIGITS = Pattern.compile("\\d{7,}");

    /** 小数金额 NN.NN（末位后非数字）：如 4360.00 / 1234.56 */
    private static final Pattern DECIMAL_AMOUNT = Pattern.compile("\\d+\\.\\d{2}(?!\\d)");

    /** 面积 NNN-NN平方米：如 1103-17.49平方米（房号-面积，非期间） */
    private static final Pattern ROOM_AREA = Pattern.compile("\\d+-\\d+\\.\\d+平方米");

    /** 首期/当期/次期/本期 标记（可带冒号）*/
    private static final Pattern CURRENT_PERIOD_PREFIX = Pattern.compile("(?:首期|当期|次期|本期)[：:]?");

    /** 租赁期起止 标记（如 "租赁期起止：2026.01.21-2026.02.20"）*/
    private static final Pattern LEASE_TERM_PREFIX = Pattern.compile("租赁期起止[：:]?\\s*");

    /**
     * 带关键词的年月模式：YYYY年M月 + 非数字间隔 + [可选领域词] + [费用关键词]
     * 用于 extractFromRemark 优先匹配（如 "2026年1月 租金" → 2026-01）
     */
    private static final Pattern YEAR_MONTH_WITH_KEYWORD = Pattern.compile(
            "(20[2-9]\\d)[年.\\-/](0?[1-9]|1[0-2])月?\\s*[^\\d]*?(?:住宅|商业|高层)?(?:租金|房租|物业费|服务费|水电费|管理费|停车费|宿舍费)");

    /**
     * SimpleDateFormat is not thread-safe, and this instance is static and shared, so every use
     * synchronizes on it.
     */
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd");

    /**
     * 从发票VO中提取期间（三阶段：备注 → 型号 → 名称）。
     * @param invoiceVO 发票VO对象（含发票日期/备注/明细）
     * @return PeriodExtractResult 或 null（无法提取期间）
     */
    public PeriodExtractResult extract(InvoiceVO invoiceVO) {
        if (invoiceVO == null) {
            return null;
        }

        // The invoice date is only used by rule 4 to supply a year. When it is null, bare months
        // are not matched.
        String invoiceDate = formatInvoiceDate(invoiceVO.getInvoiceDate());
        String remark = invoiceVO.getRemark();
        List<InvoiceItemVO> items = invoiceVO.getItems();

        // Stage 1: 从备注提取
        PeriodRuleEngine.MatchResult match = extractFromRemark(remark, invoiceDate);
        if (match != null) {
            return toResult(match, "remark");
        }

        // Stage 2: 从发票明细型号提取
        match = extractFromItems(items, invoiceDate, true);
        if (match != null) {
            return toResult(match, "specModel");
        }

        // Stage 3: 从发票明细名称提取
        match = extractFromItems(items, invoiceDate, false);
        if (match != null) {
            return toResult(match, "goodsName");
        }

        return null;
    }

    /**
     * 从发票备注中提取：
     * 1. 优先匹配"首期/当期"标记后的期间（如 "首期：租金3个月 2025年12月"）
     * 2. 其次匹配带关键词的年月（如 "2026年1月 租金"）
     * 3. 再匹配"租赁期起止"后的期间
     * 4. 最后回退到整段原文及清理后的文本
     */
    private PeriodRuleEngine.MatchResult extractFromRemark(String remark, String invoiceDate) {
        if (remark == null || remark.trim().isEmpty()) {
            return null;
        }

        // 策略1：优先匹配"首期/当期"等标记，提取标记后的期间
        Matcher prefixMatcher = CURRENT_PERIOD_PREFIX.matcher(remark);
        // Only the first marker is used. The engine sees only the text after it, and if that gives
        // nothing the later strategies run on the full remark.
        if (prefixMatcher.find()) {
            String afterPrefix = remark.substring(prefixMatcher.end());
            // 尝试从标记后的文本精确匹配
            PeriodRuleEngine.MatchResult r = ruleEngine.match(afterPrefix, invoiceDate);
            if (r != null) {
                return r;
            }
        }

        // 策略2：全文搜索带关键词的年月（如 "2026年1月 租金"）
        Matcher kwMatcher = YEAR_MONTH_WITH_KEYWORD.matcher(remark);
        // This strategy skips the engine and always builds a single month. The lazy non-digit gap
        // allows words but no digits between the date and the fee word. Example: 2026年1月 住宅租金
        // gives 2026-01-01.
        if (kwMatcher.find()) {
            int year = Integer.parseInt(kwMatcher.group(1));
            int month = Integer.parseInt(kwMatcher.group(2));
            String erPeriod = String.format("%d-%02d-01", year, month);
            return new PeriodRuleEngine.MatchResult(erPeriod,
                    java.util.Collections.singletonList(erPeriod), 1, false, kwMatcher.group(), "high");
        }

        // 策略2.5：提取"租赁期起止"后面的期间文本
        //   如 "租赁期起止：2026.01.21-2026.02.20"
        Matcher leaseMatcher = LEASE_TERM_PREFIX.matcher(remark);
        if (leaseMatcher.find()) {
            // The text after the lease marker is tried raw first, then cleaned.
            String afterLease = remark.substring(leaseMatcher.end());
            PeriodRuleEngine.MatchResult r = ruleEngine.match(afterLease, invoiceDate);
            if (r != null) {
                return r;
            }
            // 回退：清理后的租赁期间文本
            r = ruleEngine.match(cleanText(afterLease), invoiceDate);
            if (r != null) {
                return r;
            }
        }

        // 策略3：回退到原始清理流程
        PeriodRuleEngine.MatchResult r = ruleEngine.match(remark, invoiceDate);
        if (r != null) {
            return r;
        }

        return ruleEngine.match(cleanText(remark), invoiceDate);
    }

    /**
     * 从发票明细中提取（规格型号或商品名称），取匹配结果。
     * <p>策略：
     * <ol>
     *   <li>先产出所有明细行的匹配集合 hits</li>
     *   <li>若 hits.size()==1 → 返回该行直接结果</li>
     *   <li>否则若有 monthNum>1 跨月 → 返回第一条跨月结果</li>
     *   <li>否则 ≥2 行都是 monthNum=1 → 合并为多期间（{@link #mergeMultipleMonths}）</li>
     * </ol>
     */
    private PeriodRuleEngine.MatchResult extractFromItems(List<InvoiceItemVO> items,
                                                           String invoiceDate, boolean useSpec) {
        if (items == null || items.isEmpty()) {
            return null;
        }

        List<PeriodRuleEngine.MatchResult> hits = new ArrayList<>();
        for (InvoiceItemVO item : items) {
            // useSpec selects which field of each line is read; lines with a blank field are
            // skipped.
            String text = useSpec ? item.getSpecModel() : item.getGoodsName();
            if (text == null || text.trim().isEmpty()) {
                continue;
            }

            PeriodRuleEngine.MatchResult r = ruleEngine.match(text, invoiceDate);
            if (r == null) {
                // A line is cleaned only when its raw text matches nothing.
                r = ruleEngine.match(cleanText(text), invoiceDate);
            }
            if (r != null) {
                hits.add(r);
            }
        }

        if (hits.isEmpty()) {
            return null;
        }
        // 1) 只1条匹配 → 直接返回
        if (hits.size() == 1) {
            // A single hit is returned as-is, whether it covers one month or several.
            return hits.get(0);
        }
        // 2) 有跨月 → 返回该跨月行
        for (PeriodRuleEngine.MatchResult h : hits) {
            // The first cross-month hit in line order wins, and all other lines are discarded.
            if (h.monthNum > 1) {
                return h;
            }
        }
        // 3) ≥2 行都是 monthNum=1 → 合并为多期间
        return mergeMultipleMonths(hits);
    }

    /**
     * 将多条 monthNum=1 单行的期间结果合并为多期间格式。
     * <p>行为：
     * <ul>
     *   <li>去重 + 升序排序 → allPeriods</li>
     *   <li>优先期间 = allPeriods.get(0) 最早月份</li>
     *   <li>rawValue = 各 hit 的 rawValue 逗号拼接</li>
     * </ul>
     *
     * @param hits 多条 monthNum=1 的期间提取结果
     * @return 合并后的 MatchResult（isMerged=true，monthNum=erPeriods.size()）
     */
    private PeriodRuleEngine.MatchResult mergeMultipleMonths(List<PeriodRuleEngine.MatchResult> hits) {
        List<String> allPeriods = new ArrayList<>(hits.size());
        List<String> rawValues = new ArrayList<>(hits.size());
        for (PeriodRuleEngine.MatchResult h : hits) {
            // 去重（多条明细为同一期间）
            if (!allPeriods.contains(h.erPeriod)) {
                allPeriods.add(h.erPeriod);
            }
            // Raw values are not deduplicated, so the joined text keeps one entry per line.
            rawValues.add(h.rawValue);
        }
        // 升序排序（yyyy-MM-dd 格式字典序即日期序）
        java.util.Collections.sort(allPeriods);
        return new PeriodRuleEngine.MatchResult(
                allPeriods.get(0),
                allPeriods,
                allPeriods.size(),
                true,
                String.join(",", rawValues),
                "high");
    }

    /**
     * 清理文本，移除不影响期间匹配的无关数字模式（发票号/面积/金额）。
     * <p>移除顺序：面积 NNN-NN平方米 → 小数金额 NN.NN → 长数字≥7位
     */
    private String cleanText(String text) {
        // Returning "" lets the engine treat the text as blank and give null.
        if (text == null || text.isEmpty()) {
            return "";
        }
        String result = text;
        result = ROOM_AREA.matcher(result).replaceAll("");
        result = DECIMAL_AMOUNT.matcher(result).replaceAll("");
        result = LONG_DIGITS.matcher(result).replaceAll("");
        return result;
    }

    /**
     * 将 MatchResult 转为 PeriodExtractResult
     */
    private PeriodExtractResult toResult(PeriodRuleEngine.MatchResult match, String source) {
        PeriodExtractResult result = new PeriodExtractResult();
        // reimDate is null when erPeriod does not parse.
        result.setReimDate(parseDate(match.erPeriod));
        result.setMonthNum(match.monthNum);
        result.setSource(source);
        result.setConfidence(match.confidence);

        // 多期间数据转为 Date 列表
        if (match.erPeriods != null) {
            List<Date> periodDates = new ArrayList<>(match.erPeriods.size());
            for (String p : match.erPeriods) {
                Date d = parseDate(p);
                if (d != null) {
                    periodDates.add(d);
                }
            }
            result.setErPeriods(periodDates);
        }

        return result;
    }

    /** 格式化发票日期为 yyyy-MM-dd（线程安全） */
    private String formatInvoiceDate(Date invoiceDate) {
        if (invoiceDate == null) {
            return null;
        }
        // The lock is the formatter itself, the same lock parseDate takes.
        synchronized (DATE_FORMAT) {
            return DATE_FORMAT.format(invoiceDate);
        }
    }

    /** 从日期字符串解析出 Date（yyyy-MM-dd） */
    private Date parseDate(String dateStr) {
        if (dateStr == null || dateStr.isEmpty()) {
            return null;
        }
        try {
            synchronized (DATE_FORMAT) {
                return DATE_FORMAT.parse(dateStr);
            }
        } catch (Exception e) {
            // A parse failure gives null instead of an exception.
            return null;
        }
    }

}
