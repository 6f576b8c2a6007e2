/*
 * Projects train tickets with the same six extra keys as the air itinerary projector, each dropped
 * when empty.
 */
package kd.fi.er.business.invoicecloud.normalize.projector;

import java.util.Map;

import kd.fi.er.common.model.invoice.bo.InvoiceEntryBO;

/**
 * 火车票投影器。
 * 差异字段：flightTrainNums / seatGrade / from / to / passengerName / carrierDate。
 */
public class TrainTicketResponseProjector extends AbstractInvoiceResponseProjector {

    /**
     * Here from and to hold the entry and exit stations, under the same key names the air and ship
     * projectors use, so all travel types share one layout.
     */
    @Override
    protected void projectSpecificFields(InvoiceEntryBO bo, Map<String, Object> result) {
        // flightTrainNums：车次
        putIfNotEmpty(result, "flightTrainNums", bo.getFlightTrainNums());
        // seatGrade：座位等级
        putIfNotEmpty(result, "seatGrade", bo.getSeatGrade());
        // from/to：进站/出站
        putIfNotEmpty(result, "from", bo.getFrom());
        putIfNotEmpty(result, "to", bo.getTo());
        // passengerName：乘车人
        putIfNotEmpty(result, "passengerName", bo.getPassengerName());
        // carrierDate：乘车日期
        putIfNotEmpty(result, "carrierDate", bo.getCarrierDate());
    }
}
