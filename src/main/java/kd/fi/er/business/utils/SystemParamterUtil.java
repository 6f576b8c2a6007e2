/*
 * Typed readers of the expense app's company parameters (see ErCommonUtils.getEMParameter for
 * where they are kept), each with the default that applies when the company has not set it.
 */
package kd.fi.er.business.utils;

import java.util.ArrayList;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.fi.er.common.ControlMethodEnum;
import kd.fi.er.common.sysparam.ApplierSelectRangeEnum;

import org.apache.commons.lang3.StringUtils;

public class SystemParamterUtil {

    private SystemParamterUtil() {
    }

    public static boolean getBoolParamResult(Long companyId, String key) {
        return ErCommonUtils.getEMParameterBoolean(companyId, key);
    }

    /** An integer parameter; 0 when not set. */
    public static int getloancheckparam(Long companyId, String key) {
        return ErCommonUtils.getEMParameterInt(companyId, key, 0);
    }

    /** An integer switch that is on (1) unless the company turned it off. */
    public static int getcheckparamDefaute(Long companyId, String key) {
        return ErCommonUtils.getEMParameterInt(companyId, key, 1);
    }

    public static ApplierSelectRangeEnum getApplierSlectRangeType(Long companyId) {
        return ApplierSelectRangeEnum.getEnum(ErCommonUtils.getEMParameterString(companyId, "applierselectrange"));
    }

    public static Boolean getAutoDrawLoanBill(Long companyId) {
        return ErCommonUtils.getEMParameterBoolean(companyId, "autodrawloanbill");
    }

    public static String getDefaultProjectOwer(Long companyId) {
        return ErCommonUtils.getEMParameterString(companyId, "defaultprojectower");
    }

    /** Bills whose amounts count against department quotas. */
    public static List<String> getDeptCltBillList(Long companyId) {
        return splitList(ErCommonUtils.getEMParameterString(companyId, "deptquotaapplicablebill"));
    }

    /** Bills whose amounts count against personal quotas. */
    public static List<String> getEmpCltBillList(Long companyId) {
        return splitList(ErCommonUtils.getEMParameterString(companyId, "empquotaapplicablebill"));
    }

    private static List<String> splitList(String value) {
        List<String> list = new ArrayList<>();
        if (StringUtils.isNotBlank(value)) {
            for (String item : value.split(",")) {
                if (StringUtils.isNotBlank(item)) {
                    list.add(item.trim());
                }
            }
        }
        return list;
    }

    public static boolean getExpenseAmountEdit(Long companyId) {
        return ErCommonUtils.getEMParameterBoolean(companyId, "expenseamountedit");
    }

    public static boolean getIsCurrencyShowinTripentry(Long companyId) {
        return ErCommonUtils.getEMParameterBoolean(companyId, "iscurrencyshowintripentry");
    }

    public static Boolean getIsPublicUpFilterBySupplier(Long companyId) {
        return ErCommonUtils.getEMParameterBoolean(companyId, "ispublicupfilterbysupplier");
    }

    public static Boolean getIsTripUpFilterBySupplier(Long companyId) {
        return ErCommonUtils.getEMParameterBoolean(companyId, "istripupfilterbysupplier");
    }

    public static boolean getMeettingToTrip(Long companyId) {
        return ErCommonUtils.getEMParameterBoolean(companyId, "meettingtotrip");
    }

    /** 0: the applier's org, 1: the applier's company and below, 2: the whole group. */
    public static int getMulTravelersRange(Long companyId) {
        return ErCommonUtils.getEMParameterInt(companyId, "multravelersrange", 0);
    }

    /** How the standard of a trip with several travelers is taken. */
    public static String getMultiTravelerStdControlType(Long companyId) {
        return ErCommonUtils.getEMParameterString(companyId, "multravelerstdcontroltype");
    }

    /** "0" keeps trip reimbursement dates from lying in the future. */
    public static String getTripReimDateSelectRange(Long companyId) {
        return ErCommonUtils.getEMParameterString(companyId, "tripreimdateselectrange");
    }

    /** The trip reimbursement form of the company: "grid" the grid form, any other value the bill form. */
    public static String getTripReimburseType(Long companyId) {
        return ErCommonUtils.getEMParameterString(companyId, "tripreimbursetype");
    }

    public static String getTripReimburseTypeByCurrentUser() {
        return getTripReimburseType(ErCommonUtils.getCompany(RequestContext.get().getCurrUserId()));
    }

    /** Who may book trips: "0" everyone, "1" the users on the booking white list, other values no one. */
    public static String getTripReserveControlType(Long companyId) {
        return StringUtils.defaultIfBlank(ErCommonUtils.getEMParameterString(companyId, "tripreservecontroltype"), "0");
    }

    public static ControlMethodEnum getTripStandardControlLevel(Long companyId) {
        return controlLevel(ErCommonUtils.getEMParameterString(companyId, "tripstandardcontrollevel"));
    }

    public static ControlMethodEnum getVehicleStdControlLevel(Long companyId) {
        return controlLevel(ErCommonUtils.getEMParameterString(companyId, "vehiclestdcontrollevel"));
    }

    private static ControlMethodEnum controlLevel(String value) {
        ControlMethodEnum level = ControlMethodEnum.getEnum(value);
        return level == null ? ControlMethodEnum.NO_CONTROL : level;
    }

    public static boolean isAmountToDeductibletax(Long companyId) {
        return ErCommonUtils.getEMParameterBoolean(companyId, "amounttodeductibletax");
    }

    public static boolean isEnableTripStandard(Long companyId) {
        return ErCommonUtils.getEMParameterBoolean(companyId, "enabletripstandard");
    }

    public static boolean isEnableHighSeasonTripStandard(Long companyId) {
        return ErCommonUtils.getEMParameterBoolean(companyId, "enablehighseasontripstandard");
    }

    public static boolean isMapInvoiceCloudImage(Long companyId) {
        return ErCommonUtils.getEMParameterBoolean(companyId, "mapinvoicecloudimage");
    }

    public static boolean isOpenTripDateControl(Long companyId) {
        return ErCommonUtils.getEMParameterBoolean(companyId, "opentripdatecontrol");
    }

    /** Whether expense rows added by hand may be offset (deducted) by default. */
    public static boolean manuallyaddexpenseoffset(Long companyId) {
        return ErCommonUtils.getEMParameterBoolean(companyId, "manuallyaddexpenseoffset");
    }

    /** The currency of imported invoice rows; null when not set. */
    public static Long getInvoiceEntryCurrency(Long companyId) {
        return ErCommonUtils.getPk(ErCommonUtils.getEMParameter(companyId, "invoiceentrycurrency"));
    }
}
