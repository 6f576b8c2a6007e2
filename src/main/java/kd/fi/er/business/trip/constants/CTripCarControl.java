/*
 * Flags for car-booking pre-authorization controls. Each value is a distinct power of two, so
 * flags combine with OR and are tested with AND.
 */
package kd.fi.er.business.trip.constants;

/**
 * <p>
 * 		采购预授权规则控制参数类
 * </p>
 *
 */
public enum CTripCarControl {

	/** 乘车人列表 */
	PassengerList(1),

	/** 城市列表 */
	Cities(2),

	/** 公司地址列表 */
	CompanyAddressList(4),

	/** 开始用车日期 */
	BeginUseDate(8),

	/** 结束用车日期 */
	EndUseDate(16),

	/** 用车时间列表 */
	UseTimeList(32),

	/** 货币 */
	Currency(64),

	/** 价格 */
	Price(128),

	/** 车型组名称列表 */
	VehicleGroup(256),

	/** 到达地址 */
	ArrivalAddressList(512),

	/** 到达城市 */
	ArrivalCities(1024);
	;
	/**
	 * For example, PassengerList | Price gives 1 | 128 = 129.
	 */
	public final int bit;

	CTripCarControl(int bit) {
		this.bit = bit;
	}
}
