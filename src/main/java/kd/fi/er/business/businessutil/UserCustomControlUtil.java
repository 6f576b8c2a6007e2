/*
 * Builds the parameters for opening the er_applier_choose modal person picker, for choosing either
 * travelers or an applier. Each public builder reads a company-level system parameter to get an
 * initial org and a list of orgs that bound the choice. It then hands them to
 * buildFormShowParameter, which packs everything into custom params for the picker and attaches
 * the caller's close callback. The traveler builder can also limit choices to the travelers on the
 * linked trip requests.
 */
package kd.fi.er.business.businessutil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.SystemParamterUtil;
import kd.fi.er.common.sysparam.ApplierSelectRangeEnum;

/**
 * 人员选择自定义控件的工具类
 *
 */
public class UserCustomControlUtil {

    /** 此方法已废弃，始终返回null */
    public static FormShowParameter buildUserFormShowParameter(Long applyCompanyId, Long applierId, boolean isMulti, List<Long> selected,
                                                               CloseCallBack closeCallBack) {
        return null;
    }

    public static FormShowParameter buildUserFormShowParameter(IFormView view, Long applyCompanyId, Long applierId, boolean isMulti,
                                                               List<Long> selected, CloseCallBack closeCallBack) {
        int multravelersrange = SystemParamterUtil.getMulTravelersRange(ErCommonUtils.getPk(applyCompanyId));
        // An initOrgId left at 0 is later sent as an empty string, so the picker opens with no
        // preset org.
        Long initOrgId = 0L;
        List<Long> orgList = new ArrayList<>(10);
        switch (multravelersrange) {
            case 1: // 出行人范围＝申请人所在公司及其下级
                initOrgId = applyCompanyId;
                orgList = OrgUnitServiceHelper.getAllSubordinateOrgs(1L, Collections.singletonList(applyCompanyId), true);
                break;

            case 2: // 出行人范围＝全公司
                Map<Long, Long> map = OrgUnitServiceHelper.getRootOrgId(Collections.singletonList(1L));
                // In this branch orgList stays empty; findFirst().get() throws
                // NoSuchElementException when the root org map is empty.
                initOrgId = map.values().stream().findFirst().get();
                break;

            default: // 出行人范围＝申请人所在组织
                // Here the value passed as applierId serves as the org, both as the initial org
                // and as the only listed org.
                initOrgId = applierId;
                orgList.add(applierId);

        }

        IDataModel model = view.getModel();
        Set<Object> longSet = new HashSet<>();
        // Traveler ids are gathered only when the company's travelersrelationtripreq parameter is
        // on and a model exists; otherwise longSet stays empty.
        if (model != null && SystemParamterUtil.getBoolParamResult(ErCommonUtils.getPk(model.getValue("company")), "travelersrelationtripreq")) {
            // 配置：控制只能选择“关联的出差申请单”中填报的出行人
            if (model.getProperty("writeoffapply") != null && !model.getEntryEntity("writeoffapply").isEmpty()) {
                // 此处有多个分录时，取并集，传入Set
                DynamicObjectCollection writeoffapply = model.getEntryEntity("writeoffapply");
                for (DynamicObject item : writeoffapply) {
                    DynamicObjectCollection applytravelers = item.getDynamicObjectCollection("applytravelers");
                    if (applytravelers == null) {
                        continue;
                    }
                    for (DynamicObject apply : applytravelers) {
                        longSet.add(ErCommonUtils.getPk(apply.getDynamicObject("fbasedataid")));
                    }
                }
            }
            // Rows with no basedata value add a null pk, which is removed so only real ids reach
            // the picker.
            longSet.remove(null);
        }

        FormShowParameter userFormShowParameter =
            buildFormShowParameter(isMulti, true, false, initOrgId, selected, applierId, orgList, longSet, closeCallBack);
        return userFormShowParameter;
    }

    /** 人员选择浮层，传入申请公司，为空时按全部范围选择 */
    public static FormShowParameter buildOrgUserFormShowParameter(Long applierCompanyId, boolean isMulti, List<Long> users, Long orgId,
                                                                  CloseCallBack closeCallBack) {
        // A null company means ALL, so the picker starts from the root org.
        ApplierSelectRangeEnum selectRange =
            applierCompanyId == null ? ApplierSelectRangeEnum.ALL : SystemParamterUtil.getApplierSlectRangeType(applierCompanyId);
        Long initOrgId = 0L;
        boolean onlyConsigner = false;
        List<Long> orgList = new ArrayList<>(0);
        switch (selectRange) {
            case COMPANY_PLUS: // 申请人范围＝申请人所在公司及其下级
                initOrgId = applierCompanyId;
                List<Long> subOrgIds = OrgUnitServiceHelper.getAllSubordinateOrgs(1L, Collections.singletonList(applierCompanyId), true);
                orgList = subOrgIds;
                break;
            case DEPARTMENT_PLUS: // 申请人范围＝申请人所在组织
                initOrgId = orgId;
                orgList.add(orgId);
                break;
            case CONSIGNER_PLUS: // 仅委托人
                // The consigner case leaves initOrgId at 0 and orgList empty, and only raises
                // onlyConsigner.
                onlyConsigner = true;
                break;
            default: // 申请人范围＝全部
                Map<Long, Long> map = OrgUnitServiceHelper.getRootOrgId(Collections.singletonList(1L));
                initOrgId = map.values().stream().findFirst().get();
                break;
        }

        // userIds is null here, so no traveler list limits the applier choice.
        FormShowParameter userFormShowParameter = buildFormShowParameter(isMulti, false, onlyConsigner, initOrgId, users, orgId, orgList, null, closeCallBack);
        return userFormShowParameter;
    }

    private static FormShowParameter buildFormShowParameter(boolean isMulti, boolean userOnly, boolean onlyConsigner, Long initOrgId, List<Long> seleected, Long orgIdSelected,
                                                            List<Long> orgList, Set<Object> userIds, CloseCallBack closeCallBack) {

        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("er_applier_choose");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);

        Map<String, Object> customParams = formShowParameter.getCustomParams();
        customParams.put("isMulti", isMulti);
        // A null or 0 initOrgId becomes "", as in the consigner case; any other id is sent as
        // text, e.g. 1001 becomes "1001".
        customParams.put("initOrgId", initOrgId == null || initOrgId == 0L ? "" : String.valueOf(initOrgId));
        customParams.put("selected", seleected);
        customParams.put("UserEditCustomFilter", null);
        customParams.put("orgList", orgList);
        customParams.put("userOnly", userOnly);
        customParams.put("onlyConsigner", onlyConsigner);
        customParams.put("org", orgIdSelected);
        customParams.put("userIds", userIds);
        formShowParameter.setCloseCallBack(closeCallBack);

        return formShowParameter;
    }
}
