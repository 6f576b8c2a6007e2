/*
 * Builds a request from the batch-number tab's inputs: the business type, the server and an
 * optional corpId, plus each batch number of the comma-separated list in turn. It hands each
 * request to the pull utility, up to the first that fails. The opCode picks the pull: CHECKING
 * goes to pullChecking and ORDERUPDATE goes to pullPlusTowDaysChecking.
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

public class CheckingBillNumTabStrategy implements IntegratedToolStrategy{
    @Override
    public Boolean integrate(IntegratedToolParam param) {
        //获取业务类型
        String type = param.getBatchNoTabBusinessType();
        // This tab has its own business type field; when it is unset, the type defaults to PLANE.
        if(null == param.getBatchNoTabBusinessType()){
            type = "PLANE";
        }
        Map<String, Object> params = new HashMap<>(8);
        params.put("businessType", type);
        params.put("serverNum", param.getServer());
        // corpId is added only when the server equals that Supplier constant's name and a batch
        // org is selected; its value is the org's primary key as a String.
        if ((Supplier.XIECHENG.name()).equals(param.getServer()) && param.getBatchNoOrg() != null) {
            params.put("corpId", String.valueOf(ErCommonUtils.getPk(param.getBatchNoOrg())));
        }
        // The field must be non-null. Split does not trim, so "A, B" yields "A" and " B".
        String[] ss = param.getCheckingBillNum().split(",");
        Boolean success = Boolean.FALSE;
        for (String checkingbillnum : ss) {
            params.put("checkingbillnum", checkingbillnum);
            // ORDER has no case here, so for that code the method falls through and returns FALSE.
            switch (param.getOpCode()) {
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
        return TabEnum.CHECKINGBILLNUM_TAB.getTabName();
    }
}
