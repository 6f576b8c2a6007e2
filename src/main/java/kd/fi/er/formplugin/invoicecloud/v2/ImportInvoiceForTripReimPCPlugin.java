/*
 * Imports picked invoices into the trip reimbursement bill of the plugin's view (PC): the import
 * steps run in order on one InvoiceContext of the view. Invoices already on the bill are dropped,
 * the rest are pre-handled, copied to invoice BOs and offset; the bill is tidied (empty trips,
 * zero-amount details of the current trip); the lines are mapped to trip items and merged into
 * expense entries, which become detail rows (entryentity) of the current trip, and the invoices
 * become invoice rows; then the provider's IAfterProcessExtService, if it has one, gets the view
 * and the context. Nothing is saved; a failing step throws its message.
 */
package kd.fi.er.formplugin.invoicecloud.v2;

import java.util.Arrays;
import java.util.List;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.fi.er.business.invoicecloud.provider.service.IAfterProcessExtService;
import kd.fi.er.business.invoicecloud.provider.service.factory.InvoiceServiceFactory;
import kd.fi.er.business.invoicecloud.v2.InvoiceContext;
import kd.fi.er.business.invoicecloud.v2.service.IInvoiceService;
import kd.fi.er.business.invoicecloud.v2.service.impl.InvoiceVo2BoService.CopyInvoiceVOToInvoiceEntryBOServiceImpl;
import kd.fi.er.business.invoicecloud.v2.service.impl.OffsetAmountInvoiceServiceImpl;
import kd.fi.er.business.invoicecloud.v2.service.impl.beforeImportService.TripReimburseInterBeforeImportServiceImpl;
import kd.fi.er.business.invoicecloud.v2.service.impl.beforeImportService.TripRemoveSameItemServiceImpl;
import kd.fi.er.business.invoicecloud.v2.service.impl.createEntryService.CreateTripItemEntryServiceImpl;
import kd.fi.er.business.invoicecloud.v2.service.impl.createInvoiceService.CreateInvoiceEntryServiceImpl;
import kd.fi.er.business.invoicecloud.v2.service.impl.mappingItemService.MappingItemWithOrgInvoiceServiceImp;
import kd.fi.er.business.invoicecloud.v2.service.impl.mergeInvoiceService.MergeInvoiceServiceImpl;
import kd.fi.er.business.invoicecloud.v2.service.impl.preHandleInvoiceService.PreHandleInvoiceServiceImpl;
import kd.fi.er.business.invoicecloud.v2.service.impl.removeInvoiceService.NewRemoveDuplicateInvoiceServiceImpl;
import kd.fi.er.common.model.invoice.InvoiceVO;

public class ImportInvoiceForTripReimPCPlugin extends AbstractFormPlugin {

    public void processInvoiceVO(List<InvoiceVO> invoiceVOs) {
        IDataModel model = getModel();
        InvoiceContext context = new InvoiceContext(getView(), null, invoiceVOs, null);
        List<IInvoiceService> services = Arrays.asList(
                new NewRemoveDuplicateInvoiceServiceImpl(context),
                new PreHandleInvoiceServiceImpl(context),
                new CopyInvoiceVOToInvoiceEntryBOServiceImpl(context),
                new OffsetAmountInvoiceServiceImpl(context),
                new TripReimburseInterBeforeImportServiceImpl(context),
                new TripRemoveSameItemServiceImpl(context),
                new MappingItemWithOrgInvoiceServiceImp(context, MappingItemWithOrgInvoiceServiceImp.BillType.TripItem, model.getDataEntity()),
                new MergeInvoiceServiceImpl(context, "entryentity", model),
                new CreateTripItemEntryServiceImpl(context, model),
                new CreateInvoiceEntryServiceImpl(context, model));
        for (IInvoiceService service : services) {
            service.process();
        }
        afterProcess(context);
    }

    /** The provider's hook after an import process, when it names one. */
    public static void afterProcess(InvoiceContext context) {
        IAfterProcessExtService afterProcess = InvoiceServiceFactory.getSingletonService(IAfterProcessExtService.class);
        if (afterProcess != null) {
            afterProcess.afterProcess(context.getView(), context);
        }
    }
}
