/*
 * Removes zero-amount detail rows from the trip entry row currently selected in the bill's data
 * model, unless a config switch turns this off. The data model is taken from the context's view at
 * construction, and process uses it for all reads and deletions. process finds the current trip
 * row and scans that row's detail entries from last to first. Any row with a nonzero amount, an
 * invoice number or monthly settlement is kept; every other row is deleted.
 */
package kd.fi.er.business.invoicecloud.v2.service.impl;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.invoicecloud.v2.InvoiceContext;
import kd.fi.er.business.invoicecloud.v2.service.impl.beforeImportService.BeforeImportInvoiceService;
import kd.fi.er.business.utils.ErStdConfig;
import kd.fi.er.common.constant.ErTripReimburseBillConstant;
import kd.sdk.annotation.SdkDeprecated;

@Deprecated
public class TripRemoveSameItemServiceImpl extends BeforeImportInvoiceService {

    private static final String TRIP_ITEM_ENTRY = "entryentity";

    private static final String TRIP_ENTRY = "tripentry";

    private static final Log log  = LogFactory.getLog(TripRemoveSameItemServiceImpl.class);

    private IDataModel dataModel;

    public TripRemoveSameItemServiceImpl(InvoiceContext invoiceContext) {
        super(invoiceContext);
        this.dataModel = invoiceContext.getView().getModel();
    }

    @Deprecated
    @SdkDeprecated
    public TripRemoveSameItemServiceImpl(InvoiceContext invoiceContext, IDataModel model) {
        super(invoiceContext);
        this.dataModel = invoiceContext.getView().getModel();
    }

    @Override
    public void process() {
        // When this config flag is true, nothing is removed at all.
        if (ErStdConfig.getBoolean("orientryamount_of_tripreimbill")) {
            return;
        }
        // Only the trip row currently selected on the view is processed; the other trip rows keep
        // all of their detail rows.
        int tripRowIndex = this.dataModel.getEntryCurrentRowIndex(TRIP_ENTRY);

        log.info(String.format("【发票云】删除与映射到的差旅项目相同且报销金额为0的差旅明细, tripRowIndex: %d", tripRowIndex));
        DynamicObjectCollection tripEntry = this.dataModel.getEntryEntity(TRIP_ENTRY);
        DynamicObject tripEntryDOs = tripEntry.get(tripRowIndex);

        // 删除与映射到的差旅项目相同且报销金额为0的差旅明细
        DynamicObjectCollection tripItemEntryDOs = tripEntryDOs.getDynamicObjectCollection(TRIP_ITEM_ENTRY);
        int expenseItemEntryCount = tripItemEntryDOs.size();
        // Walking from the last row down keeps the indexes of rows not yet visited valid after a
        // deletion shifts the later rows up; with three rows, deleting row 2 leaves rows 0 and 1
        // where they were.
        for (int rowIndex = expenseItemEntryCount - 1; rowIndex >= 0; rowIndex--) {

            // 获得差旅明细行数据
            BigDecimal expenseAmount = (BigDecimal) this.dataModel.getValue("orientryamount", rowIndex, tripRowIndex);
            // 发票号码
            String invoiceNo = (String) this.dataModel.getValue("invoiceno_entry", rowIndex, tripRowIndex);
            // 是否月结
            String settlement = (String) this.dataModel.getValue("settlementtype", rowIndex, tripRowIndex);

            // 报销金额为0 && 发票号码为null && 非月结
            if ((expenseAmount != null && expenseAmount.abs().compareTo(BigDecimal.valueOf(1.0E-8)) >= 0) || StringUtils.isNotBlank(invoiceNo)
                    || ErTripReimburseBillConstant.SettlementType.MonthlySettlement.getValue().equals(settlement) ) {
                // A row is kept if its amount is at least 1e-8 in magnitude, so 0.00000001 stays
                // while 0 or null counts as zero, or if it has a non-blank invoice number, or if
                // its settlement type is monthly.
                continue;
            }
            log.info(String.format("【发票云】删除与映射到的差旅项目相同且报销金额为0的差旅明细，分录标识(%s), new tripRowIndex: %d, rowIndex:%d ", TRIP_ITEM_ENTRY, this.dataModel.getEntryCurrentRowIndex(TRIP_ENTRY), rowIndex));

            // The row is removed through the data model by its detail index; only later rows move,
            // and those rows have already been checked.
            this.dataModel.deleteEntryRow(TRIP_ITEM_ENTRY, rowIndex);
        }

    }

}
