/*
 * Base of the reimbursement bills' form plugins (daily and trip reimbursement): the cost-organisation,
 * billing-pool and reimbursement form logic that both bills mix in, run from the form's events.
 */
package kd.fi.er.formplugin.web;

import java.util.EventObject;
import java.util.List;

import com.alibaba.fastjson.JSONArray;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.er.business.bizinterface.common.billingpool.IBillingPoolService;
import kd.fi.er.business.bizinterface.common.costorgusemode.ICostOrgService;
import kd.fi.er.business.bizinterface.common.reimburse.IReimburseService;
import kd.fi.er.business.bizinterface.dto.CheckResult;
import kd.fi.er.business.invoicecloud.util.BillingPoolUtils;
import kd.fi.er.business.utils.EntrySplitUtil;
import kd.fi.er.business.utils.ErEntityTypeUtils;
import kd.fi.er.common.model.invoice.InvoiceVO;

import org.apache.commons.lang3.StringUtils;

public abstract class ReimburseBillEdit extends AbstractFormPlugin
        implements ICostOrgService, IBillingPoolService, IReimburseService {

    /** The button that opens the billing-pool picker; the picker's close callback has the same action id. */
    private static final String BTN_BILLINGPOOL = "importbilling";
    /** The label of the applier's loans not yet repaid (inside flex_norepay). */
    private static final String LAB_NOREPAY = "norepayamount";

    @Override
    public void registerListener(EventObject e) {
        addClickListeners(BTN_BILLINGPOOL);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        IFormView view = getView();
        setDiscription(view);
        setLoanCheckType(view);
        initCostCenter(view);
        setFundingOrg(view, true);
    }

    @Override
    public void afterBindData(EventObject e) {
        IFormView view = getView();
        setOrgMultiSelect(view);
        setOrgMustInput(view);
        setUnpaidAmount(view, LAB_NOREPAY);
        setBillingPoolBtnVisble(view);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        ChangeData change = e.getChangeSet()[0];
        switch (e.getProperty().getName()) {
            case "company":
                setExpenseAssumeShowTypes(getModel());
                break;
            case "entrycostdept":
                entryCostDeptChange(getModel(), (DynamicObject) change.getNewValue(), change.getRowIndex());
                setEntryCostCompany(getView(), (DynamicObject) change.getNewValue(), change.getRowIndex());
                break;
            case "entrycostcompany":
                entryCostCompany(getModel(), (DynamicObject) change.getNewValue(), change.getRowIndex());
                break;
            default:
                break;
        }
    }

    @Override
    public void click(EventObject e) {
        if (BTN_BILLINGPOOL.equals(((Control) e.getSource()).getKey())) {
            showSelectBillingPool(getView(), this);
        }
    }

    /**
     * The picked billing-pool records come in as invoices through the daily import (expense and invoice rows, each
     * invoice row linked to its record), then the split, as for the daily bill the pool makes (the split knows the daily
     * bill's rows only).
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        if (BTN_BILLINGPOOL.equals(e.getActionId()) && e.getReturnData() instanceof ListSelectedRowCollection
                && ErEntityTypeUtils.isDailyReimburseBill(getView().getEntityId())) {
            Object[] ids = ((ListSelectedRowCollection) e.getReturnData()).stream().map(ListSelectedRow::getPrimaryKeyValue).toArray();
            DynamicObject[] pools = BusinessDataServiceHelper.load(ids, EntityMetadataCache.getDataEntityType("er_billingpool"));
            JSONArray invoices = BillingPoolUtils.billingPoolConvertToJson(pools).getJSONArray("invoiceData");
            List<InvoiceVO> invoiceVOs = invoices.toJavaList(InvoiceVO.class);
            CoreBaseBillEdit.importDailyInvoices(getView(), invoiceVOs);
            BillingPoolUtils.setInvoiceEntryBillingPoolIds(getModel(), pools);
            EntrySplitUtil.dispatchSpecialBillSplit(getView(), invoiceVOs);
        }
    }

    /** A submit is cancelled with the message of the first check that fails. */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        if (!"submit".equals(((FormOperate) e.getSource()).getOperateKey())) {
            return;
        }
        CheckResult orgCheck = checkOrgOnsubmit(getModel().getDataEntity());
        String entryName = ErEntityTypeUtils.isDailyReimburseBill(getView().getEntityId()) ? "expenseentryentity" : "tripentry";
        String msg = orgCheck.isFail() ? orgCheck.getMsg() : checkCostOrgBeforeSubmit(getView(), entryName).toString();
        if (StringUtils.isNotEmpty(msg)) {
            e.setCancel(true);
            getView().showTipNotification(msg);
        }
    }
}
