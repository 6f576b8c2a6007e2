/*
 * The trip standard service: a user's reimbursement level (as the trip standard query resolves
 * it), the trip area of a city or country, and the vehicle standard of a vehicle type.
 *
 * Trip areas (er_triparea) list their cities in "citysf7" and their countries in "countrysf7"
 * (multi-select rows, "fbasedataid"). Vehicle standards (er_vehiclestd) hold a "vehicletype"
 * (air, train, ...), an optional "reimburselevel" and the allowed seats as "entry" rows
 * ("seat"). Only enabled records ("enable" = "1") that the company may use count; of several,
 * the one created by the company wins.
 *
 * The methods of the interface that nothing in the project calls and that rest on the standard
 * model (standard amounts, details, accommodation standards) are not offered here.
 */
package kd.fi.er.business.tripstd.service.imp;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.er.business.trip.model.TripStandardModel;
import kd.fi.er.business.tripstd.model.TripStandardDetail;
import kd.fi.er.business.tripstd.service.IErTripStdService;
import kd.fi.er.business.tripstd.v2.ITripStandQuery;
import kd.fi.er.business.tripstd.v2.imp.AmountModeQueryImpl;
import kd.fi.er.business.utils.ErCommonUtils;

public class ErTripStdServiceImp implements IErTripStdService {

    private static final String TRIP_AREA = "er_triparea";
    private static final String VEHICLE_STD = "er_vehiclestd";

    /**
     * The user's reimbursement level; orgId, when given, is the org to look it up for instead of
     * the company.
     */
    public DynamicObject queryReimburseLevel(long userId, Long companyId, Long orgId) {
        ITripStandQuery query = new AmountModeQueryImpl();
        return query.queryReimburseLevel(userId, orgId != null ? orgId : companyId);
    }

    @Override
    public DynamicObject getReimburseLevelByUserId(Long userId) {
        return queryReimburseLevel(userId, ErCommonUtils.getCompany(userId), null);
    }

    @Override
    public DynamicObject getReimburseLevelByUserId(Long userId, Long companyId) {
        return queryReimburseLevel(userId, companyId, null);
    }

    @Override
    public DynamicObject getTripAreaByCityIdAndCompanyId(Long cityId, Long companyId) {
        return areaContaining("citysf7", cityId, companyId);
    }

    /** The trip area of the city; the city decides, at home or abroad alike. */
    @Override
    public DynamicObject getNationalTripAreaByCityIdAndCompanyId(Long cityId, Long companyId, boolean isinternational) {
        return areaContaining("citysf7", cityId, companyId);
    }

    @Override
    public DynamicObject getTripAreaByCountryIdAndCompanyId(Long countryId, Long companyId) {
        return areaContaining("countrysf7", countryId, companyId);
    }

    /** The vehicle standard of the type for the user's level in the company (one without level applies to all). */
    @Override
    public DynamicObject getVehicleStdByUserIdAndVehicleType(Long userId, String vehicleType, Long companyId) {
        if (vehicleType == null || companyId == null) {
            return null;
        }
        DynamicObject level = userId == null ? null : queryReimburseLevel(userId, companyId, null);
        Long levelId = level == null ? null : ErCommonUtils.getPk(level);
        DynamicObject forLevel = null;
        DynamicObject forAll = null;
        for (DynamicObject std : load(VEHICLE_STD, companyId, new QFilter("vehicletype", "=", vehicleType))) {
            Long stdLevel = ErCommonUtils.getPk(std.get("reimburselevel"));
            if (stdLevel == null || stdLevel == 0L) {
                forAll = better(forAll, std, companyId);
            } else if (stdLevel.equals(levelId)) {
                forLevel = better(forLevel, std, companyId);
            }
        }
        return forLevel != null ? forLevel : forAll;
    }

    /** The numbers of the seats the user's vehicle standard of the type allows. */
    @Override
    public List<String> getAllowedCabinsByVehicleType(Long companyId, Long userId, String vehicleType) {
        List<String> cabins = new ArrayList<>();
        DynamicObject std = getVehicleStdByUserIdAndVehicleType(userId, vehicleType, companyId);
        if (std != null && std.containsProperty("entry")) {
            for (DynamicObject row : std.getDynamicObjectCollection("entry")) {
                DynamicObject seat = row.getDynamicObject("seat");
                if (seat != null) {
                    cabins.add(seat.getString("number"));
                }
            }
        }
        return cabins;
    }

    /** The enabled trip expense item (er_tripexpenseitem) of the name. */
    @Override
    public DynamicObject getExpenseItemByName(String name) {
        return BusinessDataServiceHelper.loadSingle("er_tripexpenseitem",
                new QFilter[] {new QFilter("name", "=", name), new QFilter("enable", "=", "1")});
    }

    @Override
    public DynamicObject[] getAccmodationStdByUserId(Long userId, Long companyId) {
        throw notOffered("getAccmodationStdByUserId");
    }

    @Override
    public TripStandardModel getUserTripStandard(Long userId, Long unitId, List<String> dimFieldKey, String tripDate) {
        throw notOffered("getUserTripStandard");
    }

    @Override
    public List<DynamicObject> getIncludeEmployeeByUserIdAndSourceBillType(Long userId, String sourceBillType) {
        throw notOffered("getIncludeEmployeeByUserIdAndSourceBillType");
    }

    @Override
    public BigDecimal getTripStandardAmount(Long userId, String tripAreaId, String currencyId, String expenseItemId, Long companyId) {
        throw notOffered("getTripStandardAmount");
    }

    @Override
    public List<TripStandardDetail> getTripStandardDetailList(Long userId, Long companyId) {
        throw notOffered("getTripStandardDetailList");
    }

    @Override
    public BigDecimal getTripStandardAmountByStandardDetail(String tripAreaId, String currencyId, String expenseItemId,
            List<TripStandardDetail> entry) {
        throw notOffered("getTripStandardAmountByStandardDetail");
    }

    @Override
    public String getHighestLevelCabinByVehicleType(Long companyId, Long userId, String vehicleType) {
        throw notOffered("getHighestLevelCabinByVehicleType");
    }

    @Override
    public List<DynamicObject> getTripStdEntryByUserIdAndCompanyId(Long userId, Long companyId) {
        throw notOffered("getTripStdEntryByUserIdAndCompanyId");
    }

    @Override
    public BigDecimal getTripStandardAmountByTripArea(String tripAreaId, String currencyId, String expenseItemId,
            List<TripStandardDetail> entry) {
        throw notOffered("getTripStandardAmountByTripArea");
    }

    @Override
    public TripStandardDetail getTripStandardByTripArea(String tripAreaId, String currencyId, String expenseItemId,
            List<TripStandardDetail> entry) {
        throw notOffered("getTripStandardByTripArea");
    }

    private static DynamicObject areaContaining(String listField, Long id, Long companyId) {
        if (id == null || id == 0L) {
            return null;
        }
        DynamicObject found = null;
        for (DynamicObject area : load(TRIP_AREA, companyId, null)) {
            if (!area.containsProperty(listField) || area.get(listField) == null) {
                continue;
            }
            for (DynamicObject row : area.getDynamicObjectCollection(listField)) {
                if (id.equals(ErCommonUtils.getPk(row.get("fbasedataid")))) {
                    found = better(found, area, companyId);
                    break;
                }
            }
        }
        return found;
    }

    private static DynamicObject[] load(String entity, Long companyId, QFilter filter) {
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("enable", "=", "1"));
        if (companyId != null) {
            filters.add(BaseDataServiceHelper.getBaseDataFilter(entity, companyId));
        }
        if (filter != null) {
            filters.add(filter);
        }
        return BusinessDataServiceHelper.load(entity, null, filters.toArray(new QFilter[0]));
    }

    /** Keeps the current pick unless the candidate is the company's own and the pick is not. */
    private static DynamicObject better(DynamicObject current, DynamicObject candidate, Long companyId) {
        if (current == null) {
            return candidate;
        }
        boolean currentOwn = companyId != null && companyId.equals(ErCommonUtils.getPk(current.get("createorg")));
        boolean candidateOwn = companyId != null && companyId.equals(ErCommonUtils.getPk(candidate.get("createorg")));
        return !currentOwn && candidateOwn ? candidate : current;
    }

    private static UnsupportedOperationException notOffered(String method) {
        return new UnsupportedOperationException("ErTripStdServiceImp." + method + " is not offered");
    }
}
