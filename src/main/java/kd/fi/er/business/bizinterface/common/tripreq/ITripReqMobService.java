/*
 * Mobile trip request form logic. It sets the two-step progress bar from a mandatory-field check,
 * limits trip dates to today onwards when the company's setting asks for it, and labels each trip
 * card with its number and day count. It also builds a grouped route overview for a custom
 * control. All of it reads the "tripentry" rows of the form model, and the overview uses
 * checkTripMustFields to mark each row as complete or not.
 */
package kd.fi.er.business.bizinterface.common.tripreq;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.IFormView;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.Label;
import kd.bos.form.field.DateTimeEdit;
import kd.bos.service.operation.OperationServiceImpl;
import kd.fi.er.business.servicehelper.CommonServiceHelper;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.formplugin.daily.web.util.DateUtils;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 出差申请单移动端表单逻辑
 */
public interface ITripReqMobService {
    /**
     * 设置顶部步骤
     * @param view
     */
    default void setTopStep(IFormView view, DynamicObject bill, int stepIndex) {
        IDataModel model = view.getModel();
        int tripSize = model.getEntryRowCount("tripentry");
        boolean billHeadMustInput = false;
        boolean tripMustInput = false;
        // The check operation is skipped only on the first step with no trips yet, so a new bill
        // does not show errors before anything is entered.
        boolean flag = tripSize != 0 || stepIndex != 0;
        if (flag) {
            OperationServiceImpl operationService = new OperationServiceImpl();
            // The "checkmustinput" operation runs locally on the passed bill, and its prompt
            // fields list the fields that are still missing.
            OperationResult operationResult = (stepIndex == 0 && tripSize == 0) ? null : operationService.localInvokeOperation("checkmustinput", new DynamicObject[]{bill}, OperateOption.create());
            if (operationResult != null && operationResult.getPromptField() != null) {
                // The header counts as incomplete when a missing field has no entry key and is one
                // of the listed bill-header fields.
                billHeadMustInput = operationResult.getPromptField().stream().anyMatch(m -> StringUtils.isEmpty(m.getEk())
                        && Arrays.asList("applier","company","triptype","bizitem","bizdate","multitravelers","description").contains( m.getF()));
                // The trips count as incomplete when a missing field belongs to tripentry, or the
                // entry itself is reported, for example when it has no rows.
                tripMustInput = operationResult.getPromptField().stream().anyMatch(m -> "tripentry".equals(m.getEk()) || "tripentry".equals(m.getF()));
            }
        }
        CustomControl steps = view.getControl("tipsteps");
        if (steps != null) {
            // The list always holds two step nodes, basic first and trip second, and both start
            // with status "process".
            List<Object> list = new ArrayList<>(2);
            // 基础信息title
            Map<String, Object> basic = new HashMap<>();
            basic.put("title", "tipsteps.basic");
            basic.put("status", "process");
            // 行程信息title
            Map<String, Object> tripStep = new HashMap<>();
            tripStep.put("title", "tipsteps.trip");
            tripStep.put("status", "process");


            if (stepIndex == 0) {
                // 未录行程， 行程设置等待标志
                if (tripSize == 0) {
                    tripStep.put("status", "wait");
                } else {
                    if (tripMustInput) { // 行程 录入 必填项不满足，行程title设置不通过
                        tripStep.put("status", "error");
                    } else {
                        if(!tripMustInput){ //  行程必填项已录入
                            tripStep.put("status", "finish");
                        }
                    }
                }
            }
            // On step 1 only the basic node changes; any other stepIndex leaves both nodes at
            // "process".
            if (stepIndex == 1) {
                // 基础信息title
                if (billHeadMustInput) { // 基础信息 录入 必填项不满足，基础信息title设置 不通过
                    basic.put("status", "error");
                } else { //  基础信息必填项已录入
                    basic.put("status", "finish");
                }
            }
            list.add(basic);
            list.add(tripStep);
            // The payload sent to the control has the shape {"steps": [basic, tripStep]}.
            Map<String, Object> map = new HashMap<>(4);
            map.put("steps",list);
            steps.setData(map);
        }
    }

    /**
     * 设置出差日期下限
     * @param view
     */
    default void setMobTripDateRangeMin(IFormView view){
        IDataModel model = view.getModel();
        DateTimeEdit startdatemob = view.getControl("startdatemob");
        DateTimeEdit enddatemob = view.getControl("enddatemob");
        LocalDate now = LocalDate.now();
        Long companyId = ErCommonUtils.getPk(model.getValue("company"));
        // Both date controls get today as their minimum only when both exist and the company's
        // trip date range setting equals "1", so past dates cannot be picked.
        if(startdatemob != null && enddatemob != null && org.apache.commons.lang.StringUtils.equals("1", ErCommonUtils.getTripDateSelectRange(companyId))){
            Date date = ErCommonUtils.getDateFromLocalDate(now);
            startdatemob.setMinDate(date);
            enddatemob.setMinDate(date);
        }
    }

    /**
     * 设置行程标题
     * @param view
     */
    default void setTripTitle(IFormView view){
        IDataModel model = view.getModel();
        DynamicObjectCollection trips = model.getDataEntity(true).getDynamicObjectCollection("tripentry");
        Label tripcount = view.getControl("tripcount");
        // The count label, if present, shows the number of trip rows.
        Optional.ofNullable(tripcount).ifPresent(m-> m.setText(String.valueOf(view.getModel().getEntryRowCount("tripentry"))));
        for (int i = 0; i < trips.size(); i++) {
            if (CollectionUtils.isEmpty(trips)|| i<0) {
                return;
            }
            CardEntry cardEntry = view.getControl("tripentry");
            Map<String, Object> tripnumlabelapProperty = new HashMap<>(1);
            // Trip numbers shown on the cards are 1-based, so row 0 is labelled 1.
            tripnumlabelapProperty.put("text", i + 1);
            Map<String, Object> tripdaycountlabelapMap = new HashMap<>(2);
            Map<String, Object> tripdaycountlabelapProperty = new HashMap<>(2);

            // 开始日期
            Date startdate = (Date)model.getValue("startdate",i);
            // 结束日期
            Date enddate = (Date)model.getValue("enddate",i);
            // The day count is computed when either date is set and shown as the number followed
            // by the localized unit, for example "3天". Otherwise the day label gets an empty
            // property map.
            if (startdate != null || enddate != null) {
                Long dayCount = CommonServiceHelper.calcDays(startdate, enddate);
                String tian = ResManager.loadKDString("天", "TripBoard_10", "fi-er-business");
                tripdaycountlabelapProperty.put("text", String.format("%1$s%2$s",dayCount,tian));
            }
            tripdaycountlabelapMap.put("tripnumlabelap", tripnumlabelapProperty);
            tripdaycountlabelapMap.put("tripdaycountlabelap", tripdaycountlabelapProperty);
            // Properties are keyed by row index and label key, so each card receives its own
            // number and day count.
            cardEntry.setCustomProperties(cardEntry.getKey(), i, tripdaycountlabelapMap);
        }
    }

    /**
     * 根据表单填行程简略容器标签
     * @param view
     */
    default void setTripOverview(IFormView view) {
        IDataModel model = view.getModel();
        CustomControl customControl = view.getControl("ertripsimlist");
        if (customControl == null) {
            return;
        }
        Map map = Maps.newHashMapWithExpectedSize(3);
        DynamicObjectCollection tripentry = model.getEntryEntity("tripentry");
        int size = tripentry.size();
        // With no rows nothing is sent to the control and no tip is shown.
        if (size == 0) {
            return;
        }
        // A new random UUID is added on every call, so consecutive payloads always differ.
        map.put("random", UUID.randomUUID().toString());
        List list = new ArrayList<>(10);
        map.put("list", list);
        List lefts = null;
        List rights = null;
        // Starting with rights as null forces the first valid row to open a group.
        Long lastToCityId = 0L;
        Date lastDay = null;
        for (int i = 0; i < size; i++) {
            DynamicObject trip = tripentry.get(i);
            if (trip.get("from") !=null && trip.get("to")!=null) {
                Long from = ErCommonUtils.getPk(trip.get("from"));
                Date startdate = (Date)trip.get("startdate");
                // 出发地不是上一行程的到达地，或出发日期不是上一行程的结束日期时，另起一组行程
                if (rights == null || !lastToCityId.equals(from) || (startdate == null || !startdate.equals(lastDay))) {
                    //开始时间为空或不同天则【左侧】为空
                    lefts = new ArrayList<>(10);
                    //新增行程
                    rights = new JSONArray(10);
                    // A group continues only when a row departs from the previous arrival city on
                    // the previous end date. For example, A→B ending on the 3rd, then B→C starting
                    // on the 3rd, gives one group: rights A, B, C and lefts with two day counts.
                    // Dates are compared with equals, so differing time parts also split groups.
                    Map innerMap = Maps.newHashMapWithExpectedSize(2);
                    innerMap.put("leftList", lefts);
                    innerMap.put("rightList", rights);
                    list.add(innerMap);
                    //插入【右侧】边行程的出发地
                    JSONObject rightNode = new JSONObject();
                    // The opening right node is the departure city with its start date; after it
                    // each row adds its arrival. So within a group, rights always has one more
                    // node than lefts.
                    rightNode.put("city", trip.getDynamicObject("from").getString("name"));
                    rightNode.put("day", trip.get("startdate") == null?"" : DateUtils.formatDate(trip.getDate("startdate"), "yyyy-MM-dd"));
                    //返回tripIndex供下游定位当前行程
                    rightNode.put("tripIndex", i);
                    rights.add(rightNode);
                }
                // The end date is read from the model at the same row index as trip, and is stored
                // as lastDay for chaining.
                Date enddate = (Date)model.getValue("enddate",i);

                JSONObject leftNode = new JSONObject();
                if (startdate != null || enddate != null) {
                    Long dayCount = CommonServiceHelper.calcDays(startdate, enddate);
                    String tian = ResManager.loadKDString("天", "TripBoard_10", "fi-er-business");
                    leftNode.put("daycount", String.format("%1$s%2$s",dayCount,tian));
                }
                lefts.add(leftNode);

                JSONObject rightNode = new JSONObject();
                rightNode.put("city", trip.getDynamicObject("to").getString("name"));
                // Because from and to are already non-null here, "fill" is "1" exactly when both
                // dates are set.
                rightNode.put("fill", checkTripMustFields(trip)?"1":"0");
                rightNode.put("day", trip.getDate("enddate") == null?"" : DateUtils.formatDate(trip.getDate("enddate"), "yyyy-MM-dd"));
                rightNode.put("tripIndex", i);
                rights.add(rightNode);
                // Remembers the arrival city so the next row can be chained to this group.
                lastToCityId = ErCommonUtils.getPk(trip.get("to"));
                lastDay = enddate;
            } else {//处理脏数据
                // A row missing from or to is skipped and resets rights, so the next valid row
                // always opens a new group.
                rights = null;
            }
        }
        // The list is empty only when every row lacked from or to, and then a tip asks the user to
        // fill in cities and dates.
        if (list.size() > 0) {
            customControl.setData(map);
        } else {
            view.showTipNotification(ResManager.loadKDString("行程内容为空，请填写行程城市及日期。", "ER-P-850120", "fi-er-business"));
        }
    }

    /**
     * Returns true only when start date, end date, departure and arrival are all set.
     */
    default boolean checkTripMustFields(DynamicObject trip) {
        Date startdate = (Date)trip.get("startdate");
        Date enddate = (Date)trip.get("enddate");
        Object from = trip.get("from");
        Object to = trip.get("to");
        if (startdate ==null || enddate == null || from == null || to == null) {
            return false;
        }
        return true;
    }
}
