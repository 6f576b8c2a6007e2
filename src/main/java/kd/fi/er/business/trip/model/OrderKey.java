/*
 * Groups train rows by passenger, train number, departure date and the two stations.
 */
package kd.fi.er.business.trip.model;

import java.util.Objects;

/**
 * Groups train rows by passenger, train number, departure date and the two stations; two keys
 * with the same five values are equal.
 */
public class OrderKey {

    private final String passenger;
    private final String trainNumber;
    private final String departDate;
    private final String fromStation;
    private final String toStation;

    public OrderKey(String passenger, String trainNumber, String departDate, String fromStation, String toStation) {
        this.passenger = passenger;
        this.trainNumber = trainNumber;
        this.departDate = departDate;
        this.fromStation = fromStation;
        this.toStation = toStation;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof OrderKey)) {
            return false;
        }
        OrderKey other = (OrderKey) o;
        return Objects.equals(passenger, other.passenger) && Objects.equals(trainNumber, other.trainNumber)
                && Objects.equals(departDate, other.departDate) && Objects.equals(fromStation, other.fromStation)
                && Objects.equals(toStation, other.toStation);
    }

    @Override
    public int hashCode() {
        return Objects.hash(passenger, trainNumber, departDate, fromStation, toStation);
    }

    @Override
    public String toString() {
        return passenger + "|" + trainNumber + "|" + departDate + "|" + fromStation + "|" + toStation;
    }
}
