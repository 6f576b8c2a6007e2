/*
 * Loads one daily vehicle-use application by primary key and copies its header, applicant,
 * cost-bearing company and department, creator, trip dates, vehicle and city fields into a
 * DailyVehicleBillModel. A single query against er_dailyvehiclebill fetches the plain fields and
 * the dotted fields of referenced records together, so each setter reads a value that is already
 * loaded and no further lookups happen. Callers get null when no row matches and must check for it
 * before use.
 */
package kd.fi.er.business.trip.dao;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.er.business.trip.model.DailyVehicleBillModel;

/**
 * Holds no state beyond its logger, so one instance can serve any number of lookups.
 */
public class DailyVehiclebillDao {

    private static final Log logger = LogFactory.getLog(DailyVehiclebillDao.class);

    public DailyVehicleBillModel getDailyvehiclebillByPk(Object pk){
        // Every key read below must appear in this list, because a getter asked for a field that
        // is not selected here has nothing to return; a new model field has to be added both here
        // and in the setter calls.
        String selectFields = "id,billno,description,createtime,startdate,enddate,vehiclenumber,from,to, org.id,org.name,org.number,company.id,company.name,company.number,costcompany.id,costcompany.name,costcompany.number,costdept.id,costdept.name,costdept.number,applier.id,applier.number, applier.name,applier.phone,auditor.id,auditor.number,auditor.name,creator.id,creator.number,creator.name,vehiclecity.id,vehiclecity.name,vehicletype,destinationcity.id,destinationcity.name";
        // The key is turned into a long through its string form, so a Long, or a String such as
        // "123456", both work; anything whose string form is not a number throws
        // NumberFormatException before the query runs.
        QFilter qFilter = new QFilter("id", "=", Long.parseLong(pk.toString()));
        DynamicObject dailyVehiclebill = QueryServiceHelper.queryOne("er_dailyvehiclebill", selectFields, new QFilter[]{qFilter});
        // A missing bill is not treated as an error: it is logged and null is returned, leaving
        // the decision to the caller.
        if(dailyVehiclebill == null) {
            logger.info("用车申请单不存在:" + pk);
            return null;
        }
        DailyVehicleBillModel dailyVehicleBillModel = new DailyVehicleBillModel();
        // The model's key is parsed again from the same string form, so it matches the id used in
        // the filter.
        dailyVehicleBillModel.setPk(Long.valueOf(pk+""));
        dailyVehicleBillModel.setBillNo(dailyVehiclebill.getString("billno"));//申请单单号
        dailyVehicleBillModel.setDesc(dailyVehiclebill.getString("description"));//申请事由

        dailyVehicleBillModel.setApplyEmpNum(dailyVehiclebill.getString("applier.number"));//申请人工号
        dailyVehicleBillModel.setApplyEmpName(dailyVehiclebill.getString("applier.name"));//申请人姓名
        dailyVehicleBillModel.setApplyEmpPhone(dailyVehiclebill.getString("applier.phone"));//申请人手机号

        dailyVehicleBillModel.setCostCompany(dailyVehiclebill.getString("costcompany.name"));//成本公司名称
        dailyVehicleBillModel.setCostCompanyNum(dailyVehiclebill.getString("costcompany.number"));//成本公司编码
        dailyVehicleBillModel.setCostCompanyId(dailyVehiclebill.getLong("costcompany.id"));//成本公司
        dailyVehicleBillModel.setCostdept(dailyVehiclebill.getString("costdept.name"));//成本部门名称
        dailyVehicleBillModel.setCostdeptNum(dailyVehiclebill.getString("costdept.number"));//成本部门编码
        // Company and department ids are read as longs alongside their names and numbers, so the
        // model carries both the display values and the references.
        dailyVehicleBillModel.setCostdeptId(dailyVehiclebill.getLong("costdept.id"));
        dailyVehicleBillModel.setCompany(dailyVehiclebill.getString("company.name"));//分配公司名称
        dailyVehicleBillModel.setCompanyNum(dailyVehiclebill.getString("company.number"));//分配公司编码
        dailyVehicleBillModel.setCompanyId(dailyVehiclebill.getLong("company.id"));
         dailyVehicleBillModel.setDept(dailyVehiclebill.getString("org.name"));//申请人部门名称
        dailyVehicleBillModel.setDeptNum(dailyVehiclebill.getString("org.number"));//申请人部门编码
        dailyVehicleBillModel.setDeptId(dailyVehiclebill.getLong("org.id"));//申请人部门id

        dailyVehicleBillModel.setCreatEmpNum(dailyVehiclebill.getString("creator.number"));//制单人工号
        dailyVehicleBillModel.setCreatEmpName(dailyVehiclebill.getString("creator.name"));//制单人姓名
        dailyVehicleBillModel.setCreatetime(dailyVehiclebill.getDate("createtime"));//创建时间

        dailyVehicleBillModel.setTo(dailyVehiclebill.getString("to"));//用车城市
        dailyVehicleBillModel.setFrom(dailyVehiclebill.getString("from"));//出差地点
        dailyVehicleBillModel.setStartdate(dailyVehiclebill.getDate("startdate"));//出差开始时间
        dailyVehicleBillModel.setEnddate(dailyVehiclebill.getDate("enddate"));//出差结束时间
        dailyVehicleBillModel.setVehiclenumber(dailyVehiclebill.getInt("vehiclenumber"));//用车数量
        dailyVehicleBillModel.setVehiclecity(dailyVehiclebill.getLong("vehiclecity.id"));//用车城市
        dailyVehicleBillModel.setVehiclecityName(dailyVehiclebill.getString("vehiclecity.name"));//用车城市

        // The auditor is optional on the bill. When auditor.number is null, the applicant's number
        // and name fill the auditor fields instead; for example, an unaudited bill whose
        // applier.number is "E001" yields "E001" as the auditor number.
        if (dailyVehiclebill.getString("auditor.number") != null) {
            dailyVehicleBillModel.setAduitEmpNum(dailyVehiclebill.getString("auditor.number"));
            dailyVehicleBillModel.setAduitEmpName(dailyVehiclebill.getString("auditor.name"));
        } else {
            dailyVehicleBillModel.setAduitEmpNum(dailyVehiclebill.getString("applier.number"));
            dailyVehicleBillModel.setAduitEmpName(dailyVehiclebill.getString("applier.name"));
        }
        dailyVehicleBillModel.setVehicletype(dailyVehiclebill.getString("vehicletype"));//用车类型
        // The destination city is stored as both id and name, in the same way the vehicle city is
        // copied above.
        dailyVehicleBillModel.setDestinationId(dailyVehiclebill.getLong("destinationcity.id"));//目的地
        dailyVehicleBillModel.setDestinationCity(dailyVehiclebill.getString("destinationcity.name"));//目的地
        return dailyVehicleBillModel;
    }
}
