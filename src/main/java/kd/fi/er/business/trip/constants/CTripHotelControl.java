/*
 * Flags for hotel pre-authorization controls. Each value is a distinct power of two, so they
 * combine into one int mask.
 */
package kd.fi.er.business.trip.constants;

/**
 * <p>
 * 		采购预授权规则控制参数类
 * </p>
 *
 */
public enum CTripHotelControl {

	/** 可售卖天数-最早入住时间 */
	CheckInDateBegin(1),

	/** 可售卖天数-最晚入住时间 */
	CheckInDateEnd(2),

	/** 可售卖天数-最早离店时间 */
	CheckOutDateBegin(4),

	/** 可售卖天数-最晚离店时间 */
	CheckOutDateEnd(8),

	/** 入住人列表 */
	PassengerList(16),

	/** 入住城市 */
	CheckInCityCodes(32),

	/** 最高房价限价 */
	MaxPrice(64),

	/** 最低折扣 */
	MinPrice(128),

	/** 货币 */
	Currency(256),

	/** 星级上限 */
	MaxStarRating(512),

	/** 星级下限 */
	MinStarRating(1024),

	/** 表头日均价上限 */
	AveragePrice(2048),

	/** 间数 */
	RoomCount(4096),

	/** 可售卖天数-表体列每一天的日均价上限 */
	RoomNightPrice(8192);
	;
	/**
	 * For example, MaxPrice | RoomCount = 64 | 4096 = 4160; testing 4160 & 128 gives 0, so
	 * MinPrice is off.
	 */
	public final int bit;

	CTripHotelControl(int bit) {
		this.bit = bit;
	}
}
