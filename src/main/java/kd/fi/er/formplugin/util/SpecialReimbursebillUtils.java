/*
 * Helpers of the special reimbursement bill (a daily reimbursement whose specialbill is "B").
 */
package kd.fi.er.formplugin.util;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;

/**
 * Helpers of the special reimbursement bill (a daily reimbursement whose specialbill is "B").
 */
public class SpecialReimbursebillUtils {

    private SpecialReimbursebillUtils() {
    }

    /** After the expense item of a row changed: the bill's description becomes "item-special bill". */
    public static void setDescriptionAfterChangeRow(String expenseItemName, IDataModel model) {
        String special = ResManager.loadKDString("特殊报销单", "SpecialReimbursebillUtils_0", "fi-er-formplugin");
        model.setValue("description", expenseItemName + "-" + special);
    }
}
