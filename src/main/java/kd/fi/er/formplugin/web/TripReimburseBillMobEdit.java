/*
 * Form plugin of the mobile trip reimbursement bills: the trip reimbursement form logic of TripReimburseBillEdit
 * plus the mobile pages (ITripReimburseInterMobService). A new bill gets the business item of its show parameter;
 * bound data shows the first page, its steps and the folded empty entries; "pre" and "next" go one page back or on.
 */
package kd.fi.er.formplugin.web;

import java.util.EventObject;

import kd.bos.form.control.Control;
import kd.fi.er.business.bizinterface.unique.tripreimbursebilln.ITripReimburseInterMobService;

public class TripReimburseBillMobEdit extends TripReimburseBillEdit implements ITripReimburseInterMobService {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners("pre", "next");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        setBizitem(getView());
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        setPageVisible(getView(), 0);
        setTopStep(getView(), 0);
        collapseEntryFlex(getView());
    }

    @Override
    public void click(EventObject e) {
        super.click(e);
        String key = ((Control) e.getSource()).getKey();
        if ("pre".equals(key) || "next".equals(key)) {
            String current = getPageCache().get("currentStep");
            int page = (current == null ? 0 : Integer.parseInt(current)) + ("next".equals(key) ? 1 : -1);
            setPageVisible(getView(), page);
            setTopStep(getView(), page);
        }
    }
}
