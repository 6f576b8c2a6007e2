/*
 * Base for loading existing records by number before an integration run writes new ones. Callers
 * fill the request-bill and user number sets through the getters, set the server, and then call
 * query. Query loads travel request bills from two entities and tries the leftover numbers against
 * daily vehicle, daily apply and meal application bills. It also loads users, filling maps keyed
 * by bill or user number. Subclasses extend query with their own lookups and implement save to
 * persist what they hold.
 */
package kd.fi.er.business.trip.model;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.er.business.trip.exception.TripException;
import kd.sdk.annotation.SdkDeprecated;

import org.apache.commons.lang3.StringUtils;

/**
 * 存在数据模型
 */
@SdkDeprecated
public abstract class ExistDataModel {
    private static final Log logger = LogFactory.getLog(ExistDataModel.class);
    /**
     * Set through setServer; the lookups in this class ignore it, while the subclass filters by
     * it.
     */
    private String server = "";
    private Map<String, DynamicObject> reqbillMapping = new HashMap();
    private Map<String, DynamicObject> dailyApplybillMapping = new HashMap();
    private Map<String, DynamicObject> dailyVehicleBillMapping = new HashMap();
    private Map<String, DynamicObject> mealApplyBillMapping = new HashMap();
    private Map<String, DynamicObject> userMapping = new HashMap();
    /**
     * Travelers found on the entries of loaded request bills, keyed by user number, so a person on
     * several entries appears once.
     */
    private Map<String, DynamicObject> travelerMapping = new HashMap();
    private Set<String> reqbillFilter = new HashSet();
    /**
     * Numbers not yet matched to a request bill; query fills it from reqbillFilter and then drops
     * each number it finds.
     */
    private Set<String> applybillFilter = new HashSet();
    private Set<String> userFilter = new HashSet();

    public ExistDataModel() {
    }

    public void query() {
        // Includes the tripentry and travelers paths so the traveler loop below can read them
        // without another load.
        String selectFields = "billno, company, org,costcompany,costdept, currency, tripentry, tripentry.from, tripentry.to, tripentry.startdate, tripentry.enddate,tripentry.travelers,tripentry.std_project,std_costcenter,tripentry.entrycostcompany,tripentry.entrycostdept,tripentry.std_entrycostcenter";
        QFilter qFilter = new QFilter("billno", "in", reqbillFilter);
        // Loaded by billno only; no lookup in this method applies a server filter.
        DynamicObject[] reqbills = BusinessDataServiceHelper.load("er_tripreqbill", selectFields, new QFilter[]{qFilter});

        // 去除已找到的出差申请单号，剩余单号继续在其他申请单中查询
        this.applybillFilter.addAll(reqbillFilter);

        for (DynamicObject reqbill : reqbills) {
            this.reqbillMapping.put(reqbill.getString("billno"), reqbill);
            // Removing a found number keeps it out of the daily bill searches below. Example: with
            // the filter {R1,D1} where only R1 is a request bill, D1 alone goes on.
            this.applybillFilter.remove(reqbill.getString("billno"));
            DynamicObjectCollection tripentry = reqbill.getDynamicObjectCollection("tripentry");
            for (DynamicObject trip : tripentry) {
                DynamicObjectCollection travelersDyn = trip.getDynamicObjectCollection("travelers");
                if (travelersDyn != null && travelersDyn.size() > 0) {
                    for (DynamicObject travelerDyn : travelersDyn) {
                        // fbasedataid holds each traveler's user record; its number is the map
                        // key, so a later entry with the same number replaces the earlier one.
                        DynamicObject user = travelerDyn.getDynamicObject("fbasedataid");
                        this.travelerMapping.put(user.getString("number"), user);
                        logger.info("商旅集成,已存在数据出差人：" + user.getString("name") + "," + user.getPkValue());
                    }
                }
            }
        }

        // Same fields and filter against er_tripreqbill_inter; a number found in both entities
        // keeps this entity's row.
        DynamicObject[] reqbillInters = BusinessDataServiceHelper.load("er_tripreqbill_inter", selectFields, new QFilter[]{qFilter});
        for (DynamicObject reqbill : reqbillInters) {
            this.reqbillMapping.put(reqbill.getString("billno"), reqbill);
            this.applybillFilter.remove(reqbill.getString("billno"));
            DynamicObjectCollection tripentry = reqbill.getDynamicObjectCollection("tripentry");
            for (DynamicObject trip : tripentry) {
                DynamicObjectCollection travelersDyn = trip.getDynamicObjectCollection("travelers");
                if (travelersDyn != null && travelersDyn.size() > 0) {
                    for (DynamicObject travelerDyn : travelersDyn) {
                        DynamicObject user = travelerDyn.getDynamicObject("fbasedataid");
                        this.travelerMapping.put(user.getString("number"), user);
                        logger.info("商旅集成,已存在数据出差人：" + user.getString("name") + "," + user.getPkValue());
                    }
                }
            }
        }

        // Built once and reused for the vehicle, daily apply and meal loads that follow.
        qFilter = new QFilter("billno", "in", this.applybillFilter);
        selectFields = "billno, company, org,costcompany,costdept, currency, vehicletype, headproject,std_costcenter";
        DynamicObject[] dailyVehicleBills = BusinessDataServiceHelper.load("er_dailyvehiclebill", selectFields, new QFilter[]{qFilter});
        for (DynamicObject dailyVehicleBill : dailyVehicleBills) {
            // Rows whose billno is blank are skipped and stay out of the map.
            if (StringUtils.isNotBlank(dailyVehicleBill.getString("billno"))) {
                this.dailyVehicleBillMapping.put(dailyVehicleBill.getString("billno"), dailyVehicleBill);
                this.applybillFilter.remove(dailyVehicleBill.getString("billno"));
            }
        }

        selectFields = "billno, company, org,costcompany,costdept, currency, reimbursetype,std_costcenter";
        DynamicObject[] dailyApplyBills = BusinessDataServiceHelper.load("er_dailyapplybill", selectFields, new QFilter[]{qFilter});
        for (DynamicObject dailyApplybill : dailyApplyBills) {
            if (StringUtils.isNotBlank(dailyApplybill.getString("billno"))) {
                this.dailyApplybillMapping.put(dailyApplybill.getString("billno"), dailyApplybill);
                this.applybillFilter.remove(dailyApplybill.getString("billno"));
            }
        }

        selectFields = "billno, company, org,costcompany,costdept, currency, dinnerscene, headproject,std_costcenter";
        DynamicObject[] mealApplyBills = BusinessDataServiceHelper.load("er_mealapplication_bill", selectFields, new QFilter[]{qFilter});
        // Unlike the two loops above, found meal numbers are not removed from applybillFilter.
        for (DynamicObject mealApplyBill : mealApplyBills) {
            if (StringUtils.isNotBlank(mealApplyBill.getString("billno"))) {
                this.mealApplyBillMapping.put(mealApplyBill.getString("billno"), mealApplyBill);
            }
        }

        String userSelectFields = "id,number,name,entryentity.id,entryentity.position,entryentity.dpt";
        // Users are looked up by the numbers in userFilter, which only callers fill through
        // getUserFilter; the traveler numbers collected above are not added to it.
        QFilter userQFilter = new QFilter("number", "in", this.userFilter);
        DynamicObject[] users = BusinessDataServiceHelper.load("bos_user", userSelectFields, new QFilter[]{userQFilter});
        for (DynamicObject user : users) {
            this.userMapping.put(user.getString("number"), user);
        }

    }

    /**
     * Each subclass decides which loaded or built objects to persist and in what order.
     */
    public abstract void save() throws TripException;

    public String getServer() {
        return this.server;
    }

    public void setServer(String server) {
        this.server = server;
    }

    public Map<String, DynamicObject> getReqbillMapping() {
        return this.reqbillMapping;
    }

    public Map<String, DynamicObject> getDailyApplybillMapping() {
        return this.dailyApplybillMapping;
    }

    public Map<String, DynamicObject> getDailyVehicleBillMapping() {
        return this.dailyVehicleBillMapping;
    }

    public Map<String, DynamicObject> getMealApplyBillMapping() {
        return this.mealApplyBillMapping;
    }

    public Map<String, DynamicObject> getUserMapping() {
        return this.userMapping;
    }

    public Map<String, DynamicObject> getTravelerMapping() {
        return this.travelerMapping;
    }

    /**
     * Returns the live set so callers can add numbers before query; getUserFilter works the same
     * way.
     */
    public Set<String> getReqbillFilter() {
        return this.reqbillFilter;
    }

    public Set<String> getUserFilter() {
        return this.userFilter;
    }
}
