/*
 * One traveller on a transport invoice, as the invoice cloud returns it.
 */
package kd.fi.er.common.model.invoice;

/**
 * One traveller on a transport invoice, as the invoice cloud returns it.
 */
public class TravelerInfo {

    /**
     * Every field is a plain string kept as received; nothing here parses, trims or checks it, and
     * each stays null until its setter runs.
     */
    private String traveler;
    private String cardNo;
    /**
     * Held as text rather than a Date, so it keeps whatever format it arrived in and any
     * comparison or sorting must parse it first.
     */
    private String travelDate;
    private String startPlace;
    private String endPlace;
    /**
     * Free text with no fixed set of values enforced here.
     */
    private String seatClass;

    public String getTraveler() {
        return traveler;
    }

    public void setTraveler(String traveler) {
        this.traveler = traveler;
    }

    public String getCardNo() {
        return cardNo;
    }

    public void setCardNo(String cardNo) {
        this.cardNo = cardNo;
    }

    public String getTravelDate() {
        return travelDate;
    }

    public void setTravelDate(String travelDate) {
        this.travelDate = travelDate;
    }

    public String getStartPlace() {
        return startPlace;
    }

    public void setStartPlace(String startPlace) {
        this.startPlace = startPlace;
    }

    public String getEndPlace() {
        return endPlace;
    }

    public void setEndPlace(String endPlace) {
        this.endPlace = endPlace;
    }

    public String getSeatClass() {
        return seatClass;
    }

    public void setSeatClass(String seatClass) {
        this.seatClass = seatClass;
    }
}
