/*
 * One travel ticket that TripBuilder chains into trips: departure and arrival city, start and end
 * time as "yyyy-MM-dd HH:mm:ss" text, passenger, the invoice serial number it came from (none for
 * orders), the vehicle type code and where the ticket came from.
 */
package kd.fi.er.business.travelmatch.buildtrip;

public class TripTicket {

    public enum TicketResource {
        INVOICE,
        ORDER
    }

    private String from;
    private String to;
    private String startTime;
    private String endTime;
    private String passenger;
    private String invoice;
    private String type;
    private TicketResource source = TicketResource.INVOICE;

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public String getTo() {
        return to;
    }

    public void setTo(String to) {
        this.to = to;
    }

    public String getStartTime() {
        return startTime;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public String getEndTime() {
        return endTime;
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }

    public String getPassenger() {
        return passenger;
    }

    public void setPassenger(String passenger) {
        this.passenger = passenger;
    }

    public String getInvoice() {
        return invoice;
    }

    public void setInvoice(String invoice) {
        this.invoice = invoice;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setSource(TicketResource source) {
        this.source = source;
    }

    @Override
    public String toString() {
        return "TripTicket{" + source + ", " + passenger + ", " + from + "->" + to + ", " + startTime + " - " + endTime
                + ", type=" + type + ", invoice=" + invoice + "}";
    }
}
