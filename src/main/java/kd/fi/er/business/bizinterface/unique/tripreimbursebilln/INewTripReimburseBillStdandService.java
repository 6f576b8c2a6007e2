/*
 * Default methods that a travel-reimbursement form can mix in to keep trip standards consistent:
 * they set each trip row's travel area, choose the currency and exchange rates for each expense
 * detail row, convert amounts into that currency, and copy company parameters into flag fields.
 * Data is nested: each "tripentry" row holds an "entryentity" collection of detail rows, addressed
 * by (rowIndex, tripIndex). All state lives in the form's IDataModel, so these methods read and
 * write model fields and keep nothing between calls. Exchange rates must be computed before the
 * amount conversions that read them, and a detail row needs its "stdentrycurrency" set before
 * either.
 */
package kd.fi.er.business.bizinterface.unique.tripreimbursebilln;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.BasedataProp;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.EmbedSubEntryGrid;
import kd.bos.form.field.FieldEdit;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.servicehelper.CommonServiceHelper;
import kd.fi.er.business.tripstd.service.IErTripStdService;
import kd.fi.er.business.tripstd.service.imp.ErTripStdServiceImp;
import kd.fi.er.business.tripstd.v2.ITripStandControlService;
import kd.fi.er.business.tripstd.v2.TripStandControlServiceFactory;
import kd.fi.er.business.tripstd.v2.util.TripStandControlUtils;
import kd.fi.er.business.utils.AmountChangeUtil;
import kd.fi.er.business.utils.AmountUtils;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErStdConfig;
import kd.fi.er.business.utils.SystemParamterUtil;
import kd.fi.er.common.ControlMethodEnum;
import kd.sdk.fi.er.extpoint.tripstd.v2.util.DetailEntryDynamicObjectWrapper;

import org.apache.commons.lang3.ObjectUtils;

public interface INewTripReimburseBillStdandService {

    /**
     * Interface fields are implicitly static and final, so this one logger is shared by every
     * implementing class.
     */
    static final Log log = LogFactory.getLog(INewTripReimburseBillStdandService.class);


    /**
     * 更新所有差旅行程的差旅区域
     * @param view
     * @param company
     */
    default void refreshAllTripEntryTripArea(IFormView view, Object company) {
        // A null or zero company id means no company is chosen, so no trip row is touched. The
        // company itself is only checked here; tripToChange reads the organisation from the field
        // named by the area property instead.
        Long companyId = ErCommonUtils.getPk(company);
        if (companyId == null || companyId.compareTo(0L) == 0) {
            return;
        }

        DynamicObjectCollection tripEntryCollction = view.getModel().getDataEntity(true).getDynamicObjectCollection("tripentry");
        for (int tripEntryIndex = 0; tripEntryIndex < tripEntryCollction.size(); tripEntryIndex++) {
            DynamicObject tripEntry = tripEntryCollction.get(tripEntryIndex);
            DynamicObject to = tripEntry.getDynamicObject("to");
            // Rows are handled one at a time, so each row's area comes only from its own "to"
            // city; a row with no destination is left unchanged.
            tripToChange(view,to,tripEntryIndex);
        }
    }

    /**
     * 通过目的地，获取对应差旅区域
     * @param view
     * @param toCity
     * @param tripIndex
     */
    default void tripToChange(IFormView view, DynamicObject toCity, int tripIndex) {
        if(toCity == null)
            return;
        IDataModel model = view.getModel();
        Long toCityId = (Long) toCity.getPkValue();
        // The country id is read before any lookup so the country-level fallback below still works
        // when no city-level area matches.
        Long countryId = (Long) toCity.get("country.id");
        MainEntityType dataEntityType = model.getDataEntityType();
        Map<String, EntityType> allEntitys = dataEntityType.getAllEntities();
        EntityType tripType = allEntitys.get("tripentry");
        //补助标准的归属公司字段
        String orgProp = ((BasedataProp) tripType.getProperty("tripentryarea")).getOrgProp();
        // If the "tripentryarea" field names no organisation property, the method returns and
        // leaves any existing area value unchanged.
        if(orgProp == null)
            return;
        IErTripStdService stdService = new ErTripStdServiceImp();
        // Lookup order is city first, then country, then clear. For example, if the city has no
        // area for this organisation but its country has one, the country's area is written; if
        // neither matches, the row's area is set to null.
        DynamicObject tripArea = stdService.getNationalTripAreaByCityIdAndCompanyId(toCityId,ErCommonUtils.getPk(model.getValue(orgProp)),true);
        if(tripArea != null)
            model.setValue("tripentryarea",tripArea.getPkValue(),tripIndex);
        else{
            DynamicObject area = stdService.getTripAreaByCountryIdAndCompanyId(countryId,ErCommonUtils.getPk(model.getValue(orgProp)));
            if(area != null)
                model.setValue("tripentryarea",ErCommonUtils.getPk(area),tripIndex);
            else
                model.setValue("tripentryarea",null,tripIndex);
        }
    }

    /**
     * 设置补助金额币别
     * @param model
     * @param rowIndex -1代表全量刷新
     * @param tripIndex
     */
    default void setStdentryCurrency(IDataModel model, int rowIndex, int tripIndex) {
        // When the "TravelCurrencyControl" setting is "1", the standard currency copies the detail
        // row's own entry currency and no destination or settings lookup happens. A row with no
        // entry currency is left as it is.
        if("1".equals(ErStdConfig.get("TravelCurrencyControl"))) {
            Object value = model.getValue("entrycurrency", rowIndex, tripIndex);
            if(value != null) {
                model.setValue("stdentrycurrency", value, rowIndex, tripIndex);
            }
            return;
        }
        // Without a destination there is no country to look up a currency setting for, so nothing
        // is changed.
        DynamicObject to = (DynamicObject) model.getValue("to", tripIndex);
        if(to == null) {
            return;
        }
        Object countryId = to.get("country.id");
        DynamicObject compay = (DynamicObject) model.getValue("company");
        Long orgId = ErCommonUtils.getPk(compay);
        // The currency setting is fetched once, for the trip's destination country and the bill's
        // company, and then reused for every detail row of that trip.
        DynamicObject set = TripStandControlUtils.getStdCurrencySet(countryId, orgId);
        DynamicObject stdentrycurrency = null;
        // Any rowIndex other than -1 refreshes only that one detail row; -1 refreshes every detail
        // row of the trip.
        if (rowIndex != -1) {
            stdentrycurrency = getEntryCurrency(model, set, rowIndex, tripIndex);
            model.setValue("stdentrycurrency", stdentrycurrency, rowIndex, tripIndex);
        } else {
            // 差旅补助币别受到差旅行程中的目的地或者费用类型的影响，所以这里要全量更新差旅补助币别
            DynamicObjectCollection tripEntry = model.getDataEntity(true).getDynamicObjectCollection("tripentry");
            // An out-of-range tripIndex returns here before get() would throw an index error.
            if(tripIndex >= tripEntry.size()) {
                return;
            }
            int count = tripEntry.get(tripIndex).getDynamicObjectCollection("entryentity").size();
            for(int i = 0; i < count; i++) {
                // This branch only runs when rowIndex is -1, so the test is always true and every
                // detail row from 0 to count-1 is updated.
                if (rowIndex == -1 || rowIndex == i) {
                    stdentrycurrency = getEntryCurrency(model, set, i, tripIndex);
                    model.setValue("stdentrycurrency", stdentrycurrency, i, tripIndex);
                }
            }
        }
    }

    /**
     * Resolves a detail row's standard currency. It starts from the bill's "currency" and returns
     * that when no setting exists, for example when set is null. If the setting has "applytoall",
     * its own currency is used. Otherwise the first setting entry whose expense item has the same
     * primary key as the row's expense item supplies "entrycurrency", and with no match the bill
     * currency is kept.
     */
    default DynamicObject getEntryCurrency(IDataModel model, DynamicObject set, int rowIndex, int tripIndex) {
        DynamicObject stdentrycurrency = (DynamicObject) model.getValue("currency");
        if (set == null) {
            return stdentrycurrency;
        }
        if (set.getBoolean("applytoall")) {
            stdentrycurrency = (DynamicObject) set.get("currency");
        } else {
            DynamicObject expenseItem = (DynamicObject) model.getValue("expenseitem", rowIndex, tripIndex);
            DynamicObject entry =
                    set.getDynamicObjectCollection("entry").stream().filter(m ->
                    Objects.equals(ErCommonUtils.getPk(expenseItem), ErCommonUtils.getPk(m.get("expenseitem")))).findFirst().orElse(null);
            if (entry != null) {
                stdentrycurrency = (DynamicObject) entry.get("entrycurrency");
            }
        }
        return stdentrycurrency;
    }

    /**
     * 出发日期,结束日期变化时 更新天数逻辑
     * @param view
     * @param tripIndex
     */
    default void tripDateChange(IFormView view, int tripIndex) {
        IDataModel model = view.getModel();
        Date startDate = (Date) model.getValue("startdate", tripIndex);
        Date endDate = (Date) model.getValue("enddate", tripIndex);
        // The day count is always recalculated and written, even when a date is missing; the
        // result then depends only on how CommonServiceHelper.calcDays handles a null date.
        Long tripDays = CommonServiceHelper.calcDays(startDate, endDate);
        model.setValue("tripday", tripDays, tripIndex);
        // The trip date is filled from the start date only while it is still empty, so a value the
        // user already entered is never overwritten.
        if (startDate != null && model.getValue("triphappendate", tripIndex) == null) {
            model.setValue("triphappendate", startDate, tripIndex);
        }
    }

    default void seTripControlParamter(IFormView view) {
        IDataModel model = view.getModel();
        if (model.getValue("company") != null) {
            Object pkValue = ((DynamicObject) model.getValue("company")).getPkValue();
            // Control is on only when trip standards are enabled for the company and its control
            // level is anything other than NO_CONTROL. The primary key is converted to text and
            // then parsed as a long.
            boolean isControl = SystemParamterUtil.isEnableTripStandard(Long.parseLong(pkValue.toString())) && SystemParamterUtil.getTripStandardControlLevel(Long.parseLong(pkValue.toString())) != ControlMethodEnum.NO_CONTROL;
            model.setValue("istripcontrol", isControl);
            // "triparea" is only ever made required here; when control is off, its required flag
            // is not reset.
            if (isControl) {
                FieldEdit editor = (FieldEdit) view.getControl("triparea");
                editor.setMustInput(true);
            }
        }
    }

    default void setTripDateControl(IFormView view) {
    }

    default void setStdControlSystemParam(IDataModel model) {
        // The data-changed flag is saved first and restored at the end, so writing these parameter
        // fields does not by itself mark the bill as modified.
        boolean dataChange = model.getDataChanged();

        Long companyId = ErCommonUtils.getPk(model.getValue("company"));

        boolean isOpenTripStd = SystemParamterUtil.isEnableTripStandard(companyId);
        boolean isOpenHighSeasonTripStd = SystemParamterUtil.isEnableHighSeasonTripStandard(companyId);
        ControlMethodEnum accStdCtrlEnum = SystemParamterUtil.getTripStandardControlLevel(companyId);
        ControlMethodEnum vhcStdCtrlEnum = SystemParamterUtil.getVehicleStdControlLevel(companyId);

        log.info("住宿补助控制级别: " + accStdCtrlEnum + ", 交通工具控制级别: " + vhcStdCtrlEnum);
        // "tripstandcon" and "isnoctrltripvhcctrlv" are true exactly when their control levels are
        // not NO_CONTROL. For example, an accommodation level of NO_CONTROL writes false to
        // "tripstandcon".
        if (ControlMethodEnum.NO_CONTROL == accStdCtrlEnum) {
            model.setValue("tripstandcon", Boolean.FALSE);
        } else {
            model.setValue("tripstandcon", Boolean.TRUE);
        }
        if (ControlMethodEnum.NO_CONTROL == vhcStdCtrlEnum) {
            model.setValue("isnoctrltripvhcctrlv", Boolean.FALSE);
        } else {
            model.setValue("isnoctrltripvhcctrlv", Boolean.TRUE);
        }
        model.setValue("isopentripstd", isOpenTripStd);
        model.setValue("isopenhighseasontripstd", isOpenHighSeasonTripStd);

        // 多出差人标准控制
        String mulTraStdCtrType = SystemParamterUtil.getMultiTravelerStdControlType(companyId);

        // The logged message is a localized template; its six placeholders are filled in order
        // with the bill number, the enable flag, the two control-level values, the high-season
        // flag and the multi-traveler type.
        log.info(String.format(ResManager.loadKDString("订单号：%1$s，启用差旅标准：%2$s，住宿补助控制级别：%3$s，交通工具控制级别：%4$s，启用旺季差旅标准：%5$s，多出差人：%6$s。",
                "AbstractTripStdCtrlPlugin_11", "fi-er-formplugin", new Object[0]), model.getValue("billno"), isOpenTripStd, accStdCtrlEnum.getValue(), vhcStdCtrlEnum.getValue(), isOpenHighSeasonTripStd, mulTraStdCtrType));
        model.setValue("trippartneraccstdtype", mulTraStdCtrType);

        model.setDataChanged(dataChange);
    }

    default void calStdexchangerate(IDataModel model, Object oldVal, Object newVal, int rowIndex, int row) {
        // When the new currency is null, the old value is written back to "stdentrycurrency" and
        // no rate is calculated. The null check inside the assignment therefore always picks
        // oldVal.
        if (newVal == null) {
            newVal = (newVal == null) ? oldVal : newVal;
            model.setValue("stdentrycurrency", newVal, rowIndex, row);
            return;
        }
        DynamicObject tripEntry = model.getEntryEntity("tripentry").get(row);
        // The rate is looked up for the new standard currency against this trip row. Missing
        // results fall back to quote type "0" and rate 1, so later conversions leave amounts at
        // their original value.
        Map<String, Object> exchangeMap = AmountChangeUtil.getCurrentEntryExchangeRate(ErCommonUtils.getPk(newVal), model, tripEntry, 5);
        String quoteType = (String) ObjectUtils.defaultIfNull(exchangeMap.get("quoteType"), "0");
        BigDecimal exchangeRate = (BigDecimal) ObjectUtils.defaultIfNull(exchangeMap.get("exchangeRate"), BigDecimal.ONE);
        // The quote type is only written when the entity defines "stdexpquotetype", so forms
        // without that field still get the rate.
        if (model.getProperty("stdexpquotetype") != null) {
            model.setValue("stdexpquotetype", quoteType, rowIndex, row);
        }
        model.setValue("stdexchangerate", exchangeRate, rowIndex, row);
    }

    /**
     * Computes the rate from the row's entry currency to its standard currency, using company,
     * cost company, trip row and bill date. Both currencies must be set, otherwise the rate fields
     * are left unchanged.
     */
    default void calOriStdexchangerate(IDataModel model, int rowIndex, int row) {
        DynamicObject enterCurrency = (DynamicObject) model.getValue("entrycurrency", rowIndex, row);
        DynamicObject stdEntryCurrency = (DynamicObject) model.getValue("stdentrycurrency", rowIndex, row);
        if (enterCurrency == null || stdEntryCurrency == null) {
            return;
        }
        DynamicObject companyDO = (DynamicObject) model.getValue("company");
        DynamicObject companyCurrencyDO = (DynamicObject) model.getValue("currency");
        DynamicObject costCompany = (DynamicObject) model.getValue("costcompany");
        Map<String, Object> exchangeMap = CommonServiceHelper.getExchangeRateFromSysParams(companyDO, costCompany, ErCommonUtils.getPk(enterCurrency), ErCommonUtils.getPk(stdEntryCurrency), model.getEntryEntity("tripentry").get(row), model.getValue("bizdate"), 5);
        String quoteType = (String) ObjectUtils.defaultIfNull(exchangeMap.get("quoteType"), "0");
        // With no rate found, the default is 1 with quote type "0", so the standard amount equals
        // the original amount until a rate is available.
        BigDecimal exchangeRate = (BigDecimal) ObjectUtils.defaultIfNull(exchangeMap.get("exchangeRate"), BigDecimal.ONE);
        if (model.getProperty("oristdquotetype") != null) {
            model.setValue("oristdquotetype", quoteType, rowIndex, row);
        }
        model.setValue("oristdexchangerate", exchangeRate, rowIndex, row);
    }

    /**
     * Converts "orientryappamount" into "entryappamountstd" at the standard currency's amount
     * precision. It reads "oristdexchangerate" and "oristdquotetype", so calOriStdexchangerate
     * must run first for the result to be current.
     */
    default void calEntryAppAmountStd(IDataModel model, int rowIndex, int row) {
        DynamicObject enterCurrency = (DynamicObject) model.getValue("entrycurrency", rowIndex, row);
        DynamicObject stdCurrency = (DynamicObject) model.getValue("stdentrycurrency", rowIndex, row);
        BigDecimal orientryappamount = (BigDecimal) model.getValue("orientryappamount", rowIndex, row);
        if (enterCurrency != null && stdCurrency != null) {
            AmountUtils.refreshTarAmount(model, orientryappamount, "entryappamountstd", stdCurrency.getInt("amtprecision"), "oristdexchangerate", "oristdquotetype", rowIndex, row);
        }
    }

    /**
     * Converts "controlamt" into "curcontrolamt" using the rate and quote type that
     * calStdexchangerate wrote, rounded to the standard currency's precision. Nothing happens
     * while the row has no standard currency.
     */
    default void calCurControlAmt(IDataModel model, int rowIndex, int row) {
        DynamicObject stdCurrency = (DynamicObject) model.getValue("stdentrycurrency", rowIndex, row);
        BigDecimal controlAmt = (BigDecimal) model.getValue("controlamt", rowIndex, row);
        if (stdCurrency == null) {
            return;
        }
        AmountUtils.refreshTarAmount(model, controlAmt, "curcontrolamt", stdCurrency.getInt("amtprecision"), "stdexchangerate", "stdexpquotetype", rowIndex, row);

    }

    /**
     * 差旅报销单计算累计公里数
     *
     * @param view
     */
    default void calculateBalaceDistance(IFormView view) {
        IDataModel model = view.getModel();
        //如果未启用差旅控制，则不计算累计公里数
        Object company = model.getValue("company");
        // With no company, trip standards count as off and no distances are calculated.
        boolean openTripStand = false;
        if (company != null) {
            openTripStand = SystemParamterUtil.isEnableTripStandard(ErCommonUtils.getPk(company));
        }
        // Distances are only recalculated in the four bill statuses listed; in any other status,
        // existing "balancedistance" values stay as they are.
        if (openTripStand && ("A".equals(model.getValue("billstatus")) || "B".equals(model.getValue("billstatus")) || "C".equals(model.getValue("billstatus")) || "D".equals(model.getValue("billstatus")))) {// 暂存,提交,审批中,审批通过状态
            DynamicObjectCollection tripentry = model.getEntryEntity("tripentry");
            if (tripentry != null && tripentry.size() > 0) {
                for (int tripEntryIndex = 0; tripEntryIndex < tripentry.size(); tripEntryIndex++) {
                    DynamicObject tripEntry = tripentry.get(tripEntryIndex);
                    if (tripEntry != null) {
                        DynamicObjectCollection entryData = tripEntry.getDynamicObjectCollection("entryentity");
                        if (entryData != null && entryData.size() > 0) {
                            for (int detailIndex = 0; detailIndex < entryData.size(); detailIndex++) {
                                // Each detail row is computed separately;
                                // calculateEntryBalaceDistance does its own bounds and
                                // expense-type checks.
                                calculateEntryBalaceDistance(view,detailIndex, tripEntryIndex);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * 计算行累计公里数
     * @param view
     * @param detailIndex
     * @param tripEntryIndex
     */
    default void calculateEntryBalaceDistance(IFormView view, int detailIndex, int tripEntryIndex) {
        IDataModel model = view.getModel();
        int tripCount = model.getEntryRowCount("tripentry");
        // Every index check returns quietly rather than throwing, so stale indexes from an event
        // that ran after rows were deleted are ignored.
        if(tripEntryIndex < 0 || tripEntryIndex >= tripCount) {
            return;
        }
        DynamicObject tripEntry = model.getEntryRowEntity("tripentry", tripEntryIndex);
        if(tripEntry == null) {
            return;
        }
        if(tripEntry.getDynamicObjectCollection("entryentity") == null){
            return;
        }
        if(tripEntry.getDynamicObjectCollection("entryentity").size() <= 0){
            return;
        }
        if(detailIndex < 0 || detailIndex >= tripEntry.getDynamicObjectCollection("entryentity").size()) {
            return;
        }
        Object tripExpenseItem = model.getValue("expenseitem", detailIndex, tripEntryIndex);
        Object enddate = model.getValue("enddate", tripEntryIndex);
        // Only expense items whose "attribute" is "8" get a distance, and the same value selects
        // the control service from the factory.
        if(tripExpenseItem != null && "8".equals(((DynamicObject) tripExpenseItem).getString("attribute"))) {
            ITripStandControlService tripStandControlService = TripStandControlServiceFactory.getInstance(((DynamicObject) tripExpenseItem).getString("attribute"));
            if(tripStandControlService != null) {
                DynamicObject entry = model.getEntryRowEntity("entryentity", detailIndex, tripEntryIndex);
                DetailEntryDynamicObjectWrapper entryWrapper = new DetailEntryDynamicObjectWrapper(entry);
                // An end date is needed because the balance is computed as of that date; without
                // one the field is left unchanged.
                if(enddate != null){
                    BigDecimal balanceDistance = tripStandControlService.getBalanceControlDistance(entryWrapper, "er_tripreimburse_cardgrid", (Date) enddate);
                    // The value is only written when the entity defines "balancedistance", so
                    // forms without the column do not fail.
                    if (model.getProperty("balancedistance") != null) {
                        model.setValue("balancedistance", balanceDistance, detailIndex, tripEntryIndex);
                    }
                }
            }
        }
    }

    /**
     * 是否显示累计公里数
     *
     * @param view
     */
    default void showBalaceDistance(IFormView view) {
        //默认是不可见的
        boolean balaceDistanceVisible = false;
        IDataModel model = view.getModel();
        Object company = model.getValue("company");
        boolean openTripStand = false;
        // "0" is kept as the control type when the company is missing or has no control level,
        // which keeps the column hidden.
        String tripstandcontype = "0";
        if(company != null) {
            openTripStand = SystemParamterUtil.isEnableTripStandard(ErCommonUtils.getPk(company));
            ControlMethodEnum controlMethodEnum = SystemParamterUtil.getTripStandardControlLevel(ErCommonUtils.getPk(company));
            if(controlMethodEnum != null){
                tripstandcontype = controlMethodEnum.getValue();
            }
        }
        // The column can become visible only when standards are enabled, the control type is not
        // "0", and the bill is in one of the four listed statuses.
        if((openTripStand && !"0".equals(tripstandcontype)) && ("A".equals(model.getValue("billstatus")) || "B".equals(model.getValue("billstatus")) || "C".equals(model.getValue("billstatus")) || "D".equals(model.getValue("billstatus")))) {// 暂存,提交,审批中,审批通过状态
            DynamicObjectCollection tripentry = model.getEntryEntity("tripentry");
            if(tripentry != null && tripentry.size() > 0) { //差旅行程区域
                for (int tripEntryIndex = 0; tripEntryIndex < tripentry.size(); tripEntryIndex++) {
                    DynamicObject tripEntry = tripentry.get(tripEntryIndex);
                    if(tripEntry != null) {
                        DynamicObjectCollection entryentity = tripEntry.getDynamicObjectCollection("entryentity");
                        if(entryentity != null && entryentity.size() > 0) { //明细费用区域
                            for(int detailIndex = 0; detailIndex < entryentity.size(); detailIndex++) {
                                // 根据费用类型获取对应处理的tripStandControlService
                                Object tripExpenseItem = model.getValue("expenseitem", detailIndex, tripEntryIndex);
                                if(tripExpenseItem != null && "8".equals(((DynamicObject) tripExpenseItem).getString("attribute"))) {
                                    ITripStandControlService tripStandControlService = TripStandControlServiceFactory.getInstance(((DynamicObject) tripExpenseItem).getString("attribute"));
                                    // 判断当前明细中的包干类型是否关注限制控制
                                    if(tripStandControlService != null && !balaceDistanceVisible) {
                                        balaceDistanceVisible = showEntryBalaceDistance(view, tripStandControlService, detailIndex, tripEntryIndex, (DynamicObject)tripExpenseItem);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        //控制累计公里数列的显隐藏状态
        Control entryEntity = view.getControl("entryentity");
        if(entryEntity instanceof EmbedSubEntryGrid) {
            EmbedSubEntryGrid cardEntry = (EmbedSubEntryGrid)entryEntity;
            // When visible, the column's "vi" property gets the integer 63; when hidden, it gets
            // the boolean false. The change is applied only when the control is an
            // EmbedSubEntryGrid.
            cardEntry.setColumnProperty("balancedistance", "vi", balaceDistanceVisible ? (Object) Integer.valueOf(63) : balaceDistanceVisible);
            log.info("showBalaceDistance:{}",balaceDistanceVisible);
        }


    }

    /**
     * Returns true when any trip standard matched for this detail row has "limitcontrol" set and
     * points to the same expense item as the row. Standards without a "limitcontrol" property, or
     * with a different or missing expense item, do not count.
     */
    default boolean showEntryBalaceDistance(IFormView view, ITripStandControlService tripStandControlService, int detailIndex, int tripEntryIndex, DynamicObject tripExpenseItem) {
        boolean rowBalaceDistanceVisible = false;
        if(tripStandControlService != null) {
            DynamicObject entry = view.getModel().getEntryRowEntity("entryentity", detailIndex, tripEntryIndex);
            DetailEntryDynamicObjectWrapper entryWrapper = new DetailEntryDynamicObjectWrapper(entry);
            Map<Long, DynamicObject> tripStandMap = tripStandControlService.matchingTripStands(entryWrapper);
            if(tripStandMap != null && !tripStandMap.isEmpty()) {
                for(Map.Entry<Long, DynamicObject> map : tripStandMap.entrySet()){
                    DynamicObject value = map.getValue();
                    if(value != null && value.containsProperty("limitcontrol")) {
                        if(Boolean.TRUE.equals(value.getBoolean("limitcontrol"))) {
                            // Primary keys are compared as strings, so keys of different numeric
                            // types that print the same still match.
                            if (value.getDynamicObject("tripexpenseitem") != null && tripExpenseItem != null && String.valueOf(tripExpenseItem.getPkValue()).equals(String.valueOf(value.getDynamicObject("tripexpenseitem").getPkValue()))) {
                                rowBalaceDistanceVisible = true;
                                break;
                            }
                        }
                    }
                }
            }
        }
        return rowBalaceDistanceVisible;
    }
}
