/*
 * Before invoices are imported into a trip reimbursement bill, removes expense detail rows under
 * the currently selected trip row. A row is removed when it has no amount, no invoice number and a
 * settlement type other than monthly settlement. The whole step is skipped when the standard
 * config says trip expenses are entered in original currency. It reads through the inherited view
 * field, which the constructor sets to the context's extension view.
 */
package kd.fi.er.business.invoicecloud.v2.service.impl.beforeImportService;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.invoicecloud.v2.InvoiceContext;
import kd.fi.er.business.utils.ErStdConfig;
import kd.fi.er.common.constant.ErTripReimburseBillConstant;

/**
 * 发票云：
 * 删除与映射到的差旅项目相同且“报销金额”为0的差旅明细
 *
 */
public class NewTripRemoveSameItemServiceImpl extends BeforeImportInvoiceService {

    private static final String TRIP_ITEM_ENTRY = "entryentity";
    private static final String TRIP_ENTRY = "tripentry";

    /**
     * LOG对象.
     */
    private static final Log log = LogFactory.getLog(NewTripRemoveSameItemServiceImpl.class);

    /**
     * @param invoiceContext
     *              发票云context
     */
    public NewTripRemoveSameItemServiceImpl(InvoiceContext invoiceContext) {
        super(invoiceContext);
        // Replaces the inherited view with the extension view, so process works on that view's
        // model.
        this.view = invoiceContext.getExtView();
    }


    @Override
    public void process() {
        // 差旅费录入方式为按原币录入则不删除差旅明细
        if (ErStdConfig.getBoolean("orientryamount_of_tripreimbill")) {
            return;
        }
        IDataModel dataModel = view.getModel();
        int tripRowIndex = dataModel.getEntryCurrentRowIndex(TRIP_ENTRY);
        log.info(String.format("【发票云】删除与映射到的差旅项目相同且报销金额为0的差旅明细, tripRowIndex: %d",  tripRowIndex));
        // 获取差旅行
        DynamicObjectCollection tripEntry = dataModel.getEntryEntity(TRIP_ENTRY);
        DynamicObject tripEntryDOs = tripEntry.get(tripRowIndex);
        DynamicObjectCollection tripItemEntryDOs = tripEntryDOs.getDynamicObjectCollection(TRIP_ITEM_ENTRY);
        int expenseItemEntryCount = tripItemEntryDOs.size();
        // Walks from the last detail row down, so deleting a row never shifts the index of a row
        // still to be checked.
        for (int rowIndex = expenseItemEntryCount - 1; rowIndex >= 0; rowIndex--) {
            BigDecimal expenseAmount = (BigDecimal)dataModel.getValue("orientryamount", rowIndex, tripRowIndex);
            String invoiceNo = (String)dataModel.getValue("invoiceno_entry", rowIndex, tripRowIndex);
            String settlement = (String)dataModel.getValue("settlementtype", rowIndex, tripRowIndex);
            // An amount counts as zero when it is null or below 1E-8 in absolute value, so
            // 0.000000005 is removed but 0.01 is kept. A row with any invoice number, or with
            // monthly settlement, always stays.
            if((expenseAmount == null || expenseAmount.abs().compareTo(BigDecimal.valueOf(1E-8)) < 0) &&
                    StringUtils.isBlank(invoiceNo) && !ErTripReimburseBillConstant.SettlementType.MonthlySettlement.getValue().equals(settlement)){
                log.info(String.format("【发票云】删除与映射到的差旅项目相同且报销金额为0的差旅明细，分录标识(%s),"
                                                    + " new tripRowIndex: %d, rowIndex:%d ", TRIP_ITEM_ENTRY ,
                        dataModel.getEntryCurrentRowIndex(TRIP_ENTRY), rowIndex));
                dataModel.deleteEntryRow(TRIP_ITEM_ENTRY, rowIndex);
            }
        }

    }

}
