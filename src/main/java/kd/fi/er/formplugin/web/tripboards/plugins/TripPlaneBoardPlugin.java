/*
 * Drives the airline-ticket board. On creation it fills the organisation, period and section
 * titles, caps both date pickers at today, fills two list boxes and starts a query if validation
 * passes. A query hides the charts behind nine progress bars, resets their percentages and
 * prepares the page cache. Progress events are then handled one at a time per user and page under
 * a distributed lock, and returnIndexOrder chains the bars from expense to department rank. JSON
 * held in the page cache is read back when the org, discount or department-rank fields change, and
 * list-box clicks switch which trend or ranking view is shown.
 */
package kd.fi.er.formplugin.web.tripboards.plugins;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.entity.ListboxItem;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.ext.form.control.Listbox;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ListboxEvent;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.field.DateEdit;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.utils.StringUtils;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.formplugin.web.tripboards.manager.CacheManager;
import kd.fi.er.formplugin.web.tripboards.service.UnitType;

public class TripPlaneBoardPlugin extends TripFinanceBoardPlugin {

    private static final Log logger = LogFactory.getLog(TripPlaneBoardPlugin.class);

    /**
     * Progress bar keys for the nine board sections, returned by getProgressBarKeys; they run from
     * expense overview to department rank in the same order as the chain in returnIndexOrder.
     */
    private static final String[] PLANE_BOARD_PROGRESS_BAR_KEY = {
            "p_expense_progressbar", "p_reversal_progressbar", "p_amount_progressbar", "p_takeofftime_progressbar",
            "p_avediscount_progressbar", "p_bookinadvanced_progress", "p_popular_air_progressbar",
            "p_fullticket_progressbar", "p_deptrank_progresbar"
    };

    /**
     * Percent keys paired by position with PLANE_BOARD_PROGRESS_BAR_KEY, so entry 0 goes with
     * p_expense_progressbar and entry 8 with p_deptrank_progresbar; both arrays must keep nine
     * entries in matching order.
     */
    private static final String[] PLANE_BOARD_PROGRESS_PERCENT_KEY = {
            "trip_plane_expense_percent", "trip_plane_reversal_percent", "trip_plane_amount_percent",
            "trip_plane_takeofftime_percent", "trip_plane_avediscount_percent", "trip_plane_bookinadvanced_percent",
            "trip_plane_popular_air_percent", "trip_plane_fullticket_percent", "trip_plane_deptrank_percent"
    };

    /**
     * Static, so once returnIndexOrder builds it, every instance of this plugin reuses the same
     * map.
     */
    private static Map<String, String[]> planeIndexOrderMap;

    /**
     * Registers the parent's listeners first, then the toolbar click listener, the progress bar
     * listeners and both list-box listeners. Each list box is null-checked, so a form without one
     * still registers the rest.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addItemClickListeners(new String[]{
                "toolbarap"
        });
        progressBarHandler.registerProgressBars();

        Listbox listboxRefund = this.getControl("listbox_refund");
        if (listboxRefund != null) {
            listboxRefund.addListboxClickListener(this);
        }
        Listbox listDeptRank = this.getControl("listbox_deptrank");
        if (listDeptRank != null) {
            listDeptRank.addListboxClickListener(this);
        }
    }

    @Override
    public String[] getProgressBarKeys() {
        return PLANE_BOARD_PROGRESS_BAR_KEY;
    }

    /**
     * The key is the current user id followed by a fixed suffix, e.g. user 1001 gives
     * 1001_TRIP_PLANE_INDEX_PLANE_SEPARATE_CACHE_KEY, so only this user's plane result cache is
     * removed.
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        // 删除当前用户的机票看板结果缓存
        CacheManager.removeResultCache(Collections.singletonList(
                RequestContext.get().getCurrUserId() + "_TRIP_PLANE_INDEX_PLANE_SEPARATE_CACHE_KEY"));
    }

    @Override
    public void afterCreateNewData(EventObject e) {

        IFormView view = this.getView();
        // 隐藏退票趋势、部门排名的部分图表以及所有进度条
        this.viewManager.setViewVisibility(Boolean.FALSE, "p_refund_flex", "p_refund_line",
                "p_dept_avediscount_custom", "p_dept_bookinadvan_custom");
        this.viewManager.setViewVisibility(Boolean.FALSE, "p_expexpense_flex",
                "p_reversal_progress_flex", "p_amount_progressbar_flex", "p_takeofftime_pro_flex",
                "p_avediscount_pro_flex", "p_bookinadvanced_pro_flex", "p_popular_air_pro_flex",
                "p_fullticket_pro_flex", "p_deptrank_pro_flex");

        // Org and period are copied from the custom parameters the board was opened with; nothing
        // here checks or defaults them before the query's validation.
        FormShowParameter formShowParameter = view.getFormShowParameter();
        IDataModel model  = this.getModel();
        model.setValue("org", formShowParameter.getCustomParam("rootOrg"));
        model.setValue("dataperiod_startdate", formShowParameter.getCustomParam("dataperiod_startdate"));
        model.setValue("dataperiod_enddate", formShowParameter.getCustomParam("dataperiod_enddate"));


        model.setValue("p_expense_overview_title", ResManager.loadKDString("机票费用总览（元）","TripBoard_27", "fi-er-business",
                new Object[0]));
        model.setValue("p_refund_change_title", ResManager.loadKDString("机票退改签分析","TripBoard_28", "fi-er-business",
                new Object[0]));
        model.setValue("p_amount_title", ResManager.loadKDString("机票金额统计（元）","TripBoard_29", "fi-er-business",
                new Object[0]));
        model.setValue("p_taketime_spread_title", ResManager.loadKDString("起飞时间段分布（订单数）","TripBoard_30", "fi-er-business",
                new Object[0]));
        model.setValue("p_ave_discount_title",ResManager.loadKDString("机票每月平均折扣（%）","TripBoard_31", "fi-er-business",
                new Object[0]));
        model.setValue("p_bookinadv_title", ResManager.loadKDString("提前预订天数分布（订单数）","TripBoard_32", "fi-er-business",
                new Object[0]));
        model.setValue("p_popular_air_title", ResManager.loadKDString("热门航司排名","TripBoard_33", "fi-er-business",
                new Object[0]));
        model.setValue("p_fullticket_title", ResManager.loadKDString("全价机票统计","TripBoard_34", "fi-er-business",
                new Object[0]));
        model.setValue("p_dept_rank_title", ResManager.loadKDString("部门排名","TripBoard_35", "fi-er-business",
                new Object[0]));


        // Both ends of the period are capped at today, so no future date can be picked for either.
        LocalDate now = LocalDate.now();
        DateEdit tripDate = this.getControl("dataperiod_enddate");
        tripDate.setMaxDate(ErCommonUtils.getDateFromLocalDate(now));

        DateEdit startDate = this.getControl("dataperiod_startdate");
        startDate.setMaxDate(ErCommonUtils.getDateFromLocalDate(now));

        ListboxItem changeTrend = new ListboxItem("changetrendbtn", ResManager.loadKDString("改签趋势","TripBoard_18", "fi-er-business",
                new Object[0]));
        ListboxItem refundTrend = new ListboxItem("refundtrendbtn", ResManager.loadKDString("退票趋势","TripBoard_19", "fi-er-business",
                new Object[0]));

        ListboxItem refundAndChangeRate = new ListboxItem("refundandchangebtn",
                ResManager.loadKDString("退改签率","TripBoard_20", "fi-er-business", new Object[0]));
        ListboxItem averageDiscount = new ListboxItem("averagediscountbtn", ResManager.loadKDString("平均折扣","TripBoard_21", "fi-er-business",
                new Object[0]));
        ListboxItem bookInAdvance = new ListboxItem("bookinadvancebtn", ResManager.loadKDString("提前预订","TripBoard_22", "fi-er-business",
                new Object[0]));
        List<ListboxItem> listboxItems = new ArrayList<>(16);
        listboxItems.add(changeTrend);
        listboxItems.add(refundTrend);

        List<ListboxItem> listBoxDeptRankItems = new ArrayList<>(16);
        listBoxDeptRankItems.add(refundAndChangeRate);
        listBoxDeptRankItems.add(averageDiscount);
        listBoxDeptRankItems.add(bookInAdvance);
        // Unlike registerListener, these lookups are not null-checked, so both list boxes must
        // exist on the form.
        Listbox listboxRefund = this.getControl("listbox_refund");
        listboxRefund.addItems(listboxItems);
        Listbox listBoxDeptRank = this.getControl("listbox_deptrank");
        listBoxDeptRank.addItems(listBoxDeptRankItems);
        // 清理当前用户的缓存
        long currUserId = RequestContext.get().getCurrUserId();
        // Runs before the query below, so the first load starts from an emptied cache for this
        // user and page.
        cacheManagerHelper.clearUserCache(currUserId, this.getPageCache());

        // 校验通过后发起查询
        if (eventValidator.validateQuery()) {
            commonQuery("querytripplanedata");
        }
    }

    /**
     * Each branch uses the changed field's new value as a page cache key and renders the JSON
     * stored there. A null new value is ignored in every branch.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        if ("orgchange".equals(name)) {
            Object newValue = e.getChangeSet()[0].getNewValue();
            if (null == newValue) {
                return;
            }
            IPageCache pageCache = this.getPageCache();
            String s = pageCache.get(newValue.toString());
            JSONObject dataJson;
            // A missing or blank entry still calls both handlers, passing null instead of skipping
            // them.
            if (StringUtils.isBlank(s)) {
                resultHandle.dealResult(null);
                resultHandle.commandDeal("p_expense_bar", null);
                return;
            }
            dataJson = JSONObject.parseObject(s);
            resultHandle.dealResult(dataJson);
            resultHandle.commandDeal("p_expense_bar", dataJson);
        } else if ("discountchange".equals(name)) {
            Object newValue = e.getChangeSet()[0].getNewValue();
            if (null == newValue) {
                return;
            }
            IPageCache pageCache = this.getPageCache();
            String s = pageCache.get(newValue.toString());
            JSONArray dataJson;
            // Unlike the orgchange branch, a missing entry returns early and leaves
            // p_fullticket_custom as it was.
            if (StringUtils.isBlank(s)) {
                return;
            }
            dataJson = JSONObject.parseArray(s);
            CustomControl customControl = this.getControl("p_fullticket_custom");
            if (customControl != null) {
                // The array is wrapped under the key "data", whereas the department-rank branch
                // hands its object to the controls unwrapped.
                Map<String, Object> map = new HashMap<>(4);
                map.put("data", dataJson);
                customControl.setData(map);
            }
        } else if ("deptrankchange".equals(name)) {
            Object newValue = e.getChangeSet()[0].getNewValue();
            if (null == newValue) {
                return;
            }
            // Keeps the selected department-rank value in the page cache under
            // deptRankChangeValue.
            getPageCache().put("deptRankChangeValue", newValue.toString());
            IPageCache pageCache = this.getPageCache();
            // Three entries are read with suffixed keys, e.g. value 5 reads 5_changeAndRefund,
            // 5_discount and 5_bookinadvanceddays. Any absent entry becomes an empty object, so
            // the combined JSON always carries all three fields.
            String changeAndRefund = pageCache.get(newValue + "_changeAndRefund");
            String discount = pageCache.get(newValue + "_discount");
            String bookInadvancedDays = pageCache.get(newValue + "_bookinadvanceddays");
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("changeAndRefund",changeAndRefund == null ? new JSONObject() : JSONObject.parseObject(changeAndRefund));
            jsonObject.put("averageDiscount",discount == null ? new JSONObject() : JSONObject.parseObject(discount));
            jsonObject.put("bookInAdvancedDays",bookInadvancedDays == null ? new JSONObject() :JSONObject.parseObject(bookInadvancedDays));

            // 将部门排名数据推送到各自定义控件
            setChangeData(jsonObject, "p_dept_retreat_custom");
            // All three department-rank controls get the same combined object, whichever one
            // listboxClick currently shows.
            setChangeData(jsonObject, "p_dept_avediscount_custom");
            setChangeData(jsonObject, "p_dept_bookinadvan_custom");

        }
    }

    /**
     * Sends the object as-is to one custom control; a key not present on the form is skipped
     * without error.
     */
    private void setChangeData(JSONObject jsonObject, String customControlKey) {
        CustomControl customControl = this.getControl(customControlKey);
        if (customControl != null) {
            customControl.setData(jsonObject);
        }
    }

    /**
     * Only the query button is guarded. The user cache is cleared even when validation then fails,
     * and a failed check cancels the click so itemClick does not start the query.
     */
    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        if ("querytripplanedata".equals(itemKey)) {
            // 清理当前用户的缓存
            cacheManagerHelper.clearUserCache(RequestContext.get().getCurrUserId(),
                    this.getPageCache());
            if (!eventValidator.validateQuery()) {
                // 设置事件取消
                evt.setCancel(true);
            }
        }
    }

    /**
     * Reached only if beforeItemClick did not cancel the click, so validation has already passed.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        if ("querytripplanedata".equals(itemKey)) {
            commonQuery(itemKey);
        }
    }

    /**
     * Shared by the first load and the query button. It empties seven charts, swaps the chart
     * panels for progress panels, resets the percentages, sets the button state and prepares the
     * page cache. The progress events that follow then drive the rest of the run.
     */
    private void commonQuery(String itemKey) {
        // 清理图表数据
        clearChartData(Arrays.asList(
                "p_amount_line",
                "p_takeofftime_line",
                "p_averagediscount_line",
                "p_expense_bar",
                "p_change_line",
                "p_refund_line",
                "p_bookinadvanced_bar")
        );

        // 显示进度条
        toggleProgressBarsVisibility(Boolean.TRUE);
        progressBarHandler.setOriginPercent();

        disableButtons(false, itemKey);
        this.initializePageCacheForQuery();

    }


    @Override
    public String[] getPercentsKeys() {
        return PLANE_BOARD_PROGRESS_PERCENT_KEY;
    }

    /**
     * The two groups are complementary: true shows the nine progress panels and hides every chart
     * panel, and false does the reverse.
     */
    @Override
    protected void toggleProgressBarsVisibility(boolean isVisible) {
        this.viewManager.setViewVisibility(isVisible,
                "p_expexpense_flex",
                "p_reversal_progress_flex",
                "p_amount_progressbar_flex",
                "p_takeofftime_pro_flex",
                "p_avediscount_pro_flex",
                "p_bookinadvanced_pro_flex",
                "p_popular_air_pro_flex",
                "p_fullticket_pro_flex",
                "p_deptrank_pro_flex");
        this.viewManager.setViewVisibility(!isVisible,
                "p_expense_bar_flex", // 机票费用总览
                "p_refund_change_line_flex", // 机票改签/退票分析
                "p_change_flex",
                "p_refund_flex",
                "p_amount_line_flex", // 机票金额统计
                "p_takeofftime_line_flex", // 起飞时间段分布
                "p_avdiscount_line_flex", // 机票平均折扣
                "p_bookinadvanced_bar_flex", // 机票提前预定天数分析
                "p_booinadvaced_days_flex",
                "p_popularair_flex", // 热门航司排名
                "p_fullticket_flex", // 全价机票统计
                "p_deptrank_flex");
    }

    /**
     * The lock key joins the user id and the page id, so progress events from one page are handled
     * one after another while other users and pages are not blocked.
     */
    @Override
    public void onProgress(ProgressEvent progressEvent) {
        // 按用户和页面加锁后处理进度条事件
        DLock dLock = DLock.create(RequestContext.get().getCurrUserId() + getPageCache().getPageId());
        try (dLock) {
            // If the lock is not obtained within the given wait, the event is dropped unhandled.
            // The try-with-resources block closes the lock in either case.
            if (dLock.tryLock(10000)) {
                ProgressBar bar = (ProgressBar)progressEvent.getSource();
                String barKey = bar.getKey();
                // Any exception from the handler goes to onProgressErrFun instead of leaving the
                // locked block.
                try {
                    handleProgressBarEvent(barKey, progressEvent);
                } catch (Exception ex) {
                    onProgressErrFun(progressEvent, ex);
                }
            }
        }
    }

    /**
     * Maps each progress bar to four strings: the next unit type, the next bar key, a flag and a
     * button key. Following the second field walks p_expense_progressbar, p_reversal_progressbar
     * and on to p_deptrank_progresbar. Only the last entry has empty next fields, the flag "true"
     * and the button key querytripplanedata.
     */
    @Override
    public Map<String, String[]> returnIndexOrder() {
        if (planeIndexOrderMap != null) {
            return planeIndexOrderMap;
        }
        // LinkedHashMap keeps the insertion order, so iterating the map follows the chain from
        // expense to department rank.
        Map<String, String[]> indexOrder = new LinkedHashMap<>(16);
        indexOrder.put("p_expense_progressbar", new String[]{"PLANE_REVERSAL", "p_reversal_progressbar", "false", ""});
        indexOrder.put("p_reversal_progressbar", new String[]{"PLANE_AMOUNT", "p_amount_progressbar", "false", ""});
        indexOrder.put("p_amount_progressbar", new String[]{"PLANE_TAKEOFFTIME",
                "p_takeofftime_progressbar", "false", ""});
        indexOrder.put("p_takeofftime_progressbar", new String[]{"PLANE_AVERAGE_DISCOUNT",
                "p_avediscount_progressbar", "false", ""});
        indexOrder.put("p_avediscount_progressbar", new String[]{"PLANE_BOOKINADVANCED",
                "p_bookinadvanced_progress", "false", ""});
        indexOrder.put("p_bookinadvanced_progress", new String[]{"PLANE_POPULAR_AIR",
                "p_popular_air_progressbar", "false", ""});
        indexOrder.put("p_popular_air_progressbar", new String[]{"PLANE_FULL_TICKET",
                "p_fullticket_progressbar", "false", ""});
        indexOrder.put("p_fullticket_progressbar", new String[]{"PLANE_DEPT_RANK",
                "p_deptrank_progresbar", "false", ""});
        indexOrder.put("p_deptrank_progresbar", new String[]{"", "", "true",
                "querytripplanedata"});
        planeIndexOrderMap = indexOrder;
        return indexOrder;
    }

    /**
     * Each item shows one view of its group and hides the others. The first two switch between the
     * change and refund trends, and the last three choose one of the three department-rank
     * controls. Ids are compared ignoring case, and any other id changes nothing.
     */
    @Override
    public void listboxClick(ListboxEvent listboxEvent) {
        String itemId = listboxEvent.getItemId();
        if ("changetrendbtn".equalsIgnoreCase(itemId)) {
            this.viewManager.setViewVisibility(Boolean.FALSE,
                    "p_refund_flex", "p_refund_line");
            this.viewManager.setViewVisibility(Boolean.TRUE, "p_change_flex",
                    "p_change_line");
        } else if ("refundtrendbtn".equalsIgnoreCase(itemId)) {
            this.viewManager.setViewVisibility(Boolean.FALSE, "p_change_flex",
                    "p_change_line");
            this.viewManager.setViewVisibility(Boolean.TRUE, "p_refund_flex",
                    "p_refund_line");
        } else if ("refundandchangebtn".equalsIgnoreCase(itemId)) {
            this.viewManager.setViewVisibility(Boolean.FALSE, "p_dept_avediscount_custom",
                    "p_dept_bookinadvan_custom");
            this.viewManager.setViewVisibility(Boolean.TRUE, "p_dept_retreat_custom");
        } else if ("averagediscountbtn".equalsIgnoreCase(itemId)) {
            this.viewManager.setViewVisibility(Boolean.FALSE, "p_dept_retreat_custom",
                    "p_dept_bookinadvan_custom");
            this.viewManager.setViewVisibility(Boolean.TRUE, "p_dept_avediscount_custom");
        } else if ("bookinadvancebtn".equalsIgnoreCase(itemId)) {
            this.viewManager.setViewVisibility(Boolean.FALSE, "p_dept_retreat_custom",
                    "p_dept_avediscount_custom");
            this.viewManager.setViewVisibility(Boolean.TRUE, "p_dept_bookinadvan_custom");
        }

    }

    /**
     * Returns PLANE_EXPENSE. The first entry in returnIndexOrder, for p_expense_progressbar, names
     * PLANE_REVERSAL as the next unit.
     */
    @Override
    protected String designFirstProgress() {
        return UnitType.PLANE_EXPENSE.toString();
    }

    /**
     * Calls disableButtons with true, the opposite of the false that commonQuery passes. It then
     * hides the refund trend again, as afterCreateNewData does.
     */
    @Override
    protected void firstQueryErrFun() {
        disableButtons(true, "querytripplanedata");
        this.viewManager.setViewVisibility(Boolean.FALSE, "p_refund_flex", "p_refund_line");
    }
}
