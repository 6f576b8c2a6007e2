/*
 * Applies seat-grade trip standards to an expense detail entry. matchingTripStands resolves an
 * organisation for each traveler, loads candidate standards through VehicleModeQueryImpl and keeps
 * one match per traveler. getTripStandDesc turns such a map into readable text. calcOverStd
 * compares the seat grades chosen on the entry with the standard's grades, and calcOutStdCtrl
 * reports whether any standard referenced by the entry's vehstands field is flagged
 * actualreimtrip. No amount limit is produced here.
 */
package kd.fi.er.business.tripstd.v2.imp;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.fi.er.business.tripstd.v2.ITripStandControlService;
import kd.fi.er.business.tripstd.v2.ITripStandQuery;
import kd.fi.er.business.tripstd.v2.TripStandDescInfo;
import kd.fi.er.business.tripstd.v2.util.TripStandControlUtils;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.sdk.fi.er.extpoint.tripstd.v2.util.DetailEntryDynamicObjectWrapper;

import org.apache.commons.lang3.StringUtils;

/**
 * 交通工具标准实现
 */
public final class VehicleControlServiceImp implements ITripStandControlService {
    /**
     * Held for the life of this instance; it does both the database load and the in-memory
     * narrowing used by matchingTripStands.
     */
    private ITripStandQuery tripStandQuery = new VehicleModeQueryImpl();

    @Override
    public Map<Long, DynamicObject> matchingTripStands(DetailEntryDynamicObjectWrapper entry) {
        // Keyed by traveler id. A value is null when no standard survives matching for that
        // traveler, and the map stays empty when the entry has no expense item.
        Map<Long, DynamicObject> tripStandInfoMap = new HashMap<>();
        DynamicObject tripExpenseItem = (DynamicObject) entry.getValueSafe("expenseitem");
        if (tripExpenseItem != null) {
            // The dimension set is computed once, from the business item and the expense item's
            // attribute, and reused for every traveler.
            Set<String> dimensions = TripStandControlUtils.collectDimension((DynamicObject) entry.getValueSafe("bizitem")
                    , tripExpenseItem.getString("attribute"));
            Long companyId = ErCommonUtils.getPk(entry.getValueSafe("company"));
            Long tripExpenseItemId = ErCommonUtils.getPk(entry.getValueSafe("expenseitem"));
            // The currency id is passed on to getTripStandsInDB, but VehicleModeQueryImpl does not
            // use it in its filters.
            Long tripStandCurrencyId = ErCommonUtils.getPk(entry.getValueSafe("stdentrycurrency"));
            Date effectivedate = (Date) entry.getValueSafe("startDate");
            List<Long> travels = getTravels(entry);
            for (Long travelId : travels) {
                // Each traveler can resolve to a different organisation, so standards are loaded
                // once per traveler rather than once per entry.
                Long tripStandOrg = getTripStandOrg(entry, companyId, travelId);
                Collection<DynamicObject> tripStands = this.tripStandQuery.getTripStandsInDB(tripStandOrg
                        , ErCommonUtils.getPk(entry.getValueSafe("bizitem")), tripExpenseItemId, tripStandCurrencyId);
                DynamicObject tripStandInfo = this.tripStandQuery.matchDimensionsInMemory(entry, tripStandOrg, tripStands
                        , dimensions, effectivedate, travelId);

                // A traveler id that appears twice in the list overwrites its earlier result.
                tripStandInfoMap.put(travelId, tripStandInfo);
            }
        }
        return tripStandInfoMap;
    }

    /**
     * 返回值2个，1个描述，1个详细说明
     */
    @Override
    public String[] getTripStandDesc(Map<Long, DynamicObject> tripStandMap) {
        StringBuilder sb = new StringBuilder();

        // An empty map yields an empty description.
        if (!tripStandMap.isEmpty()) {
            TripStandDescInfo instance = TripStandDescInfo.getInstance(tripStandMap);

            Iterator<Map.Entry<DynamicObject, Collection<String>>> iterator = instance.getDescInfoMap().entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<DynamicObject, Collection<String>> next = iterator.next();
                // Travelers that share the same standard are listed together, joined with "&".
                String userNameStr = StringUtils.join(next.getValue(), "&");
                DynamicObject tripStandInfo = next.getKey();
                // A standard flagged actualreimtrip is shown as not controlled instead of listing
                // its seats. In "%1s: %2s" the digits are minimum widths, not argument positions,
                // so the two arguments fill the slots in order.
                if (tripStandInfo.getBoolean("actualreimtrip")) {
                    // 不控制
                    sb.append(String.format("%1s: %2s", userNameStr,
                            ResManager.loadKDString("不控制","TripCtrlSettingsEdit_0", "fi-er-formplugin")));
                } else {
                    DynamicObjectCollection multiSeatGrade = tripStandInfo.getDynamicObjectCollection("seats");
                    // Seats are multi-select base data rows, and each row's fbasedataid holds the
                    // grade whose name is listed.
                    List<String> collect = (List) multiSeatGrade.stream().map(v -> v.getDynamicObject("fbasedataid").getString("name")).collect(Collectors.toList());
                    sb.append(userNameStr).append(":").append(StringUtils.join(collect, ",")).append(";");
                    sb.append(System.lineSeparator());
                }
            }
            // Travelers that getPoorMan reports are named together and marked as not set.
            if (instance.getPoorMan() != null && !instance.getPoorMan().isEmpty()) {
                sb.append(String.format("%1s: %2s", StringUtils.join(instance.getPoorMan(), "&"),
                        ResManager.loadKDString("未设置","TripStandardUtils_7", "fi-er-business")));
            }
        }
        // The description and the detailed explanation carry the same text.
        return new String[]{sb.toString(), sb.toString()};
    }

    @Override
    public BigDecimal calcControlAmt(DetailEntryDynamicObjectWrapper entry) {
        // Seat-grade standards carry no amount, so the control amount is always zero.
        return BigDecimal.ZERO;
    }

    /**
     * 有超标，不受控
     */
    @Override
    public boolean calcOverStd(DetailEntryDynamicObjectWrapper entry) {
        // Settlement type "2" is never treated as over the standard.
        if ("2".equals(entry.getValueSafe("settlementtype"))) {
            return false;
        }
        DynamicObjectCollection stdseatgrade = (DynamicObjectCollection) entry.getValueSafe("stdseatgrade");
        DynamicObjectCollection mulseatgrade = (DynamicObjectCollection) entry.getValueSafe("mulseatgrade");
        // Chosen seats with no standard seats at all count as over. If neither collection has
        // seats, the method falls through to false.
        if (stdseatgrade.size() == 0 && mulseatgrade.size() > 0) {
            return true;
        }
        if (stdseatgrade.size() > 0) {
            Set<Object> stdSeatGradePks = (Set) stdseatgrade.stream().map(v -> v.getDynamicObject("fbasedataid")).map(v -> v.getPkValue()).collect(Collectors.toSet());
            Set<Object> seatGradePks = (Set) mulseatgrade.stream().map(v -> v.getDynamicObject("fbasedataid")).map(v -> v.getPkValue()).collect(Collectors.toSet());
            // Removing the standard grade keys leaves only the chosen grades outside the standard.
            // For example, standard {A, B} and chosen {B, C} leaves {C}, so the entry is over.
            seatGradePks.removeAll(stdSeatGradePks);
            if (seatGradePks.size() > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * 不控制受控
     */
    @Override
    public boolean calcOutStdCtrl(DetailEntryDynamicObjectWrapper entry) {
        // vehstands holds the standards applied to the entry, and a single one flagged
        // actualreimtrip is enough to return true.
        Object vehstands = entry.getValueSafe("vehstands");
        Collection<DynamicObject> tripStandInfos = convertToCollection(vehstands);

        if (tripStandInfos != null && !tripStandInfos.isEmpty()) {
            for (DynamicObject tripStandInfo : tripStandInfos){
                if (tripStandInfo.getBoolean("actualreimtrip")) {
                    return true;
                }
            }
        }
        return false;
    }

    private Collection<DynamicObject> convertToCollection(Object multiBasedataVal) {
        // Any value that is not a DynamicObjectCollection, null included, yields an empty list, so
        // the caller then returns false.
        Collection<DynamicObject> tripStandInfos = Lists.newArrayListWithExpectedSize(2);
        if (multiBasedataVal instanceof DynamicObjectCollection) {
            DynamicObjectCollection collection = (DynamicObjectCollection) multiBasedataVal;
            for (int i = 0; i < collection.size(); i++) {
                // Each multi-select row is unwrapped to the referenced standard through
                // fbasedataid.
                tripStandInfos.add(collection.get(i).getDynamicObject("fbasedataid"));
            }
        }
        return tripStandInfos;
    }

}
