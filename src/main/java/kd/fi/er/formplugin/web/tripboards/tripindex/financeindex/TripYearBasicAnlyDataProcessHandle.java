/*
 * Builds the trip-expense year-over-year bar chart, comparing each month of the end date's year
 * with the same month a year earlier. Each stage's output is the next stage's input: queryData
 * produces a map, dataFilter reduces it, and dataHandle turns the result into chart JSON through
 * setDataResult. When the parameters contain gtInThresholdFlag, all three stages short-circuit to
 * a precomputed chart stored compressed in er_index_result, which is only relabelled for
 * non-Chinese locales. Otherwise two er_yoy_summary queries produce SummaryModel lists. dealData
 * sums their order amounts into year-month totals, and getResult with getChartConfig lays those
 * totals out as one bar series per year.
 */
package kd.fi.er.formplugin.web.tripboards.tripindex.financeindex;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.ThreeTuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IPageCache;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.er.business.trip.supplier.ctrip.invoke.convert.ConvertUtil;
import kd.fi.er.formplugin.web.tripboards.ChartConfig;
import kd.fi.er.formplugin.web.tripboards.factory.ChartFactory;
import kd.fi.er.formplugin.web.tripboards.manager.CacheManager;
import kd.fi.er.formplugin.web.tripboards.model.SummaryModel;
import kd.fi.er.formplugin.web.tripboards.tripindex.TripOrderDataProcessHandle;
import kd.fi.er.formplugin.web.tripboards.utils.TripBoardsUtil;

import org.apache.commons.lang3.StringUtils;

public class TripYearBasicAnlyDataProcessHandle extends TripOrderDataProcessHandle {
    private static final Log logger = LogFactory.getLog(TripYearBasicAnlyDataProcessHandle.class);

    /**
     * Later code reads these keys from getParam(): endDate (a LocalDate), rootOrg, orgIds (a
     * Set<Long>), and optionally gtInThresholdFlag, mob_cacheKey and schedule.
     */
    public TripYearBasicAnlyDataProcessHandle(Map<String, Object> paramMap) {
        super(paramMap);
        // Clears the inherited NeedYoY flag, because queryData fetches the previous year's rows
        // explicitly.
        this.setNeedYoY(false);
    }

    /**
     * Returns one of three results: the deserialized cached chart map in cached mode, null when
     * nothing is cached, or a map with current and compare SummaryModel lists for the end date's
     * year and the year before.
     */
    @SuppressWarnings("unchecked")
    @Override
    public Object queryData(RequestContext context) {
        Map<String, Object> param = this.getParam();

        if (param.containsKey("gtInThresholdFlag")) {
            Object rootOrg = param.get("rootOrg");
            LocalDate endDate = (LocalDate) param.get("endDate");

            // Looks up the precomputed chart by the key YOY_<rootOrg>_<year of endDate>, so
            // rootOrg 100 with an end date in year Y gives YOY_100_Y. A missing row or an empty
            // tag yields null, which dataHandle handles as the empty case.
            DynamicObject dynamicObject = QueryServiceHelper.queryOne("er_index_result", "result_tag", new QFilter[]{new QFilter("cachekey", "=", "YOY_" + rootOrg + "_" + endDate.getYear())});
            if (dynamicObject == null) {
                return null;
            }
            String tag = dynamicObject.getString("result_tag");
            if (StringUtils.isEmpty(tag)) {
                return null;
            }
            String language = Lang.get().getLocale().getLanguage();

            // Undoes the stored encoding step by step: Base64 text to bytes, decompress,
            // deserialize to a JSON string, then parse into a map. Its nested values are fastjson
            // objects, which is why xAxis and legend can be cast to JSONObject below.
            byte[] decode = Base64.getDecoder().decode(tag);
            String decompressString = CacheManager.deserialize(CacheManager.decompress(decode), String.class);

            Map<String, Object> resultMap = JSONObject.parseObject(decompressString, Map.class);
            if (resultMap == null) {
                return resultMap;
            }

            Object title = resultMap.get("yoy_title");
            // 将标题，以及复杂信息重新按语种设置
            if (!"zh".equals(language)) {
                // title
                if (title != null && TripBoardsUtil.containsChinese(title.toString())) {
                    // The cached flag records whether amounts were stored in units of ten thousand
                    // and picks which localized title replaces the Chinese one. A missing flag
                    // counts as false.
                    Boolean isNumberFormatter = (Boolean) resultMap.getOrDefault("isNumberFormatter", false);
                    title = ResManager.loadKDString("商旅费用同比分析（元）", "TripBoard_13", "fi-er-business", new Object[]{});
                    String tenThousandTitle = ResManager.loadKDString("商旅费用同比分析（万元）", "TripBoard_13_1", "fi-er-business", new Object[]{});
                    resultMap.put("yoy_title", isNumberFormatter ? tenThousandTitle : title);
                }

                // xAxis
                JSONObject xAxis = !resultMap.containsKey("xAxis") ? new JSONObject() : (JSONObject) resultMap.get("xAxis");


                //legend
                JSONObject legend = !resultMap.containsKey("legend") ? new JSONObject() : (JSONObject) resultMap.get("legend");

                //series
                JSONArray series = !resultMap.containsKey("series") ? new JSONArray() : (JSONArray) resultMap.get("series");

                // Missing xAxis, legend or series fall back to fresh empty containers, so the
                // matching relabel blocks are skipped. Present ones are the objects held in
                // resultMap, so the put calls edit the returned map in place.
                String monthSuffix = ResManager.loadKDString("月", "AccumulateControlServiceImpl_0", "fi-er-business", new Object[]{});
                String yearSuffix = ResManager.loadKDString("年", "TripBoard_9", "fi-er-business", new Object[]{});
                if (!xAxis.isEmpty()) {
                    JSONArray monthArray = xAxis.getJSONArray("data");
                    JSONArray newArray = new JSONArray();
                    for (Object o : monthArray) {
                        String month = o.toString();
                        if (TripBoardsUtil.containsChinese(month)) {
                            // A label containing Chinese text is taken to end in a one-character
                            // suffix. That character is dropped and a space plus the localized
                            // month suffix is appended, so a three-character label 05X becomes 05,
                            // a space, then the suffix. Labels without Chinese text pass through
                            // unchanged.
                            month = month.substring(0, month.length() - 1) + " " + monthSuffix;
                        }
                        newArray.add(month);
                    }
                    xAxis.put("data", newArray);
                }

                if (!legend.isEmpty()) {
                    JSONArray yearArray = legend.getJSONArray("data");
                    JSONArray newArray = new JSONArray();
                    for (Object o : yearArray) {
                        String year = o.toString();
                        if (TripBoardsUtil.containsChinese(year)) {
                            // Same rewrite as the month labels, but with no space before the
                            // localized year suffix. Legend entries and series names must stay
                            // identical so the chart can pair them.
                            year = year.substring(0, year.length() - 1) + yearSuffix;
                        }
                        newArray.add(year);
                    }
                    legend.put("data", newArray);
                }

                if (!series.isEmpty()) {
                    for (int i = 0; i < series.size(); i++) {
                        // Series names get the same year-label rule, which keeps them in step with
                        // the legend data rewritten above.
                        JSONObject dataJson = series.getJSONObject(i);
                        String name = dataJson.getString("name");
                        if (TripBoardsUtil.containsChinese(name)) {
                            name = name.substring(0, name.length() - 1) + yearSuffix;
                        }
                        dataJson.put("name", name);
                    }
                }
            }

            // For Chinese locales the cached map is returned exactly as stored.
            return resultMap;
        }

        // Only the year of newEndDate is used. The current pass queries that year, and the compare
        // pass queries the year twelve months earlier.
        Map<String, Object> newParam = new HashMap(param);
        LocalDate endDate = (LocalDate) param.get("endDate");
        LocalDate newEndDate = endDate.with(TemporalAdjusters.lastDayOfYear());
        // Starts as an empty list, so a failed query still leaves a current entry, just an empty
        // one.
        AtomicReference<List<SummaryModel>> summaryModels = new AtomicReference<>(new ArrayList(16));

        // 当前起始时间
        long startTime = System.currentTimeMillis();
        try {
            Map<String, Object> tmpParam = new HashMap<>(newParam);
            // getFilters reads this year string together with orgIds and schedule, which are
            // copied from the request parameters.
            tmpParam.put("year", String.valueOf(newEndDate.getYear()));

            long queryStartTime = System.currentTimeMillis();
            DynamicObjectCollection result = QueryServiceHelper.query(this.getFormId(), this.getSelectProps(), this.getFilters(tmpParam));
            logger.info("查询当期使用时间{}", System.currentTimeMillis() - queryStartTime);

            // Calls the inherited dataFilter on the raw rows. The super prefix is required because
            // this class's own dataFilter expects the current/compare map instead.
            List<DynamicObject> currentFilterData = (List<DynamicObject>) super.dataFilter(result);
            int batchSize = 10000;
            List<SummaryModel> results = new ArrayList<>();
            int totalSize = currentFilterData.size();

            // Ceiling division gives the batch count. For 25000 rows, (25000 + 9999) / 10000 = 3
            // batches starting at 0, 10000 and 20000, the last holding 5000 rows. Zero rows give
            // no batches and an empty list.
            List<List<SummaryModel>> futures = IntStream.range(0, (totalSize + batchSize - 1) / batchSize)
                    .mapToObj(batchIndex -> processBatch(currentFilterData, batchIndex * batchSize, batchSize))
                    .collect(Collectors.toList());

            // Each batch is already fully built by the collect above, so this loop only
            // concatenates them in batch order.
            for (List<SummaryModel> future : futures) {
                try {
                    results.addAll(future);
                } catch (Exception e) {
                    logger.error("YOY current thread error", e);
                }
            }
            summaryModels.set(results);
        } catch (Exception ex) {
            logger.error("YOY current  error", ex);
        }


        // 同比
        AtomicReference<List<SummaryModel>> compareSummaryModels = new AtomicReference<>(new ArrayList(16));
        // The previous year goes through the same query, filter and batch steps as the current
        // year.
        try {
            Map<String, Object> tmpParam = new HashMap<>(newParam);
            // newEndDate is the last day of its year, so going back twelve months always lands in
            // the previous calendar year.
            tmpParam.put("year", String.valueOf(newEndDate.minusMonths(12).getYear()));

            long queryStartTime = System.currentTimeMillis();
            DynamicObjectCollection result = QueryServiceHelper.query(this.getFormId(), this.getSelectProps(), this.getFilters(tmpParam));
            logger.info("查询同比使用时间{}", System.currentTimeMillis() - queryStartTime);

            List<DynamicObject> compareFilterData = (List<DynamicObject>) super.dataFilter(result);
            int batchSize = 10000;
            List<SummaryModel> results = new ArrayList<>();
            int totalSize = compareFilterData.size();

            List<List<SummaryModel>> futures = IntStream.range(0, (totalSize + batchSize - 1) / batchSize)
                    .mapToObj(batchIndex -> processBatch(compareFilterData, batchIndex * batchSize, batchSize))
                    .collect(Collectors.toList());

            for (List<SummaryModel> future : futures) {
                try {
                    results.addAll(future);
                } catch (Exception e) {
                    logger.error("YOY compare thread error", e);
                }
            }
            compareSummaryModels.set(results);
        } catch (Exception ex) {
            logger.error("YOY compare  error", ex);
        }

        // dataFilter later merges both lists without looking at these keys. The split between
        // years therefore rests solely on each model's summary end date.
        Map<String, Object> resultMap = new HashMap<>(4);
        resultMap.put("current", summaryModels.get());
        resultMap.put("compare", compareSummaryModels.get());
        logger.info("YOY used time {}", System.currentTimeMillis() - startTime);
        return resultMap;
    }

    /**
     * Converts the slice [start, start + batchSize) of the rows into SummaryModels. Skip and limit
     * on a parallel stream of a list still respect list order, so slices never overlap. Rows whose
     * conversion throws are logged and dropped, so a batch can come out shorter than its slice.
     */
    private static List<SummaryModel> processBatch(List<DynamicObject> data, int start, int batchSize) {
        return data.parallelStream()
                .skip(start)
                .limit(batchSize)
                .map(dynamicObject -> {
                    try {
                        // Carries the other-summary tag, start and end dates and orgid. The second
                        // and fifth arguments are passed as null and an empty string.
                        return new SummaryModel(dynamicObject.getString("otherdatasummary_tag"),
                                null, dynamicObject.getDate("summarystart"), dynamicObject.getDate("summaryend"),
                                "", dynamicObject.getString("orgid"));
                    } catch (Exception e) {
                        logger.error("convert summarymodel error ", e);
                        return null;
                    }
                })
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
    }

    /**
     * Cached mode passes the map through untouched. Otherwise the current and compare lists are
     * merged and summed per year and month by dealData. The result is a list of (year, month,
     * amount) tuples sorted by year, then month. An empty input map yields an empty list.
     */
    @SuppressWarnings(value={"unchecked"})
    @Override
    public Object dataFilter(Object data) {
        Map<String, Object> param = this.getParam();
        if (param.containsKey("gtInThresholdFlag")) {
            return data;
        }

        Map<String, Object> resultMap = (Map<String, Object>) data;
        List<ThreeTuple<Integer, Integer, BigDecimal>> returnData = new ArrayList<>(16);
        if (resultMap.isEmpty()) {
            return returnData;
        }
        Map<String, BigDecimal> dataMap = new HashMap<>(16);
        List<SummaryModel> filteredData = new ArrayList<>(16);

        // Both lists go into one pool. Totals are keyed by each model's own year, so mixing the
        // lists loses nothing.
        resultMap.forEach((key, value) -> filteredData.addAll(new ArrayList<>((List<SummaryModel>) value)));
        dataMap.putAll(dealData(filteredData));

        returnData = dataMap.entrySet().stream()
                .map(entry -> {
                    String key = entry.getKey();
                    // Keys have the form year-month with an unpadded month, for example Y-5, so
                    // splitting on the hyphen gives two integers.
                    String[] yearAndMonth = key.split("-");
                    return new ThreeTuple<>(Integer.parseInt(yearAndMonth[0]), Integer.parseInt(yearAndMonth[1]), entry.getValue());
                })
                .sorted(Comparator.comparingInt((ThreeTuple<Integer, Integer, ?> th) -> th.item1)
                        .thenComparingInt(th -> th.item2))
                .collect(Collectors.toList());
        return returnData;
    }

    /**
     * 同比数据统计构造
     */
    private Map<String, BigDecimal> dealData(List<SummaryModel> allData) {
        // Works per exact summary end Date. The order entries of all models sharing that date are
        // pooled and de-duplicated, then their amounts are added. The amount in each entry is the
        // text between its first and second $. For example, entries A$100, B$50 and a second A$100
        // in one group total 150.
        Map<String, BigDecimal> dataMap = new HashMap<>(16);

        // 按照面值日期，做对账金总计，生成每个月的当前和同比数据
        Map<Date, List<SummaryModel>> summaryGroup = allData.stream().collect(Collectors.groupingBy(SummaryModel::getSummaryEnd));
        for (Map.Entry<Date, List<SummaryModel>> entry : summaryGroup.entrySet()) {
            Date time = entry.getKey();
            LocalDate date = TripBoardsUtil.convertDateToLocalDate(time);
            List<SummaryModel> value = entry.getValue();

            Set<String> allOrderInfoSet = new HashSet<>();
            BigDecimal totalAmount = BigDecimal.ZERO;
            for (SummaryModel summaryModel : value) {
                JSONArray orderArray = JSONObject.parseArray(summaryModel.getOtherSummary());
                // De-duplication spans all models in one group, so an entry string reported by two
                // models counts once. Identical entries under different end dates are each
                // counted.
                allOrderInfoSet.addAll(new HashSet<>(orderArray.stream().map(String::valueOf).collect(Collectors.toSet())));
            }
            for (String orderInfo : allOrderInfoSet) {
                // The $ is escaped because split takes a regular expression, where a bare $
                // matches end of input.
                String[] info = orderInfo.split("\\$");
                String totalamountStr = info[1];
                BigDecimal orderAmount = new BigDecimal(totalamountStr);
                // Entries equal to ConvertUtil.getOrderAmountInit() are skipped. compareTo ignores
                // scale, so a different number of decimal places still matches.
                if (orderAmount.compareTo(ConvertUtil.getOrderAmountInit()) == 0) {
                    continue;
                }
                totalAmount = totalAmount.add(orderAmount);
            }

            String key = date.getYear() + "-" + date.getMonthValue();
            // merge rather than put adds up totals when several end dates fall in the same month.
            dataMap.merge(key, totalAmount, BigDecimal::add);
        }

        return dataMap;
    }

    /**
     * Writes the chart through setDataResult. Cached mode forwards the cached map as it is, while
     * the computed path builds a bar chart from the sorted tuples. Null data, or an empty tuple
     * list, produces the empty-chart map instead; in cached mode that happens only when the page
     * cache holds an isPc entry.
     */
    @Override
    public void dataHandle(Object data) {
        Map<String, Object> param = this.getParam();
        if (param.containsKey("gtInThresholdFlag")) {
            // 没有缓存时展示空视图
            if (data == null && (getPageCache().getAll().containsKey("isPc") || "false".equals(getPageCache().get("isPc")))) {
                Map<String, Object> nullChartMap = TripBoardsUtil.getNullChartMap();
                this.compatibleMobile(nullChartMap);
                setDataResult(nullChartMap);
                return;
            }
            // Reached with null data when the page cache has no isPc entry; in that case null is
            // passed on unchanged.
            setDataResult(data);
            return;
        }
        // The view flags from compatibleMobile are added to the empty chart only when the page
        // cache holds an isPc entry.
        Map<String, Object> nullChartMap = TripBoardsUtil.getNullChartMap();
        IPageCache pageCache = getPageCache();
        if (data == null) {
            if (pageCache.getAll().containsKey("isPc") || "false".equals(pageCache.get("isPc"))){
                this.compatibleMobile(nullChartMap);
            }
            this.setDataResult(nullChartMap);
            return;
        }
        @SuppressWarnings(value={"unchecked"}) List<ThreeTuple<Integer, Integer, BigDecimal>> returnData = (List<ThreeTuple<Integer, Integer, BigDecimal>>)data;
        if (returnData.isEmpty()) {
            if (pageCache.getAll().containsKey("isPc") || "false".equals(pageCache.get("isPc"))){
                this.compatibleMobile(nullChartMap);
            }
            this.setDataResult(nullChartMap);
            return;
        }

        final String yearSuffix = ResManager.loadKDString("年", "TripBoard_9", "fi-er-business", new Object[]{});
        // Sorts legend years numerically after stripping the localized year suffix, so labels for
        // the same year collapse into one entry.
        Set<String> years = new TreeSet<>(new Comparator<String>() {
            @Override
            public int compare(String o1, String o2) {
                if (Integer.parseInt((o1.replace(yearSuffix, ""))) > Integer.parseInt((o2.replace(yearSuffix, "")))) {
                    return 1;
                } else if (Integer.parseInt((o1.replace(yearSuffix, ""))) < Integer.parseInt((o2.replace(yearSuffix, "")))) {
                    return -1;
                } else {
                    return 0;
                }
            }
        });

        LocalDate newEndDate = (LocalDate) param.get("endDate");
        // 全年月份列表，用于匹配每月数据
        List<String> monthsBetweenDates = TripBoardsUtil.getMonthsBetweenDates(newEndDate.with(TemporalAdjusters.firstDayOfYear()), newEndDate.with(TemporalAdjusters.lastDayOfYear()), "MM");
        // Collects the months that actually have data, with the month suffix appended; they feed
        // getAmountUnitSet.
        Set<String> tmpXAxisData = TripYearBasicAnlyDataProcessHandle.getXAxisCompareSet();

        final String suffix = ResManager.loadKDString("月", "AccumulateControlServiceImpl_0", "fi-er-business", new Object[]{});
        for (ThreeTuple<Integer, Integer, BigDecimal> returnDatum : returnData) {
            Integer year = returnDatum.item1;
            // 月，用于判断同比
            tmpXAxisData.add(returnDatum.item2 + suffix);
            // 年，用于legend的数据
            years.add(year + yearSuffix);
        }

        // Decides from the non-zero monthly totals whether to show amounts in units of ten
        // thousand. The flag drives both the value scaling in getResult and the title chosen
        // below.
        boolean isNumberFormatter = getAmountUnitSet(years, tmpXAxisData, returnData);
        JSONArray jsonArray;

        // 计算详细数据
        TripYearBasicAnlyDataProcessHandle.Result result = getResult(isNumberFormatter, years, tmpXAxisData, monthsBetweenDates, returnData, "bar");

        // X轴月份标签按语种格式化
        String language = Lang.get().getLocale().getLanguage();
        // Non-Chinese locales quote the suffix so the month pattern reads its letters literally
        // rather than as pattern letters.
        String pattern = "MM" + suffix;
        if (!"zh".equals(language)) {
            pattern = "MM'" + suffix + "'";
        }
        // The display labels are built only now, because getResult needed the plain numeric MM
        // form as lookup keys.
        monthsBetweenDates = TripBoardsUtil.getMonthsBetweenDates(newEndDate.with(TemporalAdjusters.firstDayOfYear()), newEndDate.with(TemporalAdjusters.lastDayOfYear()), pattern);

        jsonArray = result.jsonArray;


        // Series names and legend data are both the suffixed year labels, so each bar series lines
        // up with its legend entry.
        ChartConfig barConfig = TripYearBasicAnlyDataProcessHandle.getChartConfig(jsonArray, monthsBetweenDates,years);

        Map<String,Object> returnMap = ChartFactory.createChart("BAR", barConfig);
        String title = ResManager.loadKDString("商旅费用同比分析（元）", "TripBoard_13", "fi-er-business", new Object[]{});
        String tenThousandTitle = ResManager.loadKDString("商旅费用同比分析（万元）", "TripBoard_13_1", "fi-er-business", new Object[]{});
        // 将图表标题设置为按金额大小适配单元的同比费用分析
        returnMap.put("yoy_title", isNumberFormatter ? tenThousandTitle : title);
        returnMap.put("isNumberFormatter", isNumberFormatter);

        // mob_cacheKey names another parameter key. A non-empty value under that key selects the
        // sub-organization flag; otherwise the all-organization flag is used. Both are set false
        // here, the opposite of what compatibleMobile sets for an empty chart.
        if (pageCache.getAll().containsKey("isPc") || "false".equals(pageCache.get("isPc"))) {
            if (param.containsKey("mob_cacheKey") && StringUtils.isNotEmpty(param.get(param.get("mob_cacheKey").toString()).toString())) {
                // 下级组织单独适配
                returnMap.put("null_data_yoy_org_view", false);
            } else {
                // 所有组织独立适配
                returnMap.put("null_data_yoy_all_view", false);
            }
        }

        this.setDataResult(returnMap);
    }

    /**
     * Marks an empty chart. For the sub-organization case it shows the org empty view and hides
     * yoy_anal_flex_mob_view; otherwise it shows the all-organization empty view and hides
     * yoy_anal_flex_view.
     */
    private void compatibleMobile(Map<String, Object> nullChartMap) {
        Map<String, Object> param = this.getParam();
        if (param.containsKey("mob_cacheKey") && StringUtils.isNotEmpty(param.get(param.get("mob_cacheKey").toString()).toString())) {
            // 下级组织单独适配
            nullChartMap.put("null_data_yoy_org_view", true);
            nullChartMap.put("yoy_anal_flex_mob_view", false);
        } else {
            // 所有组织独立适配
            nullChartMap.put("null_data_yoy_all_view", true);
            nullChartMap.put("yoy_anal_flex_view", false);
        }
    }

    /**
     * Assembles the layout passed to ChartFactory: a category x axis of month labels with
     * automatic label spacing, a value y axis and an axis-triggered tooltip. The legend lists the
     * year labels at the top right with 10 by 10 markers.
     */
    private static ChartConfig getChartConfig(JSONArray jsonArray, List<String> monthsBetweenDates, Set<String> years) {
        ChartConfig barConfig = new ChartConfig();
        barConfig.setSeriesList(jsonArray);

        Map<String,Object> xAxisMap = Maps.newHashMapWithExpectedSize(4);
        xAxisMap.put("type", "category");
        xAxisMap.put("data", monthsBetweenDates);
        Map<String,Object> axisLabelMap = Maps.newHashMapWithExpectedSize(4);
        axisLabelMap.put("interval", "auto");
        xAxisMap.put("axisLabel", axisLabelMap);
        barConfig.setxAxisMap(xAxisMap);


        Map<String,Object> yAxisMap = Maps.newHashMapWithExpectedSize(4);
        yAxisMap.put("type", "value");
        barConfig.setyAxisMap(yAxisMap);

       Map<String,Object> toolTipMap = Maps.newHashMapWithExpectedSize(4);
       toolTipMap.put("show", true);
       toolTipMap.put("trigger", "axis");
       barConfig.setTooltipMap(toolTipMap);

       Map<String,Object> legendMap = Maps.newHashMapWithExpectedSize(4);
       legendMap.put("show", true);
       legendMap.put("right", "10");
       legendMap.put("top", "1");
       legendMap.put("itemWidth", 10);
       legendMap.put("itemHeight", 10);
       legendMap.put("data", years);
       barConfig.setLegendMap(legendMap);

        Map<String,Object> gridMap = Maps.newHashMapWithExpectedSize(8);
        gridMap.put("top", "20");
        barConfig.setGridMap(gridMap);
        return barConfig;
    }

    /**
     * Builds one series per legend year, in set order, with one value per entry of
     * monthsBetweenDates; months without a tuple get zero. When the flag is set, amounts go
     * through TripBoardsUtil.numberFormatter. Bar series get a width of 10, and any other chart
     * type gets an empty areaStyle.
     */
    public static TripYearBasicAnlyDataProcessHandle.Result getResult(boolean isNumberFormatter, Set<String> years, Set<String> xAxisData, List<String> monthsBetweenDates, List<ThreeTuple<Integer, Integer, BigDecimal>> returnData, String chartType) {
        String yearSuffix = ResManager.loadKDString("年", "TripBoard_9", "fi-er-business", new Object[]{});
        Iterator<String> iterator = years.iterator();
        JSONArray jsonArray = new JSONArray();

        // Each key joins the suffixed year label and the unpadded month with an underscore,
        // matching the legend labels built in dataHandle. When two tuples share a key, the first
        // one wins.
        Map<String, ThreeTuple<Integer, Integer, BigDecimal>> lookupMap = returnData.stream().collect(Collectors.toMap(t -> t.item1 + yearSuffix + "_" + t.item2, t -> t, (a, b) -> a));

        // 柱状图展示 按年来，每年的数据横向
        while (iterator.hasNext()) {
            Map<String, Object> jsonObject = new HashMap<>();
            List<Object> datas = Lists.newArrayListWithCapacity(16);
            String next = iterator.next();

            // 每次都按照月份从小到大遍历，拼接出该年的每个月份的数据
            for (String monthsBetweenDate : monthsBetweenDates) {
                // parseInt drops the leading zero, so 05 builds the same key as month 5 in
                // lookupMap.
                String key = next + "_" + Integer.parseInt(monthsBetweenDate);
                if (!lookupMap.containsKey(key)) {
                    datas.add(BigDecimal.ZERO);
                    continue;
                }
                ThreeTuple<Integer, Integer, BigDecimal> threeTuple = lookupMap.get(key);
                datas.add(isNumberFormatter ? TripBoardsUtil.numberFormatter(threeTuple.item3, isNumberFormatter) : threeTuple.item3);
            }

            jsonObject.put("type", chartType);
            jsonObject.put("name", next);
            jsonObject.put("data", datas);
            if ("bar".equals(chartType)) {
                jsonObject.put("barWidth", 10);
            } else {
                jsonObject.put("areaStyle", new JSONObject());
            }
            jsonArray.add(jsonObject);
        }

        return new TripYearBasicAnlyDataProcessHandle.Result(isNumberFormatter, jsonArray);
    }

    /**
     * Immutable pair returned by getResult, holding the unit flag and the series array.
     */
    public static class Result {
        public final boolean isNumberFormatter;

        public final JSONArray jsonArray;

        public Result(boolean isNumberFormatter, JSONArray jsonArray) {
            this.isNumberFormatter = isNumberFormatter;
            this.jsonArray = jsonArray;
        }
    }

    /**
     * Collects every non-zero amount whose year is in years and whose month is in xAxisData, then
     * lets TripBoardsUtil.amountUnitConvert pick the unit. Labels are compared after their
     * localized suffixes are stripped, and only the first matching tuple counts.
     */
    public static Boolean getAmountUnitSet(Set<String> years, Set<String> xAxisData, List<ThreeTuple<Integer, Integer, BigDecimal>> returnData) {
        Iterator<String> iterator = years.iterator();
        List<BigDecimal> amountUnitSet = new ArrayList<>(16);
        String monthSuffix = ResManager.loadKDString("月", "AccumulateControlServiceImpl_0", "fi-er-business", new Object[]{});
        String yearSuffix = ResManager.loadKDString("年", "TripBoard_9", "fi-er-business", new Object[]{});

        while (iterator.hasNext()) {
            String next = iterator.next();
            String tmpNext = next.replace(yearSuffix, "");
            for (String month : xAxisData) {
                int month_int = Integer.parseInt(month.replace(monthSuffix, ""));
                boolean matched = returnData.stream().anyMatch(tuple -> tuple.item1.toString().equals(tmpNext) && tuple.item2.equals(month_int));
                if (matched) {
                    ThreeTuple<Integer, Integer, BigDecimal> threeTuple = returnData.stream().filter(tuple -> tuple.item1.toString().equals(tmpNext) && tuple.item2.equals(month_int)).findFirst().get();
                    if (BigDecimal.ZERO.compareTo(threeTuple.item3) == 0) {
                        continue;
                    }
                    amountUnitSet.add(threeTuple.item3);
                }
            }
        }

        return TripBoardsUtil.amountUnitConvert(amountUnitSet);
    }

    /**
     * Returns a fresh set ordered by month number. The comparator strips the localized month
     * suffix and parses what remains, so two labels for the same month count as one. A label that
     * is still non-numeric after stripping throws NumberFormatException.
     */
    public static Set<String> getXAxisCompareSet() {
        return Sets.newTreeSet(new Comparator<String>() {
            @Override
            public int compare(String o1, String o2) {
                String new_o1 = o1.replace(ResManager.loadKDString("月", "AccumulateControlServiceImpl_0", "fi-er-business", new Object[]{}), "");
                String new_o2 = o2.replace(ResManager.loadKDString("月", "AccumulateControlServiceImpl_0", "fi-er-business", new Object[]{}), "");
                int int_o1 = Integer.parseInt(new_o1);
                int int_o2 = Integer.parseInt(new_o2);
                if (int_o1 > int_o2) {
                    return 1;
                } else if (int_o1 < int_o2) {
                    return -1;
                } else {
                    return 0;
                }
            }
        });
    }

    @Override
    public String getFormId() {
        // Both query passes in queryData read this entity.
        return "er_yoy_summary";
    }

    @Override
    public String getSelectProps() {
        return "summarystart,summaryend,orgid,otherdatasummary_tag,orgtype";
    }

    @Override
    public Boolean getNeedCache() {
        return Boolean.FALSE;
    }

    /**
     * Always restricts rows to summaryyear equal to the year parameter, and orgIds must be
     * non-null. Up to 500 ids become an orgid in-filter over their string forms, with nulls
     * removed. Beyond 500, the org condition is added only for scheduled runs. setOrgFilter(true)
     * is called exactly when the org condition is added.
     */
    @SuppressWarnings("unchecked")
    @Override
    public QFilter[] getFilters(Map<String, Object> filterMap) {
        Set<Long> orgIds = (Set<Long>) filterMap.get("orgIds");
        String year = (String) filterMap.get("year");

        // 查询时间: 1月到12月
        QFilter startFilter = new QFilter("summaryyear", "=", year);
        if (orgIds.size() <= 500) {
            this.setOrgFilter(true);
            startFilter.and(new QFilter("orgid", "in", orgIds.stream().filter(Objects::nonNull).map(String::valueOf).collect(Collectors.toList())));
        } else {
            // 定时调度中的超大批数据处理
            if (filterMap.containsKey("schedule")) {
                this.setOrgFilter(true);
                startFilter.and(new QFilter("orgid", "in", orgIds.stream().filter(Objects::nonNull).map(String::valueOf).collect(Collectors.toList())));
            }
        }

        return new QFilter[]{startFilter};
    }

}
