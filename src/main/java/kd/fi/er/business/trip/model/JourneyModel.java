/*
 * One trip leg of a travel request bill: the cities, dates, travellers (user records) and stop-over cities.
 */
package kd.fi.er.business.trip.model;

import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * One trip leg of a travel request bill: the cities, dates, travellers (user records) and
 * stop-over cities.
 */
public class JourneyModel {

    private Long fromCityID;
    private String fromCity;
    private Long toCityID;
    private String toCity;
    private Date startDate;
    private Date endDate;
    private final Set<DynamicObject> travelers = new LinkedHashSet<>();
    private final Set<MulwaytoModel> mulwaytos = new LinkedHashSet<>();

    public Long getFromCityID() {
        return fromCityID;
    }

    public void setFromCityID(Long fromCityID) {
        this.fromCityID = fromCityID;
    }

    public String getFromCity() {
        return fromCity;
    }

    public void setFromCity(String fromCity) {
        this.fromCity = fromCity;
    }

    public Long getToCityID() {
        return toCityID;
    }

    public void setToCityID(Long toCityID) {
        this.toCityID = toCityID;
    }

    public String getToCity() {
        return toCity;
    }

    public void setToCity(String toCity) {
        this.toCity = toCity;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public Set<DynamicObject> getTravelers() {
        return travelers;
    }

    public Set<MulwaytoModel> getMulwaytos() {
        return mulwaytos;
    }
}
