/*
 * Holds one transport itinerary document: an id, a name, a date range, a total amount and a list
 * of per-ride items. Each ItineratyItem carries its own start time, city, start and end points and
 * amount. The total is stored as passed in and never recomputed from the items, so the two can
 * disagree if only one is changed. TravelAttachMatchingService routes instances of this class to
 * the vehicleItineraty strategy.
 */
package kd.fi.er.business.travelmatch.model;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class VehicleItineraty implements Serializable {
    private static final long serialVersionUID = 1L;
    private String id;
    private String name;
    private Date startDate;
    private Date endDate;
    private BigDecimal totalAmount;
    private List<ItineratyItem> itineratyItems;

    /**
     * After construction only the total and the item list can change; id, name and dates are fixed
     * here.
     */
    public VehicleItineraty(String id, String name, Date startDate, Date endDate, BigDecimal totalAmount) {
        this.id = id;
        this.name = name;
        this.startDate = startDate;
        this.endDate = endDate;
        this.totalAmount = totalAmount;
        // Starts empty so addItineratyItem can be used straight away.
        this.itineratyItems = new ArrayList<>();
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public Date getStartDate() {
        return startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public BigDecimal getTotalAmount() {
        return totalAmount;
    }

    public void setTotalAmount(BigDecimal totalAmount) {
        this.totalAmount = totalAmount;
    }

    public List<ItineratyItem> getItineratyItems() {
        return itineratyItems;
    }

    public void setItineratyItems(List<ItineratyItem> itineratyItems) {
        this.itineratyItems = itineratyItems;
    }

    public void addItineratyItem(ItineratyItem itineratyItem) {
        this.itineratyItems.add(itineratyItem);
    }

    /**
     * One ride within the itinerary; it has only getters, so its values are fixed once built.
     */
    public static class ItineratyItem implements Serializable {
        private static final long serialVersionUID = 1L;
        private Date startTime;
        private String city;
        private String startPoint;
        private String endPoint;
        private BigDecimal amount;

        /**
         * The amount belongs to this ride alone and is kept separately from the parent's
         * totalAmount.
         */
        public ItineratyItem(Date startTime, String city, String startPoint, String endPoint, BigDecimal amount) {
            this.startTime = startTime;
            this.city = city;
            this.startPoint = startPoint;
            this.endPoint = endPoint;
            this.amount = amount;
        }

        public Date getStartTime() {
            return startTime;
        }

        public String getCity() {
            return city;
        }

        public String getStartPoint() {
            return startPoint;
        }

        public String getEndPoint() {
            return endPoint;
        }

        public BigDecimal getAmount() {
            return amount;
        }
    }
}
