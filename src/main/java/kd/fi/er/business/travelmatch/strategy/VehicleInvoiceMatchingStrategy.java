/*
 * Attaches an invoice whose item lines include the transport-service goods name to a trip record.
 * The first rule that hits wins. In order: a vehicle itinerary on some record with an equal total
 * amount, then the record covering the invoice date, then the record whose destination equals the
 * invoice city, and finally the first record. Only the amount rule also maps the invoice serial
 * number to the itinerary.
 */
package kd.fi.er.business.travelmatch.strategy;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.bos.dataentity.resource.ResManager;
import kd.fi.er.business.travelmatch.model.AITravelRecord;
import kd.fi.er.business.travelmatch.model.TravelRecord;
import kd.fi.er.business.travelmatch.model.VehicleItineraty;
import kd.fi.er.common.model.invoice.bo.InvoiceEntryBO;
import kd.fi.er.common.model.invoice.bo.InvoiceItemEntryBO;

public class VehicleInvoiceMatchingStrategy implements TravelAttachMatchingStrategy {

    @Override
    public TravelRecord match(Object carInvoice, AITravelRecord aiTravelRecord, Map<String, Object> customParams) {

        if (!(carInvoice instanceof InvoiceEntryBO) || ((InvoiceEntryBO) carInvoice).getInvoiceItemEntryBOs()==null) {
            return null;
        }
        InvoiceEntryBO invoiceVO = (InvoiceEntryBO) carInvoice;
        // The goods-name text comes from ResManager, so the match follows the loaded resource
        // string; an invoice with no such line returns null.
        Optional<InvoiceItemEntryBO> any = invoiceVO.getInvoiceItemEntryBOs().stream().filter(s -> s.getGoodsName().contains(ResManager.loadKDString("运输服务", "CopyInvoiceVOToInvoiceEntrBOServiceImpl_4", "fi-er-business", new Object[0]))).findAny();
        if (!any.isPresent()) {
            return null;
        }
        List<TravelRecord> travelRecords = aiTravelRecord.getAllTravelRecords();
        for (TravelRecord record : travelRecords) {
            // Records are scanned in list order, and within a record the first itinerary whose
            // total compares equal to the invoice total is chosen.
            VehicleItineraty itineraty = record.getVehicleItineratys().stream()
                    .filter(it -> it.getTotalAmount().compareTo(invoiceVO.getTotalAmount()) == 0)
                    .findFirst()
                    .orElse(null);
            if (itineraty != null) {
                record.addInvoiceSerialNo(invoiceVO.getSerialNo());
                record.addInvoiceMap(invoiceVO.getSerialNo(), itineraty);
                return record;
            }
        }
        // 尝试通过单据日期匹配
        TravelRecord matchedByInvoiceDate = matchByDateRange(invoiceVO.getInvoiceDate(), travelRecords);
        if (matchedByInvoiceDate != null) {
            matchedByInvoiceDate.addInvoiceSerialNo(invoiceVO.getSerialNo());
            return matchedByInvoiceDate;
        }
        if(invoiceVO.getCity()!=null){
            // Only the record's destination city is compared here, not its origin.
            TravelRecord matchedByCity = travelRecords.stream().filter(r -> r.getToCity().equals(invoiceVO.getCity())).findFirst().orElse(null);
            if (matchedByCity != null) {
                matchedByCity.addInvoiceSerialNo(invoiceVO.getSerialNo());
                return matchedByCity;
            }
        }
        // Any invoice that passed the early checks is attached by this point when any trip record
        // exists; with none this method returns null.
        if (travelRecords.isEmpty()) {
            return null;
        }
        TravelRecord matched = travelRecords.get(0);
        matched.addInvoiceSerialNo(invoiceVO.getSerialNo());
        return matched;
    }
}
