/*
 * Projects ship tickets, adding route, passenger and carrier date to the common fields.
 */
package kd.fi.er.business.invoicecloud.normalize.projector;

import java.util.Map;

import kd.fi.er.common.model.invoice.bo.InvoiceEntryBO;

/**
 * 船票投影器。
 * 差异字段：from / to / passengerName / carrierDate。
 */
public class ShipTicketResponseProjector extends AbstractInvoiceResponseProjector {

    /**
     * Uses the same keys the train and air projectors write, but without flightTrainNums or
     * seatGrade.
     */
    @Override
    protected void projectSpecificFields(InvoiceEntryBO bo, Map<String, Object> result) {
        // from/to：出发地/到达地
        putIfNotEmpty(result, "from", bo.getFrom());
        putIfNotEmpty(result, "to", bo.getTo());
        // passengerName：旅客/乘船人
        putIfNotEmpty(result, "passengerName", bo.getPassengerName());
        // carrierDate：乘船日期
        putIfNotEmpty(result, "carrierDate", bo.getCarrierDate());
    }
}
