/*
 * Take-off time distribution of the flight board: the number of orders per two-hour slot of the
 * day. Orders are the distinct '$'-separated tags of the rows' otherSummary "orderNumsAndAmount"
 * arrays; a tag has at least 11 fields, field 6 is the order type ("O" for an original order,
 * the only ones counted) and field 10 the take-off time, whose first "HH:mm" gives the hour
 * (a "yyyy-MM-dd HH:mm[:ss]" value or a bare "HH:mm"). Tags without a readable hour are skipped.
 */
package kd.fi.er.formplugin.web.tripboards.tripindex.planeindex;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.form.IPageCache;
import kd.fi.er.formplugin.web.tripboards.model.SummaryModel;
import kd.fi.er.formplugin.web.tripboards.service.Handle;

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
        Set<String> tags = new HashSet<>();
        for (SummaryModel row : filterData) {
            JSONObject summary = JSONObject.parseObject(row.getOtherSummary());
            JSONArray orders = summary == null ? null : summary.getJSONArray("orderNumsAndAmount");
            for (int i = 0; orders != null && i < orders.size(); i++) {
                tags.add(orders.getString(i));
            }
        }
        int[] counts = new int[12];
        for (String tag : tags) {
            String[] fields = tag.split("\\$");
            Matcher m = fields.length < 11 ? null : HOUR.matcher(fields[10]);
            if (m != null && "O".equals(fields[6]) && m.find() && Integer.parseInt(m.group(1)) < 24) {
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
