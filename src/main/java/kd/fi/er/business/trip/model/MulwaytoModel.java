/*
 * One stop-over city of a trip leg.
 */
package kd.fi.er.business.trip.model;

/**
 * One stop-over city of a trip leg.
 */
public class MulwaytoModel {

    private final Long toCityID;

    public MulwaytoModel(Long toCityID) {
        this.toCityID = toCityID;
    }

    public Long getToCityID() {
        return toCityID;
    }
}
