/*
 * Sums service fee and tax from several order bills into one accrual group, and joins their order
 * numbers and form type names into comma-separated strings capped at 1000 characters. Callers pass
 * orders one at a time through addOrder and must keep the instance it returns, because once the
 * cap would be passed a new group is started and returned in place of this one. The company,
 * department, currency, rate, precision, date and deduction fields are only set and read through
 * accessors; addOrder never touches them.
 */
package kd.fi.er.business.trip.model;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;

import org.apache.commons.lang.StringUtils;

/**
 * 服务费分组，订单单号合并长度在上限内的订单可以合并为一条服务费计提
 */
public class ServiceFeeGroup {
	private String key; //服务费分组主键
	private String server; //服务费的收费类型
	private String expCommitComNum; //所在公司
	private String serviceDeductRate; //奖励比例/扣点率
	private BigDecimal serviceFee = BigDecimal.ZERO; //服务费
	private BigDecimal serviceAmountTax = BigDecimal.ZERO; //服务费税额
	private Long currencyId; //币别信息
	private String quoteType; //汇率类型
	private BigDecimal exchangeRate = BigDecimal.ONE; //汇率
	private int precision; //精度
	private DynamicObject expCommitComObj; //所在公司
	private DynamicObject expCommitDepObj; //所在部门
	private String orderNum; //此合并服务费对应的所有订单单号，用于定位和更新服务费信息
	private String formId; //此合并服务费对应的所有订单单据标识数组，用于定位和更新服务费信息
	private Date checkInDate;
	private Date checkOutDate;
	private boolean serviceDeductible; //订单是否可以扣减
	/**
	 * Distinct travelers of the merged orders; a traveler shared by several orders is stored once.
	 */
	private Set<DynamicObject> travelers = new HashSet<>();
	private DynamicObject orderBill; //订单对象

	/**
	 * The length checked against this limit includes the comma separators, so a group's orderNum
	 * never grows past 1000 characters unless its first order number alone is longer.
	 */
	private static final int MAX_ORDERNUM_LENGTH = 1000; //合并订单单号长度上限，订单单号之间用逗号隔开

	/**
	 * 将订单信息添加到服务费
	 * @param orderbill 订单信息
	 * @param fee 服务费
	 * @param tax 服务费税额
	 * @param traveler 出行人
	 */
	public ServiceFeeGroup addOrder(DynamicObject orderbill, BigDecimal fee, BigDecimal tax, DynamicObject traveler) {
		// A blank order number drops the whole order: its fee, tax and traveler are not counted
		// and the same group is returned.
		if (StringUtils.isBlank(orderbill.getString("ordernum"))) { //订单单号为空时不进行计提
			return this;
		}
		// The extra 1 is the comma. With 990 characters already held, a 9-character number gives
		// 990 + 9 + 1 = 1000 and is appended, while a 10-character number gives 1001 and opens a
		// new group. An empty group skips the check, so a first order is always accepted.
		if (StringUtils.isNotEmpty(orderNum) &&
				orderNum.length() + orderbill.getString("ordernum").length() + 1 > MAX_ORDERNUM_LENGTH) { //如果超过上限则新建一个服务费组合
			// The new group holds only this order, and its key, currency, company and other
			// settings stay at their defaults for the caller to fill. This group keeps its totals
			// unchanged.
			ServiceFeeGroup newGroup = new ServiceFeeGroup();
			newGroup.addOrder(orderbill, fee, tax, traveler);
			return newGroup;
		}
		serviceFee = serviceFee.add(fee);
		serviceAmountTax = serviceAmountTax.add(tax);
		// Both strings grow in step, so the nth entry of orderNum belongs to the nth entry of
		// formId, which is how each merged order can be found again.
		if (orderNum == null) {
			orderNum = orderbill.getString("ordernum");
			formId = orderbill.getDynamicObjectType().getName();
		} else {
			orderNum += "," + orderbill.getString("ordernum");
			formId += "," + orderbill.getDynamicObjectType().getName();
		}
		// A null traveler is skipped, but the order's fee and tax were already added.
		if (traveler != null) {
			travelers.add(traveler);
		}
		return this;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getServer() {
		return server;
	}

	public void setServer(String server) {
		this.server = server;
	}

	public String getExpCommitComNum() {
		return expCommitComNum;
	}

	public void setExpCommitComNum(String expCommitComNum) {
		this.expCommitComNum = expCommitComNum;
	}

	public String getServiceDeductRate() {
		return serviceDeductRate;
	}

	public void setServiceDeductRate(String serviceDeductRate) {
		this.serviceDeductRate = serviceDeductRate;
	}

	public BigDecimal getServiceFee() {
		return serviceFee;
	}

	public void setServiceFee(BigDecimal serviceFee) {
		this.serviceFee = serviceFee;
	}

	public BigDecimal getServiceAmountTax() {
		return serviceAmountTax;
	}

	public void setServiceAmountTax(BigDecimal serviceAmountTax) {
		this.serviceAmountTax = serviceAmountTax;
	}

	public Long getCurrencyId() {
		return currencyId;
	}

	public void setCurrencyId(Long currencyId) {
		this.currencyId = currencyId;
	}

	public String getQuoteType() {
		return quoteType;
	}

	public void setQuoteType(String quoteType) {
		this.quoteType = quoteType;
	}

	public BigDecimal getExchangeRate() {
		return exchangeRate;
	}

	public void setExchangeRate(BigDecimal exchangeRate) {
		this.exchangeRate = exchangeRate;
	}

	public int getPrecision() {
		return precision;
	}

	public void setPrecision(int precision) {
		this.precision = precision;
	}

	public DynamicObject getExpCommitComObj() {
		return expCommitComObj;
	}

	public void setExpCommitComObj(DynamicObject expCommitComObj) {
		this.expCommitComObj = expCommitComObj;
	}

	public DynamicObject getExpCommitDepObj() {
		return expCommitDepObj;
	}

	public void setExpCommitDepObj(DynamicObject expCommitDepObj) {
		this.expCommitDepObj = expCommitDepObj;
	}

	public String getOrderNum() {
		return orderNum;
	}

	public void setOrderNum(String orderNum) {
		this.orderNum = orderNum;
	}

	public String getFormId() {
		return formId;
	}

	public void setFormId(String formId) {
		this.formId = formId;
	}

	public Date getCheckInDate() {
		return checkInDate;
	}

	public void setCheckInDate(Date checkInDate) {
		this.checkInDate = checkInDate;
	}

	public Date getCheckOutDate() {
		return checkOutDate;
	}

	public void setCheckOutDate(Date checkOutDate) {
		this.checkOutDate = checkOutDate;
	}

	public boolean isServiceDeductible() {
		return serviceDeductible;
	}

	public void setServiceDeductible(boolean serviceDeductible) {
		this.serviceDeductible = serviceDeductible;
	}

	public Set<DynamicObject> getTravelers() {
		return travelers;
	}

	public void setTravelers(Set<DynamicObject> travelers) {
		this.travelers = travelers;
	}

	public DynamicObject getOrderBill() {
		return orderBill;
	}

	public void setOrderBill(DynamicObject orderBill) {
		this.orderBill = orderBill;
	}
}
