/*
 * Attaches any invoice to the first trip record whose period contains the invoice date, or to the
 * first record in the list when none does; with no trip records it returns null.
 */
package kd.fi.er.business.travelmatch.strategy;

import java.util.List;
import java.util.Map;

import kd.fi.er.business.travelmatch.model.AITravelRecord;
import kd.fi.er.business.travelmatch.model.TravelRecord;
import kd.fi.er.common.model.invoice.bo.InvoiceEntryBO;

public class OtherInvoiceMatchingStrategy implements TravelAttachMatchingStrategy {

    @Override
    public TravelRecord match(Object taxiInvoice, AITravelRecord aiTravelRecord, Map<String, Object> customParams) {

        if (!(taxiInvoice instanceof InvoiceEntryBO)) {
            return null;
        }

        InvoiceEntryBO invoiceVO = (InvoiceEntryBO) taxiInvoice;
        List<TravelRecord> travelRecords = aiTravelRecord.getAllTravelRecords();
        for (TravelRecord record : travelRecords) {
            if (record.isDateInTravelPeriod(invoiceVO.getInvoiceDate())) {
                record.addInvoiceSerialNo(invoiceVO.getSerialNo());
                return record;
            }
        }
        // The fallback attaches the invoice whatever its date.
        if (travelRecords.isEmpty()) {
            return null;
        }
        TravelRecord matched = travelRecords.get(0);
        matched.addInvoiceSerialNo(invoiceVO.getSerialNo());
        return matched;
    }
}
