/*
 * Holds one detail row of a train checking bill: route, cities, times, passenger, seat, supplier,
 * order status, and the ticket, service fee, refund, insurance and endorsement amounts. The
 * constructor sets the inherited handle, operation type and billFormId, and the form id there is
 * the same string as the one in the KDTripEntity annotation. The passeger field is marked ignored
 * by KDTripField. Besides its accessors, addExistDataFilter is its only use: it narrows the lookup
 * of existing data by user.
 */
package kd.fi.er.business.trip.model;

import java.math.BigDecimal;
import java.util.Date;

import kd.fi.er.business.trip.annotation.KDTripEntity;
import kd.fi.er.business.trip.annotation.KDTripField;
import kd.fi.er.business.trip.dao.TrainCheckingDetailDao;

/**
 * The name here and billFormId in the constructor are the same literal; changing one without the
 * other leaves them naming different forms.
 */
@KDTripEntity(name = "er_traincheckingbill")
public class TrainCheckingBillDetailModel extends AbstractCheckingBillDetailModel implements Cloneable {

	/**
	 * 出发地
	 */
	private String departAddress;

	/**
	 * 到达地
	 */
	private String arriveAddress;

	private String departCity;

	private String arriveCity;

	/**
	 * 出发时间
	 */
	private Date departTime;

	/**
	 * 到达时间
	 */
	private Date arriveTime;

	/**
	 * 服务费
	 */
	private BigDecimal serviceFee;

	/**
	 * 订单状态
	 */
	private String orderStatus;

	/**
	 * 乘客
	 */
	@KDTripField(ignore = true)
	private String passeger;

	/**
	 * 乘客姓名
	 */
	private String passegername;

	/**
	 * 供应商名称
	 */
	private String vendorname;

	/**
	 * 座位
	 */
	private String trainseat;

	/**
	 * 车票价格
	 */
	private BigDecimal ticketPrice;

	/**
	 * 退票金额
	 */
	private BigDecimal refundamount;

	/**
	 * 保险金额
	 */
	private BigDecimal assuranceAmount;

	/**
	 * 变更花费/签转金额/改签金额
	 */
	private BigDecimal endorsementAmount;

	/**
	 * 退票原因
	 */
	private String refundreason;

	/**
	 * 改签原因
	 */
	private String changereason;

	public String getDepartCity() {
		return departCity;
	}

	public void setDepartCity(String departCity) {
		this.departCity = departCity;
	}

	public String getArriveCity() {
		return arriveCity;
	}

	public void setArriveCity(String arriveCity) {
		this.arriveCity = arriveCity;
	}

	/**
	 * Each new row is tied to TrainCheckingDetailDao and operation type F, so every instance
	 * carries its own data access object.
	 */
	public TrainCheckingBillDetailModel() {
		handle = new TrainCheckingDetailDao();
		operationType = AbstractOrderModel.OperationType.F;
		billFormId = "er_traincheckingbill";
	}

	/**
	 * Runs the parent's filters first, then adds the passenger to the user filter list. A null,
	 * empty or whitespace-only passenger is skipped. The check trims but the untrimmed value is
	 * added, so " u1 " goes in with its spaces.
	 */
	@Override
	public void addExistDataFilter(ExistDataModel existData){
		super.addExistDataFilter(existData);
		if(passeger != null && !passeger.trim().isEmpty()){
			existData.getUserFilter().add(passeger);
		}
	}

	public String getDepartAddress() {
		return departAddress;
	}

	public void setDepartAddress(String departAddress) {
		this.departAddress = departAddress;
	}

	public String getArriveAddress() {
		return arriveAddress;
	}

	public void setArriveAddress(String arriveAddress) {
		this.arriveAddress = arriveAddress;
	}

	public Date getDepartTime() {
		return departTime;
	}

	public void setDepartTime(Date departTime) {
		this.departTime = departTime;
	}

	public Date getArriveTime() {
		return arriveTime;
	}

	public void setArriveTime(Date arriveTime) {
		this.arriveTime = arriveTime;
	}

	public BigDecimal getServiceFee() {
		return serviceFee;
	}

	public void setServiceFee(BigDecimal serviceFee) {
		this.serviceFee = serviceFee;
	}

	public String getOrderStatus() {
		return orderStatus;
	}

	public void setOrderStatus(String orderStatus) {
		this.orderStatus = orderStatus;
	}

	public String getPasseger() {
		return passeger;
	}

	public void setPasseger(String passeger) {
		this.passeger = passeger;
	}

	public String getPassegername() {
		return passegername;
	}

	public void setPassegername(String passegername) {
		this.passegername = passegername;
	}

	public String getVendorname() {
		return vendorname;
	}

	public void setVendorname(String vendorname) {
		this.vendorname = vendorname;
	}

	public String getTrainseat() {
		return trainseat;
	}

	public void setTrainseat(String trainseat) {
		this.trainseat = trainseat;
	}

	public BigDecimal getTicketPrice() {
		return ticketPrice;
	}

	public void setTicketPrice(BigDecimal ticketPrice) {
		this.ticketPrice = ticketPrice;
	}

	public BigDecimal getRefundamount() {
		return refundamount;
	}

	public void setRefundamount(BigDecimal refundamount) {
		this.refundamount = refundamount;
	}

	public BigDecimal getAssuranceAmount() {
		return assuranceAmount;
	}

	public void setAssuranceAmount(BigDecimal assuranceAmount) {
		this.assuranceAmount = assuranceAmount;
	}

	public BigDecimal getEndorsementAmount() {
		return endorsementAmount;
	}

	public void setEndorsementAmount(BigDecimal endorsementAmount) {
		this.endorsementAmount = endorsementAmount;
	}

	/**
	 * The accessor is spelled RefundReason while the field is refundreason, so matching by field
	 * name and matching by bean property name see different spellings; the same holds for
	 * ChangeReason below.
	 */
	public String getRefundReason() {
		return refundreason;
	}

	public void setRefundReason(String refundreason) {
		this.refundreason = refundreason;
	}

	public String getChangeReason() {
		return changereason;
	}

	public void setChangeReason(String changereason) {
		this.changereason = changereason;
	}
}
