/*
 * Defaults of a new expense bill and the org look-ups behind them. A user's department is the
 * "dpt" of one of the rows of the user's bos_user "entryentity" (the main job is the row that is
 * not "ispartjob"). A department's company is the nearest company above it (the platform's org
 * service); its accounting org (the cost company) is the nearest org, itself included, whose
 * bos_org record has "fisaccounting"; its default pay company the nearest one with "fisbankroll".
 * Which users may be chosen as applier follows the company parameter "applierselectrange".
 */
package kd.fi.er.business.servicehelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.fi.er.business.bean.CostDeptF7ChangePram;
import kd.fi.er.business.utils.EntrustReimburseUtils;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.SystemParamterUtil;
import kd.fi.er.common.sysparam.ApplierSelectRangeEnum;

public class CoreBaseBillServiceHelper {

    private static final String ADMIN_VIEW = "01";

    /** The head defaults of a new bill for the user, in the user's main department. */
    public static Map<String, Object> createNewData(Long userId) {
        return createNewData(userId, null);
    }

    /**
     * The head defaults of a new bill for the user in the department (the main one when the user
     * has no row in it): applier, org and costdept (the department), company, costcompany,
     * currency (the company's base currency), tel and applierpositionstr. Empty for an unknown
     * user; values that cannot be found are left out.
     */
    public static Map<String, Object> createNewData(Long userId, Long deptId) {
        Map<String, Object> data = new HashMap<>(16);
        DynamicObject user = userId == null ? null : BusinessDataServiceHelper.loadSingle(userId, "bos_user");
        if (user == null) {
            return data;
        }
        data.put("applier", userId);
        putIfPresent(data, "tel", user.getString("phone"));
        DynamicObject job = CommonServiceHelper.jobRow(user, deptId);
        if (job == null) {
            return data;
        }
        DynamicObject dept = job.getDynamicObject("dpt");
        putIfPresent(data, "applierpositionstr", positionName(job));
        if (dept == null) {
            return data;
        }
        Long realDeptId = ErCommonUtils.getPk(dept);
        data.put("org", dept);
        data.put("costdept", dept);
        Long companyId = initCompanyByDept(realDeptId);
        putIfPresent(data, "company", companyId);
        putIfPresent(data, "costcompany", getAccountOrgId(realDeptId));
        putIfPresent(data, "currency", BaseCurrencyServiceHelper.getBaseCurrencyId(companyId));
        return data;
    }

    /**
     * Lets the page that opened the bill override defaults: a custom parameter of the form with
     * the same key as a default replaces it.
     */
    public static void extService(IFormView view, Map<String, Object> billMap) {
        if (view == null || billMap == null || view.getFormShowParameter() == null) {
            return;
        }
        Map<String, Object> custom = view.getFormShowParameter().getCustomParams();
        if (custom == null) {
            return;
        }
        for (String key : new ArrayList<>(billMap.keySet())) {
            Object value = custom.get(key);
            if (value != null && !"".equals(value)) {
                billMap.put(key, value);
            }
        }
    }

    /** Writes the values into the bill's head fields of the same key (keys the bill lacks are skipped). */
    public static void initObjByMap(IDataModel model, Map<String, Object> billMap) {
        if (model == null || billMap == null) {
            return;
        }
        for (Map.Entry<String, Object> e : billMap.entrySet()) {
            if (model.getProperty(e.getKey()) != null) {
                model.setValue(e.getKey(), e.getValue());
            }
        }
    }

    /** The company of the department; null when it belongs to none. */
    public static Long initCompanyByDept(Long deptId) {
        if (deptId == null || deptId == 0L) {
            return null;
        }
        return ErCommonUtils.getPk(OrgUnitServiceHelper.getCompanyfromOrg(deptId).get("id"));
    }

    /** The accounting org of the department, or its company when no org above it keeps accounts. */
    public static Long getAccountOrgId(Long deptId) {
        return getAccountOrgId(deptId, false);
    }

    /**
     * The accounting org of the department. With strict, null when no org above it (itself
     * included) keeps accounts; otherwise the department's company then stands in.
     */
    public static Long getAccountOrgId(Long deptId, boolean strict) {
        if (deptId == null || deptId == 0L) {
            return null;
        }
        DynamicObject org = nearestFlagged(deptId, "fisaccounting");
        if (org != null) {
            return ErCommonUtils.getPk(org);
        }
        return strict ? null : initCompanyByDept(deptId);
    }

    /**
     * The cost company for a changed cost department: the department's accounting org; when it
     * has none, the current cost company, else the bill's company.
     */
    public static Long getAccountOrgId(CostDeptF7ChangePram param) {
        Long costCompanyId = getAccountOrgId(ErCommonUtils.getPk(param.getCostDept()), true);
        if (costCompanyId == null) {
            costCompanyId = ErCommonUtils.getPk(param.getCostCompany());
        }
        return costCompanyId != null ? costCompanyId : ErCommonUtils.getPk(param.getCompany());
    }

    /** The default pay company of the cost company: the nearest funds org (fisbankroll), itself included. */
    public static DynamicObject getDefaultPayCompany(DynamicObject costCompany) {
        Long costCompanyId = ErCommonUtils.getPk(costCompany);
        return costCompanyId == null ? null : nearestFlagged(costCompanyId, "fisbankroll");
    }

    /**
     * The users that may be chosen as applier of the bill type for the department, or null when
     * everyone may (range "0"): "1" the users of the department's company and the orgs below it,
     * "2" the users of the department, "3" the current user and those who entrusted the bill type
     * to them.
     */
    public static Set<Long> getSelectableApplierIds(Long deptId, String formId) {
        Long companyId = initCompanyByDept(deptId);
        ApplierSelectRangeEnum range = companyId == null ? ApplierSelectRangeEnum.ALL
                : SystemParamterUtil.getApplierSlectRangeType(companyId);
        switch (range) {
            case COMPANY_PLUS:
                List<Long> orgs = new ArrayList<>();
                orgs.add(companyId);
                orgs.addAll(OrgUnitServiceHelper.getAllSubordinateOrgs(ADMIN_VIEW, orgs, false));
                return usersOfOrgs(orgs);
            case DEPARTMENT_PLUS:
                List<Long> dept = new ArrayList<>(1);
                dept.add(deptId);
                return usersOfOrgs(dept);
            case CONSIGNER_PLUS:
                return EntrustReimburseUtils.addConsignor(RequestContext.get().getCurrUserId(), formId);
            default:
                return null;
        }
    }

    /**
     * A bos_user filter for the applier picker: the users of getSelectableApplierIds as an
     * "id in" part, or every user when the range is open.
     */
    public static QFilter getApplierSelectFilterByCurOrgId(Long deptId, String billType) {
        QFilter filter = new QFilter("id", "!=", 0L);
        Set<Long> ids = getSelectableApplierIds(deptId, billType);
        if (ids != null) {
            filter.and(new QFilter("id", "in", ids));
        }
        return filter;
    }

    private static Set<Long> usersOfOrgs(List<Long> orgIds) {
        Set<Long> ids = new HashSet<>();
        DynamicObject[] users = BusinessDataServiceHelper.load("bos_user", "id,entryentity.dpt",
                new QFilter[] {new QFilter("entryentity.dpt", "in", orgIds)});
        for (DynamicObject user : users) {
            ids.add(ErCommonUtils.getPk(user));
        }
        return ids;
    }

    /** The org or its nearest superior whose bos_org record has the flag set; null for none. */
    private static DynamicObject nearestFlagged(Long orgId, String flag) {
        List<Long> chain = new ArrayList<>();
        chain.add(orgId);
        chain.addAll(OrgUnitServiceHelper.getAllSuperiorOrgs(ADMIN_VIEW, orgId));
        for (Long id : chain) {
            DynamicObject org = BusinessDataServiceHelper.loadSingleFromCache(id, "bos_org");
            if (org != null && org.containsProperty(flag) && org.getBoolean(flag)) {
                return org;
            }
        }
        return null;
    }

    private static String positionName(DynamicObject job) {
        return job.containsProperty("position") ? job.getString("position") : null;
    }

    private static void putIfPresent(Map<String, Object> data, String key, Object value) {
        if (value != null && !"".equals(value)) {
            data.put(key, value);
        }
    }
}
