/*
 * Flags for flight pre-authorization controls. Each value is a distinct power of two, so any mix
 * fits in one int mask.
 */
package kd.fi.er.business.trip.constants;

/**
 * <p>
 * 		采购预授权规则控制参数类
 * </p>
 *
 */
public enum CTripFlightControl {

	/** 航空公司 */
	Airline(1),

	/** 出发日期-开始 */
	DepartDateBegin(2),

	/** 出发日期-结束 */
	DepartDateEnd(4),

	/** 折扣 */
	Discount(8),

	/** 出发城市列表 */
	DepartCityCodes(16),

	/** 乘机人列表 */
	PassengerList(32),

	/** 价格 */
	Price(64),

	/** 回程日期-开始 */
	ReturnDateBegin(128),

	/** 回程日期-结束 */
	ReturnDateEnd(256),

	/** 舱位 */
	SeatClass(512),

	/** 到达城市列表 */
	ArrivalCityCodes(1024),

	/** 起飞时间-开始 */
	TakeOffBeginTime(2048),

	/** 起飞时间-结束 */
	TakeOffEndTime(4096),

	/** 到达时间-开始 */
	ArrivalBeginTime(8192),

	/** 到达时间-结束 */
	ArrivalEndTime(16384),

	/** 货币 */
	Currency(32768);
	;
	/**
	 * Test a flag with mask & bit; for example, Airline | Currency = 1 | 32768 = 32769, and 32769
	 * & 64 = 0 means Price is not set.
	 */
	public final int bit;

	CTripFlightControl(int bit) {
		this.bit = bit;
	}
}
