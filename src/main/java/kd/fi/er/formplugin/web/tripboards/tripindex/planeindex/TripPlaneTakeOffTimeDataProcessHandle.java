/*
 * Take-off time distribution of the flight board: the number of orders per two-hour slot of the
 * day. Orders are the distinct '$'-separated tags of the rows' otherSummary "orderNumsAndAmount"
 * arrays; a tag has at least 11 fields: 0 order number, 1 amount, 2 service fee, 3 change fee,
 * 4 refund fee, 5 ticket status, 6 order type ("O" original, "G" change, "T" refund), 7 airline,
 * 8 discount (%), 9 days booked in advance, 10 take-off time, whose first "HH:mm" gives the hour
 * (a "yyyy-MM-dd HH:mm[:ss]" value or a bare "HH:mm"). Only original orders count here; tags
 * without a readable hour are skipped. The other flight indexes extend this one.
 */
package kd.fi.er.formplugin.web.tripboards.tripindex.planeindex;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.time.YearMonth;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.form.IPageCache;
import kd.fi.er.formplugin.web.tripboards.model.SummaryModel;
import kd.fi.er.formplugin.web.tripboards.service.Handle;
import kd.fi.er.formplugin.web.tripboards.utils.TripBoardsUtil;

import org.apache.commons.lang3.math.NumberUtils;

public class TripPlaneTakeOffTimeDataProcessHandle implements Handle {

    private static final Pattern HOUR = Pattern.compile("(\\d{1,2}):\\d{2}");

    private final Map<String, Object> param;
    private IPageCache pageCache;
    private Object dataResult;
    private boolean needYoY = true;

    public TripPlaneTakeOffTimeDataProcessHandle(Map<String, Object> param) {
        this.param = param == null ? new HashMap<>() : param;
    }

    public TripPlaneTakeOffTimeDataProcessHandle() {
        this(null);
    }

    @Override
    public Object handleRequest(List<SummaryModel> filterData, List<SummaryModel> allData, IPageCache pageCache) {
        setPageCache(pageCache);
        int[] counts = new int[12];
        for (String[] fields : orderTags(filterData).keySet()) {
            Matcher m = HOUR.matcher(fields[10]);
            if ("O".equals(fields[6]) && m.find() && Integer.parseInt(m.group(1)) < 24) {
                counts[Integer.parseInt(m.group(1)) / 2]++;
            }
        }
        JSONArray slots = new JSONArray();
        JSONArray data = new JSONArray();
        for (int i = 0; i < counts.length; i++) {
            slots.add(String.format("%02d:00-%02d:00", i * 2, i * 2 + 2));
            data.add(counts[i]);
        }
        JSONObject result = new JSONObject();
        result.put("xAxis", slots);
        result.put("data", data);
        setDataResult(result);
        return getDataResult();
    }

    /** The distinct order tags of the rows (split, with at least 11 fields), each with the month of its row. */
    protected static Map<String[], YearMonth> orderTags(List<SummaryModel> rows) {
        Map<String, YearMonth> tags = new LinkedHashMap<>();
        for (SummaryModel row : rows) {
            JSONObject summary = JSONObject.parseObject(row.getOtherSummary());
            JSONArray orders = summary == null ? null : summary.getJSONArray("orderNumsAndAmount");
            for (int i = 0; orders != null && i < orders.size(); i++) {
                tags.putIfAbsent(orders.getString(i), YearMonth.from(TripBoardsUtil.convertDateToLocalDate(row.getSummaryStart())));
            }
        }
        Map<String[], YearMonth> split = new LinkedHashMap<>();
        tags.forEach((tag, month) -> {
            String[] fields = tag.split("\\$", -1);
            if (fields.length >= 11) {
                split.put(fields, month);
            }
        });
        return split;
    }

    /** The number in that field of a tag; zero when it is blank or no number. */
    protected static BigDecimal number(String[] fields, int index) {
        return TripBoardsUtil.isIndexValid(fields, index) && NumberUtils.isCreatable(fields[index])
                ? new BigDecimal(fields[index]) : BigDecimal.ZERO;
    }

    @Override
    public Handle getNext() {
        return null;
    }

    public Map<String, Object> getParam() {
        return param;
    }

    public IPageCache getPageCache() {
        return pageCache;
    }

    public void setPageCache(IPageCache pageCache) {
        this.pageCache = pageCache;
    }

    public Object getDataResult() {
        return dataResult;
    }

    public void setDataResult(Object dataResult) {
        this.dataResult = dataResult;
    }

    /** Whether the index also compares with the year before (the flight indexes here compute the period only). */
    public void setNeedYoY(boolean needYoY) {
        this.needYoY = needYoY;
    }
}
