/*
 * Before invoices are imported into a trip reimbursement bill, deletes expense detail rows under
 * the selected trip row. A row is deleted when it has a zero or missing amount, no invoice number
 * and a settlement type other than monthly settlement. All reads go through the model of the
 * context's view, captured once in the constructor. The step does nothing when the standard config
 * says trip expenses are entered in original currency.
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
import kd.sdk.annotation.SdkDeprecated;

/**
 * 发票云：
 *      删除与映射到的差旅项目相同且“报销金额”为0的差旅明细
 *
 */
public class TripRemoveSameItemServiceImpl extends BeforeImportInvoiceService {

    /**
     * 差旅明细分录标识
     */
    private static final String TRIP_ITEM_ENTRY = "entryentity";
    /**
     * 差旅分录标识
     */
    private static final String TRIP_ENTRY = "tripentry";

    /**
     * LOG对象
     */
    private static final Log log = LogFactory.getLog(TripRemoveSameItemServiceImpl.class);

    /**
     * 单据数据模型
     */
    private IDataModel dataModel;

    /**
     * 构造函数
     */
    public TripRemoveSameItemServiceImpl(InvoiceContext invoiceContext) {
        super(invoiceContext);
        this.dataModel = invoiceContext.getView().getModel();
    }

    /**
     * 构造函数
     * @param invoiceContext
     * @param model
     */
    @Deprecated
    @SdkDeprecated
    public TripRemoveSameItemServiceImpl(InvoiceContext invoiceContext, IDataModel model) {
        super(invoiceContext);
        // The model is taken from the context's view, as in the one-argument constructor.
        this.dataModel = invoiceContext.getView().getModel();
    }

    @Override
    public void process() {
        // 差旅费录入方式为按原币录入则不删除差旅明细
        if (ErStdConfig.getBoolean("orientryamount_of_tripreimbill")) {
            return;
        }
        // The selected trip row decides whose details are checked; getValue below uses it as the
        // parent row index for every detail read.
        int tripRowIndex = dataModel.getEntryCurrentRowIndex(TRIP_ENTRY);
        log.info(String.format("【发票云】删除与映射到的差旅项目相同且报销金额为0的差旅明细, tripRowIndex: %d",  tripRowIndex));
        // 获取差旅行
        DynamicObjectCollection tripEntry = this.dataModel.getEntryEntity(TRIP_ENTRY);
        DynamicObject tripEntryDOs = tripEntry.get(tripRowIndex);
        DynamicObjectCollection tripItemEntryDOs = tripEntryDOs.getDynamicObjectCollection(TRIP_ITEM_ENTRY);
        int expenseItemEntryCount = tripItemEntryDOs.size();
        // Iterates from the last detail row to the first, so a deletion cannot move a row that has
        // not yet been checked.
        for (int rowIndex = expenseItemEntryCount - 1; rowIndex >= 0; rowIndex--) {
            BigDecimal expenseAmount = (BigDecimal)this.dataModel.getValue("orientryamount", rowIndex, tripRowIndex);
            String invoiceNo = (String)this.dataModel.getValue("invoiceno_entry", rowIndex, tripRowIndex);
            String settlement = (String)this.dataModel.getValue("settlementtype", rowIndex, tripRowIndex);
            // Example: an amount that is null or 0.000000001, with a blank invoice number and
            // non-monthly settlement, means the row is removed; an amount of 0.01 or any invoice
            // number keeps it.
            if((expenseAmount == null || expenseAmount.abs().compareTo(BigDecimal.valueOf(1E-8)) < 0) &&
                    StringUtils.isBlank(invoiceNo) && !ErTripReimburseBillConstant.SettlementType.MonthlySettlement.getValue().equals(settlement)){
                log.info(String.format("【发票云】删除与映射到的差旅项目相同且报销金额为0的差旅明细，分录标识(%s),"
                                + " new tripRowIndex: %d, rowIndex:%d ", TRIP_ITEM_ENTRY ,
                        this.dataModel.getEntryCurrentRowIndex(TRIP_ENTRY), rowIndex));
                this.dataModel.deleteEntryRow(TRIP_ITEM_ENTRY, rowIndex);
            }
        }

    }

}
