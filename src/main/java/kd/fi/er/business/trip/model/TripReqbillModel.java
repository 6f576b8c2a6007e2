/*
 * A travel request bill as the travel suppliers get it.
 */
package kd.fi.er.business.trip.model;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.er.business.utils.ErCommonUtils;

/**
 * A travel request bill as the travel suppliers get it: number, reason, applicant and creator,
 * companies and departments, and its trip legs.
 */
public class TripReqbillModel {

    /**
     * Names every property that load reads, including the tripentry subfields. A new read in load
     * needs its property name added here as well.
     */
    private static final String SELECT = "id,billno,description,applier,creator,company,org,costcompany,costdept,"
            + "tripentry,tripentry.from,tripentry.to,tripentry.startdate,tripentry.enddate,tripentry.travelers,tripentry.mulwayto";

    private String billNo;
    private String desc;
    private String applyEmpNum;
    private String applyEmpName;
    private String applyEmpPhone;
    private String creatEmpNum;
    private String creatEmpName;
    private Long companyId;
    private Long deptId;
    private String costCompany;
    private Long costCompanyId;
    private Long costdeptId;
    /**
     * Filled only by load, one entry per tripentry row, in the order the rows are iterated.
     */
    private final List<JourneyModel> journeyModelList = new ArrayList<>();

    /** The model of the request bill with this id in the entity, or null when there is none. */
    public static TripReqbillModel load(Object billId, String entity) {
        // A bill that cannot be found gives a null model rather than one with empty fields.
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(billId, entity, SELECT);
        if (bill == null) {
            return null;
        }
        TripReqbillModel model = new TripReqbillModel();
        model.billNo = bill.getString("billno");
        model.desc = bill.getString("description");
        // With no applier, the applicant's number, name and phone all stay null. The same holds
        // for the creator below.
        DynamicObject applier = bill.getDynamicObject("applier");
        if (applier != null) {
            model.applyEmpNum = applier.getString("number");
            model.applyEmpName = applier.getString("name");
            model.applyEmpPhone = applier.getString("phone");
        }
        DynamicObject creator = bill.getDynamicObject("creator");
        if (creator != null) {
            model.creatEmpNum = creator.getString("number");
            model.creatEmpName = creator.getString("name");
        }
        // The bill's company and org properties become companyId and deptId. Cost company and cost
        // department are read separately below.
        model.companyId = ErCommonUtils.getPk(bill.get("company"));
        model.deptId = ErCommonUtils.getPk(bill.get("org"));
        DynamicObject costCompany = bill.getDynamicObject("costcompany");
        // The cost company's name is null when the bill has no cost company. Its id is taken from
        // the same record.
        model.costCompany = costCompany == null ? null : costCompany.getString("name");
        model.costCompanyId = ErCommonUtils.getPk(costCompany);
        model.costdeptId = ErCommonUtils.getPk(bill.get("costdept"));
        // Builds one JourneyModel per trip row. Cities keep both their id and their name, while
        // travellers keep whole user records.
        for (DynamicObject trip : bill.getDynamicObjectCollection("tripentry")) {
            JourneyModel journey = new JourneyModel();
            DynamicObject from = trip.getDynamicObject("from");
            DynamicObject to = trip.getDynamicObject("to");
            journey.setFromCityID(ErCommonUtils.getPk(from));
            journey.setFromCity(from == null ? null : from.getString("name"));
            journey.setToCityID(ErCommonUtils.getPk(to));
            journey.setToCity(to == null ? null : to.getString("name"));
            journey.setStartDate(trip.getDate("startdate"));
            journey.setEndDate(trip.getDate("enddate"));
            // The flag sends the travellers collection to the traveller set and the mulwayto
            // collection to the stop-over set.
            addBasedata(trip, "travelers", journey, true);
            addBasedata(trip, "mulwayto", journey, false);
            model.journeyModelList.add(journey);
        }
        return model;
    }

    /**
     * Reads a multi-value collection of a trip row. The boolean flag chooses whether each
     * referenced record is kept whole or only by its id.
     */
    private static void addBasedata(DynamicObject trip, String key, JourneyModel journey, boolean travelers) {
        // Returns quietly when the row's entity lacks the property or the value is null, so such
        // bills still load with empty sets.
        if (!trip.containsProperty(key) || trip.get(key) == null) {
            return;
        }
        DynamicObjectCollection rows = trip.getDynamicObjectCollection(key);
        for (DynamicObject row : rows) {
            // Each collection row refers to its record through fbasedataid. Rows whose reference
            // is null are skipped rather than added as null.
            DynamicObject data = row.getDynamicObject("fbasedataid");
            if (data == null) {
                continue;
            }
            if (travelers) {
                // The set keeps first-seen order and drops a record equal to one already added.
                journey.getTravelers().add(data);
            } else {
                // MulwaytoModel does not override equals, so every row adds an entry. Two rows
                // naming the same city give two stop-overs.
                journey.getMulwaytos().add(new MulwaytoModel(ErCommonUtils.getPk(data)));
            }
        }
    }

    public String getBillNo() {
        return billNo;
    }

    public String getDesc() {
        return desc;
    }

    public String getApplyEmpNum() {
        return applyEmpNum;
    }

    public String getApplyEmpName() {
        return applyEmpName;
    }

    public String getApplyEmpPhone() {
        return applyEmpPhone;
    }

    public String getCreatEmpNum() {
        return creatEmpNum;
    }

    public String getCreatEmpName() {
        return creatEmpName;
    }

    public Long getCompanyId() {
        return companyId;
    }

    public Long getDeptId() {
        return deptId;
    }

    public String getCostCompany() {
        return costCompany;
    }

    public Long getCostCompanyId() {
        return costCompanyId;
    }

    public Long getCostdeptId() {
        return costdeptId;
    }

    /**
     * Returns the model's own list, not a copy. Changes made by a caller show in the model.
     */
    public List<JourneyModel> getJourneyModelList() {
        return journeyModelList;
    }
}
