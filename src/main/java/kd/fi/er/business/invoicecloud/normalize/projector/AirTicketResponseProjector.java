/*
 * Projects air itinerary invoices, adding flight number, seat grade, route, passenger and carrier
 * date to the common fields.
 */
package kd.fi.er.business.invoicecloud.normalize.projector;

import java.util.Map;

import kd.fi.er.common.model.invoice.bo.InvoiceEntryBO;

/**
 * 航空运输电子客票行程单投影器。
 * 差异字段：flightTrainNums / seatGrade / from / to / passengerName / carrierDate。
 */
public class AirTicketResponseProjector extends AbstractInvoiceResponseProjector {

    /**
     * Every key here is optional, because putIfNotEmpty leaves out a null or blank value instead
     * of writing an empty entry.
     */
    @Override
    protected void projectSpecificFields(InvoiceEntryBO bo, Map<String, Object> result) {
        // flightTrainNums：航班/车次
        putIfNotEmpty(result, "flightTrainNums", bo.getFlightTrainNums());
        // seatGrade：座位等级
        putIfNotEmpty(result, "seatGrade", bo.getSeatGrade());
        // from/to：出发地/到达地
        putIfNotEmpty(result, "from", bo.getFrom());
        putIfNotEmpty(result, "to", bo.getTo());
        // passengerName：乘机人
        putIfNotEmpty(result, "passengerName", bo.getPassengerName());
        // carrierDate：乘机日期
        putIfNotEmpty(result, "carrierDate", bo.getCarrierDate());
    }
}
