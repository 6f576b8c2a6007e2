/*
 * Cost centers of expense bills. A company whose cost-org use mode is not "0" books costs on cost
 * centers; each cost center (bos_costcenter) belongs to a cost department ("department") and is
 * accounted by a company ("accountorg"). The bill's cost center fields follow its cost
 * departments, as COSTDEPT_COSTCENTER_MAP names them per entry.
 */
package kd.fi.er.business.utils;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.ThreeTuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class ErCostCenterUtil {

    private static final String COSTCENTER_ENTITY = "bos_costcenter";

    /** Per entry ("head" for the bill head): cost department, cost company and cost center fields. */
    public static final Map<String, ThreeTuple<String, String, String>> COSTDEPT_COSTCENTER_MAP = new HashMap<>();

    static {
        COSTDEPT_COSTCENTER_MAP.put("head", new ThreeTuple<>("costdept", "costcompany", "std_costcenter"));
        COSTDEPT_COSTCENTER_MAP.put("expenseentryentity",
                new ThreeTuple<>("entrycostdept", "entrycostcompany", "std_entrycostcenter"));
        COSTDEPT_COSTCENTER_MAP.put("tripentry",
                new ThreeTuple<>("entrycostdept", "entrycostcompany", "std_entrycostcenter"));
        COSTDEPT_COSTCENTER_MAP.put("entryentity",
                new ThreeTuple<>("travelcostdept", "travelcostcompany", "travelcostcenter"));
    }

    private ErCostCenterUtil() {
    }

    /** Whether the bill's company books costs on cost centers. */
    public static boolean checkCompanyMode(IFormView view) {
        Long companyId = ErCommonUtils.getPk(view.getModel().getValue("company"));
        return companyId != null && !"0".equals(ErCommonUtils.getCostOrgUseMode(companyId));
    }

    /** The enabled cost center of the cost department, or null. */
    public static DynamicObject getCostCenterByCostDept(Long costDeptId) {
        if (costDeptId == null || costDeptId == 0L) {
            return null;
        }
        DynamicObject[] centers = BusinessDataServiceHelper.load(COSTCENTER_ENTITY, "id,number,name,department,accountorg,enable",
                new QFilter[]{new QFilter("department", "=", costDeptId)});
        for (DynamicObject center : centers) {
            Object enable = center.get("enable");
            if (enable == null || Boolean.TRUE.equals(enable) || "1".equals(String.valueOf(enable))
                    || "true".equals(String.valueOf(enable))) {
                return center;
            }
        }
        return null;
    }

    /** The company that accounts the cost center, or null. */
    public static DynamicObject getCostCompanyByCostCenter(DynamicObject costCenter) {
        if (costCenter == null) {
            return null;
        }
        DynamicObject company = costCenter.containsProperty("accountorg") ? costCenter.getDynamicObject("accountorg") : null;
        if (company == null) {
            DynamicObject loaded = BusinessDataServiceHelper.loadSingleFromCache(costCenter.getPkValue(), COSTCENTER_ENTITY, "accountorg");
            company = loaded == null ? null : loaded.getDynamicObject("accountorg");
        }
        return company;
    }

    /** Sets the head cost center from the head cost department; an existing value is kept unless forced. */
    public static void initHeadCostCenter(IFormView view, boolean force) {
        IDataModel model = view.getModel();
        ThreeTuple<String, String, String> head = COSTDEPT_COSTCENTER_MAP.get("head");
        if (!checkCompanyMode(view) || model.getProperty(head.item3) == null) {
            return;
        }
        if (!force && model.getValue(head.item3) != null) {
            return;
        }
        DynamicObject center = getCostCenterByCostDept(ErCommonUtils.getPk(model.getValue(head.item1)));
        model.setValue(head.item3, center);
    }

    /** Sets the row's cost center from the row's cost department (parentRow -1 for a top-level entry). */
    public static void initEntryCostCenter(IDataModel model, String entryName, int row, int parentRow) {
        ThreeTuple<String, String, String> mapping = COSTDEPT_COSTCENTER_MAP.get(entryName);
        if (mapping == null || model.getProperty(mapping.item3) == null) {
            return;
        }
        Object costDept = parentRow < 0 ? model.getValue(mapping.item1, row) : model.getValue(mapping.item1, row, parentRow);
        setValue(model, mapping.item3, getCostCenterByCostDept(ErCommonUtils.getPk(costDept)), row, parentRow);
    }

    /** Sets the row's cost center to the one of the given cost department. */
    public static void setCostCenterByCostDept(IFormView view, String entryName, DynamicObject costDept, int row, int parentRow) {
        IDataModel model = view.getModel();
        ThreeTuple<String, String, String> mapping = COSTDEPT_COSTCENTER_MAP.get(entryName);
        if (mapping == null || model.getProperty(mapping.item3) == null) {
            return;
        }
        setValue(model, mapping.item3, getCostCenterByCostDept(ErCommonUtils.getPk(costDept)), row, parentRow);
    }

    private static void setValue(IDataModel model, String field, Object value, int row, int parentRow) {
        if (parentRow < 0) {
            model.setValue(field, value, row);
        } else {
            model.setValue(field, value, row, parentRow);
        }
    }
}
