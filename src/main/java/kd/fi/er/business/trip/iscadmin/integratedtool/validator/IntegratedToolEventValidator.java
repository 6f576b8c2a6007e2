/*
 * Checks the integrated tool's input fields before a pull. Each method reads one field from
 * IntegratedToolParam. On failure it shows a localized tip on the view given at construction and
 * returns false; otherwise it returns true. The four number checks share one rule: the value must
 * be non-blank and split into at most ten comma-separated parts. validateOrg requires an
 * organisation only when the multi-company context applies.
 */
package kd.fi.er.business.trip.iscadmin.integratedtool.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.fi.er.business.trip.iscadmin.integratedtool.model.IntegratedToolParam;
import kd.fi.er.business.trip.supplier.Supplier;
import kd.fi.er.business.trip.supplier.ctrip.context.CtripContext;

import org.apache.commons.lang3.StringUtils;

public class IntegratedToolEventValidator {
    /**
     * Every failure tip goes to this view, which is set once in the constructor.
     */
    private IFormView view;

    public IntegratedToolEventValidator(IFormView view) {
        this.view = view;
    }

    public boolean validateTime(IntegratedToolParam param) {
        // Only the presence of both dates is checked. Their order is not compared.
        if (null == param.getStartDate() || null == param.getEndDate()) {
            view.showTipNotification(ResManager.loadKDString("请选择日期范围。", "TripSyncPullSelPlugin_11", "fi-er-business", new Object[0]));
            return Boolean.FALSE;
        }
        return Boolean.TRUE;
    }

    public boolean validateOrder(IntegratedToolParam param) {
        String orderNum = param.getOrderNum();
        // Null, empty or whitespace-only input is rejected. trim is used only for this test, and
        // the untrimmed value is split below.
        if (null == orderNum || StringUtils.isEmpty(orderNum.trim())) {
            view.showTipNotification(ResManager.loadKDString("请填写订单号。", "TripSyncPullSelPlugin_6", "fi-er-business", new Object[0]));
            return Boolean.FALSE;
        }
        // Parts are counted with String.split, which drops trailing empty strings. "a,b," counts
        // 2, while "a,,b" counts 3, because an empty part in the middle still counts. Eleven parts
        // are rejected.
        if (orderNum.split(",").length > 10) {
            view.showTipNotification(ResManager.loadKDString("订单号不允许超过10个。", "TripSyncPullSelPlugin_7", "fi-er-business", new Object[0]));
            return Boolean.FALSE;
        }
        return Boolean.TRUE;
    }

    public boolean validateReqNum(IntegratedToolParam param) {
        String reqNum = param.getReqNum();
        if (null == reqNum || StringUtils.isEmpty(reqNum.trim())) {
            view.showTipNotification(ResManager.loadKDString("请填写出差申请单号。", "TripSyncPullSelPlugin_3", "fi-er-business", new Object[0]));
            return Boolean.FALSE;
        }
        // This uses the same blank and ten-part rule as the order number.
        if (reqNum.split(",").length > 10) {
            view.showTipNotification(ResManager.loadKDString("申请单号不允许超过10个。", "TripSyncPullSelPlugin_4", "fi-er-business", new Object[0]));
            return Boolean.FALSE;
        }
        return Boolean.TRUE;
    }

    public boolean validateBatchNo(IntegratedToolParam param) {
        String checkingBillNum = param.getCheckingBillNum();
        if (null == checkingBillNum || StringUtils.isEmpty(checkingBillNum.trim())) {
            view.showTipNotification(ResManager.loadKDString("请填写批次号。", "TripSyncPullSelPlugin_1", "fi-er-business", new Object[0]));
            return Boolean.FALSE;
        }
        // This uses the same blank and ten-part rule, applied to the batch number field.
        if (checkingBillNum.split(",").length > 10) {
            view.showTipNotification(ResManager.loadKDString("批次号不允许超过10个。", "TripSyncPullSelPlugin_2", "fi-er-business", new Object[0]));
            return Boolean.FALSE;
        }
        return Boolean.TRUE;
    }

    public boolean validateMealNum(IntegratedToolParam param) {
        String mealNum = param.getMealNum();
        if (null == mealNum || StringUtils.isEmpty(mealNum.trim())) {
            view.showTipNotification(ResManager.loadKDString("请填写用餐申请单号。", "TripSyncPullSelPlugin_8", "fi-er-business", new Object[0]));
            return Boolean.FALSE;
        }
        if (mealNum.split(",").length > 10) {
            // The over-limit case reuses the request-number message key TripSyncPullSelPlugin_4.
            view.showTipNotification(ResManager.loadKDString("申请单号不允许超过10个。", "TripSyncPullSelPlugin_4", "fi-er-business", new Object[0]));
            return Boolean.FALSE;
        }
        return Boolean.TRUE;
    }

    /**
     * Other servers always pass. XIECHENG is matched by name() while TRIPBIZ is matched by
     * getValue(). A null org fails only when the context reports multi-company support, which is
     * the same flag that makes pullOrder keep the corpId and accountId keys.
     */
    public boolean validateOrg(IntegratedToolParam param, DynamicObject org) {
        String server = param.getServer();
        // 如果是携程，判断是否开通多主体
        if(Supplier.XIECHENG.name().equals(server) || Supplier.TRIPBIZ.getValue().equals(server)){
            // 开通多主体时必须填写组织
            CtripContext context = CtripContext.getInstance(true,server);
            if(context.isMultiCompanyId() && org == null){
                view.showTipNotification(ResManager.loadKDString("请填写组织。", "TripSyncPullSelPlugin_9", "fi-er-business", new Object[0]));
                return Boolean.FALSE;
            }
        }
        return Boolean.TRUE;
    }


}
