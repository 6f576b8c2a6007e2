/*
 * A mutable holder for the inputs of one integrate call. The caller fills in the fields for the
 * active tab, and each strategy reads only the fields of its own tab. Business type and org are
 * kept per tab (date, order number, batch number), so one tab's selection never leaks into
 * another's request.
 */
package kd.fi.er.business.trip.iscadmin.integratedtool.model;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.fi.er.business.trip.service.iservice.ITripService;

public class IntegratedToolParam {

    private ITripService tripService;

    /**
     * Start of the date range, which DateTabStrategy sends as beginDate.
     */
    private Date startDate;

    /**
     * End of the date range, which DateTabStrategy sends as endDate.
     */
    private Date endDate;

    /**
     * Business type read by the date tab and the request-number tab; in both, null falls back to
     * PLANE.
     */
    private String businessType;

    /**
     * Sent as serverNum, and compared with a Supplier constant's name to decide whether a corpId
     * is added.
     */
    private String server;

    /**
     * Matched against ORDER, CHECKING and ORDERUPDATE. It must be non-null, because every strategy
     * that reads it uses it in a switch.
     */
    private String opCode;

    /**
     * Comma-separated order numbers read by OrderNumTabStrategy; must be non-null before split.
     */
    private String orderNum;

    /**
     * Comma-separated request bill numbers read by ReqNumTabStrategy.
     */
    private String reqNum;

    /**
     * Comma-separated numbers read by CheckingBillNumTabStrategy.
     */
    private String checkingBillNum;

    private String orderNumTabBusinessType;

    private String mealNum;

    private String batchNoTabBusinessType;

    /**
     * Org whose primary key becomes the date tab's corpId.
     */
    private DynamicObject dateOrg;

    /**
     * Org whose primary key becomes the order-number tab's corpId.
     */
    private DynamicObject orderNumOrg;

    /**
     * Org whose primary key becomes the batch-number tab's corpId.
     */
    private DynamicObject batchNoOrg;

    /**
     * View used to show a tip notification when a bill number entered by the user is not found.
     */
    private IFormView view;

    public ITripService getTripService() {
        return tripService;
    }

    public void setTripService(ITripService tripService) {
        this.tripService = tripService;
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

    public String getBusinessType() {
        return businessType;
    }

    public void setBusinessType(String businessType) {
        this.businessType = businessType;
    }

    public String getServer() {
        return server;
    }

    public void setServer(String server) {
        this.server = server;
    }

    public String getOpCode() {
        return opCode;
    }

    public void setOpCode(String opCode) {
        this.opCode = opCode;
    }

    public String getOrderNum() {
        return orderNum;
    }

    public void setOrderNum(String orderNum) {
        this.orderNum = orderNum;
    }

    public String getReqNum() {
        return reqNum;
    }

    public void setReqNum(String reqNum) {
        this.reqNum = reqNum;
    }

    public String getCheckingBillNum() {
        return checkingBillNum;
    }

    public void setCheckingBillNum(String checkingBillNum) {
        this.checkingBillNum = checkingBillNum;
    }

    public String getOrderNumTabBusinessType() {
        return orderNumTabBusinessType;
    }

    public void setOrderNumTabBusinessType(String orderNumTabBusinessType) {
        this.orderNumTabBusinessType = orderNumTabBusinessType;
    }

    public String getMealNum() {
        return mealNum;
    }

    public void setMealNum(String mealNum) {
        this.mealNum = mealNum;
    }

    public String getBatchNoTabBusinessType() {
        return batchNoTabBusinessType;
    }

    public void setBatchNoTabBusinessType(String batchNoTabBusinessType) {
        this.batchNoTabBusinessType = batchNoTabBusinessType;
    }

    public DynamicObject getDateOrg() {
        return dateOrg;
    }

    public void setDateOrg(DynamicObject dateOrg) {
        this.dateOrg = dateOrg;
    }

    public DynamicObject getOrderNumOrg() {
        return orderNumOrg;
    }

    public void setOrderNumOrg(DynamicObject orderNumOrg) {
        this.orderNumOrg = orderNumOrg;
    }

    public DynamicObject getBatchNoOrg() {
        return batchNoOrg;
    }

    public void setBatchNoOrg(DynamicObject batchNoOrg) {
        this.batchNoOrg = batchNoOrg;
    }

    public IFormView getView() {
        return view;
    }

    public void setView(IFormView view) {
        this.view = view;
    }
}
