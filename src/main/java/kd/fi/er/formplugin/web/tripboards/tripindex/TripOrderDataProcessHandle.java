/*
 * Template of one board index: process runs queryData, dataFilter and dataHandle, whose result
 * (setDataResult) it returns. With needYoY (the default) the query also runs for the same period a
 * year earlier (params startDate/endDate, LocalDate) and dataFilter gets {"current", "compare"}.
 * The default dataFilter keeps the rows of the params' orgIds (a Set<Long>) unless the query's
 * filters already limited the orgs (setOrgFilter(true)). A result of an index that needs caching
 * is kept in the page cache under the index class name.
 */
package kd.fi.er.formplugin.web.tripboards.tripindex;

import com.alibaba.fastjson.JSON;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IPageCache;
import kd.bos.orm.query.QFilter;

public abstract class TripOrderDataProcessHandle {

    private final Map<String, Object> param;
    private IPageCache pageCache;
    private Object dataResult;
    private boolean needYoY = true;
    private boolean orgFilter;

    protected TripOrderDataProcessHandle(Map<String, Object> param) {
        this.param = param == null ? new HashMap<>() : param;
    }

    public abstract Object queryData(RequestContext context);

    public abstract void dataHandle(Object data);

    public abstract QFilter[] getFilters(Map<String, Object> filterMap);

    public abstract String getFormId();

    public abstract String getSelectProps();

    public abstract Boolean getNeedCache();

    public Object process(IPageCache pageCache) {
        this.pageCache = pageCache;
        Object data = queryData(RequestContext.get());
        if (needYoY) {
            Map<String, Object> yearBefore = new HashMap<>(param);
            for (String key : new String[] {"startDate", "endDate"}) {
                if (param.get(key) instanceof LocalDate) {
                    yearBefore.put(key, ((LocalDate) param.get(key)).minusYears(1));
                }
            }
            Map<String, Object> both = new HashMap<>(4);
            both.put("current", data);
            both.put("compare", withParam(yearBefore));
            data = both;
        }
        dataHandle(dataFilter(data));
        if (Boolean.TRUE.equals(getNeedCache()) && dataResult != null) {
            pageCache.put(getClass().getName(), JSON.toJSONString(dataResult));
        }
        return dataResult;
    }

    private Object withParam(Map<String, Object> other) {
        Map<String, Object> saved = new HashMap<>(param);
        param.putAll(other);
        try {
            return queryData(RequestContext.get());
        } finally {
            param.clear();
            param.putAll(saved);
        }
    }

    /** The rows (a collection of records) of the params' orgIds, as a list. */
    @SuppressWarnings("unchecked")
    public Object dataFilter(Object data) {
        if (needYoY && data instanceof Map) {
            Map<String, Object> both = new HashMap<>((Map<String, Object>) data);
            both.replaceAll((key, value) -> value instanceof Collection ? dataFilter(value) : value);
            return both;
        }
        if (!(data instanceof Collection)) {
            return data;
        }
        Set<Long> orgIds = (Set<Long>) param.get("orgIds");
        List<DynamicObject> rows = new ArrayList<>();
        for (Object row : (Collection<?>) data) {
            DynamicObject record = (DynamicObject) row;
            if (orgFilter || orgIds == null || !record.containsProperty("orgid")
                    || orgIds.contains(Long.valueOf(String.valueOf(record.get("orgid"))))) {
                rows.add(record);
            }
        }
        return rows;
    }

    public Map<String, Object> getParam() {
        return param;
    }

    public IPageCache getPageCache() {
        return pageCache;
    }

    public Object getDataResult() {
        return dataResult;
    }

    public void setDataResult(Object dataResult) {
        this.dataResult = dataResult;
    }

    public void setNeedYoY(boolean needYoY) {
        this.needYoY = needYoY;
    }

    public void setOrgFilter(boolean orgFilter) {
        this.orgFilter = orgFilter;
    }
}
