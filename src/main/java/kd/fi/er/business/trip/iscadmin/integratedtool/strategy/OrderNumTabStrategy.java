/*
 * Pulls by order number. It sends a fixed orgKey of ordernumorg, the order tab's business type
 * (defaulting to PLANE) and serverNum. It adds a corpId from the order org only when the server
 * matches that Supplier constant. Each order number from the comma-separated field goes in as
 * ordernum, and the opCode routes each request to pullOrder, pullChecking or
 * pullPlusTowDaysChecking; the first that fails ends the run.
 */
package kd.fi.er.business.trip.iscadmin.integratedtool.strategy;

import java.util.HashMap;
import java.util.Map;

import kd.fi.er.business.trip.iscadmin.integratedtool.constants.IntegratedToolConstants;
import kd.fi.er.business.trip.iscadmin.integratedtool.enums.TabEnum;
import kd.fi.er.business.trip.iscadmin.integratedtool.model.IntegratedToolParam;
import kd.fi.er.business.trip.iscadmin.integratedtool.utils.IntegratedToolPullServerUtil;
import kd.fi.er.business.trip.supplier.Supplier;
import kd.fi.er.business.utils.ErCommonUtils;

public class OrderNumTabStrategy implements IntegratedToolStrategy {
    @Override
    public Boolean integrate(IntegratedToolParam param) {

        String type = param.getOrderNumTabBusinessType();
        // The order tab reads its own business type field; null becomes PLANE.
        if (null == type) {
            type = "PLANE";
        }
        Map<String, Object> params = new HashMap<>(8);
        params.put("orgKey", "ordernumorg");
        params.put("businessType", type);
        params.put("serverNum", param.getServer());
        // The corpId is the selected org's primary key as a String, and it is sent only for that
        // supplier.
        if ((Supplier.XIECHENG.name()).equals(param.getServer()) && param.getOrderNumOrg() != null) {
            params.put("corpId", String.valueOf(ErCommonUtils.getPk(param.getOrderNumOrg())));
        }
        // orderNum must be non-null. Values are split on commas without trimming.
        String[] ss = param.getOrderNum().split(",");
        Boolean success = Boolean.FALSE;
        for (String ordernum : ss) {
            params.put("ordernum", ordernum);
            // An opCode matching none of the three cases skips the pull and ends with FALSE.
            switch (param.getOpCode()) {
                case IntegratedToolConstants.ORDER:
                    success = IntegratedToolPullServerUtil.pullOrder(param, params);
                    break;
                case IntegratedToolConstants.CHECKING:
                    success = IntegratedToolPullServerUtil.pullChecking(param, params);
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
        return TabEnum.ORDERNUM_TAB.getTabName();
    }
}
