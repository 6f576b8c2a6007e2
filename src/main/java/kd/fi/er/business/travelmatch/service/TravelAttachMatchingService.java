/*
 * Sorts a mixed list of travel attachments into six groups and hands each item to a matching
 * strategy looked up by name from TravelAttachMatchingStrategyFactory. Invoices are classified by
 * their line items and type, hotel bills and vehicle itineraries by class, and anything else is
 * ignored. Every strategy receives the same AITravelRecord and customParams. The groups are
 * processed one after another in a fixed order: hotel bills, accommodation invoices, vehicle
 * itineraries, transport invoices, taxi invoices, then other invoices.
 */
package kd.fi.er.business.travelmatch.service;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.fi.er.business.invoicecloud.kingdee.InvoiceTypeEnum;
import kd.fi.er.business.travelmatch.model.AITravelRecord;
import kd.fi.er.business.travelmatch.model.HotelBill;
import kd.fi.er.business.travelmatch.model.VehicleItineraty;
import kd.fi.er.business.travelmatch.strategy.TravelAttachMatchingStrategyFactory;
import kd.fi.er.common.model.invoice.bo.InvoiceEntryBO;

public class TravelAttachMatchingService {

    /**
     * 行程附件匹配
     *
     * @param attachs 附件
     * @param aiTravelRecord ai行程
     */
    public static void matchTravel(List<Object> attachs, AITravelRecord aiTravelRecord, Map<String,Object> customParams) {
        List<HotelBill> hotelBills = new ArrayList<>(5);
        List<InvoiceEntryBO> accommodationInvoices = new ArrayList<>(5);
        List<VehicleItineraty> vehicleItineraties = new ArrayList<>(5);
        List<InvoiceEntryBO> vehicleInvoices = new ArrayList<>(5);// 客运业务附件
        List<InvoiceEntryBO> taxiInvoices = new ArrayList<>(5);// 的士发票
        List<InvoiceEntryBO> otherInvoices = new ArrayList<>(5);
        // Each attachment lands in at most one group because every branch ends with continue, and
        // the order of the invoice checks sets their priority.
        for (Object attach : attachs) {
            if (attach instanceof InvoiceEntryBO) {
                InvoiceEntryBO invoiceVO = (InvoiceEntryBO) attach;
                // An invoice with any line item whose goods name contains 住宿服务 or 住宿费
                // (accommodation service or fee) counts as accommodation, even if other items are
                // transport.
                if (invoiceVO.getInvoiceItemEntryBOs() != null
                        && invoiceVO.getInvoiceItemEntryBOs().stream().anyMatch(
                        item -> item.getGoodsName().contains("住宿服务") || item.getGoodsName().contains("住宿费"))) {
                    accommodationInvoices.add(invoiceVO);
                    continue;
                }
                // Checked only after the accommodation test; the goods-name text comes from
                // ResManager, so the match follows the resource loaded for key
                // CopyInvoiceVOToInvoiceEntrBOServiceImpl_4, whose default is 运输服务.
                if (invoiceVO.getInvoiceItemEntryBOs() != null
                        && invoiceVO.getInvoiceItemEntryBOs().stream().anyMatch(item -> item.getGoodsName()
                        .contains(ResManager.loadKDString("运输服务", "CopyInvoiceVOToInvoiceEntrBOServiceImpl_4",
                                "fi-er-business", new Object[0])))) {
                    vehicleInvoices.add(invoiceVO);
                    continue;
                }
                // The type-based check runs only for invoices whose items matched neither
                // goods-name test.
                if (InvoiceTypeEnum.key_8.getValue().equals(invoiceVO.getInvoiceType())) {
                    // 出租车票
                    taxiInvoices.add(invoiceVO);
                    continue;
                }
                // Invoices with no item list, or none that matched, also land here unless their
                // type matched above.
                otherInvoices.add(invoiceVO);
                continue;
            }
            if (attach instanceof HotelBill) {
                hotelBills.add((HotelBill)attach);
                continue;
            }
            // Objects of any other class fall through and are not matched at all.
            if (attach instanceof VehicleItineraty) {
                vehicleItineraties.add((VehicleItineraty)attach);
            }
        }
        // One factory serves all groups, and getStrategy is called again for every item.
        TravelAttachMatchingStrategyFactory strategyFactory = new TravelAttachMatchingStrategyFactory();
        // Hotel bills go first, ahead of accommodation invoices, so the state the hotelBill
        // strategy leaves on aiTravelRecord is what the later strategies see.
        hotelBills.forEach(
                bill -> strategyFactory.getStrategy("hotelBill").match(bill, aiTravelRecord, customParams));
        accommodationInvoices.forEach(invoice -> strategyFactory.getStrategy("accommodationInvoice")
                .match(invoice, aiTravelRecord, customParams));
        vehicleItineraties.forEach(
                it -> strategyFactory.getStrategy("vehicleItineraty").match(it, aiTravelRecord, customParams));
        vehicleInvoices.forEach(invoice -> strategyFactory.getStrategy("vehicleInvoice").match(invoice, aiTravelRecord, customParams));
        taxiInvoices.forEach(invoice -> strategyFactory.getStrategy("taxiInvoice").match(invoice, aiTravelRecord, customParams));
        otherInvoices.forEach(invoice -> strategyFactory.getStrategy("otherInvoice").match(invoice, aiTravelRecord, customParams));
    }
}
