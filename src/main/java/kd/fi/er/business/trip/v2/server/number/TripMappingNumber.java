/*
 * Numbers of the er_trip_fieldmapping records that the code runs by name (TripCommonUtil.invoke
 * with a mapping number). The code is the record's number.
 */
package kd.fi.er.business.trip.v2.server.number;

/**
 * Binds each constant to the fixed code string given to its constructor, and getCode returns that
 * code; the constants are grouped by the prefix their codes share, such as ALIQYM_, CX_ or DTG_.
 */
public enum TripMappingNumber {
    /** 阿里企业码 */
    ALIQYM_SYNCCONFIG("ALIQYM_SyncConfig"),
    ALIQYM_SYNCORGTITLE("ALIQYM_SyncOrgTitle"),
    ALIQYM_SYNCORG_UPDATE("ALIQYM_SyncOrg_Update"),
    ALIQYM_SYNCUSER_NEW("ALIQYM_SyncUser_New"),
    ALIQYM_SYNCUSER_QUERY("ALIQYM_SyncUser_Query"),
    ALIQYM_SYNCUSER_TITLE("ALIQYM_SyncUser_Title"),
    ALIQYM_SYNCUSER_UPDATE("ALIQYM_SyncUser_Update"),
    /** 阿里商旅 */
    ALI_SYNC_USER("ALI_SyncUser"),
    /** 程曦 */
    CX_BUDGET("CX_Budget"),
    CX_BUDGET_INTER("CX_Budget_Inter"),
    CX_LOGIN("CX_Login"),
    CX_SYNC_USER("CX_SyncUser"),
    /** 携程 */
    C_BUDGET("C_Budget"),
    C_BUDGET_INTER("C_Budget_Inter"),
    /** 同程 */
    DTG_LOGIN("DTG_Login"),
    DTG_SYNC_USER("DTG_SyncUser"),
    DTG_SYNC_VEHICLE("DTG_SyncVehicle"),
    /** 滴滴 */
    D_SYNCREQINTER("D_SyncReqInter"),
    D_SYNCREQINTER_UPDATE("D_SyncReqInter_Update"),
    D_SYNC_ACCOUNTORG_NEW("D_SyncAccountOrg_New"),
    D_SYNC_ACCOUNTORG_UPDATE("D_SyncAccountOrg_Update"),
    D_SYNC_ORG_NEW("D_SyncOrg_New"),
    D_SYNC_ORG_UPDATE("D_SyncOrg_Update"),
    /** 泛嘉 */
    FJ_SYNC_REQBILL("FJ_SyncReqBill"),
    FJ_SYNC_REQBILL_INTER("FJ_SyncReqBill_Inter"),
    FJ_SYNC_REQBILL_INTER_UPDATE("FJ_SyncReqBill_Inter_Update"),
    FJ_SYNC_REQBILL_UPDATE("FJ_SyncReqBill_Update"),
    FJ_SYNC_USER("FJ_SyncUser"),
    /** 美团 */
    MT_SYNC_USER("MT_SyncUser"),
    /** 美亚 */
    M_SYNC_USER("M_SyncUser"),
    /** 齐程 */
    Q_SYNC_USER("Q_SyncUser"),
    TripBiz_LOGIN("TripBiz_Login"),
    TripBiz_SYNC_USER("TripBiz_SyncUser");

    /**
     * Set once per constant and final, so a constant's code never changes; the mixed case, as in
     * "ALIQYM_SyncConfig", is kept exactly as written.
     */
    private final String code;

    TripMappingNumber(String code) {
        this.code = code;
    }

    /**
     * Returns the mixed-case code rather than name(): for ALIQYM_SYNCCONFIG this gives
     * "ALIQYM_SyncConfig", while name() would give "ALIQYM_SYNCCONFIG", so the two are not
     * interchangeable.
     */
    public String getCode() {
        return code;
    }
}
