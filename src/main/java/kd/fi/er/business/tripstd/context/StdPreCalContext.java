/*
 * A mutable holder that code shares by setting and reading it. It holds a company id, two
 * ControlMethodEnum levels, a string control type, a set of Boolean switches and four data
 * objects. The data objects start as new empty instances. Every other field stays null until its
 * setter runs.
 */
package kd.fi.er.business.tripstd.context;

import kd.fi.er.business.tripstd.context.data.DepCompanyObj;
import kd.fi.er.business.tripstd.context.data.IncludeEmployeeObj;
import kd.fi.er.business.tripstd.context.data.UserComReimLevelObj;
import kd.fi.er.business.tripstd.context.data.UserDynamicObj;
import kd.fi.er.common.ControlMethodEnum;
import kd.sdk.annotation.SdkDeprecated;

public class StdPreCalContext {

	/**
	 * The four data objects are package-private and created eagerly, so their getters return a
	 * non-null object unless a setter was given null.
	 */
	UserDynamicObj userDynamicObj = new UserDynamicObj();

	DepCompanyObj depCompanyObj = new DepCompanyObj();

	IncludeEmployeeObj includeEmployeeObj = new IncludeEmployeeObj();

	UserComReimLevelObj userComReimLevelObj = new UserComReimLevelObj();

	/**
	 * Stays null until setCompanyId is called; this class does not check that it is set before
	 * use.
	 */
	private Long companyId;

	/**
	 * The trip standard and vehicle standard levels are stored separately and nothing here links
	 * them, so each must be set on its own.
	 */
	private ControlMethodEnum tripStandardControlLevel;

	private ControlMethodEnum vehicleStdControlLevel;

	/**
	 * A free-form string; no allowed values are checked here.
	 */
	private String multiTravelerStdControlType;

	/**
	 * Each Boolean switch is a wrapper that stays null when unset. Unboxing one into a primitive
	 * boolean before its setter runs throws NullPointerException, so callers should compare with
	 * Boolean.TRUE.
	 */
	private Boolean enableTripStandard;

	private Boolean enableHighSeasonTripStandard;

	/**
	 * This flag and tripStdNeedSumCheck are stored independently; no rule here keeps them
	 * consistent.
	 */
	private Boolean tripStdNeedOnlySumCheck;

	private Boolean tripStdNeedSumCheck;

	private Boolean openAccdAndAllowanceStd;

	private Boolean openVehicStd;

	private Boolean openHighSeasonStd;
	
	private Boolean onlySetTripStdShowInfo;
	
	private Boolean openTripDateControl;

	@SdkDeprecated
	public UserDynamicObj getUserDynamicObj() {
		return userDynamicObj;
	}

	@SdkDeprecated
	public void setUserDynamicObj(UserDynamicObj userDynamicObj) {
		this.userDynamicObj = userDynamicObj;
	}

	@SdkDeprecated
	public DepCompanyObj getDepCompanyObj() {
		return depCompanyObj;
	}

	@SdkDeprecated
	public void setDepCompanyObj(DepCompanyObj depCompanyObj) {
		this.depCompanyObj = depCompanyObj;
	}

	/**
	 * Unlike its setter, this getter carries no SdkDeprecated mark, and the same holds for
	 * getUserComReimLevelObj.
	 */
	public IncludeEmployeeObj getIncludeEmployeeObj() {
		return includeEmployeeObj;
	}

	@SdkDeprecated
	public void setIncludeEmployeeObj(IncludeEmployeeObj includeEmployeeObj) {
		this.includeEmployeeObj = includeEmployeeObj;
	}

	public UserComReimLevelObj getUserComReimLevelObj() {
		return userComReimLevelObj;
	}

	@SdkDeprecated
	public void setUserComReimLevelObj(UserComReimLevelObj userComReimLevelObj) {
		this.userComReimLevelObj = userComReimLevelObj;
	}

	/**
	 * Returns null rather than zero when no company id has been set.
	 */
	public Long getCompanyId() {
		return companyId;
	}

	public void setCompanyId(Long companyId) {
		this.companyId = companyId;
	}

	public ControlMethodEnum getTripStandardControlLevel() {
		return tripStandardControlLevel;
	}

	public void setTripStandardControlLevel(ControlMethodEnum tripStandardControlLevel) {
		this.tripStandardControlLevel = tripStandardControlLevel;
	}

	public ControlMethodEnum getVehicleStdControlLevel() {
		return vehicleStdControlLevel;
	}

	public void setVehicleStdControlLevel(ControlMethodEnum vehicleStdControlLevel) {
		this.vehicleStdControlLevel = vehicleStdControlLevel;
	}

	public String getMultiTravelerStdControlType() {
		return multiTravelerStdControlType;
	}

	public void setMultiTravelerStdControlType(String multiTravelerStdControlType) {
		this.multiTravelerStdControlType = multiTravelerStdControlType;
	}

	public Boolean getEnableTripStandard() {
		return enableTripStandard;
	}

	public void setEnableTripStandard(Boolean enableTripStandard) {
		this.enableTripStandard = enableTripStandard;
	}

	public Boolean getEnableHighSeasonTripStandard() {
		return enableHighSeasonTripStandard;
	}

	public void setEnableHighSeasonTripStandard(Boolean enableHighSeasonTripStandard) {
		this.enableHighSeasonTripStandard = enableHighSeasonTripStandard;
	}

	public Boolean getTripStdNeedOnlySumCheck() {
		return tripStdNeedOnlySumCheck;
	}

	public void setTripStdNeedOnlySumCheck(Boolean tripStdNeedOnlySumCheck) {
		this.tripStdNeedOnlySumCheck = tripStdNeedOnlySumCheck;
	}

	public Boolean getTripStdNeedSumCheck() {
		return tripStdNeedSumCheck;
	}

	public void setTripStdNeedSumCheck(Boolean tripStdNeedSumCheck) {
		this.tripStdNeedSumCheck = tripStdNeedSumCheck;
	}

	public Boolean getOpenAccdAndAllowanceStd() {
		return openAccdAndAllowanceStd;
	}

	public void setOpenAccdAndAllowanceStd(Boolean openAccdAndAllowanceStd) {
		this.openAccdAndAllowanceStd = openAccdAndAllowanceStd;
	}

	public Boolean getOpenVehicStd() {
		return openVehicStd;
	}

	public void setOpenVehicStd(Boolean openVehicStd) {
		this.openVehicStd = openVehicStd;
	}

	public Boolean getOpenHighSeasonStd() {
		return openHighSeasonStd;
	}

	public void setOpenHighSeasonStd(Boolean openHighSeasonStd) {
		this.openHighSeasonStd = openHighSeasonStd;
	}

	public Boolean getOnlySetTripStdShowInfo() {
		return onlySetTripStdShowInfo;
	}

	public void setOnlySetTripStdShowInfo(Boolean onlySetTripStdShowInfo) {
		this.onlySetTripStdShowInfo = onlySetTripStdShowInfo;
	}

	public Boolean getOpenTripDateControl() {
		return openTripDateControl;
	}

	/**
	 * Accepts null like every other setter here, which puts the flag back into its unset state.
	 */
	public void setOpenTripDateControl(Boolean openTripDateControl) {
		this.openTripDateControl = openTripDateControl;
	}
}
