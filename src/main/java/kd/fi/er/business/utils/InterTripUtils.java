/*
 * Helpers for the trip board cards of the travel reimbursement form. They find the current card's
 * position among its siblings and limit its date pickers to the gap between the neighbouring
 * trips. They also refresh the order count and month-settlement amount labels and set the card's
 * number and day-count labels. The index from getTrueTripIndex ties a card view to its row in the
 * trip entry collection, and the date bounds are read by that index.
 */
package kd.fi.er.business.utils;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.Label;
import kd.bos.form.field.DateTimeEdit;
import kd.fi.er.business.servicehelper.CommonServiceHelper;
import kd.fi.er.business.servicehelper.TripReimburseServiceHelper;
import kd.fi.er.formplugin.daily.web.util.DateUtils;

import org.apache.commons.lang.StringUtils;

public class InterTripUtils {

    /**
     * 获取真实的行程索引, 因界面可能存在删除行, 组织上要重新排列
     * @param view
     * @return
     */
    public static int getTrueTripIndex(IFormView view) {
        //当前div的唯一ID
        String divID = (String) view.getFormShowParameter().getCustomParam("elementId");

        //获取唯一id和对应的index
        IFormView parentView = view.getParentViewNoPlugin();
        // div2Index in the parent page cache is a JSON list of element ids in display order.
        // indexOf gives the card's position after deletions, or -1 when its id is not listed.
        List<String> div2Index = JSONObject.parseObject(parentView.getPageCache().get("div2Index"), List.class);
        //真实index
        return div2Index.indexOf(divID);
    }

    /**
     * 根据行程板日期控件set差旅报销单日期控件时间范围
     * @param tripEntry
     * @param tripIndex
     * @param startDateMob
     * @param endDateMob
     */
    public static void setTripReimDateRangeByTripDateControl(DynamicObjectCollection tripEntry, int tripIndex, DateTimeEdit startDateMob, DateTimeEdit endDateMob, Long companyId) {
        // The lower bound comes from earlier trips and the upper bound from later ones, so dates
        // picked on this card stay between its neighbours.
        Date minDate = getMinDateForCurrentTrip(tripEntry, tripIndex);
        Date maxDate = getMaxDateForCurrentTrip(tripEntry, tripIndex);
        // 参数为0时，最大日期不超过当前日期
       if (StringUtils.equals("0", SystemParamterUtil.getTripReimDateSelectRange(companyId))) {
           LocalDate now = LocalDate.now();
           Date date = ErCommonUtils.getDateFromLocalDate(now);
           maxDate = maxDate != null && !maxDate.after(date) ? maxDate : date;
       }
        // A null bound leaves that side of both pickers unchanged.
        if (minDate!=null) {
            startDateMob.setMinDate(minDate);
            endDateMob.setMinDate(minDate);
        }

        if (maxDate!=null) {
            startDateMob.setMaxDate(maxDate);
            endDateMob.setMaxDate(maxDate);
        }
    }

    /**
     * 返回当前行程日期最小值
     * @param tripEntry
     * @param tripIndex
     * @return
     */
    public static Date getMinDateForCurrentTrip(DynamicObjectCollection tripEntry, int tripIndex) {
        // The first trip has no predecessor, so its floor comes from DateUtils.getMinTripDate.
        if (tripIndex == 0) {
            return DateUtils.getMinTripDate();
        }
        // Walks back from the previous trip and takes the nearest set date, preferring the end
        // date over the start date. The size check skips indexes past the end of the collection,
        // and null means no earlier trip has a date.
        for (int i = tripIndex - 1; i >= 0; i--) {
            if (i < tripEntry.size()) {
                DynamicObject entry = tripEntry.get(i);
                Date endDate = entry.getDate("enddate");
                Date startDate = entry.getDate("startdate");
                if (endDate != null) {
                    return endDate;
                }
                if (startDate != null) {
                    return startDate;
                }
            }

        }
        return null;
    }

    /**
     * 返回当前行程日期最大值
     * @param tripEntry
     * @param tripIndex
     * @return
     */
    public static Date getMaxDateForCurrentTrip(DynamicObjectCollection tripEntry, int tripIndex) {
        // The last trip has no successor, so its ceiling is set to 100 years from now.
        if (tripIndex == tripEntry.size() - 1) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(new Date());
            calendar.add(Calendar.YEAR, 100);
            return calendar.getTime();
        }
        // Walks forward from the next trip and takes the first set date, preferring the start date
        // over the end date. It returns null when no later trip has a date.
        for (int i = tripIndex  + 1; i < tripEntry.size(); i++) {
            DynamicObject entry = tripEntry.get(i);
            Date startDate = entry.getDate("startdate");
            Date endDate = entry.getDate("enddate");
            if (startDate != null) {
                return startDate;
            }
            if (endDate != null) {
                return endDate;
            }

        }
        return null;
    }

    public static void refreshOrderLabel(IFormView view, IDataModel model) {
        DynamicObject dataEntity = model.getDataEntity(true);
        DynamicObjectCollection orderEntry = dataEntity.getDynamicObjectCollection("orderentry");
        Label orderCountLab = view.getControl("lbl_ordercount");
        if (orderCountLab!=null) {
            orderCountLab.setText(String.valueOf(orderEntry.size()));
        }
        // The month-settlement amount is read after updateBillHeadAmount runs on the same entity,
        // so the label shows whatever that call leaves there.
        TripReimburseServiceHelper.updateBillHeadAmount(dataEntity);
        // Without a currency the amount label is not touched, and a missing label control is
        // skipped through Optional.
        if (dataEntity.getDynamicObject("currency")!=null) {
            BigDecimal monthsettleamount = dataEntity.getBigDecimal("monthsettleamount");
            // 格式化
            String formatMoneyByUser = AmountFormatsUtil.formatMoneyByUser(Long.valueOf(RequestContext.get().getCurrUserId()),
                    dataEntity.getDynamicObject("currency"), monthsettleamount);
            Label m = view.getControl("lbl_ordertotal_amount");
            Optional.ofNullable(m).ifPresent(x->x.setText(formatMoneyByUser));
        }
    }

    public static void setTripTitle(IFormView view){
        int tripIndex = getTrueTripIndex(view);
        IDataModel model = view.getModel();
        CardEntry cardEntry = view.getControl("tripentry");
        Map<String, Object> tripnumlabelapProperty = new HashMap<>(1);
        // Trip numbers are one-based, so the card at index 0 shows 1.
        tripnumlabelapProperty.put("text", tripIndex + 1);
        Map<String, Object> tripdaycountlabelapMap = new HashMap<>(2);
        Map<String, Object> tripdaycountlabelapProperty = new HashMap<>(2);
        // Dates come from row 0 of this view's own model, and row 0 of the card entry is also the
        // row that receives the custom properties.
        Date startdate =(Date) model.getValue("startdate", 0);
        Date enddate = (Date) model.getValue("enddate", 0);
        // The day count is added only when at least one date is set; otherwise the day-count label
        // gets an empty property map.
        if (startdate != null || enddate != null) {
            Long dayCount = CommonServiceHelper.calcDays(startdate, enddate);
            String tian = ResManager.loadKDString("天", "TripBoard_10", "fi-er-business");
            tripdaycountlabelapProperty.put("text", String.format("%1$s%2$s", dayCount, tian));
        }
        tripdaycountlabelapMap.put("tripnumlabelap", tripnumlabelapProperty);
        tripdaycountlabelapMap.put("tripdaycountlabelap", tripdaycountlabelapProperty);
        cardEntry.setCustomProperties(cardEntry.getKey(), 0, tripdaycountlabelapMap);

    }
}
