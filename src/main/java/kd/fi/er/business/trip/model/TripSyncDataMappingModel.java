/*
 * One row of er_tripsync_datamapping.
 */
package kd.fi.er.business.trip.model;

import java.util.Date;

/**
 * One row of er_tripsync_datamapping: links an inner record (id or number) of a data type to the
 * supplier's id or number for one server. The creation time is the moment the model is made.
 */
public class TripSyncDataMappingModel {

    private final String datatype;
    private final String server;
    private final Date createtime = new Date();
    private Long innerdataid;
    private String number;
    private Long outdataid;
    private String outDataNumber;

    public TripSyncDataMappingModel(String datatype, String server) {
        this.datatype = datatype;
        this.server = server;
    }

    public String getDatatype() {
        return datatype;
    }

    public String getServer() {
        return server;
    }

    public Date getCreatetime() {
        return createtime;
    }

    public Long getInnerdataid() {
        return innerdataid;
    }

    public void setInnerdataid(Long innerdataid) {
        this.innerdataid = innerdataid;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public Long getOutdataid() {
        return outdataid;
    }

    public void setOutdataid(Long outdataid) {
        this.outdataid = outdataid;
    }

    public String getOutDataNumber() {
        return outDataNumber;
    }

    public void setOutDataNumber(String outDataNumber) {
        this.outDataNumber = outDataNumber;
    }
}
