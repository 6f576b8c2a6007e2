package kd.fi.er.business.trip.v2.plugin.ctrip.mapper;

/**
 * 业务类型，用于将不同系统间的业务类型映射
 */
public enum BusinessType {

    /**
     * 机票
     */
    PLANE,

    /**
     * 酒店
     */
    HOTEL,

    /**
     * 火车票
     */
    TRAIN,

    /**
     * 用车
     */
    VEHICLE,

    /**
     * 增值
     */
    VALUE_ADDED,

    /**
     * 其他
     */
    OTHER,

    /**
     * 滴滴用车
     */
    DD_VEHICLE,

    /**
     * 滴滴机票
     */
    DD_PLANE,

    /**
     * 滴滴酒店
     */
    DD_HOTEL,

    /**
     * 滴滴国际机票
     */
    DD_INTER_PLANE,

    /**
     * 滴滴国际酒店
     */
    DD_INTER_HOTEL,

    /**
     * 滴滴代驾
     */
    DD_DESIGNATED_DRIVING,

    /**
     * 滴滴出租车
     */
    DD_TAXI,

    /**
     * 滴滴火车票
     */
    DD_TRAIN

}
