/*
 * Changes the applier of a bill open in a view.
 */
package kd.fi.er.business.servicehelper;

import java.util.Arrays;
import java.util.Map;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;

/**
 * Changes the applier of a bill open in a view.
 */
public class ChangeApplierServiceHelper {

    private ChangeApplierServiceHelper() {
    }

    /**
     * Applies the picked applier: returnData holds consignorId (user id), deptId, newtel,
     * newPositionStr and newCompanyId. The applier, tel and position change; the department and
     * company become the bill's department, cost department and company. source names who asked
     * (unused by the change itself, may be null).
     */
    public static void doChangeApplier(IFormView view, Map<String, Object> returnData, Object source) {
        IDataModel model = view.getModel();
        Long userId = Long.valueOf(String.valueOf(returnData.get("consignorId")));
        Long deptId = Long.valueOf(String.valueOf(returnData.get("deptId")));
        model.setValue("applier", userId);
        model.setValue("tel", returnData.get("newtel"));
        model.setValue("applierpositionstr", returnData.get("newPositionStr"));
        view.getPageCache().put("consignorId", String.valueOf(userId));
        if (deptId != 0L) {
            model.setValue("org", deptId);
            model.setValue("costdept", deptId);
        }
        Object companyId = returnData.get("newCompanyId");
        if (companyId != null) {
            model.setValue("company", companyId);
        }
        for (String field : Arrays.asList("applier", "tel", "applierpositionstr", "org", "costdept", "company")) {
            view.updateView(field);
        }
    }
}
