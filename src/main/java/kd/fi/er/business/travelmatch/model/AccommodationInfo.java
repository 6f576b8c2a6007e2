/*
 * One stay, taken from a hotel order or a hotel invoice: dates, city, guest, where it came from
 * (source and source id) and, when several adjacent stays were merged into it, the ids of all of
 * them.
 */
package kd.fi.er.business.travelmatch.model;

import java.util.Date;
import java.util.List;

/**
 * This is a plain holder: the setters store values as given, with no checks that the check-in date
 * precedes the check-out date or that fields are set.
 */
public class AccommodationInfo {
    private Date checkInDate;
    private Date checkOutDate;
    private String city;
    private String guestName;
    /**
     * The source and sourceId together tell which order or invoice this stay was read from.
     */
    private AccommodationSource source;
    private String sourceId;
    /**
     * This flag and mergedSourceIds are set separately. Nothing here keeps them consistent, so
     * callers must set both when merging stays.
     */
    private boolean merged;
    private List<String> mergedSourceIds;

    public Date getCheckInDate() {
        return checkInDate;
    }

    public void setCheckInDate(Date checkInDate) {
        this.checkInDate = checkInDate;
    }

    public Date getCheckOutDate() {
        return checkOutDate;
    }

    public void setCheckOutDate(Date checkOutDate) {
        this.checkOutDate = checkOutDate;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getGuestName() {
        return guestName;
    }

    public void setGuestName(String guestName) {
        this.guestName = guestName;
    }

    public AccommodationSource getSource() {
        return source;
    }

    public void setSource(AccommodationSource source) {
        this.source = source;
    }

    public String getSourceId() {
        return sourceId;
    }

    public void setSourceId(String sourceId) {
        this.sourceId = sourceId;
    }

    public boolean isMerged() {
        return merged;
    }

    public void setMerged(boolean merged) {
        this.merged = merged;
    }

    public List<String> getMergedSourceIds() {
        return mergedSourceIds;
    }

    /**
     * The list reference is stored as passed, not copied. Later changes to the caller's list show
     * through this object.
     */
    public void setMergedSourceIds(List<String> mergedSourceIds) {
        this.mergedSourceIds = mergedSourceIds;
    }

    /**
     * The text leaves out guestName and mergedSourceIds.
     */
    @Override
    public String toString() {
        return "AccommodationInfo{source=" + source + ", sourceId=" + sourceId + ", city=" + city + ", checkIn="
                + checkInDate + ", checkOut=" + checkOutDate + ", merged=" + merged + "}";
    }
}
