/*
 * Pulls by travel request bill number. It looks up each comma-separated number as a billno in
 * er_tripreqbill. A missing bill shows a tip and returns FALSE. For a bill that is found, its
 * company and costcompany become corpId and accountId, and the request goes to pullOrder or
 * pullPlusTowDaysChecking depending on opCode; the first pull that fails ends the run.
 */
package kd.fi.er.business.trip.iscadmin.integratedtool.strategy;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.er.business.trip.iscadmin.integratedtool.constants.IntegratedToolConstants;
import kd.fi.er.business.trip.iscadmin.integratedtool.enums.TabEnum;
import kd.fi.er.business.trip.iscadmin.integratedtool.model.IntegratedToolParam;
import kd.fi.er.business.trip.iscadmin.integratedtool.utils.IntegratedToolPullServerUtil;

public class ReqNumTabStrategy implements IntegratedToolStrategy{
    @Override
    public Boolean integrate(IntegratedToolParam param) {
        String type = param.getBusinessType();
        if (null == type) {
            // Uses the shared businessType field, the same one as the date tab; null becomes
            // PLANE.
            type = "PLANE";
        }
        Map<String, Object> params = new HashMap<>(8);
        params.put("businessType", type);
        params.put("serverNum", param.getServer());
        // reqNum must be non-null. "R1, R2" splits into "R1" and " R2", and the second, with its
        // leading space, is queried as written.
        String[] ss = param.getReqNum().split(",");
        Boolean success = Boolean.FALSE;

        for (String req : ss) {
            params.put("reqnum", req);

            QFilter qFilter = new QFilter("billno", "=", req);
            // Selects company and costcompany so that they can fill the request.
            DynamicObject bill = QueryServiceHelper.queryOne("er_tripreqbill",
                    "id,company,costcompany", new QFilter[]{qFilter});
            if (null == bill) {
                param.getView().showTipNotification(String.format(ResManager.loadKDString("查询同步单据编号“%s”不存在。",
                        "TripSyncPullSelPlugin_5", "fi-er-business", new Object[0]), req));
                return Boolean.FALSE;
            }
            // Unlike the other tabs, corpId here comes from the bill and is a Long rather than a
            // String, and it is set regardless of the server.
            params.put("corpId", bill.getLong("company"));
            params.put("accountId", bill.getLong("costcompany"));

            // CHECKING has no case here, so it does no pull and ends with FALSE.
            switch (param.getOpCode()) {
                case IntegratedToolConstants.ORDER:
                    success = IntegratedToolPullServerUtil.pullOrder(param, params);
                    break;
                case IntegratedToolConstants.ORDERUPDATE:
                    success = IntegratedToolPullServerUtil.pullPlusTowDaysChecking(param, params);
                    break;
            }
            if (!success) {
                break;
            }
        }
        return success;
    }

    @Override
    public String getTabName() {
        return TabEnum.REQNUM_TAB.getTabName();
    }
}
