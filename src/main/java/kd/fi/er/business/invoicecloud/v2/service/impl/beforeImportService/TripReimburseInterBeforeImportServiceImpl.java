/*
 * Before invoices are imported into a trip reimbursement bill, deletes trip rows in which start
 * date, end date, from and to are all null. The model is taken from the context's view once, when
 * the step is constructed.
 */
package kd.fi.er.business.invoicecloud.v2.service.impl.beforeImportService;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.invoicecloud.v2.InvoiceContext;

/**
 * <p>删除行政行程中的空行
 */
public class TripReimburseInterBeforeImportServiceImpl extends BeforeImportInvoiceService {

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
    private static final Log log = LogFactory.getLog(TripReimburseInterBeforeImportServiceImpl.class);

    /**
     * 单据数据模型
     */
    private IDataModel dataModel;

    /**
     * 构造函数
     */
    public TripReimburseInterBeforeImportServiceImpl(InvoiceContext invoiceContext) {
        super(invoiceContext);
        this.dataModel = invoiceContext.getView().getModel();
    }

    @Override
    public void process() {
        // 行政行程
        int tripSize = this.dataModel.getEntryRowCount(TRIP_ENTRY);
        List<Integer> indexes2Delete = new ArrayList<>(2);
        // Only indexes are collected while scanning; rows are removed in one call afterward, so
        // deletion never shifts the rows still being read.
        for (int i = 0; i < tripSize; i++) {
            Object startDate = this.dataModel.getValue("startdate", i);
            Object endDate = this.dataModel.getValue("enddate", i);
            Object from = this.dataModel.getValue("from", i);
            Object to = this.dataModel.getValue("to", i);
            // A row with any one of the four values set is kept.
            if (startDate == null && endDate == null && from == null && to == null) {
                indexes2Delete.add(i);
            }
        }
        if (indexes2Delete.size() > 0) {
            this.dataModel.deleteEntryRows(TRIP_ENTRY, indexes2Delete.stream().mapToInt(Integer::intValue).toArray());
        }
    }
}
