/*
 * Holds the result of matching travel attachments against AI-parsed trips: the trips themselves
 * through a TravelRecordMap, plus hotel bills and vehicle itineraries kept apart as not matched.
 * TravelAttachMatchingService.matchTravel hands the same instance to every matching strategy, so
 * it is the one shared object all of them receive.
 */
package kd.fi.er.business.travelmatch.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.fi.er.business.travelmatch.buildtrip.TravelRecordMap;

/**
 * AI解析差旅行程
 *
 */
public class AITravelRecord implements Serializable {
    private static final long serialVersionUID = 1L;
    private List<HotelBill> notMatchHotelBills;// 不匹配的酒店订房单
    private List<VehicleItineraty> notMatchVehicleItineratys;// 不匹配的交通行程单
    private TravelRecordMap travelRecordMap;

    public AITravelRecord() {
        // Both lists start empty and growable so the add methods work without a setter call first;
        // the setters replace a list wholesale.
        this.notMatchHotelBills = new ArrayList<>(5);
        this.notMatchVehicleItineratys = new ArrayList<>(5);
        // No trip map until one is set; getAllTravelRecords covers that case.
        this.travelRecordMap = null;
    }

    public List<HotelBill> getNotMatchHotelBills() {
        return notMatchHotelBills;
    }

    public void setNotMatchHotelBills(List<HotelBill> notMatchHotelBills) {
        this.notMatchHotelBills = notMatchHotelBills;
    }

    public void addNotMatchHotelBill(HotelBill hotelBill) {
        this.notMatchHotelBills.add(hotelBill);
    }

    public List<VehicleItineraty> getNotMatchVehicleItineratys() {
        return notMatchVehicleItineratys;
    }

    public void setNotMatchVehicleItineratys(List<VehicleItineraty> notMatchVehicleItineratys) {
        this.notMatchVehicleItineratys = notMatchVehicleItineratys;
    }

    public void addNotMatchVehicleItineraty(VehicleItineraty vehicleItineraty) {
        this.notMatchVehicleItineratys.add(vehicleItineraty);
    }

    public List<TravelRecord> getAllTravelRecords() {
        // When no map has been set, a fresh empty list is returned so callers can iterate without
        // a null check; anything added to it is not kept.
        return travelRecordMap != null ? travelRecordMap.getAllRecord() : new ArrayList<>(1);
    }

    public TravelRecordMap getTravelRecordMap() {
        return travelRecordMap;
    }

    public void setTravelRecordMap(TravelRecordMap travelRecordMap) {
        this.travelRecordMap = travelRecordMap;
    }
}
