/*
 * Records the links between invoices and expenses once invoice and expense rows exist on the
 * extended view. process first marks every invoice row whose serial number is among the context's
 * invoice entries as mapped to an expense. It then creates one link row per distinct expense and
 * invoice pair from the detail entries. Unlike CreateInvoiceEntryServiceNewImpl, the ids written
 * come from the linked expense and invoice entry objects rather than from the ids stored on the
 * detail.
 */
package kd.fi.er.business.invoicecloud.v2.service.impl.createInvoiceService;

import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.servicehelper.DBServiceHelper;
import kd.fi.er.business.invoicecloud.v2.InvoiceContext;
import kd.fi.er.common.model.invoice.bo.InvoiceEntryBO;
import kd.fi.er.common.model.invoice.bo.InvoiceItemEntryBO;

import org.apache.commons.collections4.CollectionUtils;

/**
 * @Description 生成发票关联的信息
 */
public class CreateInvoiceRelationServiceImpl extends CreateInvoiceServiceI {

    public CreateInvoiceRelationServiceImpl(InvoiceContext invoiceContext) {
        super(invoiceContext);
    }

    @Override
    public void process() {
        List<InvoiceItemEntryBO> invoiceItemEntryBOs = invoiceContext.getInvoiceItemEntryBOs();
        //1 更新 发票列表的发票分录是否关联费用
        updateInvoice();
        //2 关联费用和发票：发票和费用多对多关系
        createExpenseMapInvoice(invoiceItemEntryBOs);

    }

    private void updateInvoice() {
        IFormView extView = invoiceContext.getExtView();
        IDataModel model = extView.getModel();
        DynamicObjectCollection invoiceEntry = model.getEntryEntity("invoiceentry");
        List<InvoiceEntryBO> invoiceEntryBOs = invoiceContext.getInvoiceEntryBOs();
        Set<String> serialNos = invoiceEntryBOs.stream().map(InvoiceEntryBO::getSerialNo).collect(Collectors.toSet());

        for (DynamicObject invoiceObj : invoiceEntry) {
            String serialNo = invoiceObj.getString("serialno");
            if (serialNos.contains(serialNo)) {
                // The flag is set on the row object itself rather than through model.setValue, and
                // only ever to "1"; rows not in this import keep their value.
                invoiceObj.set("ismapexpense", "1");
            }
        }
    }

    /**
     * Duplicates by (expense entry id, invoice entry id) keep the first entry. An empty result
     * returns before any ids are reserved or initialization begins.
     */
    void createExpenseMapInvoice(List<InvoiceItemEntryBO> invoiceItemEntryBOs) {
        //按费用分录与发票分录去重
        List<InvoiceItemEntryBO> distinctBos = invoiceItemEntryBOs.stream().filter(bo -> bo.getExpenseEntryBO() != null).collect(
                Collectors.toMap(bo -> Arrays.asList(bo.getExpenseEntryId(), bo.getInvoiceEntryId()),
                        bo -> bo, (b1, b2) -> b1)).values().stream().collect(Collectors.toList());
        if (CollectionUtils.isEmpty(distinctBos)) {
            return;
        }
        IFormView extView = invoiceContext.getExtView();
        IDataModel model = extView.getModel();
        long[] pks = DBServiceHelper.genLongIds("invoiceandexpense", distinctBos.size());
        model.beginInit();
        int[] indexs = model.batchCreateNewEntryRow("invoiceandexpense", distinctBos.size());
        for (int i = 0; i < distinctBos.size(); i++) {
            InvoiceItemEntryBO invoiceItemEntryBO = distinctBos.get(i);
            if (invoiceItemEntryBO.getExpenseEntryBO() != null) {
                // Both ids are read from the linked entry objects, so the invoice entry object
                // must be non-null whenever the expense one is.
                Long expenseId = invoiceItemEntryBO.getExpenseEntryBO().getEntryId();
                Long invoiceId = invoiceItemEntryBO.getInvoiceEntryBO().getEntryId();
                String serialNo = invoiceItemEntryBO.getInvoiceItemSerialNo();
                model.setValue("expenseentryid", expenseId, indexs[i]);
                model.setValue("invoiceentryid", invoiceId, indexs[i]);
                model.setValue("invoiceexpserialno", serialNo, indexs[i]);
                DynamicObject entryRowEntity = model.getEntryRowEntity("invoiceandexpense", indexs[i]);
                // Each row gets the reserved key with the same index, keeping keys and created
                // rows in step.
                entryRowEntity.set("id", pks[i]);
            }
        }
        model.endInit();
    }
}
