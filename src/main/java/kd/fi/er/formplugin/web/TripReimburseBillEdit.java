/*
 * Form plugin of the trip reimbursement bills (PC, grid and card grid): the trip reimbursement and trip
 * standard form logic (INewTripReimburseBillService, INewTripReimburseBillStdandService) run from the form's
 * events. A changed amount, tax, item, rate or loan clearing runs its handler and the roll-up of the detail
 * row into its trip card and the summary (from the row as the handler left it); a new bill gets its
 * first trip and defaults, an added detail row its card's; a deleted detail row or card leaves its card's totals
 * and the summary recomputed; a card's travellers and dates go to its rows;
 * bound data gets the cards' titles with their summaries, mileage balances, date and item ranges and visibility.
 */
package kd.fi.er.formplugin.web;

import java.math.BigDecimal;
import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.fi.er.business.bizinterface.unique.tripreimbursebilln.INewTripReimburseBillService;
import kd.fi.er.business.bizinterface.unique.tripreimbursebilln.INewTripReimburseBillStdandService;

public class TripReimburseBillEdit extends ReimburseBillEdit
        implements INewTripReimburseBillService, INewTripReimburseBillStdandService {

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        IDataModel model = getModel();
        createTripEntry(getView());
        setIscurrency(model);
        handleExpenseFieldDefaultValue(model);
        setStdControlSystemParam(model);
    }

    /**
     * An opened or pushed bill gets the defaults its cards and rows lack (a pushed row's amount is set again, as a
     * copied row's is, so that its amount chain runs), then its titles with summaries, mileage balances, ranges and
     * visibility.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        IFormView view = getView();
        IDataModel model = getModel();
        if (model.getDataEntity().getDataEntityState().isPushChanged()) {
            DynamicObjectCollection trips = model.getEntryEntity("tripentry");
            for (int i = 0; i < trips.size(); i++) {
                DynamicObjectCollection rows = trips.get(i).getDynamicObjectCollection("entryentity");
                for (int j = 0; j < rows.size(); j++) {
                    BigDecimal amount = rows.get(j).getBigDecimal("orientryamount");
                    model.setValue("orientryamount", BigDecimal.ZERO, j, i);
                    model.setValue("orientryamount", amount, j, i);
                }
            }
        }
        handleExpenseFieldDefaultValue(model);
        setFlexAbstract(view);
        setSummaryAmountTitle(view);
        setTripDateRangeMax(view);
        setTripDateRangeMin(view, model.getEntryCurrentRowIndex("tripentry"));
        setExpenseItemRange(view);
        setTripTypeRange(view);
        setDeleteentryOperationVisible(view);
        calculateBalaceDistance(view);
        showBalaceDistance(view);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        IFormView view = getView();
        IDataModel model = getModel();
        String name = e.getProperty().getName();
        ChangeData change = e.getChangeSet()[0];
        int row = change.getRowIndex();
        int parent = change.getParentRowIndex();
        switch (name) {
            case "orientryamount":
                orientryamountChange(view, change);
                updateAmounts(row, parent);
                break;
            case "orientryappamount":
                orientryAppAmountChange(view, name, change);
                updateTripEntryAmount(model, parent); // the row's local amounts as the handler left them (a refused amount: unchanged)
                calEntryAppAmountStd(model, row, parent);
                break;
            case "exchangerate":
                updateAmounts(row, parent);
                break;
            case "taxamount":
                taxamountChange(view, name, change);
                updateTripEntryAmount(model, parent);
                break;
            case "expenseitem":
                expenseitemChange(view, change);
                setStdentryCurrency(model, row, parent);
                updateTripEntryAmount(model, parent);
                calculateEntryBalaceDistance(view, row, parent);
                break;
            case "deductibletax":
                deductibletaxChange(view, change);
                updateTripEntryAmount(model, parent);
                break;
            case "offset":
                offSetChange(view, name, change);
                updateTripEntryAmount(model, parent);
                break;
            case "travelcostdept":
            case "travelexpenseitem":
                setQuotaDeptId(model, parent, row);
                break;
            case "loanclearamount":
            case "loanclearoriamount":
                loanClearAamountChange(view, name, (BigDecimal) change.getOldValue(), (BigDecimal) change.getNewValue(), row);
                break;
            case "company":
                checkTripTypeByCompany(view);
                refreshAllTripEntryTripArea(view, change.getNewValue());
                seTripControlParamter(view);
                break;
            case "to":
                tripToChange(view, (DynamicObject) change.getNewValue(), row);
                setStdentryCurrency(model, -1, row);
                setFlexAbstract(view, row);
                break;
            case "from":
            case "tripamount":
                setFlexAbstract(view, row);
                break;
            case "travelers":
                DynamicObjectCollection travelers = model.getEntryRowEntity("tripentry", row).getDynamicObjectCollection("travelers");
                updateDetailPropertyByTripEntry(model, "trip2travelers", travelers, row);
                updateDetailPropertyByTripEntry(model, "trip2travelerscount", travelers.size(), row);
                setFlexAbstract(view, row);
                break;
            case "startdate":
            case "enddate":
                tripDateChange(view, row);
                updateDetailPropertyByTripEntry(model, "trip2" + name, change.getNewValue(), row);
                int details = "enddate".equals(name) ? model.getEntryRowEntity("tripentry", row).getDynamicObjectCollection("entryentity").size() : 0;
                for (int j = 0; j < details; j++) {
                    calculateEntryBalaceDistance(view, j, row);
                }
                setFlexAbstract(view, row);
                break;
            case "stdentrycurrency":
                calStdexchangerate(model, change.getOldValue(), change.getNewValue(), row, parent);
                calOriStdexchangerate(model, row, parent);
                calEntryAppAmountStd(model, row, parent);
                calCurControlAmt(model, row, parent);
                break;
            default:
                break;
        }
        sumAmountInfoWhenValChange(view, name);
    }

    /** A detail row's local amounts, then the totals of its trip card. */
    private void updateAmounts(int row, int tripIndex) {
        calcuReimburseAmount(getView(), row, tripIndex);
        calcuTripAmount(getView(), row, tripIndex);
        updateTripEntryAmount(getModel(), tripIndex);
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent e) {
        super.hyperLinkClick(e);
        linkClick(getView(), e);
    }

    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        super.afterDeleteRow(e);
        String entry = e.getEntryProp().getName();
        if ("tripentry".equals(entry)) {
            setHeadCost(getView(), e);
        } else if ("entryentity".equals(entry)) {
            updateTripEntryAmount(getModel(), getModel().getEntryCurrentRowIndex("tripentry"));
        }
        if ("tripentry".equals(entry) || "entryentity".equals(entry)) {
            sumAmountInfo(getView());
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);
        copyTripBefore(getView(), e);
    }

    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        super.afterAddRow(e);
        boolean copy = Boolean.parseBoolean(getPageCache().get("istripentrycopy"));
        copyTripAfter(getView(), e);
        if (!copy && "entryentity".equals(e.getEntryProp().getName())) {
            for (RowDataEntity added : e.getRowDataEntities()) {
                setExpenseEntryDefaultValue(getModel(), added.getRowIndex(), getModel().getEntryCurrentRowIndex("tripentry"));
            }
        }
    }
}
