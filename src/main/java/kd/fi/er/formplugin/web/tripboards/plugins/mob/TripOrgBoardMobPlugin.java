/*
 * Drives the mobile organisation expense board: a static block registers how seven of its nine
 * progress bars map to result, percent and panel keys, and the instance methods give the parent
 * plugin this page's control keys. A click on queryorgdata first passes beforeClick, which wipes
 * the user's cache and validates. Then click resets charts, shows the progress panels, freezes
 * buttons and prepares the page cache. The bars then run one after another in the chain given by
 * returnIndexOrder, ending with org_notreim_progressbar. The two error hooks show the empty
 * year-on-year placeholder and call disableButtons with true for querydata.
 */
package kd.fi.er.formplugin.web.tripboards.plugins.mob;

import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.form.control.Button;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.field.OrgEdit;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.formplugin.web.tripboards.ProgressBarConfig;
import kd.fi.er.formplugin.web.tripboards.listener.BeforeManageOrgF7SelectListener;
import kd.fi.er.formplugin.web.tripboards.manager.CacheManager;
import kd.fi.er.formplugin.web.tripboards.model.TripBoardsParams;
import kd.fi.er.formplugin.web.tripboards.utils.ProgressBarEventHandler;

/**
 * @desc: 事中看板--组织看板 客户端插件
 */
public class TripOrgBoardMobPlugin extends TripFinanceBoardMobPlugin {

    /**
     * Nine bar keys handed to the parent through getProgressBarKeys; the shortened spellings
     * ending in "progressba" are used unchanged in the static block, in
     * toggleProgressBarsVisibility's neighbours and in returnIndexOrder, so every place must be
     * edited together.
     */
    private static final String[] ORG_PROGRESS_BAR_MOB_KEYS = {"p_expense_progressbar_mob", "h_expense_progressba_mob", "t_expense_progressba_mob", "v_expense_progressbar_mob",
            "expense_progressbar_mob", "map_progressbar_mob", "yoy_progressbar_mob", "org_user_progressbar", "org_notreim_progressbar"};

    /**
     * Percent control keys, listed in a different order from the bar keys; for the seven
     * registered bars the matching percent key is also the third TripBoardsParams argument in the
     * static block.
     */
    private static final String[] ORG_PERCENTS_MOB_KEYS = {"org_user_expense_percent", "plane_task_percent", "train_task_percent",
            "org_notreimbursed_order_percent", "hotel_task_percent", "vehicle_task_percent", "expense_task_percent", "yoy_task_percent", "map_task_percent"};

    private static final Log logger = LogFactory.getLog(TripOrgBoardMobPlugin.class);

    /**
     * Filled on the first call to returnIndexOrder and, being static, then shared by every
     * instance of this class.
     */
    private static Map<String, String[]> orgMobIndexOrderMap = null;
    static {
        // Runs once when the class loads, so these registrations exist before any instance handles
        // events; each entry maps a bar key to its result, percent, progress panel and result
        // panel keys, and org_user_progressbar and org_notreim_progressbar get no entry here.
        Map<String, TripBoardsParams> extBarConfigParamMap = new HashMap<>(16);
        /* 机票 */
        extBarConfigParamMap.put("p_expense_progressbar_mob", new TripBoardsParams("", "plane_result",
                "plane_task_percent", "p_flex_progressbar_mob",
                "plane_expense_flex_mob","", "", null));

        /* 火车 */
        extBarConfigParamMap.put("t_expense_progressba_mob", new TripBoardsParams("", "train_result",
                "train_task_percent", "t_flex_progressbar_mob",
                "train_expense_flex_mob","", "", null));

        /* 酒店 */
        extBarConfigParamMap.put("h_expense_progressba_mob", new TripBoardsParams("", "hotel_result",
                "hotel_task_percent", "h_flex_progressbar_mob",
                "hotel_expense_flex_mob","", "", null));

        /* 用车 */
        extBarConfigParamMap.put("v_expense_progressbar_mob", new TripBoardsParams("", "vehicle_result",
                "vehicle_task_percent", "v_flex_progressbar_mob",
                "v_expense_down_flex_mob","v_expense_custom_mob", "", null, Boolean.TRUE, Arrays.asList("v_expense_down_flex_mob", "v_pie_flex_mob")));

        /* 出差旅费 */
        extBarConfigParamMap.put("expense_progressbar_mob", new TripBoardsParams("", "trip_expense_result",
                "expense_task_percent", "trip_flex_progressbar_mob",
                "trip_expensepie_flex_mob","trip_expense_custom_mob", "", null));

        /* 同比分析 */
        extBarConfigParamMap.put("yoy_progressbar_mob", new TripBoardsParams( "", "yoy_result",
                "yoy_task_percent", "yoy_flex_progressbar_mob",
                "yoy_anal_flex_mob", "expense_pre_anlybar_mob", "", null, Boolean.TRUE, "querydata", null));

        /* 排行榜 */
        extBarConfigParamMap.put("map_progressbar_mob", new TripBoardsParams("", "map_result",
                "map_task_percent", "map_flex_progress_mob",
                "map_total_flex_mob","", "", null));


        // After the configs are registered, bars are sorted into display groups: custom chart,
        // chart only, text only, and text plus chart; map_progressbar_mob is placed in none of
        // them.
        ProgressBarConfig.registerProgressBarConfig(extBarConfigParamMap);
        // 观察自定义图表的进度条
        ProgressBarEventHandler.registerCustomIndexList(
                Collections.singletonList("expense_progressbar_mob"));
        ProgressBarEventHandler.registerOnlyChartIndexList(
                Collections.singletonList("yoy_progressbar_mob"));
        ProgressBarEventHandler.registerOnlyTextIndexList(Arrays.asList("p_expense_progressbar_mob",
                "h_expense_progressba_mob", "t_expense_progressba_mob"));
        ProgressBarEventHandler.registerTextAndChartIndexList(
                Collections.singletonList("v_expense_progressbar_mob"));
    }


    @Override
    public void registerListener(EventObject e) {
        // Registers the bars, then listens for clicks on queryorgdata; the org F7 filter is
        // attached only when the form has an org_mob control, since getControl can return null.
        progressBarHandler.registerProgressBars();
        // 注册点击事件
        String[] callbackNeededEvents = {"queryorgdata"};
        addClickListeners(callbackNeededEvents);
        OrgEdit orgF7 = this.getControl("org_mob");
        if (orgF7 != null) {
            orgF7.addBeforeF7SelectListener(new BeforeManageOrgF7SelectListener(this.getPageCache()));
        }
    }

    /**
     * 点击事件之前，清理该用户的缓存
     */
    @Override
    public void beforeClick(BeforeClickEvent evt) {
        // The cast assumes the click came from a Button; queryorgdata is the only key this class
        // registers in registerListener.
        String itemKey = ((Button) evt.getSource()).getKey();
        if ("queryorgdata".equals(itemKey)) {
            // The current user's cached board data is cleared before validation runs, so even a
            // query that is then rejected leaves that cache empty.
            long currUserId = RequestContext.get().getCurrUserId();
            cacheManagerHelper.clearUserCache(currUserId, this.getPageCache());
            boolean validateQuery = this.eventValidator.validateQuery();
            // Cancelling stops the click here, so click below never runs its query branch for
            // input that failed validation.
            if (!validateQuery) {
                evt.setCancel(true);
            }
        }
    }

    /**
     * 查询按钮事件：清除控件值，界面状态不可操作
     */
    @Override
    public void click(EventObject evt) {
        // The parent handles its own buttons first; everything after this acts only on
        // queryorgdata.
        super.click(evt);
        String itemKey = ((Button) evt.getSource()).getKey();
        if ("queryorgdata".equals(itemKey)) {
            // Marks the page as mobile under a key made of the page id, then the account id, then
            // "page_type"; any reader must build the key the same way.
            CacheManager.putSimpleDataCache(this.getPageCache().getPageId()
                    + RequestContext.get().getAccountId() + "page_type", "mob");
            // 清除自定义图表值
            clearChartData(Collections.singletonList("expense_pre_anlybar_mob"));

            // 清除锁定状态
            toggleProgressBarsVisibility(Boolean.TRUE);

            // 设置各个进度条的初始百分比为原图
            this.progressBarHandler.setOriginPercent();

            // 冻结按钮
            disableButtons(false, itemKey, "querydata");

            // The overview panel is shown and the custom line panel hidden, then both are emptied,
            // so content from the previous query is not displayed.
            viewManager.setViewVisibility(Boolean.FALSE, "customline_mob");
            viewManager.setViewVisibility(Boolean.TRUE, "traveloverview_mob");

            // 清空自定义内容
            setNullForCustom("traveloverview_mob");
            setNullForCustom("customline_mob");

            // Runs last, after the view has been reset for the new query.
            initializePageCacheForQuery();
        }
    }

    @Override
    protected void toggleProgressBarsVisibility(boolean isField) {

        // With true the progress panels show and the result panels hide; false swaps them. click
        // passes true, and null_data_yoy_org is in the hidden group, so a new query also hides the
        // empty-data placeholder the error hooks show.
        viewManager.setViewVisibility(isField,
                "p_flex_progressbar_mob",
                "h_flex_progressbar_mob",
                "t_flex_progressbar_mob", "v_flex_progressbar_mob",
                "trip_flex_progressbar_mob", "map_flex_progress_mob", "yoy_flex_progressbar_mob","org_user_expense_pro_flex","org_notreim_pro_flex");
        viewManager.setViewVisibility(!isField,
                "plane_expense_flex_mob",
                "hotel_expense_flex_mob",
                "train_expense_flex_mob",
                "v_pie_flex_mob", "v_expense_down_flex_mob", "trip_expensepie_flex_mob", "map_total_flex_mob", "yoy_anal_flex_mob","org_user_expense_flex","org_notreim_flex","null_data_yoy_org");
    }

    @Override
    public String[] getProgressBarKeys() {
        return ORG_PROGRESS_BAR_MOB_KEYS;
    }

    @Override
    public String[] getPercentsKeys() {
        return ORG_PERCENTS_MOB_KEYS;
    }

    @Override
    public Map<String, String[]> returnIndexOrder() {
        // Built once; later calls return the same map object, so callers must not modify it.
        if(orgMobIndexOrderMap != null){
            return orgMobIndexOrderMap;
        }
        // A linked map keeps insertion order. Each value holds an upper-case name of the next
        // index, the next bar key, "true" only on the final link, and the button key for that
        // link. From map_progressbar_mob the chain runs yoy, vehicle, plane, hotel, train,
        // expense, org_user and ends at org_notreim_progressbar.
        Map<String, String[]> indexOrder = new LinkedHashMap<>(16);
        indexOrder.put("map_progressbar_mob", new String[]{"YOY", "yoy_progressbar_mob", "false", ""});
        indexOrder.put("yoy_progressbar_mob", new String[]{"VEHICLE", "v_expense_progressbar_mob", "false", ""});
        indexOrder.put("v_expense_progressbar_mob", new String[]{"PLANE", "p_expense_progressbar_mob", "false", ""});
        indexOrder.put("p_expense_progressbar_mob", new String[]{"HOTEL", "h_expense_progressba_mob", "false", ""});
        indexOrder.put("h_expense_progressba_mob", new String[]{"TRAIN", "t_expense_progressba_mob", "false", ""});
        indexOrder.put("t_expense_progressba_mob", new String[]{"EXPENSE_SPREAD", "expense_progressbar_mob", "false", ""});
        indexOrder.put("expense_progressbar_mob", new String[]{"ORG_EMPLOYEE_EXPENSE_TOTAL", "org_user_progressbar", "false", ""});
        indexOrder.put("org_user_progressbar", new String[]{"ORG_NOT_REIMBURSED_ORDER", "org_notreim_progressbar", "false", ""});
        indexOrder.put("org_notreim_progressbar", new String[]{"", "", "true", "queryorgdata"});
        orgMobIndexOrderMap = indexOrder;
        return indexOrder;
    }

    @Override
    public String returnOrgKey() {
        return "org_mob";
    }

    @Override
    public String returnStartDateKey() {
        return "dataperiod_startdate_mob";
    }

    @Override
    public String returnEndDateKey() {
        return "dataperiod_enddate_mob";
    }

    @Override
    protected String lastExecute() {
        // Same key as the entry marked "true" at the end of the returnIndexOrder chain.
        return "org_notreim_progressbar";
    }

    @Override
    protected String extraDisabledKey() {
        return "querydata";
    }

    @Override
    protected void firstQueryErrFun(){
        // Both error hooks run the parent's handling first, then show the empty-data placeholder
        // in place of the year-on-year chart and call disableButtons with true for querydata.
        super.firstQueryErrFun();
        viewManager.setViewVisibility(true, "null_data_yoy_org");
        viewManager.setViewVisibility(false, "yoy_anal_flex_mob");
        this.disableButtons(true, this.extraDisabledKey());
    }

    @Override
    protected void onProgressErrFun(ProgressEvent progressEvent, Exception e) {
        // Same steps as firstQueryErrFun, here when a progress event fails.
        super.onProgressErrFun(progressEvent, e);
        viewManager.setViewVisibility(true, "null_data_yoy_org");
        viewManager.setViewVisibility(false, "yoy_anal_flex_mob");
        this.disableButtons(true, this.extraDisabledKey());
    }
}
