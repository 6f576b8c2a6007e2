/*
 * Handles the meal-record tab. It splits the comma-separated numbers, checks that each one exists
 * as a billno in er_mealapplication_bill, and then calls pullOrder with a map holding mealNum and
 * the MEAL business type. If a bill is missing, it shows a tip and returns FALSE before that
 * number's pull is made; TRUE once every number is pulled.
 */
package kd.fi.er.business.trip.iscadmin.integratedtool.strategy;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.er.business.trip.iscadmin.integratedtool.enums.TabEnum;
import kd.fi.er.business.trip.iscadmin.integratedtool.model.IntegratedToolParam;
import kd.fi.er.business.trip.iscadmin.integratedtool.utils.IntegratedToolPullServerUtil;

public class MealNumTabStrategy implements IntegratedToolStrategy{
    @Override
    public Boolean integrate(IntegratedToolParam param) {
        Map<String, Object> params = new HashMap<>(8);
        params.put("businessType", "MEAL");
        // The split gives no trimming.
        String[] split = param.getMealNum().split(",");
        for (String meal : split) {
            params.put("mealNum", meal);
            QFilter qFilter = new QFilter("billno", "=", meal);
            // Only id is selected, because the query serves solely as an existence check.
            DynamicObject bill = QueryServiceHelper.queryOne("er_mealapplication_bill",
                    "id", new QFilter[]{qFilter});
            if (null == bill) {
                param.getView().showTipNotification(String.format(ResManager.loadKDString("查询同步单据编号“%s”不存在。",
                        "TripSyncPullSelPlugin_5", "fi-er-business", new Object[0]), meal));
                return Boolean.FALSE;
            }
            // A failed pull stops processing, so the numbers after it are not checked or pulled.
            if (!IntegratedToolPullServerUtil.pullOrder(param, params)) {
                return Boolean.FALSE;
            }
        }
        return Boolean.TRUE;
    }

    @Override
    public String getTabName() {
        return TabEnum.MEALNUM_TAB.getTabName();
    }
}
