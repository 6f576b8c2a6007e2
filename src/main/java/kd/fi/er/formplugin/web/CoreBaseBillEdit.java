/*
 * Form plugin of the reimbursement, trip reimbursement and trip request bills. A new bill gets the
 * current user's defaults (IUserInfoService); a bound bill that keeps the applier's position shows
 * the applier's labels; the applier's picker is restricted and the picked applier is applied to the
 * bill. A bill opened from the quick reimbursement (its setting's plugin path names this class) gets
 * the head values of its parameters and imports the invoices of selectedInvoiceInfoBo once: a daily
 * bill through the daily import steps (the mobile ones on a mobile form), a trip reimbursement into
 * its current trip, or, having no trips yet, into the trips built from the invoices. The
 * provider's IAfterProcessExtService follows the import.
 */
package kd.fi.er.formplugin.web;

import com.alibaba.fastjson.JSON;

import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.IMobileView;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.fi.er.business.bizinterface.common.user.IUserInfoService;
import kd.fi.er.business.invoicecloud.transf.bo.SelectedInvoiceInfoBO;
import kd.fi.er.business.invoicecloud.util.InvoicePackageUtil;
import kd.fi.er.business.invoicecloud.v2.InvoiceContext;
import kd.fi.er.business.invoicecloud.v2.service.IInvoiceService;
import kd.fi.er.business.invoicecloud.v2.service.impl.BuildTripAndMatchingInvoiceService;
import kd.fi.er.business.invoicecloud.v2.service.impl.DailyReimburseBeforeImportInvoiceServiceImpl;
import kd.fi.er.business.invoicecloud.v2.service.impl.InvoiceVo2BoService.CopyInvoiceVOToInvoiceEntryBOServiceImpl;
import kd.fi.er.business.invoicecloud.v2.service.impl.OffsetAmountInvoiceServiceImpl;
import kd.fi.er.business.invoicecloud.v2.service.impl.createEntryService.CreateExpenseItemEntryForMobServiceImpl;
import kd.fi.er.business.invoicecloud.v2.service.impl.createEntryService.CreateExpenseItemEntryServiceImpl;
import kd.fi.er.business.invoicecloud.v2.service.impl.createInvoiceService.CreateInvoiceEntryServiceImpl;
import kd.fi.er.business.invoicecloud.v2.service.impl.mappingItemService.MappingItemWithOrgInvoiceServiceImp;
import kd.fi.er.business.invoicecloud.v2.service.impl.mergeInvoiceService.MergeInvoiceServiceImpl;
import kd.fi.er.business.invoicecloud.v2.service.impl.preHandleInvoiceService.PreHandleInvoiceServiceImpl;
import kd.fi.er.business.invoicecloud.v2.service.impl.removeInvoiceService.NewRemoveDuplicateInvoiceServiceImpl;
import kd.fi.er.business.travelmatch.model.AITravelRecord;
import kd.fi.er.business.travelmatch.model.TravelRecord;
import kd.fi.er.business.utils.ErAIUtils;
import kd.fi.er.business.utils.ErEntityTypeUtils;
import kd.fi.er.common.exception.invoice.AITripConfirmException;
import kd.fi.er.common.model.invoice.InvoiceVO;
import kd.fi.er.formplugin.invoicecloud.v2.ImportInvoiceForTripReimPCPlugin;

public class CoreBaseBillEdit extends AbstractFormPlugin implements IUserInfoService {

    @Override
    public void registerListener(EventObject e) {
        beforeShowApplier(getView(), this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        setUserInfo(getView(), RequestContext.get().getCurrUserId());
        if (InvoicePackageUtil.needDoImportInvoice(this) || InvoicePackageUtil.checkPackageSign(this)) {
            InvoicePackageUtil.initPackageFormData(this);
        }
        importPackageInvoices();
    }

    @Override
    public void afterBindData(EventObject e) {
        if (getModel().getProperty("applierpositionstr") != null) { // a bill that keeps the applier's position
            setUserLabel(getView());
        }
        importPackageInvoices();
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        if ("er_changeapplier".equals(e.getActionId())) {
            chooseApplierCloseCallBack(getView(), this, e);
        }
    }

    /** The picked invoices, once: the package sign is cleared after the import. */
    private void importPackageInvoices() {
        if (!InvoicePackageUtil.checkPackageSign(this)) {
            return;
        }
        InvoicePackageUtil.clearPackageSign(this);
        SelectedInvoiceInfoBO selected = JSON.parseObject((String) getView().getFormShowParameter()
                .getCustomParam("selectedInvoiceInfoBo"), SelectedInvoiceInfoBO.class);
        List<InvoiceVO> invoiceVOs = selected == null ? null : selected.getInvoiceVOs();
        if (invoiceVOs == null || invoiceVOs.isEmpty()) {
            return;
        }
        String entityId = getView().getEntityId();
        if (ErEntityTypeUtils.isDailyReimburseBill(entityId)) {
            importDailyInvoices(getView(), invoiceVOs);
        } else if (ErEntityTypeUtils.isTripReimburseBill(entityId)
                || ErEntityTypeUtils.isCardGridTripReimburseBill(entityId)) {
            importTripInvoices(invoiceVOs);
        }
    }

    /** The daily import steps, also run by the billing-pool pick (ReimburseBillEdit) on the picked invoices. */
    static void importDailyInvoices(IFormView view, List<InvoiceVO> invoiceVOs) {
        IDataModel model = view.getModel();
        InvoiceContext context = new InvoiceContext(view, null, invoiceVOs, null);
        process(new NewRemoveDuplicateInvoiceServiceImpl(context),
                new PreHandleInvoiceServiceImpl(context),
                new CopyInvoiceVOToInvoiceEntryBOServiceImpl(context),
                new OffsetAmountInvoiceServiceImpl(context),
                new DailyReimburseBeforeImportInvoiceServiceImpl(context, model),
                new MappingItemWithOrgInvoiceServiceImp(context,
                        MappingItemWithOrgInvoiceServiceImp.BillType.ExpenseItem, model.getDataEntity()),
                new MergeInvoiceServiceImpl(context, "expenseentryentity", model),
                view instanceof IMobileView ? new CreateExpenseItemEntryForMobServiceImpl(context, model, model)
                        : new CreateExpenseItemEntryServiceImpl(context, model),
                new CreateInvoiceEntryServiceImpl(context, model));
        ImportInvoiceForTripReimPCPlugin.afterProcess(context);
    }

    /**
     * A bill with trips takes the invoices into its current trip; one without gets a trip row per trip built from
     * the invoices, each taking its own invoices. When no trip can be built the view shows why and nothing is
     * imported.
     */
    private void importTripInvoices(List<InvoiceVO> invoiceVOs) {
        IDataModel model = getModel();
        ImportInvoiceForTripReimPCPlugin tripImport = new ImportInvoiceForTripReimPCPlugin();
        tripImport.setView(getView());
        if (model.getEntryRowCount("tripentry") > 0) {
            tripImport.processInvoiceVO(invoiceVOs);
            return;
        }
        InvoiceContext context = new InvoiceContext(getView(), null, invoiceVOs, null);
        try {
            process(new PreHandleInvoiceServiceImpl(context), new CopyInvoiceVOToInvoiceEntryBOServiceImpl(context),
                    new BuildTripAndMatchingInvoiceService(context));
        } catch (AITripConfirmException ex) {
            return;
        }
        for (TravelRecord trip : ((AITravelRecord) context.getAiTravelRecord()).getAllTravelRecords()) {
            int row = model.createNewEntryRow("tripentry");
            model.setValue("startdate", trip.getStartDate(), row);
            model.setValue("enddate", trip.getEndDate(), row);
            model.setValue("from", ErAIUtils.getCity(trip.getFromCity()), row);
            model.setValue("to", ErAIUtils.getCity(trip.getToCity()), row);
            model.setEntryCurrentRowIndex("tripentry", row);
            tripImport.processInvoiceVO(invoiceVOs.stream()
                    .filter(vo -> trip.getInvoiceSerialNos().contains(vo.getSerialNo())).collect(Collectors.toList()));
        }
    }

    private static void process(IInvoiceService... services) {
        Arrays.stream(services).forEach(IInvoiceService::process);
    }
}
