/*
 * Lists the enabled trip types available to the current user's company and picks out the default
 * one. invokeAction reads the user's org, resolves the company for that department, filters
 * er_triptype base data by that company's range plus enable = true, and collects each type's
 * localized name. It returns "defTripType" and "triptypelist", the names joined by full-width
 * commas. Both values are empty strings when the user has no org or no types match.
 */
package kd.fi.er.business.ai.cosmic.action.tripreq;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.gpt.IGPTAction;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.er.business.servicehelper.CommonServiceHelper;
import kd.fi.er.business.servicehelper.CoreBaseBillServiceHelper;
import kd.fi.er.business.utils.ErCommonUtils;

/**
 * 获取出差单出差类型列表插件
 *
 */
public class CosmicGetTripTypeAction implements IGPTAction {

    @Override
    public Map<String, String> invokeAction(String action, Map<String, String> params) {
        Map<String, String> returnParams = new HashMap<>();
        // 默认出差类型
        String defTripType = "";
        List<String> tripTypeList = new ArrayList<>();

        // 按当前用户所在部门对应公司的基础数据范围查询可用的出差类型
        long currUserId = RequestContext.get().getCurrUserId();
        Map<String, Object> userMap = CommonServiceHelper.getUserMap(currUserId);
        // With no org, or no key resolvable from it, no query runs and both results stay empty.
        if (userMap.get("org") != null) {
            Long deptId = ErCommonUtils.getPk(userMap.get("org"));
            if (deptId != null) {
                QFilter qFilter = BaseDataServiceHelper.getBaseDataFilter("er_triptype", CoreBaseBillServiceHelper.initCompanyByDept(deptId));
                qFilter = qFilter.and(new QFilter("enable", "=", Boolean.TRUE));
                DynamicObject[] tripTypes = BusinessDataServiceHelper.load("er_triptype",
                        "id,name,number,createorg,default", new QFilter[] { qFilter });
                if (tripTypes != null && tripTypes.length > 0) {
                    for (DynamicObject tripType : tripTypes) {
                        // If several loaded types are marked default, the last one loaded becomes
                        // defTripType.
                        if (tripType.getBoolean("default")) {
                            defTripType = ErCommonUtils.getDynObjLocalName(tripType);
                        }
                        tripTypeList.add(ErCommonUtils.getDynObjLocalName(tripType));
                    }
                }
            }
        }
        // 移除空名称
        tripTypeList.remove("");
        returnParams.put("defTripType", defTripType);
        returnParams.put("triptypelist", String.join("，", tripTypeList));
        return returnParams;
    }
}
