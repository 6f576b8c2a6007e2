/*
 * Plain data holder for one daily vehicle bill. It holds the bill's pk and billNo, the applicant,
 * company and department, cost company and cost department, and the aduitEmp and creatEmp people.
 * It also holds the creation time, date range, vehicle count, city, route ends, vehicle type and
 * destination. Each field is read and written only through its paired getter and setter, which
 * store and return exactly what they are given, with no checks or conversion. Every field has a
 * wrapper or reference type, so anything never set reads back as null.
 */
package kd.fi.er.business.trip.model;

import java.util.Date;

/**
 * 市内交通bean
 */
public class DailyVehicleBillModel {
    /**
     * Long rather than long, so a pk that was never set reads as null, not 0.
     */
    private Long pk;
    private String billNo;
    private String applyEmpNum;
    private String applyEmpName;
    private String applyEmpPhone;
    /**
     * desc and description are separate fields with their own accessors; setting one leaves the
     * other unchanged.
     */
    private String desc;
    /**
     * Company is held three ways, as display name, number and id, each set on its own; this class
     * does not keep the three in step.
     */
    private String company;
    private String companyNum;
    private Long companyId;
    private String description;
    /**
     * Same name, number and id triple as company, here for the department; the three can disagree,
     * since no setter touches the others.
     */
    private String dept;
    private String deptNum;
    private Long deptId;
    /**
     * Cost company and cost department repeat the triple pattern in separate fields, so they can
     * hold different values from company and dept.
     */
    private String costCompany;
    private String costCompanyNum;
    private Long costCompanyId;
    private String costdept;
    private String costdeptNum;
    private Long costdeptId;
    /**
     * Number and name pairs for aduitEmp and creatEmp, set separately like the applicant's.
     */
    private String aduitEmpNum;
    private String aduitEmpName;
    private String creatEmpNum;
    private String creatEmpName;
    /**
     * Date fields are stored by reference with no copy on set or get, so changing a Date after
     * passing it in also changes this bill.
     */
    private Date createtime;
    private Date startdate;
    private Date enddate;
    /**
     * Integer, so an unset count reads as null; unboxing it into an int without a check throws
     * NullPointerException.
     */
    private Integer vehiclenumber;
    /**
     * vehiclecity holds an id as a Long, while vehiclecityName holds text; nothing links the two.
     */
    private Long vehiclecity;
    private String vehiclecityName;
    /**
     * from and to are plain strings with no id counterpart, unlike destinationId and
     * destinationCity.
     */
    private String from;
    private String to;
    private String vehicletype;
    private Long destinationId;
    private String destinationCity;

    public String getVehicletype() {
        return vehicletype;
    }

    public void setVehicletype(String vehicletype) {
        this.vehicletype = vehicletype;
    }

    public String getVehiclecityName() {
        return vehiclecityName;
    }

    public void setVehiclecityName(String vehiclecityName) {
        this.vehiclecityName = vehiclecityName;
    }

    public String getDept() {
        return dept;
    }

    public void setDept(String dept) {
        this.dept = dept;
    }

    public Long getPk() {
        return pk;
    }

    public void setPk(Long pk) {
        this.pk = pk;
    }

    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    public String getApplyEmpNum() {
        return applyEmpNum;
    }

    public void setApplyEmpNum(String applyEmpNum) {
        this.applyEmpNum = applyEmpNum;
    }

    public String getApplyEmpName() {
        return applyEmpName;
    }

    public void setApplyEmpName(String applyEmpName) {
        this.applyEmpName = applyEmpName;
    }

    public String getApplyEmpPhone() {
        return applyEmpPhone;
    }

    public void setApplyEmpPhone(String applyEmpPhone) {
        this.applyEmpPhone = applyEmpPhone;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getCompany() {
        return company;
    }

    public void setCompany(String company) {
        this.company = company;
    }

    public String getCompanyNum() {
        return companyNum;
    }

    public void setCompanyNum(String companyNum) {
        this.companyNum = companyNum;
    }

    public Long getCompanyId() {
        return companyId;
    }

    public void setCompanyId(Long companyId) {
        this.companyId = companyId;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getDeptNum() {
        return deptNum;
    }

    public void setDeptNum(String deptNum) {
        this.deptNum = deptNum;
    }

    public Long getDeptId() {
        return deptId;
    }

    public void setDeptId(Long deptId) {
        this.deptId = deptId;
    }

    public String getCostCompany() {
        return costCompany;
    }

    public void setCostCompany(String costCompany) {
        this.costCompany = costCompany;
    }

    public String getCostCompanyNum() {
        return costCompanyNum;
    }

    public void setCostCompanyNum(String costCompanyNum) {
        this.costCompanyNum = costCompanyNum;
    }

    public Long getCostCompanyId() {
        return costCompanyId;
    }

    public void setCostCompanyId(Long costCompanyId) {
        this.costCompanyId = costCompanyId;
    }

    public String getCostdept() {
        return costdept;
    }

    public void setCostdept(String costdept) {
        this.costdept = costdept;
    }

    public String getCostdeptNum() {
        return costdeptNum;
    }

    public void setCostdeptNum(String costdeptNum) {
        this.costdeptNum = costdeptNum;
    }

    public Long getCostdeptId() {
        return costdeptId;
    }

    public void setCostdeptId(Long costdeptId) {
        this.costdeptId = costdeptId;
    }

    public String getAduitEmpNum() {
        return aduitEmpNum;
    }

    public void setAduitEmpNum(String aduitEmpNum) {
        this.aduitEmpNum = aduitEmpNum;
    }

    public String getAduitEmpName() {
        return aduitEmpName;
    }

    public void setAduitEmpName(String aduitEmpName) {
        this.aduitEmpName = aduitEmpName;
    }

    public String getCreatEmpNum() {
        return creatEmpNum;
    }

    public void setCreatEmpNum(String creatEmpNum) {
        this.creatEmpNum = creatEmpNum;
    }

    public String getCreatEmpName() {
        return creatEmpName;
    }

    public void setCreatEmpName(String creatEmpName) {
        this.creatEmpName = creatEmpName;
    }

    public Date getCreatetime() {
        return createtime;
    }

    public void setCreatetime(Date createtime) {
        this.createtime = createtime;
    }

    public Date getStartdate() {
        return startdate;
    }

    /**
     * No check is made that startdate falls before enddate.
     */
    public void setStartdate(Date startdate) {
        this.startdate = startdate;
    }

    public Date getEnddate() {
        return enddate;
    }

    public void setEnddate(Date enddate) {
        this.enddate = enddate;
    }

    public Integer getVehiclenumber() {
        return vehiclenumber;
    }

    /**
     * Accepts any value, including null, zero or a negative count.
     */
    public void setVehiclenumber(Integer vehiclenumber) {
        this.vehiclenumber = vehiclenumber;
    }

    public Long getVehiclecity() {
        return vehiclecity;
    }

    public void setVehiclecity(Long vehiclecity) {
        this.vehiclecity = vehiclecity;
    }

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

    public Long getDestinationId() {
        return destinationId;
    }

    public void setDestinationId(Long destinationId) {
        this.destinationId = destinationId;
    }

    public String getDestinationCity() {
        return destinationCity;
    }

    public void setDestinationCity(String destinationCity) {
        this.destinationCity = destinationCity;
    }
}
