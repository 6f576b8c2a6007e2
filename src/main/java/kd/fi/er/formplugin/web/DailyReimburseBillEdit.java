/*
 * Form plugin of the daily reimbursement bill (PC and mobile): the reimbursement bills' form logic, and the roll-up
 * of the expense rows: a row's approved amount follows its amount, the head's approved amount is the rows' sum.
 */
package kd.fi.er.formplugin.web;

import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.fi.er.business.utils.AmountChangeUtil;

public class DailyReimburseBillEdit extends ReimburseBillEdit {

    private static final String EXPENSE_ENTRY = "expenseentryentity";

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        ChangeData change = e.getChangeSet()[0];
        String name = e.getProperty().getName();
        if ("expenseamount".equals(name)) {
            getModel().setValue("expeapproveamount", change.getNewValue(), change.getRowIndex());
        } else if ("expeapproveamount".equals(name)) {
            sumApproveAmount();
        }
    }

    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        super.afterDeleteRow(e);
        if (EXPENSE_ENTRY.equals(e.getEntryProp().getName())) {
            sumApproveAmount();
        }
    }

    private void sumApproveAmount() {
        getModel().setValue("approveamount", AmountChangeUtil.sumAmountBy(getModel().getEntryEntity(EXPENSE_ENTRY), "expeapproveamount"));
    }
}
