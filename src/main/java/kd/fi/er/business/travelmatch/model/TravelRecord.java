/*
 * Describes one leg of a trip: sequence number, start and end time, origin and destination,
 * travellers and expense item, plus the invoices, hotel bills and vehicle itineraries attached to
 * it. Dates can be held as a Date or as text, and when the text form is set the getters parse it
 * on every call and it wins over the stored Date. isDateInTravelPeriod builds on those getters to
 * decide, by calendar day, whether a given date falls within the leg. Each Location pairs a city
 * name with two invoice lists that are created lazily.
 */
package kd.fi.er.business.travelmatch.model;

import java.io.Serializable;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TravelRecord implements Serializable {
    private static final long serialVersionUID = 1L;
    private int seq;
    private Date startDate;
    /**
     * Text form of startDate in yyyy-MM-dd HH:mm:ss; when non-null it overrides startDate in
     * getStartDate.
     */
    private String startDateStr;

    private Date endDate;
    private String endDateStr;

    private Location from;
    private Location to;
    private String vehicles;

    private Long tripexpenseitem;
    /**
     * The full constructor stores the caller's list as given, replacing this default.
     */
    private List<String> travelers = new ArrayList<>();

    private List<String> invoiceSerialNos = new ArrayList<>();
    private List<HotelBill> hotelBills = new ArrayList<>();
    private List<VehicleItineraty> vehicleItineratys = new ArrayList<>();
    /**
     * Keyed by invoice string; the values are whatever callers put in through addInvoiceMap.
     */
    private Map<String, Object> invoiceMap = new HashMap<>();

    public TravelRecord(int seq, Date startDate, Date endDate, String fromCity, String toCity, Long tripexpenseitem,
            List<String> travelers) {
        this.seq = seq;
        this.startDate = startDate;
        this.endDate = endDate;
        // City names are wrapped in new Location objects that have no invoice lists yet.
        this.from = new Location(fromCity);
        this.to = new Location(toCity);
        this.tripexpenseitem = tripexpenseitem;
        this.travelers = travelers;
    }

    public TravelRecord() {
    }

    public int getSeq() {
        return seq;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }

    /**
     * Re-parses startDateStr on each call and writes the result back to startDate, so text that
     * fails to parse also clears any earlier Date to null.
     */
    public Date getStartDate() {
        if (startDateStr != null) {
            startDate = formatDate(startDateStr);
        }
        return startDate;
    }

    private Date formatDate(String dateStr) {
        try {
            // 使用 LocalDateTime 解析
            DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
            LocalDateTime localDateTime = LocalDateTime.parse(dateStr, formatter);
            // Read in the JVM's default time zone, so the same text maps to different instants on
            // servers set to different zones.
            return Date.from(localDateTime.atZone(ZoneId.systemDefault()).toInstant());
        } catch (DateTimeParseException e) {
            return null;
        }
    }

    /**
     * Same rule as getStartDate: endDateStr, when set, wins and is parsed anew on each call.
     */
    public Date getEndDate() {
        if (endDateStr != null) {
            endDate = formatDate(endDateStr);
        }
        return endDate;
    }

    public String getFromCity() {
        // Empty string rather than null when no location is set, so callers can compare names
        // directly.
        return from != null ? from.name : "";
    }

    public String getToCity() {
        return to != null ? to.name : "";
    }

    public List<HotelBill> getHotelBills() {
        return hotelBills;
    }

    public void setHotelBills(List<HotelBill> hotelBills) {
        this.hotelBills = hotelBills;
    }

    public void addHotelBill(HotelBill hotelBill) {
        this.hotelBills.add(hotelBill);
    }

    public List<VehicleItineraty> getVehicleItineratys() {
        return vehicleItineratys;
    }

    public void setVehicleItineratys(List<VehicleItineraty> vehicleItineratys) {
        this.vehicleItineratys = vehicleItineratys;
    }

    public void addVehicleItineraty(VehicleItineraty vehicleItineraty) {
        this.vehicleItineratys.add(vehicleItineraty);
    }

    public Map<String, Object> getInvoiceMap() {
        return invoiceMap;
    }

    public void setInvoiceMap(Map<String, Object> invoiceMap) {
        this.invoiceMap = invoiceMap;
    }

    public void addInvoiceMap(String invoice, Object obj) {
        this.invoiceMap.put(invoice, obj);
    }

    /**
     * A city plus two invoice-number lists, fromInvoices and toInvoices, each created on first
     * access through its getter.
     */
    public static class Location implements Serializable {
        public String name;
        public List<String> fromInvoices;
        public List<String> toInvoices;

        public Location(String name) {
            this.name = name;
        }

        @Override
        public String toString() {
            return name;
        }

        public String getName() {
            return name;
        }

        public List<String> getfromInvoices() {
            if (fromInvoices == null) {
                // Capacity 4 is only an initial size; the list grows as needed.
                fromInvoices = new ArrayList<>(4);
            }
            return fromInvoices;
        }

        public List<String> gettoInvoices() {
            if (toInvoices == null) {
                toInvoices = new ArrayList<>(4);
            }
            return toInvoices;
        }

        /**
         * True only when both lists exist and each holds at least one entry; calling a getter
         * creates an empty list but does not make this true.
         */
        public boolean isComplete() {
            return fromInvoices != null && toInvoices != null && fromInvoices.size() > 0 && toInvoices.size() > 0;
        }
    }

    public Location getFrom() {
        return from;
    }

    public void setFrom(Location from) {
        this.from = from;
    }

    public Location getTo() {
        return to;
    }

    public void setTo(Location to) {
        this.to = to;
    }

    public String getStartDateStr() {
        return startDateStr;
    }

    public void setStartDateStr(String startDateStr) {
        this.startDateStr = startDateStr;
    }

    public String getEndDateStr() {
        return endDateStr;
    }

    public void setEndDateStr(String endDateStr) {
        this.endDateStr = endDateStr;
    }

    public List<String> getInvoiceSerialNos() {
        return invoiceSerialNos;
    }

    public void setInvoiceSerialNos(List<String> invoiceSerialNos) {
        this.invoiceSerialNos = invoiceSerialNos;
    }

    public void addInvoiceSerialNo(String invoiceSerialNo) {
        this.invoiceSerialNos.add(invoiceSerialNo);
    }

    /**
     * Returns false when either travel date resolves to null through the getters.
     */
    public boolean isDateInTravelPeriod(Date date) {
        if (date == null) {
            return false;
        }
        // 将Date转换为LocalDate，只比较日期，忽略时间
        Date start = getStartDate();
        Date end = getEndDate();
        if (start == null || end == null) {
            return false;
        }
        LocalDate travelStartDate = start.toInstant().atZone(java.time.ZoneId.systemDefault()).toLocalDate();
        LocalDate travelEndDate = end.toInstant().atZone(java.time.ZoneId.systemDefault()).toLocalDate();
        LocalDate checkDate = date.toInstant().atZone(java.time.ZoneId.systemDefault()).toLocalDate();

        // 订单日期在出差起始日期和结束日期之间（包含起始和结束日期）
        return !checkDate.isBefore(travelStartDate) && !checkDate.isAfter(travelEndDate);
    }

    public Long getTripexpenseitem() {
        return tripexpenseitem;
    }

    public void setTripexpenseitem(Long tripexpenseitem) {
        this.tripexpenseitem = tripexpenseitem;
    }

    public List<String> getTravelers() {
        return travelers;
    }

    public void setTravelers(List<String> travelers) {
        this.travelers = travelers;
    }

    @Override
    public String toString() {
        // Uses the date getters, so printing a record with text dates also reparses them and
        // updates the stored Date fields.
        return "TravelRecord [seq=" + seq + ", startDate=" + getStartDate() + ", endDate=" + getEndDate()
                + ", fromCity=" + getFromCity() + ", toCity=" + getToCity() + ", invoices=" + invoiceSerialNos
                + ", hotelBills=" + hotelBills + ", vehicleItineratys=" + vehicleItineratys + "]";
    }

    public String getVehicles() {
        return vehicles;
    }

    public void setVehicles(String vehicles) {
        this.vehicles = vehicles;
    }

}
