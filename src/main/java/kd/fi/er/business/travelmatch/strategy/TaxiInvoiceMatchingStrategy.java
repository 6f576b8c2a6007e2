/*
 * Attaches a taxi-type invoice, recognised by InvoiceTypeEnum.key_8, to the first trip record that
 * both touches the invoice city as origin or destination and covers the invoice date. When no
 * record fits both, the invoice goes to the first record, so an accepted invoice is always
 * attached somewhere when any trip record exists; with no trip records it returns null.
 */
package kd.fi.er.business.travelmatch.strategy;

import java.util.List;
import java.util.Map;

import kd.fi.er.business.invoicecloud.kingdee.InvoiceTypeEnum;
import kd.fi.er.business.travelmatch.model.AITravelRecord;
import kd.fi.er.business.travelmatch.model.TravelRecord;
import kd.fi.er.common.model.invoice.bo.InvoiceEntryBO;

public class TaxiInvoiceMatchingStrategy implements TravelAttachMatchingStrategy {

    @Override
    public TravelRecord match(Object taxiInvoice, AITravelRecord aiTravelRecord, Map<String, Object> customParams) {

        // Any other invoice type, or a non-invoice attachment, returns null and leaves the records
        // unchanged.
        if (!(taxiInvoice instanceof InvoiceEntryBO) || !InvoiceTypeEnum.key_8.getValue().equals(((InvoiceEntryBO) taxiInvoice).getInvoiceType())) {
            return null;
        }
        InvoiceEntryBO invoiceVO = (InvoiceEntryBO) taxiInvoice;
        List<TravelRecord> travelRecords = aiTravelRecord.getAllTravelRecords();
        for (TravelRecord record : travelRecords) {
            // City and date must both hold on the same record; a record matching only by city is
            // passed over.
            if (record.getToCity().equals(invoiceVO.getCity()) || record.getFromCity().equals(invoiceVO.getCity())) {
                if (record.isDateInTravelPeriod(invoiceVO.getInvoiceDate())) {
                    record.addInvoiceSerialNo(invoiceVO.getSerialNo());
                    return record;
                }
            }
        }
        if (travelRecords.isEmpty()) {
            return null;
        }
        TravelRecord matched = travelRecords.get(0);
        matched.addInvoiceSerialNo(invoiceVO.getSerialNo());
        return matched;
    }
}
