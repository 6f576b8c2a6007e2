/*
 * Holds one train ticket order: booker, passenger, supplier, seat, route, cities, times,
 * over-standard reason, deal price, service fee, ticket price, refund and endorsement amounts, org
 * and reasons. The deprecated no-argument constructor sets the inherited orderHandle to a
 * TrainOrderDao, the operation type to F and the form id to er_trainbill. Most setters and that
 * constructor carry SdkDeprecated while every getter stays plain. addExistDataFilter extends the
 * parent's lookup filter with the passenger value.
 */
package kd.fi.er.business.trip.model;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.util.StringUtils;
import kd.fi.er.business.trip.annotation.KDTripEntity;
import kd.fi.er.business.trip.annotation.KDTripField;
import kd.fi.er.business.trip.dao.TrainOrderDao;
import kd.sdk.annotation.SdkDeprecated;

/**
 * Same form id literal as billFormId in the constructor; keep the two equal.
 */
@KDTripEntity(name = "er_trainbill")
public class TrainOrderModel extends AbstractOrderModel{

	private String bookedname;

	/**
	 * Both booknum and passeger are marked ignored by KDTripField, yet both keep public,
	 * undeprecated getters.
	 */
	@KDTripField(ignore = true)
	private String booknum;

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
	private String vendorName;

	/**
	 * 座位
	 */
	private String trainseat;

	/**
	 * 出发地点
	 */
	private String departAddress;

	/**
	 * 到达地点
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
	 * 超标原因
	 */
	private String overDesc;

	/**
	 * 成交价格
	 */
	private BigDecimal dealAmount;

	/**
	 * 服务费
	 */
	private BigDecimal serviceFee;

	/**
	 * 车票价格
	 */
	private BigDecimal ticketPrice;

	/**
	 * 退票金额
	 */
	private BigDecimal refundamount;

	/**
	 * org, overDesc, dealAmount, booknum and the two reason fields have setters without
	 * SdkDeprecated, unlike the other fields.
	 */
	private Long org;

	/**
	 * 签转金额/变更花费/改签金额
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
	public Long getOrg() {
		return org;
	}

	public void setOrg(Long org) {
		this.org = org;
	}

	public String getDepartCity(){
		return departCity;
	}

	/**
	 * SdkDeprecated marks only the setter; reading departCity stays unmarked.
	 */
	@SdkDeprecated
	public void setDepartCity(String departCity) {
		this.departCity = departCity;
	}

	public String getArriveCity() {
		return arriveCity;
	}

	@SdkDeprecated
	public void setArriveCity(String arriveCity) {
		this.arriveCity = arriveCity;
	}

	public String getBookedname() {
		return bookedname;
	}

	@SdkDeprecated
	public void setBookedname(String bookedname) {
		this.bookedname = bookedname;
	}

	public String getBooknum() {
		return booknum;
	}

	public void setBooknum(String booknum) {
		this.booknum = booknum;
	}

	public String getOrderStatus() {
		return orderStatus;
	}

	@SdkDeprecated
	public void setOrderStatus(String orderStatus) {
		this.orderStatus = orderStatus;
	}

	public String getPasseger() {
		return passeger;
	}

	@SdkDeprecated
	public void setPasseger(String passeger) {
		this.passeger = passeger;
	}

	public String getPassegername() {
		return passegername;
	}

	@SdkDeprecated
	public void setPassegername(String passegername) {
		this.passegername = passegername;
	}

	public String getVendorName() {
		return vendorName;
	}

	@SdkDeprecated
	public void setVendorName(String vendorName) {
		this.vendorName = vendorName;
	}

	public String getTrainseat() {
		return trainseat;
	}

	@SdkDeprecated
	public void setTrainseat(String trainseat) {
		this.trainseat = trainseat;
	}

	public String getDepartAddress() {
		return departAddress;
	}

	@SdkDeprecated
	public void setDepartAddress(String departAddress) {
		this.departAddress = departAddress;
	}

	public String getArriveAddress() {
		return arriveAddress;
	}

	@SdkDeprecated
	public void setArriveAddress(String arriveAddress) {
		this.arriveAddress = arriveAddress;
	}

	public Date getDepartTime() {
		return departTime;
	}

	@SdkDeprecated
	public void setDepartTime(Date departTime) {
		this.departTime = departTime;
	}

	public Date getArriveTime() {
		return arriveTime;
	}

	@SdkDeprecated
	public void setArriveTime(Date arriveTime) {
		this.arriveTime = arriveTime;
	}

	public String getOverDesc() {
		return overDesc;
	}

	public void setOverDesc(String overDesc) {
		this.overDesc = overDesc;
	}

	public BigDecimal getDealAmount() {
		return dealAmount;
	}

	public void setDealAmount(BigDecimal dealAmount) {
		this.dealAmount = dealAmount;
	}

	public BigDecimal getServiceFee() {
		return serviceFee;
	}

	@SdkDeprecated
	public void setServiceFee(BigDecimal serviceFee) {
		this.serviceFee = serviceFee;
	}

	public BigDecimal getTicketPrice() {
		return ticketPrice;
	}

	@SdkDeprecated
	public void setTicketPrice(BigDecimal ticketPrice) {
		this.ticketPrice = ticketPrice;
	}

	public BigDecimal getRefundamount() {
		return refundamount;
	}

	@SdkDeprecated
	public void setRefundamount(BigDecimal refundamount) {
		this.refundamount = refundamount;
	}

	public BigDecimal getEndorsementAmount() {
		return endorsementAmount;
	}

	/**
	 * The accessor is spelled RefundReason while the field is refundreason, so field-name and
	 * bean-property matching differ; the same holds for ChangeReason.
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

	@SdkDeprecated
	public void setEndorsementAmount(BigDecimal endorsementAmount) {
		this.endorsementAmount = endorsementAmount;
	}

	/**
	 * Sets orderHandle, where the checking detail model sets handle, so order and checking models
	 * reach their data access objects through different inherited fields.
	 */
	@SdkDeprecated
	public TrainOrderModel() {
		orderHandle = new TrainOrderDao();
		operationType = AbstractOrderModel.OperationType.F;
		billFormId = "er_trainbill";
	}

	@Override
	public void addExistDataFilter(ExistDataModel existData){
		// Parent filters are added before the passenger, and an empty passenger adds nothing.
		super.addExistDataFilter(existData);
		if(StringUtils.isNotEmpty(passeger)){
			existData.getUserFilter().add(passeger);
		}
	}
}
