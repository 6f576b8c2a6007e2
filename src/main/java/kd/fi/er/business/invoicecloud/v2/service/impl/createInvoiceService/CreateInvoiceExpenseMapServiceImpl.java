/*
 * Links imported invoice details to expenses on the invoice list view without re-creating links
 * that already exist. A page-cache flag for package import sends the call to the parent's full
 * flow. Otherwise each invoice entry's row id is resolved by serial number from rows already on
 * the view, and those ids are passed down to the detail entries. Details that are not yet linked
 * and that have both row ids are kept. Each invoice row's expense-mapped flag is then refreshed,
 * and link rows are added through the inherited createExpenseMapInvoice.
 */
package kd.fi.er.business.invoicecloud.v2.service.impl.createInvoiceService;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.invoicecloud.v2.InvoiceContext;
import kd.fi.er.business.travelmatch.buildtrip.TravelRecordMap;
import kd.fi.er.business.travelmatch.model.AITravelRecord;
import kd.fi.er.business.travelmatch.model.TravelRecord;
import kd.fi.er.common.model.invoice.bo.InvoiceEntryBO;
import kd.fi.er.common.model.invoice.bo.InvoiceItemEntryBO;

/**
 * @description 将费用、发票与发票明细匹配关联，已关联的明细不再重复生成关联信息
 **/
public class CreateInvoiceExpenseMapServiceImpl extends CreateInvoiceEntryServiceNewImpl {

    private static final Log log = LogFactory.getLog(CreateInvoiceExpenseMapServiceImpl.class);


    public CreateInvoiceExpenseMapServiceImpl(InvoiceContext invoiceContext) {
        super(invoiceContext);
        this.dataModel = invoiceContext.getExtView().getModel();
    }

    @Override
    public void process() {

        //批量导入时走父类处理逻辑
        if(invoiceContext.getView().getPageCache().get("PACKAGE_IMPORT") != null){
            // Any non-null PACKAGE_IMPORT entry counts as batch import. It uses the parent flow,
            // which also inserts invoice and detail rows.
            super.process();
            return;
        }

        List<InvoiceEntryBO> invoiceEntryBOs = invoiceContext.getInvoiceEntryBOs();
        if(invoiceEntryBOs.size() <= 0){
            log.info("未导入任何发票");
            return;
        }
        initRelation();
        DynamicObjectCollection invoiceCollection = dataModel.getEntryEntity("invoiceentry");
        // Maps serial number to row id for invoice rows already on the view; when two rows share a
        // serial number, the later row wins.
        Map<String, Long> invoiceIdMap = invoiceCollection.stream().collect(Collectors.toMap(n -> n.getString("serialno"), n -> n.getLong("id"), (x, y) -> y));
        for (InvoiceEntryBO invoiceEntryBO : invoiceEntryBOs) {
            // An entry without a matching row keeps whatever entry id it already had.
            if (invoiceIdMap.containsKey(invoiceEntryBO.getSerialNo())) {
                invoiceEntryBO.setEntryId(invoiceIdMap.get(invoiceEntryBO.getSerialNo()));
            }
        }
        // When a serial number repeats among the entries, the first entry's id wins.
        Map<String, Long> serialNo_id = invoiceEntryBOs.stream().collect(Collectors.toMap(InvoiceEntryBO::getSerialNo, InvoiceEntryBO::getEntryId, (a, b) -> a));

        List<InvoiceItemEntryBO> invoiceItemEntryBOs = invoiceContext.getInvoiceItemEntryBOs();
        for (InvoiceItemEntryBO invoiceItemEntryBO : invoiceItemEntryBOs) {
            String serialNo = invoiceItemEntryBO.getInvoiceItemSerialNo();
            Long id = serialNo_id.get(serialNo);
            // A detail whose serial number matches no entry gets a null invoice row id, which the
            // filter below drops.
            invoiceItemEntryBO.setInvoiceEntryId(id);
        }

        //关联费用与发票
        DynamicObjectCollection collection = dataModel.getEntryEntity("invoiceandexpense");
        // Serial numbers already on link rows mark details as linked. For example, importing the
        // same invoice again adds no new link rows for it.
        Set<String> invoiceexpserialnoSet = collection.stream().map(v -> v.getString("invoiceexpserialno")).collect(Collectors.toSet());
        //过滤已关联的明细，以及未关联发票分录或费用分录的明细
        List<InvoiceItemEntryBO> collect = invoiceItemEntryBOs.stream().filter(item -> {
            // Both null and 0 count as missing for the invoice and expense row ids.
            return !invoiceexpserialnoSet.contains(item.getInvoiceItemSerialNo()) && item.getInvoiceEntryId() != null && (item.getInvoiceEntryId() != 0L);
        }).filter(item -> item.getExpenseEntryId() != null && (item.getExpenseEntryId() != 0L)).collect(Collectors.toList());

        // Flags are refreshed even when no new link will be made.
        updateInvoiceEntry(invoiceEntryBOs);

        // The inherited link method is only called when something remains, so no ids are reserved
        // and no initialization is opened for an empty list.
        if(collect.size() > 0) {
            createExpenseMapInvoice(collect);
        }
    }

    /**
     * 功能描述：根据行程记录中的发票序号更新发票分录是否关联费用
     */
    private void updateInvoiceEntry(List<InvoiceEntryBO> invoiceEntryBOs){
        // Rows are matched to entries by serial number, with the first entry winning on
        // duplicates, and to the invoice serial numbers gathered from every travel record.
        DynamicObjectCollection invoiceEntry = this.dataModel.getEntryEntity("invoiceentry");
        Map<String, InvoiceEntryBO> collect = invoiceEntryBOs.stream().collect(Collectors.toMap(InvoiceEntryBO::getSerialNo, bo -> bo, (a, b) -> a));

        //行程流水信息
        AITravelRecord aiTravelRecord = (AITravelRecord) this.invoiceContext.getAiTravelRecord();
        List<String> serialNos = new ArrayList<>(10);
        // Without a travel record, its map or its record list, the serial list stays empty and no
        // row's flag changes.
        if (aiTravelRecord!=null && aiTravelRecord.getTravelRecordMap()!=null &&aiTravelRecord.getTravelRecordMap().getAllRecord() != null) {
            TravelRecordMap travelRecordMap = aiTravelRecord.getTravelRecordMap();
            List<TravelRecord> allRecord = travelRecordMap.getAllRecord();
            for (TravelRecord record : allRecord) {
                serialNos.addAll(record.getInvoiceSerialNos());
            }
        }

        for (int index = 0; index < invoiceEntry.size(); index++) {
            // String.valueOf turns a null value into the text "null", which then matches no entry
            // key unless an entry has that serial number.
            String serialNo = String.valueOf(this.getValueIfExist("serialno", index));
            if(!collect.containsKey(serialNo)){
               continue;
            }
            if (serialNos.contains(serialNo)) {
                InvoiceEntryBO invoiceEntryBO = collect.get(serialNo);
                // Only rows named in a travel record are written, with "1" or "0" from the entry's
                // own expense-mapped flag; other rows keep their value.
                this.setValueIfExist("ismapexpense", invoiceEntryBO.isMapExpenseItem()?"1":"0", index);
            }
        }
    }

}
