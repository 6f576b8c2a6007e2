/*
 * Attaches a hotel bill to the trip record whose period contains its check-out date, or failing
 * that its check-in date, by adding the bill to that record. A bill that fits neither is stored on
 * the AITravelRecord as unmatched, and null is returned.
 */
package kd.fi.er.business.travelmatch.strategy;

import java.util.List;
import java.util.Map;

import kd.fi.er.business.travelmatch.model.AITravelRecord;
import kd.fi.er.business.travelmatch.model.HotelBill;
import kd.fi.er.business.travelmatch.model.TravelRecord;

public class HotelBillMatchingStrategy implements TravelAttachMatchingStrategy {
    @Override
    public TravelRecord match(Object hotelBill, AITravelRecord aiTravelRecord, Map<String, Object> customParams) {
        if (!(hotelBill instanceof HotelBill)) {
            return null;
        }
        HotelBill hotelBill1 = (HotelBill) hotelBill;
        List<TravelRecord> travelRecords = aiTravelRecord.getAllTravelRecords();
        // 尝试通过离店日期匹配
        TravelRecord matchedByCheckout = matchByDateRange(hotelBill1.getCheckOutDate(), travelRecords);
        if (matchedByCheckout != null) {
            matchedByCheckout.addHotelBill(hotelBill1);
            return matchedByCheckout;
        }
        // 尝试通过入住日期匹配
        TravelRecord matchedByCheckIn = matchByDateRange(hotelBill1.getCheckInDate(), travelRecords);
        if (matchedByCheckIn != null) {
            matchedByCheckIn.addHotelBill(hotelBill1);
            return matchedByCheckIn;
        }
        aiTravelRecord.addNotMatchHotelBill(hotelBill1);
        return null;
    }

}
