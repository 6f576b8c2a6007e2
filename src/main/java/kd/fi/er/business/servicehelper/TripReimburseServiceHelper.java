/*
 * Static helpers for a travel reimbursement bill with two nested levels: trip rows under
 * "tripentry", each holding expense detail rows under "entryentity". Some methods roll detail
 * amounts up into trip rows or the bill head, either directly on the DynamicObject tree or through
 * IDataModel by row index. Others fill blank trip and detail fields from header values, set tax
 * offset fields when a trip item changes, renumber trip rows by source id, and look up a property
 * key at any of the three levels. Rollups read only the detail rows, so details must hold current
 * amounts before any rollup is called.
 */
package kd.fi.er.business.servicehelper;

import java.math.BigDecimal;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.SubEntryProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.reimamountctl.utils.QuotaCtrlUtil;
import kd.fi.er.business.utils.AmountChangeUtil;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErCostCenterUtil;
import kd.fi.er.business.utils.InvoiceOffsetUtils;
import kd.fi.er.business.utils.SystemParamterUtil;
import kd.sdk.annotation.SdkDeprecated;

public class TripReimburseServiceHelper {
    private static final Log logger = LogFactory.getLog(TripReimburseServiceHelper.class);

    /**
     * Writes the same detail sums into both the claimed and the approved trip totals, so approved
     * always equals claimed here. For example, details with entryamount 100 and 50 give tripamount
     * and tripappamount of 150. The original-currency and local tax totals are both summed from
     * the same "taxamount" field.
     */
    @SdkDeprecated
    public static void updateTripEntryAmount(DynamicObject targetTripEntry) {
        DynamicObjectCollection reimburseDetails = targetTripEntry.getDynamicObjectCollection("entryentity");
        BigDecimal sumOriAmount = AmountChangeUtil.sumAmountBy(reimburseDetails, "orientryamount");
        BigDecimal sumAmount = AmountChangeUtil.sumAmountBy(reimburseDetails, "entryamount");
        targetTripEntry.set("triporiamount", sumOriAmount);
        targetTripEntry.set("tripamount", sumAmount);
        targetTripEntry.set("tripapporiamount", sumOriAmount);
        targetTripEntry.set("tripappamount", sumAmount);
        targetTripEntry.set("taxamounttotalori", AmountChangeUtil.sumAmountBy(reimburseDetails, "taxamount"));
        targetTripEntry.set("taxamounttotal", AmountChangeUtil.sumAmountBy(reimburseDetails, "taxamount"));
        targetTripEntry.set("notaxamounttotalori", AmountChangeUtil.sumAmountBy(reimburseDetails, "notaxamount"));
        targetTripEntry.set("notaxamounttotal", AmountChangeUtil.sumAmountBy(reimburseDetails, "notaxamount"));
        targetTripEntry.set("tripdeductibletax", AmountChangeUtil.sumAmountBy(reimburseDetails, "deductibletax"));
    }

    /**
     * Unlike the other DynamicObject variant, the approved total comes from "entryappamount", so
     * it can differ from "tripamount". "tripappnottaxamount" is summed from "curprice".
     * "triporiamount", "tripapporiamount" and the local tax totals are not touched and keep their
     * earlier values.
     */
    @SdkDeprecated
    public static void updateTripEntryAmountNew(DynamicObject targetTripEntry) {
        DynamicObjectCollection reimburseDetails = targetTripEntry.getDynamicObjectCollection("entryentity");
        targetTripEntry.set("taxamounttotalori", AmountChangeUtil.sumAmountBy(reimburseDetails, "taxamount"));
        targetTripEntry.set("notaxamounttotalori", AmountChangeUtil.sumAmountBy(reimburseDetails, "notaxamount"));
        targetTripEntry.set("tripappnottaxamount", AmountChangeUtil.sumAmountBy(reimburseDetails, "curprice"));
        targetTripEntry.set("tripdeductibletax", AmountChangeUtil.sumAmountBy(reimburseDetails, "deductibletax"));
        targetTripEntry.set("tripamount", AmountChangeUtil.sumAmountBy(reimburseDetails, "entryamount"));
        targetTripEntry.set("tripappamount", AmountChangeUtil.sumAmountBy(reimburseDetails, "entryappamount"));
    }

    /**
     * Goes through the model by trip row index instead of setting the objects directly, and
     * updates only the four claimed and approved amount fields. The accumulators restart at zero
     * for each trip, so a trip with no detail rows gets all four totals set to zero.
     */
    public static void updateTripEntryAmount(IDataModel model) {
        DynamicObjectCollection tripEntryEntity = model.getEntryEntity("tripentry");
        if (tripEntryEntity != null && tripEntryEntity.size() > 0) {
            for (int tripIdx = 0; tripIdx < tripEntryEntity.size(); ++tripIdx) {
                DynamicObject tripObj = tripEntryEntity.get(tripIdx);
                BigDecimal tripAmount = BigDecimal.ZERO;
                BigDecimal tripAppAmount = BigDecimal.ZERO;
                BigDecimal oriTripAmount = BigDecimal.ZERO;
                BigDecimal oriTripAppAmount = BigDecimal.ZERO;
                DynamicObjectCollection entrys = tripObj.getDynamicObjectCollection("entryentity");

                for (DynamicObject entry : entrys) {
                    tripAmount = tripAmount.add(entry.getBigDecimal("entryamount"));
                    tripAppAmount = tripAppAmount.add(entry.getBigDecimal("entryappamount"));
                    oriTripAmount = oriTripAmount.add(entry.getBigDecimal("orientryamount"));
                    oriTripAppAmount = oriTripAppAmount.add(entry.getBigDecimal("orientryappamount"));
                }

                // The row index argument targets the trip row at tripIdx in "tripentry".
                model.setValue("tripamount", tripAmount, tripIdx);
                model.setValue("triporiamount", oriTripAmount, tripIdx);
                model.setValue("tripapporiamount", oriTripAppAmount, tripIdx);
                model.setValue("tripappamount", tripAppAmount, tripIdx);
            }
        }

    }

    /**
     * Flattens every detail row of every trip into one list, so head totals come from details and
     * not from the trip rows' stored totals. "monthsettleamount" sums approved amounts only for
     * rows with settlementtype "2". For example, detail A (approved 80, type "2") and detail B
     * (approved 20, type "1") give approveamount 100 and monthsettleamount 80.
     */
    @SdkDeprecated
    public static void updateBillHeadAmount(DynamicObject targetBill) {
        List<DynamicObject> entryEntitys = (List) targetBill.getDynamicObjectCollection("tripentry").stream().flatMap((tripEntry) -> {
            return tripEntry.getDynamicObjectCollection("entryentity").stream();
        }).collect(Collectors.toList());
        List<DynamicObject> monthEntryEntitys = entryEntitys.stream().filter((x) -> {
            return "2".equals(x.getString("settlementtype"));
        }).collect(Collectors.toList());
        BigDecimal reimburseAmountTotal = AmountChangeUtil.sumAmountBy(entryEntitys, "entryamount");
        BigDecimal reimburseAppAmountTotal = AmountChangeUtil.sumAmountBy(entryEntitys, "entryappamount");
        BigDecimal reimburseMonthMountTotal = AmountChangeUtil.sumAmountBy(monthEntryEntitys, "entryappamount");
        targetBill.set("amount", reimburseAmountTotal);
        targetBill.set("approveamount", reimburseAppAmountTotal);
        targetBill.set("monthsettleamount", reimburseMonthMountTotal);
        // "totaloffsetamount" is the sum of "deductibletax" over all details of all trips. It is
        // only written when trip rows exist; with none, the field keeps its previous value.
        DynamicObjectCollection entries = targetBill.getDynamicObjectCollection("tripentry");
        BigDecimal finalOffsetamount = BigDecimal.ZERO;
        if (null != entries && !entries.isEmpty()) {
            for (DynamicObject tripentry : entries) {
                DynamicObjectCollection entrys = tripentry.getDynamicObjectCollection("entryentity");
                BigDecimal totalOffsetAmount = entrys.stream().map((v) -> {
                    return v.getBigDecimal("deductibletax");
                }).reduce(BigDecimal.ZERO, BigDecimal::add);
                finalOffsetamount = finalOffsetamount.add(totalOffsetAmount);
            }

            targetBill.set("totaloffsetamount", finalOffsetamount);
        }
    }

    @Deprecated
    public static void adjuestExpenseDetailOrder(DynamicObjectCollection entrys) {
    }

    /**
     * Reorders trip rows by "tripentrysourceid" only when at least two rows share a source id. If
     * all ids are distinct, the order is left as is even when unsorted. For example, ids [5, 3, 5]
     * give 2 distinct ids for 3 rows, so the rows are sorted to [3, 5, 5]. List.sort is stable, so
     * rows with equal ids keep their relative order.
     */
    @SdkDeprecated
    public static void adjuestTripEntrys(DynamicObjectCollection entrys) {
        if (entrys != null && !entrys.isEmpty()) {
            boolean hasDuplicates = entrys.stream().map((entry) -> {
                return entry.getLong("tripentrysourceid");
            }).distinct().count() < entrys.size();
            if (hasDuplicates) {
                entrys.sort(Comparator.comparingLong((entry) -> {
                    return entry.getLong("tripentrysourceid");
                }));

                // After sorting, "seq" is renumbered 1..n to match the new positions.
                for (int i = 0; i < entrys.size(); ++i) {
                    DynamicObject entry = entrys.get(i);
                    entry.set("seq", i + 1);
                }
            }

        }
    }

    /**
     * Applies to a row addressed by row index alone, without a trip index. The trip item's
     * "isoffset" and "taxrate" are copied only when both the taxpayer deductibility check and the
     * manual-add offset parameter are true. Otherwise offset is cleared to false and taxrate set
     * to zero. A null trip item changes nothing.
     */
    @Deprecated
    @SdkDeprecated
    public static void whenTripItemChanged(IDataModel model, DynamicObject tripItemDO, int rowIndex) {
        Object company = model.getValue("company");
        Boolean isOrgOffset = InvoiceOffsetUtils.deductibleOfTaxPayer(model);
        // With no company the parameter cannot be read, so offset is false and the fields are
        // always cleared.
        Boolean offset = company == null ? Boolean.FALSE : SystemParamterUtil.manuallyaddexpenseoffset(ErCommonUtils.getPk(company));
        if (tripItemDO != null) {
            if (isOrgOffset && offset) {
                model.setValue("offset", tripItemDO.get("isoffset"), rowIndex);
                model.setValue("taxrate", tripItemDO.get("taxrate"), rowIndex);
            } else {
                model.setValue("offset", Boolean.FALSE, rowIndex);
                model.setValue("taxrate", BigDecimal.ZERO, rowIndex);
            }
        }

    }

    /**
     * Same rule as the three-argument version, but it addresses detail row rowIndex inside trip
     * row tripIndex.
     */
    public static void whenTripItemChanged(IDataModel model, DynamicObject tripItemDO, int rowIndex, int tripIndex) {
        Object company = model.getValue("company");
        Boolean isOrgOffset = InvoiceOffsetUtils.deductibleOfTaxPayer(model);
        Boolean offset = company == null ? Boolean.FALSE : SystemParamterUtil.manuallyaddexpenseoffset(ErCommonUtils.getPk(company));
        if (tripItemDO != null) {
            if (isOrgOffset && offset) {
                model.setValue("offset", tripItemDO.get("isoffset"), rowIndex, tripIndex);
                model.setValue("taxrate", tripItemDO.get("taxrate"), rowIndex, tripIndex);
            } else {
                model.setValue("offset", Boolean.FALSE, rowIndex, tripIndex);
                model.setValue("taxrate", BigDecimal.ZERO, rowIndex, tripIndex);
            }
        }

    }

    /**
     * Fills blanks top-down: header to trip row, then trip row to detail row. Detail fallbacks
     * re-read the trip row after it may have been filled above, so a detail can inherit a header
     * value through its trip in one pass. Only null fields are filled; existing values are kept.
     */
    public static void handleExpenseFieldDefaultValue(IDataModel model) {
        // The dirty flag is saved here and restored at the end, so filling defaults does not leave
        // the bill marked as changed.
        boolean ischanged = model.getDataChanged();
        DynamicObject bill = model.getDataEntity(true);
        DynamicObject costcompany = bill.getDynamicObject("costcompany");
        DynamicObject costdept = bill.getDynamicObject("costdept");
        DynamicObject headexpenseitem = bill.getDynamicObject("headexpenseitem");
        Date headhappendate = bill.getDate("headhappendate");
        DynamicObject company = bill.getDynamicObject("company");
        // A missing company passes 0 as the key. A cost mode of "0" skips cost center
        // initialisation for every detail below.
        String costMode = ErCommonUtils.getCostOrgUseMode(company == null ? Long.valueOf(0L) : (Long) company.getPkValue());
        DynamicObjectCollection tripEntrys = bill.getDynamicObjectCollection("tripentry");
        if (tripEntrys != null && tripEntrys.size() > 0) {
            for (int i = 0; i < tripEntrys.size(); ++i) {
                DynamicObject tripEntry = tripEntrys.get(i);
                DynamicObject tripEntryCostcompany = tripEntry.getDynamicObject("entrycostcompany");
                if (tripEntryCostcompany == null) {
                    model.setValue("entrycostcompany", costcompany, i);
                }

                DynamicObject tripEntryCostdept = tripEntry.getDynamicObject("entrycostdept");
                if (tripEntryCostdept == null) {
                    model.setValue("entrycostdept", costdept, i);
                }

                DynamicObject tripEntryExpenseitem = tripEntry.getDynamicObject("tripexpenseitem");
                if (tripEntryExpenseitem == null) {
                    model.setValue("tripexpenseitem", headexpenseitem, i);
                }

                Date tripEntryHappendate = tripEntry.getDate("triphappendate");
                if (tripEntryHappendate == null) {
                    model.setValue("triphappendate", headhappendate, i);
                }

                DynamicObjectCollection entryEntrys = tripEntry.getDynamicObjectCollection("entryentity");
                // Tracks whether any detail of this trip has settlementtype "2". The result goes
                // to the trip's "isexistmonthly", which is false when the trip has no details.
                Boolean isSettlementtype = false;
                if (entryEntrys != null && entryEntrys.size() > 0) {
                    for (int j = 0; j < entryEntrys.size(); ++j) {
                        DynamicObject entry = entryEntrys.get(j);
                        DynamicObject entryCostcompany = entry.getDynamicObject("travelcostcompany");
                        if (entryCostcompany == null) {
                            model.setValue("travelcostcompany", tripEntry.getDynamicObject("entrycostcompany"), j, i);
                        }

                        DynamicObject entryCostdept = entry.getDynamicObject("travelcostdept");
                        if (entryCostdept == null) {
                            model.setValue("travelcostdept", tripEntry.getDynamicObject("entrycostdept"), j, i);
                        }

                        // Runs for every detail whenever the mode is not "0", whether or not the
                        // cost center is already filled.
                        if (!"0".equals(costMode)) {
                            ErCostCenterUtil.initEntryCostCenter(model, "entryentity", j, i);
                        }

                        DynamicObject entryExpenseitem = entry.getDynamicObject("travelexpenseitem");
                        if (entryExpenseitem == null) {
                            // "ismultiexpitem" is read only if the form defines that property;
                            // otherwise it counts as false. When it is true, the expense item
                            // stays blank.
                            Boolean ismultiexpite = false;
                            if (model.getProperty("ismultiexpitem") != null) {
                                ismultiexpite = (Boolean) model.getValue("ismultiexpitem");
                            }

                            if (!ismultiexpite) {
                                model.setValue("travelexpenseitem", tripEntry.getDynamicObject("tripexpenseitem"), j, i);
                            }

                            // Reads back through the model so it sees the item and cost dept set
                            // just above. It still runs when multi-item mode left the item blank.
                            Long quotaCtrlDeptId = QuotaCtrlUtil.getQuotaCtrlDeptId((DynamicObject) model.getValue("travelexpenseitem", j, i), (DynamicObject) model.getValue("travelcostdept", j, i), model);
                            model.setValue("travelquotactldept", quotaCtrlDeptId, j, i);
                        }

                        Date entryHappendate = entry.getDate("travelhappendate");
                        if (entryHappendate == null) {
                            model.setValue("travelhappendate", tripEntry.getDate("triphappendate"), j, i);
                        }

                        String settlementtype = entry.getString("settlementtype");
                        if (null != settlementtype && "2".equals(settlementtype)) {
                            isSettlementtype = true;
                        }
                    }
                }

                model.setValue("isexistmonthly", isSettlementtype, i);
            }
        }

        model.setDataChanged(ischanged);
    }

    /**
     * Instance method, unlike the rest of the helper. It walks the metadata from the bill to the
     * trip entry and then to the detail sub-entry, and returns the detail row's property
     * collection. The casts require "tripentry" to be an EntryProp and "entryentity" a
     * SubEntryProp.
     */
    public DataEntityPropertyCollection getTripSubEntry(MainEntityType mainEntityType) {
        EntryProp tripEntryProp = (EntryProp) mainEntityType.getProperties().get("tripentry");
        SubEntryProp property = (SubEntryProp) tripEntryProp.getDynamicCollectionItemPropertyType().getProperties().get("entryentity");
        DataEntityPropertyCollection entryProperties = property.getDynamicCollectionItemPropertyType().getProperties();
        return entryProperties;
    }

    /**
     * Checks for the key at the bill head first, then on the trip row, then on the detail row, and
     * returns true at the first level that has it. It is false only when no level has the key.
     */
    public static boolean containTripReimburseProp(MainEntityType mainEntityType, String key) {
        if (mainEntityType.getProperties().containsKey(key)) {
            return true;
        } else {
            EntryProp tripEntryProp = (EntryProp) mainEntityType.getProperties().get("tripentry");
            if (tripEntryProp.getDynamicCollectionItemPropertyType().getProperties().containsKey(key)) {
                return true;
            } else {
                SubEntryProp property = (SubEntryProp) tripEntryProp.getDynamicCollectionItemPropertyType().getProperties().get("entryentity");
                DataEntityPropertyCollection entryProperties = property.getDynamicCollectionItemPropertyType().getProperties();
                return entryProperties.containsKey(key);
            }
        }
    }

    @Deprecated
    public static void adjuestTripEntryOrder(DynamicObjectCollection tripentry) {
    }
}
