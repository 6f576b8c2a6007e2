/*
 * Pulls data for a date range. The request map carries beginDate and endDate, the business type
 * (defaulting to PLANE), a type code from IntegratedToolUtil.getCType, a fixed orgKey, and a
 * corpId when the server matches that Supplier constant and a date org is set. The opCode then
 * picks the pull: ORDER, CHECKING or ORDERUPDATE. Any other opCode returns FALSE.
 */
package kd.fi.er.business.trip.iscadmin.integratedtool.strategy;

import java.util.HashMap;
import java.util.Map;

import kd.fi.er.business.trip.iscadmin.integratedtool.constants.IntegratedToolConstants;
import kd.fi.er.business.trip.iscadmin.integratedtool.enums.TabEnum;
import kd.fi.er.business.trip.iscadmin.integratedtool.model.IntegratedToolParam;
import kd.fi.er.business.trip.iscadmin.integratedtool.utils.IntegratedToolPullServerUtil;
import kd.fi.er.business.trip.iscadmin.integratedtool.utils.IntegratedToolUtil;
import kd.fi.er.business.trip.supplier.Supplier;
import kd.fi.er.business.utils.ErCommonUtils;

/**
 * 日期tab
 */
public class DateTabStrategy implements IntegratedToolStrategy {

    @Override
    public Boolean integrate(IntegratedToolParam param) {
        Map<String, Object> params = new HashMap<>(16);
        params.put("beginDate", param.getStartDate());
        params.put("endDate", param.getEndDate());
        String type = param.getBusinessType();
        if (null == type) {
            type = "PLANE";
        }
        // The type key holds the value getCType returns for the business type, while businessType
        // keeps the plain name.
        params.put("type", IntegratedToolUtil.getCType(type));
        params.put("businessType", type);
        // The org key is fixed to dateorg for this tab; OrderNumTabStrategy sends ordernumorg
        // instead.
        params.put("orgKey", "dateorg");
        if ((Supplier.XIECHENG.name()).equals(param.getServer()) && param.getDateOrg() != null) {
            params.put("corpId", String.valueOf(ErCommonUtils.getPk(param.getDateOrg())));
        }
        switch (param.getOpCode()) {
            case IntegratedToolConstants.ORDER:
                return IntegratedToolPullServerUtil.pullOrder(param, params);
            case IntegratedToolConstants.CHECKING:
                return IntegratedToolPullServerUtil.pullChecking(param, params);
            // serverNum is added to the map only for ORDERUPDATE, and businessType is set again
            // from the resolved type just before this pull.
            case IntegratedToolConstants.ORDERUPDATE:
                params.put("serverNum", param.getServer());
                params.put("businessType", type);
                return IntegratedToolPullServerUtil.pullPlusTowDaysChecking(param, params);
        }
        return Boolean.FALSE;
    }

    @Override
    public String getTabName() {
        return TabEnum.DATE_TAB.getTabName();
    }
}
