/*
 * Builds invoice rows, invoice-detail rows and invoice-to-expense link rows on the invoice list's
 * extended view model, taken from the invoice context. process sorts and inserts invoice rows with
 * inherited helpers, renumbers them, creates one detail row per detail entry and finally creates
 * link rows. createExpenseMapInvoice has package visibility and is reused by a subclass for the
 * link step.
 */
package kd.fi.er.business.invoicecloud.v2.service.impl.createInvoiceService;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DBServiceHelper;
import kd.fi.er.business.invoicecloud.v2.InvoiceContext;
import kd.fi.er.business.utils.ErEntityTypeUtils;
import kd.fi.er.common.invoice.utils.InvoiceUtils2;
import kd.fi.er.common.model.invoice.bo.InvoiceEntryBO;
import kd.fi.er.common.model.invoice.bo.InvoiceItemEntryBO;

/**
 * @Description 发票列表的发票明细兼容页面发票
 */
public class CreateInvoiceEntryServiceNewImpl extends CreateInvoiceEntryServiceImpl {

    private static final Log log = LogFactory.getLog(CreateInvoiceEntryServiceNewImpl.class);


    public CreateInvoiceEntryServiceNewImpl(InvoiceContext invoiceContext) {
        super(invoiceContext);
        // Replaces the inherited model with the extended view's model, so every write in this
        // class lands on the invoice list view.
        this.dataModel = invoiceContext.getExtView().getModel();
    }

    @Override
    public void process() {
        List<InvoiceEntryBO> invoiceEntryBOs = invoiceContext.getInvoiceEntryBOs();
        // With no invoices, nothing is created, not even detail or link rows.
        if(invoiceEntryBOs.size() <= 0){
            log.info("未导入任何发票");
            return;
        }
        initRelation();

        //1、根据序号插入分录
        DynamicObjectCollection invoiceCollection = dataModel.getEntryEntity("invoiceentry");
        //根据序号排序 插入
        List<Object> sortList = sortInvoiceEntity(invoiceCollection, invoiceEntryBOs);
        //发票分录排序插入
        createEntryRowForBos(invoiceCollection, invoiceEntryBOs, sortList);
        //分录排序修改
        resetInvoiceEntitySeq(dataModel.getEntryEntity("invoiceentry"));

        // Detail rows are created in one batch, and rowIndexes[i] is the row for the i-th detail
        // entry, so list order decides row order.
        List<InvoiceItemEntryBO> invoiceItemEntryBOs = invoiceContext.getInvoiceItemEntryBOs();
        int size = invoiceItemEntryBOs.size();
        //2、新增发票明细分录
        int[] rowIndexes = dataModel.batchCreateNewEntryRow("invoiceitementry",size);
        for(int i = 0; i<size; i++){
            createInvoiceItem(invoiceItemEntryBOs.get(i), rowIndexes[i]);
        }
        //3、关联费用与发票，去重后生成关联分录
        createExpenseMapInvoice(invoiceItemEntryBOs);
    }


    /**
     * Keeps the first entry for each (expense entry id, invoice entry id) pair; for example, three
     * details sharing expense 5 and invoice 9 give one link row. The kept entries come out of a
     * hash map, so row order does not follow input order. A database id is reserved for each kept
     * pair.
     */
    void createExpenseMapInvoice(List<InvoiceItemEntryBO> invoiceItemEntryBOs) {

        //去重规则[expenseentryid, invoiceentryid]
        List<InvoiceItemEntryBO> distinctBos = invoiceItemEntryBOs.stream().collect(
                Collectors.toMap(bo -> Arrays.asList(bo.getExpenseEntryId(), bo.getInvoiceEntryId()),
                        bo -> bo, (b1, b2) -> b1)).values().stream()
                .filter(bo -> bo.getExpenseEntryBO() != null).collect(Collectors.toList());
        long[] pks = DBServiceHelper.genLongIds("invoiceandexpense", distinctBos.size());
        dataModel.beginInit();
        int[] indexs = dataModel.batchCreateNewEntryRow("invoiceandexpense", distinctBos.size());
        for(int i = 0; i< distinctBos.size(); i++){
            InvoiceItemEntryBO invoiceItemEntryBO = distinctBos.get(i);
            if(invoiceItemEntryBO.getExpenseEntryBO() != null) {
                Long expenseId = invoiceItemEntryBO.getExpenseEntryId();
                Long invoiceId = invoiceItemEntryBO.getInvoiceEntryId();
                String serialNo = invoiceItemEntryBO.getInvoiceItemSerialNo();
                dataModel.setValue("expenseentryid", expenseId, indexs[i]);
                dataModel.setValue("invoiceentryid", invoiceId, indexs[i]);
                dataModel.setValue("invoiceexpserialno", serialNo, indexs[i]);
                DynamicObject entryRowEntity = dataModel.getEntryRowEntity("invoiceandexpense", indexs[i]);
                // The row id is set directly on the row entity to the reserved key, so link rows
                // carry database ids before any save.
                entryRowEntity.set("id", pks[i]);
            }
        }
        // After initialization closes, the cached invoice-type relation for the view's mapping
        // type is cleared.
        dataModel.endInit();
        //清缓存
        InvoiceUtils2.clearInvoiceTypeCacheRelation(ErEntityTypeUtils.getInvoiceMappingType(invoiceContext.getExtView().getModel()));
    }

}
