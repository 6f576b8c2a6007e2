/*
 * Attaches a ride itinerary to a trip record in three passes, each requiring that some item's city
 * equals the record's origin or destination city. The first pass wants an item start time strictly
 * between the record's start and end dates. The second wants an item starting on the same calendar
 * day as either end, and the third takes the city-matching record nearest in time through
 * findBest. An itinerary that fails all three is stored on the AITravelRecord as unmatched, and
 * null is returned.
 */
package kd.fi.er.business.travelmatch.strategy;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.fi.er.business.travelmatch.model.AITravelRecord;
import kd.fi.er.business.travelmatch.model.TravelRecord;
import kd.fi.er.business.travelmatch.model.VehicleItineraty;

public class VehicleItineratyMatchingStrategy implements TravelAttachMatchingStrategy {
    @Override
    public TravelRecord match(Object vehicleItineraty, AITravelRecord aiTravelRecord, Map<String, Object> customParams) {
        if (!(vehicleItineraty instanceof VehicleItineraty)) {
            return null;
        }
        VehicleItineraty itineraty = (VehicleItineraty) vehicleItineraty;
        List<TravelRecord> travelRecords = aiTravelRecord.getAllTravelRecords();
        // after and before are strict, so a ride starting exactly at the record's start or end
        // instant fails this pass and is left to the same-day pass.
        TravelRecord matchedInRecord = travelRecords.stream().filter(record -> itineraty.getItineratyItems().stream().anyMatch
                (item -> (record.getFromCity().equals(item.getCity()) || record.getToCity().equals(item.getCity())) && item.getStartTime() != null && item.getStartTime().after(record.getStartDate()) && item.getStartTime().before(record.getEndDate())))
                .findFirst().orElse(null);
        if (matchedInRecord != null) {
            matchedInRecord.addVehicleItineraty(itineraty);
            return matchedInRecord;
        }

        // isSameDay returns false on a null date, so an item or record without a time cannot match
        // in this pass.
        TravelRecord matchedSameRecord = travelRecords.stream().filter(record -> itineraty.getItineratyItems().stream().anyMatch
                (item -> (record.getFromCity().equals(item.getCity()) || record.getToCity().equals(item.getCity())) && (isSameDay(item.getStartTime(),record.getStartDate())||isSameDay(item.getStartTime(),record.getEndDate()))))
                .findFirst().orElse(null);
        if (matchedSameRecord != null) {
            matchedSameRecord.addVehicleItineraty(itineraty);
            return matchedSameRecord;
        }

        // findBest returns null only when no item with a start time has a city matching any record's
        // origin or destination.
        TravelRecord matchedNearRecord = findBest(itineraty, travelRecords);
        if (matchedNearRecord != null) {
            matchedNearRecord.addVehicleItineraty(itineraty);
            return matchedNearRecord;
        }

        aiTravelRecord.addNotMatchVehicleItineraty(itineraty);
        return null;
    }

    /**
     * For every item and every city-matching record, measures the gap in milliseconds between the
     * item start and the nearer of the record's start and end, and keeps the record with the
     * smallest gap. For example, an item boarding 2 hours after a record starts and 30 hours
     * before it ends scores 7,200,000. A strict less-than keeps the first record found on a tie.
     */
    private TravelRecord findBest(VehicleItineraty itineraty, List<TravelRecord> travelRecords) {

        TravelRecord bestMatch = null;
        long minMatchDistance = Long.MAX_VALUE;
        for (VehicleItineraty.ItineratyItem item : itineraty.getItineratyItems()) {
            Date getOnTime = item.getStartTime();
            for (TravelRecord record : travelRecords) {
                if (getOnTime != null && (record.getFromCity().equals(item.getCity()) || record.getToCity().equals(item.getCity()))) {
                    // 计算乘车时间与行程记录的起始日期和结束日期的距离
                    long startDistance = Math.abs(getOnTime.getTime() - record.getStartDate().getTime());
                    long endDistance = Math.abs(getOnTime.getTime() - record.getEndDate().getTime());
                    // 选择最小距离
                    long distance = Math.min(startDistance, endDistance );
                    if (distance < minMatchDistance) {
                        minMatchDistance = distance;
                        bestMatch = record;
                    }
                }
            }
        }
        return bestMatch;
    }

    /**
     * Compares calendar days in the system default time zone, so the same two instants can count
     * as one day on one server and as two on another.
     */
    public boolean isSameDay(Date date1, Date date2) {
        if (date1 == null || date2 == null) {
            return false;
        }
        LocalDate localDate1 = date1.toInstant()
                .atZone(ZoneId.systemDefault())
                .toLocalDate();
        LocalDate localDate2 = date2.toInstant()
                .atZone(ZoneId.systemDefault())
                .toLocalDate();
        return localDate1.isEqual(localDate2);
    }
}
