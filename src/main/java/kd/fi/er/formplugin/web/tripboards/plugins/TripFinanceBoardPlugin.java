/*
 * Base of the travel boards. A query (initializePageCacheForQuery) keeps the organisation and the
 * period of the form in the page cache, builds the organisation tree from bos_org_structure and
 * starts the first progress bar (the first key of returnIndexOrder, computing designFirstProgress).
 * Each tick of the running bar computes its unit: the unit's handles run over the summary rows of
 * its entity in the period (the rows of the organisation and its descendants, and all rows), the
 * result is kept in the page cache under the unit name and shown, the bar stops at 100%, and the
 * next bar of returnIndexOrder starts with the unit named there. After the last bar the charts
 * show again and the buttons are enabled. Ticks of a bar that is not running are ignored.
 */
package kd.fi.er.formplugin.web.tripboards.plugins;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.ThreeTuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ListboxClickListener;
import kd.bos.form.control.events.ListboxEvent;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgressListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.er.formplugin.web.tripboards.model.SummaryModel;
import kd.fi.er.formplugin.web.tripboards.service.Handle;
import kd.fi.er.formplugin.web.tripboards.service.OrgTreeService;
import kd.fi.er.formplugin.web.tripboards.service.UnitType;
import kd.fi.er.formplugin.web.tripboards.tripindex.TripOrderDataProcessHandle;
import kd.fi.er.formplugin.web.tripboards.utils.ProgressBarEventHandler;
import kd.fi.er.formplugin.web.tripboards.utils.TripBoardsUtil;

import org.apache.commons.lang3.StringUtils;

public abstract class TripFinanceBoardPlugin extends AbstractFormPlugin implements ListboxClickListener, ProgressListener {

    private static final Log logger = LogFactory.getLog(TripFinanceBoardPlugin.class);

    private static final String RUNNING_BAR = "runningBar";
    private static final String RUNNING_UNIT = "runningUnit";

    protected final ViewManager viewManager = new ViewManager();
    protected final EventValidator eventValidator = new EventValidator();
    protected final CacheManagerHelper cacheManagerHelper = new CacheManagerHelper();
    protected final ResultHandle resultHandle = new ResultHandle();
    protected final ProgressBarEventHandler progressBarHandler = new ProgressBarEventHandler(this);

    public abstract String[] getProgressBarKeys();

    public abstract String[] getPercentsKeys();

    /** Per bar: the next unit, the next bar, "true" on the last bar, the button of the query. */
    public abstract Map<String, String[]> returnIndexOrder();

    protected abstract void toggleProgressBarsVisibility(boolean isVisible);

    /** The unit of the first bar; none by default. */
    protected String designFirstProgress() {
        return null;
    }

    /** The bar that ends the chain: the one marked "true" in returnIndexOrder. */
    protected String lastExecute() {
        for (Map.Entry<String, String[]> entry : returnIndexOrder().entrySet()) {
            if ("true".equals(entry.getValue()[2])) {
                return entry.getKey();
            }
        }
        return null;
    }

    /** A further button frozen while a query runs; none by default. */
    protected String extraDisabledKey() {
        return null;
    }

    public String returnOrgKey() {
        return "org";
    }

    public String returnStartDateKey() {
        return "dataperiod_startdate";
    }

    public String returnEndDateKey() {
        return "dataperiod_enddate";
    }

    @Override
    public void listboxClick(ListboxEvent listboxEvent) {
        // boards with list boxes choose what to show here
    }

    @Override
    public void onProgress(ProgressEvent progressEvent) {
        String barKey = ((ProgressBar) progressEvent.getSource()).getKey();
        try {
            handleProgressBarEvent(barKey, progressEvent);
        } catch (Exception ex) {
            onProgressErrFun(progressEvent, ex);
        }
    }

    protected void handleProgressBarEvent(String barKey, ProgressEvent progressEvent) {
        IPageCache pageCache = getPageCache();
        if (!barKey.equals(pageCache.get(RUNNING_BAR))) {
            return;
        }
        String unitName = pageCache.get(RUNNING_UNIT);
        UnitType unit = UnitType.from(unitName);
        Object result = compute(unit);
        if (result != null) {
            pageCache.put(unitName, JSON.toJSONString(result));
        }
        progressBarHandler.showResult(barKey, unit, result);
        progressEvent.setProgress(100);
        ProgressBar bar = getControl(barKey);
        bar.stop();
        progressBarHandler.setPercent(barKey, 100);
        String[] next = returnIndexOrder().get(barKey);
        if (barKey.equals(lastExecute()) || next == null || StringUtils.isBlank(next[1])) {
            pageCache.remove(RUNNING_BAR);
            pageCache.remove(RUNNING_UNIT);
            toggleProgressBarsVisibility(false);
            disableButtons(true, next == null ? null : next[3], extraDisabledKey());
            return;
        }
        startBar(next[1], next[0]);
    }

    /** The running bar's error is shown, the bars stop and the board can be queried again. */
    protected void onProgressErrFun(ProgressEvent progressEvent, Exception e) {
        logger.error("travel board index failed", e);
        getView().showErrorNotification(ResManager.loadKDString("看板数据加载失败：%s", "TripBoard_36",
                "fi-er-business", new Object[] {e.getMessage()}));
        String running = getPageCache().get(RUNNING_BAR);
        if (running != null) {
            ProgressBar bar = getControl(running);
            bar.stop();
        }
        getPageCache().remove(RUNNING_BAR);
        firstQueryErrFun();
    }

    /** A query that could not start: charts back, buttons enabled. */
    protected void firstQueryErrFun() {
        toggleProgressBarsVisibility(false);
        String[] last = returnIndexOrder().get(lastExecute());
        disableButtons(true, last == null ? null : last[3], extraDisabledKey());
    }

    /** Keeps the organisation and period of the query, builds the org tree and starts the first bar. */
    protected void initializePageCacheForQuery() {
        IPageCache pageCache = getPageCache();
        try {
            Object org = getModel().getValue(returnOrgKey());
            Object orgId = org instanceof DynamicObject ? ((DynamicObject) org).getPkValue() : org;
            pageCache.put("rootOrg", String.valueOf(orgId));
            pageCache.put("startDate", toLocalDate(getModel().getValue(returnStartDateKey())).toString());
            pageCache.put("endDate", toLocalDate(getModel().getValue(returnEndDateKey())).toString());
            List<ThreeTuple<Long, Long, String>> orgs = new ArrayList<>();
            for (DynamicObject row : QueryServiceHelper.query("bos_org_structure", "org,parent", new QFilter[0])) {
                orgs.add(new ThreeTuple<>(row.getLong("org"), row.getLong("parent"), ""));
            }
            OrgTreeService.initializeTree(orgs);
        } catch (RuntimeException e) {
            logger.error("travel board query failed", e);
            firstQueryErrFun();
            return;
        }
        startBar(returnIndexOrder().keySet().iterator().next(), designFirstProgress());
    }

    private void startBar(String barKey, String unitName) {
        IPageCache pageCache = getPageCache();
        pageCache.put(RUNNING_BAR, barKey);
        if (StringUtils.isBlank(unitName)) {
            pageCache.remove(RUNNING_UNIT);
        } else {
            pageCache.put(RUNNING_UNIT, unitName);
        }
        ProgressBar bar = getControl(barKey);
        bar.start();
    }

    private static LocalDate toLocalDate(Object value) {
        if (value instanceof Date) {
            return TripBoardsUtil.convertDateToLocalDate((Date) value);
        }
        return LocalDate.parse(String.valueOf(value).substring(0, 10));
    }

    /**
     * The unit's handles over the summary rows of the query, or the unit's index (which queries its own rows); null
     * for a unit without either.
     */
    private Object compute(UnitType unit) {
        IPageCache pageCache = getPageCache();
        Map<String, Object> param = new HashMap<>(8);
        Long rootOrg = Long.valueOf(pageCache.get("rootOrg"));
        LocalDate start = LocalDate.parse(pageCache.get("startDate"));
        LocalDate end = LocalDate.parse(pageCache.get("endDate"));
        Set<Long> orgIds = new HashSet<>(OrgTreeService.getAllChildIds(rootOrg));
        orgIds.add(rootOrg);
        param.put("rootOrg", rootOrg);
        param.put("startDate", start);
        param.put("endDate", end);
        param.put("orgIds", orgIds);
        Object created = unit == null ? null : unit.createHandle(param);
        if (created instanceof TripOrderDataProcessHandle) {
            return ((TripOrderDataProcessHandle) created).process(pageCache);
        }
        if (!(created instanceof Handle)) {
            return null;
        }
        Handle handle = (Handle) created;
        List<SummaryModel> allData = TripBoardsUtil.querySummary(unit.getSummaryEntity(), start, end);
        List<SummaryModel> filterData = new ArrayList<>();
        for (SummaryModel model : allData) {
            if (orgIds.contains(Long.valueOf(model.getOrgId()))) {
                filterData.add(model);
            }
        }
        Object result = null;
        for (Handle h = handle; h != null; h = h.getNext()) {
            result = h.handleRequest(filterData, allData, pageCache);
        }
        return result;
    }

    /** Enables (true) or freezes (false) the buttons; blank keys are skipped. */
    protected void disableButtons(boolean enable, String... keys) {
        List<String> buttons = new ArrayList<>();
        for (String key : keys) {
            if (StringUtils.isNotBlank(key)) {
                buttons.add(key);
            }
        }
        getView().setEnable(enable, buttons.toArray(new String[0]));
    }

    /** The charts get an empty chart. */
    protected void clearChartData(List<String> chartKeys) {
        for (String key : chartKeys) {
            CustomControl control = getControl(key);
            control.setData(TripBoardsUtil.getNullChartMap());
        }
    }

    /** The custom control shows nothing. */
    protected void setNullForCustom(String key) {
        CustomControl control = getControl(key);
        control.setData(new HashMap<>(0));
    }

    /** Shows and hides panels and controls. */
    protected class ViewManager {

        public void setViewVisibility(boolean visible, String... keys) {
            getView().setVisible(visible, keys);
        }
    }

    /** A query needs an organisation and a period whose start is not after its end. */
    protected class EventValidator {

        public boolean validateQuery() {
            Object org = getModel().getValue(returnOrgKey());
            Object start = getModel().getValue(returnStartDateKey());
            Object end = getModel().getValue(returnEndDateKey());
            String message = null;
            if (org == null || StringUtils.isBlank(String.valueOf(org))) {
                message = ResManager.loadKDString("请选择组织。", "TripBoard_37", "fi-er-business", new Object[0]);
            } else if (start == null || end == null) {
                message = ResManager.loadKDString("请选择数据期间。", "TripBoard_38", "fi-er-business", new Object[0]);
            } else if (toLocalDate(start).isAfter(toLocalDate(end))) {
                message = ResManager.loadKDString("开始日期不能晚于结束日期。", "TripBoard_39", "fi-er-business",
                        new Object[0]);
            }
            if (message != null) {
                getView().showTipNotification(message);
            }
            return message == null;
        }
    }

    /** Empties what the user's last query kept in the page. */
    protected static class CacheManagerHelper {

        public void clearUserCache(long userId, IPageCache pageCache) {
            logger.info("clear travel board cache of user " + userId + ", page " + pageCache.getPageId());
            for (String key : new ArrayList<>(pageCache.getAll().keySet())) {
                pageCache.remove(key);
            }
        }
    }

    /** Shows a cached result again: its figures in the labels of their keys, its chart in a chart control. */
    protected class ResultHandle {

        public void dealResult(JSONObject data) {
            if (data == null) {
                return;
            }
            for (Map.Entry<String, Object> entry : data.entrySet()) {
                if (!(entry.getValue() instanceof Map) && !(entry.getValue() instanceof List)) {
                    Label label = getControl(entry.getKey());
                    label.setText(String.valueOf(entry.getValue()));
                }
            }
        }

        public void commandDeal(String chartKey, JSONObject data) {
            CustomControl control = getControl(chartKey);
            control.setData(data == null ? TripBoardsUtil.getNullChartMap() : data);
        }
    }
}
