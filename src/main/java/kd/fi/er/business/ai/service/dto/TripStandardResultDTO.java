/*
 * Returns travel standards as text, one string each for accommodation, vehicle use, air, train and
 * ship travel.
 */
package kd.fi.er.business.ai.service.dto;

import java.io.Serializable;

public class TripStandardResultDTO implements Serializable {

    /**
     * Declared serialization version; changing it breaks reading of instances serialized before
     * the change.
     */
    private static final long serialVersionUID = 1L;

    /**
     * 住宿标准
     */
    private String accommodationStandard;

    /**
     * 用车
     */
    private String vehicleStandard;

    /**
     * 机票标准
     */
    private String airStandard;

    /**
     * 火车标准
     */
    private String trainStandard;

    /**
     * 轮船标准
     */
    private String shipStandard;

    /**
     * Each standard is a free String with no format enforced here; a category left unset reads
     * back as null rather than as an empty string.
     */
    public String getAccommodationStandard() {
        return accommodationStandard;
    }

    public void setAccommodationStandard(String accommodationStandard) {
        this.accommodationStandard = accommodationStandard;
    }

    public String getVehicleStandard() {
        return vehicleStandard;
    }

    public void setVehicleStandard(String vehicleStandard) {
        this.vehicleStandard = vehicleStandard;
    }

    public String getAirStandard() {
        return airStandard;
    }

    public void setAirStandard(String airStandard) {
        this.airStandard = airStandard;
    }

    public String getTrainStandard() {
        return trainStandard;
    }

    public void setTrainStandard(String trainStandard) {
        this.trainStandard = trainStandard;
    }

    public String getShipStandard() {
        return shipStandard;
    }

    public void setShipStandard(String shipStandard) {
        this.shipStandard = shipStandard;
    }
}
