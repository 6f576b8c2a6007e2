/*
 * Declares the service contract for reading trip-standard data. This covers a user's reimbursement
 * level, accommodation and vehicle standards, trip areas by city or country, allowed and highest
 * cabins, and standard amounts. Most lookups take a companyId because standards are resolved per
 * company. Two methods have default bodies that return null, so an implementation that does not
 * override them gives callers no result.
 */
package kd.fi.er.business.tripstd.service;

import java.math.BigDecimal;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.er.business.trip.model.TripStandardModel;
import kd.fi.er.business.tripstd.model.TripStandardDetail;
import kd.sdk.annotation.SdkDeprecated;

public interface IErTripStdService {
    /**
     * 获取差标等级
     *
     * @param userId 用户ID
     * @return
     */
    @Deprecated
    DynamicObject getReimburseLevelByUserId(Long userId);

    /**
     * Company-scoped variant of the single-argument level lookup above.
     */
    @SdkDeprecated
    DynamicObject getReimburseLevelByUserId(Long userId, Long companyId);

    /**
     * 获取住宿费
     *
     * @param userId
     * @param companyId
     * @param currencyId
     * @param tripAreaId
     * @param tripExpenseItemId
     */
    default DynamicObject getAccmodationStd(Long userId, Long companyId,  Object currencyId, Object tripAreaId, Object tripExpenseItemId) {
        // The default returns null, so callers must treat null as no standard found unless an
        // implementation overrides it.
        return null;
    }

    /**
     * 根据用户和车辆类型查找交通费标准
     *
     * @param userId 用户ID
     * @param vehicleType  差旅交通费类型
     * @param companyId    所属公司
     * @return  差旅交通费标准
     */
    @SdkDeprecated
    DynamicObject getVehicleStdByUserIdAndVehicleType(Long userId, String vehicleType, Long companyId);

    /**
     * 根据用户获取住宿标准
     *
     * @param userId 用户ID
     * @return  住宿标准
     */
    @SdkDeprecated
    DynamicObject[] getAccmodationStdByUserId(Long userId, Long companyId);

    /**
     * 获取差标
     * @param userId
     * @param unitId
     * @param dimFieldKey
     * @param tripDate
     * @return
     */
    TripStandardModel getUserTripStandard(Long userId, Long unitId, List<String> dimFieldKey, String tripDate);

    List<DynamicObject> getIncludeEmployeeByUserIdAndSourceBillType(Long userId, String sourceBillType);

    DynamicObject getExpenseItemByName(String name);

    /**
     * Area, currency and expense item arrive as string IDs while user and company are Longs; the
     * amount is for that one combination.
     */
    BigDecimal getTripStandardAmount(Long userId, String tripAreaId, String currencyId, String expenseItemId, Long companyId);

    List<TripStandardDetail> getTripStandardDetailList(Long userId, Long companyId);

    /**
     * Works from a detail list already in hand, such as one from getTripStandardDetailList,
     * instead of looking the user and company up again.
     */
    BigDecimal getTripStandardAmountByStandardDetail(String tripAreaId, String currencyId, String expenseItemId, List<TripStandardDetail> entry);

    @SdkDeprecated
    DynamicObject getTripAreaByCityIdAndCompanyId(Long cityId, Long companyId);

    /**
     * The default ignores every argument, including isinternational, and returns null.
     */
    default DynamicObject getNationalTripAreaByCityIdAndCompanyId( Long cityId, Long companyId,boolean isinternational) {
        return null;
    }
    DynamicObject getTripAreaByCountryIdAndCompanyId(Long endCountryId, Long applyCompanyId);

    /**
     * 获取客舱等级
     *
     * @param companyId   组织ID
     * @param vehicleType 交通方式
     * @return 客舱类型
     */
    List<String> getAllowedCabinsByVehicleType(Long companyId, Long userId, String vehicleType);

    /**
     * 获取标准最大客舱等级
     *
     * @param companyId
     * @param userId
     * @param vehicleType
     * @return
     */
    String getHighestLevelCabinByVehicleType(Long companyId, Long userId, String vehicleType);

    List<DynamicObject> getTripStdEntryByUserIdAndCompanyId( Long userId, Long companyId);

    @SdkDeprecated
	BigDecimal getTripStandardAmountByTripArea(String tripAreaId, String currencyId, String expenseItemId,
			List<TripStandardDetail> entry);

    /**
     * Returns the whole matching detail rather than only its amount, as the deprecated sibling
     * above does.
     */
    TripStandardDetail getTripStandardByTripArea(String tripAreaId, String currencyId, String expenseItemId,
			List<TripStandardDetail> entry);
}
