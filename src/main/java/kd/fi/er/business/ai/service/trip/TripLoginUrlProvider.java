/*
 * Contract for supplier-specific login link builders: getLoginUrl returns the link or null on
 * failure, getSupplierCode identifies the supplier, and mapBusinessType normalizes a type code, by
 * default keeping it only when getSupportedBusinessTypes lists it and otherwise falling back to
 * home.
 */
package kd.fi.er.business.ai.service.trip;

import java.util.List;
import java.util.Map;

/**
 * 差旅平台登录URL获取接口
 *
 * 不同商旅服务商的登录方式不同
 */
public interface TripLoginUrlProvider {

    /**
     * 获取差旅平台登录URL
     *
     * @param userMap          用户信息Map（包含id, tel, number, name等）
     * @param businessType     业务类型（domair-国内机票, hotel-酒店, train-火车, home-首页）
     * @param isPC             是否PC端（部分业务类型区分H5/PC链接）
     * @param applyBillNumber  申请单单号，可为空
     * @return 登录URL，失败返回null
     */
    String getLoginUrl(Map<String, Object> userMap, String businessType, boolean isPC, String applyBillNumber);

    /**
     * 获取服务商代码
     */
    String getSupplierCode();

    /**
     * 获取支持的业务类型
     */
    List<String> getSupportedBusinessTypes();

    /**
     * 映射业务类型到差旅平台代码
     * 默认直接返回原代码，子类可覆盖此方法进行转换
     */
    default String mapBusinessType(String businessType) {
        // 默认直接使用业务类型代码，子类可覆盖进行转换
        if (getSupportedBusinessTypes().contains(businessType)) {
            return businessType;
        }
        return "home"; // 默认返回首页
    }
}
