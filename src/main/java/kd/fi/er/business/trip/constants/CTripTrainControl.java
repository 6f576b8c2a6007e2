/*
 * Flags for train pre-authorization controls. Each value is a distinct power of two, so they
 * combine into one mask.
 */
package kd.fi.er.business.trip.constants;

/**
 * <p>
 * 		采购预授权规则控制参数类
 * </p>
 *
 */
public enum CTripTrainControl {

	/** 行程类型 */
	TripType(1),

	/** 出发日期-开始 */
	DepartDateBegin(2),

	/** 出发日期-结束 */
	DepartDateEnd(4),

	/** 回程日期-开始 */
	ReturnDateBegin(8),

	/** 回程日期-结束 */
	ReturnDateEnd(16),

	/** 乘车人列表 */
	PassengerList(32),

	/** 出发城市 */
	FromCities(64),

	/** 到达城市 */
	ToCities(128),

	/** 价格 */
	Price(256),

	/** 货币 */
	Currency(512),

	/** 席别列表 */
	SeatType(1024);
	;
	/**
	 * For example, TripType | SeatType = 1 | 1024 = 1025.
	 */
	public final int bit;

	CTripTrainControl(int bit) {
		this.bit = bit;
	}
}
