/*
 * Builds the invoice-import pipeline for a public reimbursement that has no expense items. The
 * constructor wires pre-handling, VO-to-BO copying, per-currency original and local amount
 * difference tallying, pre-import handling and invoice entry creation, all on one shared context.
 * It adds them to the inherited services list in that order. process clears the page's invoice
 * grids before handing over to the inherited process.
 */
package kd.fi.er.business.invoicecloud.v2.service.impl.component;

import java.util.Arrays;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.fi.er.business.invoicecloud.v2.InvoiceContext;
import kd.fi.er.business.invoicecloud.v2.service.IInvoiceService;
import kd.fi.er.business.invoicecloud.v2.service.impl.InvoiceVo2BoService.CopyInvoiceVOToInvoiceEntryBOServiceImpl;
import kd.fi.er.business.invoicecloud.v2.service.impl.OffsetAmountInvoiceServiceImpl;
import kd.fi.er.business.invoicecloud.v2.service.impl.beforeCreateInvoice.BeforeCreateInvoiceService;
import kd.fi.er.business.invoicecloud.v2.service.impl.beforeCreateInvoice.PubReimburseBeforeImportInvoiceServiceImpl;
import kd.fi.er.business.invoicecloud.v2.service.impl.createInvoiceService.CreateInvoiceEntryServiceImpl;
import kd.fi.er.business.invoicecloud.v2.service.impl.createInvoiceService.CreateInvoiceServiceI;
import kd.fi.er.business.invoicecloud.v2.service.impl.preHandleInvoiceService.PreHandleInvoiceServiceImpl;

public class ImportInvoiceForPubWithoutItemService extends InvoiceServiceComponent {
    //页面上的dataModel
    private IDataModel dataModel;

    public ImportInvoiceForPubWithoutItemService(InvoiceContext invoiceContext,IFormView view,IDataModel dataModel,long invoiceCurrency) {
        super(invoiceContext);
        // Kept so process can clear the grids; the entry-creating service gets the same model
        // passed in directly.
        this.dataModel = dataModel;//把页面上的dataModel取出来，给生成分录的服务使用


        //预处理服务
        IInvoiceService addInvoiceItemService = new PreHandleInvoiceServiceImpl(invoiceContext);
        // Set on the shared context before the services below are built; every one of them
        // receives this same context, so all of them see expense-item mapping turned off.
        invoiceContext.setMapExpenseItem(false);
        //vo转bo服务
        CopyInvoiceVOToInvoiceEntryBOServiceImpl copyInvoiceVOToInvoiceEntryBOService=
                new CopyInvoiceVOToInvoiceEntryBOServiceImpl(invoiceContext);
        //统计每种币别的原币、本位币差额服务
        IInvoiceService offsetAmountInvoiceService = new OffsetAmountInvoiceServiceImpl(invoiceContext);
        //导入前处理
        BeforeCreateInvoiceService beforeImportInvoiceService = new PubReimburseBeforeImportInvoiceServiceImpl(invoiceContext);
        //把上面处理好的数据，生成到发票分录里
        CreateInvoiceServiceI createInvoiceEntryServiceImpl = new CreateInvoiceEntryServiceImpl(invoiceContext,
                dataModel);
        // The list order is the registration order, so entry creation comes after the data it
        // writes has been prepared, copied, offset and pre-processed.
        services.addAll(Arrays.asList(
                addInvoiceItemService
                , copyInvoiceVOToInvoiceEntryBOService
                ,offsetAmountInvoiceService
                ,beforeImportInvoiceService
                ,createInvoiceEntryServiceImpl
        ));
    }
    @Override
    public void process(){

        // Both the invoice entry and the invoice-expense link grids are emptied first, so an
        // import replaces the existing invoice rows instead of appending to them.
        dataModel.deleteEntryData("invoiceentry");
        dataModel.deleteEntryData("invoiceandexpense");

        super.process();
    }
}
