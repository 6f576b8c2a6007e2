/*
 * Converts selected travel checking bills into one travel payment request bill and fills its
 * expense rows, header totals and, when the company enables it, loan and prepayment write-off
 * rows. The platform calls the hooks in order: beforeBuildRowCondition can block the whole
 * selection, afterBuildQueryParemeter adds the source fields read later, and afterFieldMapping
 * stamps the current user's defaults. afterCreateLink then rebuilds one TICKET row and an optional
 * SERVICE row per source checking bill and sums them into the header. It also links rows back to
 * apply bills through getOrderTripInfo, sets the payer through setPayInfo, and appends and
 * allocates write-off rows through drawBill. Subclasses supply the business type and passenger
 * through perationtype and getPassengerUser.
 */
package kd.fi.er.business.trip.botp;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.ThreeTuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterBuildQueryParemeterEventArgs;
import kd.bos.entity.botp.plugin.args.AfterCreateLinkEventArgs;
import kd.bos.entity.botp.plugin.args.AfterFieldMappingEventArgs;
import kd.bos.entity.botp.plugin.args.BeforeBuildRowConditionEventArgs;
import kd.bos.entity.botp.runtime.TableDefine;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.er.business.daily.reimburse.topublic.AccountInfo;
import kd.fi.er.business.daily.reimburse.topublic.PublicReimbursePayerAcctUtils;
import kd.fi.er.business.pub.PublicUpBillUtil;
import kd.fi.er.business.servicehelper.CommonServiceHelper;
import kd.fi.er.business.servicehelper.CoreBaseBillServiceHelper;
import kd.fi.er.business.trip.util.CheckingPayBillWriteOffMoneyUtil;
import kd.fi.er.business.trip.util.TripCommonUtil;
import kd.fi.er.business.utils.ActionLocalCache;
import kd.fi.er.business.utils.AmountUtils;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErEntityTypeUtils;
import kd.fi.er.business.utils.SystemParamterUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * 功能描述：结算单下推商旅付款申请单转换插件
 */
public class CheckingBillBOTPCheckingPay extends AbstractConvertPlugIn {

    /**
     * Shared by afterCreateLink for elapsed-time logs measured from its start, and by drawBill for
     * loaded-bill counts and skipped loan rows.
     */
    private static Log logger = LogFactory.getLog(CheckingBillBOTPCheckingPay.class);

    /**
     * Key of the target's expense entry collection; new TICKET and SERVICE rows are built from its
     * entry type and appended to it.
     */
    protected static final String CHECKINGENTRY = "entryentity";
    /**
     * Key of the link subentry under each expense row; buildLkEntry adds one row here pointing at
     * the source checking bill.
     */
    protected static final String CHECKINGENTRY_LK = "entryentity_lk";

    /**
     * Maps each checking bill form id to the order form holding that order's trip data.
     * afterCreateLink uses it to group order numbers by order form. A source row whose formid is
     * not a key adds nothing to the order lookup, so its expense rows get no apply bill or expense
     * item.
     */
    private static final Map<String, String> formIdMap = new HashMap<>();

    static {
        formIdMap.put("er_planecheckingbill", "er_planebill");
        formIdMap.put("er_hotelcheckingbill", "er_hotelbill");
        formIdMap.put("er_traincheckingbill", "er_trainbill");
        formIdMap.put("er_vehiclecheckingbill", "er_vehiclebill");
        formIdMap.put("er_mealcheckingbill", "er_mealbill");
    }

    /**
     * Queries the selected source ids against one filter built from isbalance not "1", billstatus
     * not "C" and paybillid not 0, joined with OR, and limited to the selected ids. If even one
     * selected row matches, the whole push gets the custom description and the condition
     * billstatus = '-1' instead of only the matching row. The same condition is set both as an
     * expression string and as a QFilter in getCustQFilters.
     */
    @Override
    public void beforeBuildRowCondition(BeforeBuildRowConditionEventArgs e) {
        super.beforeBuildRowCondition(e);
        List<ListSelectedRow> selectedRows = e.getSelectedRows();
        List<Object> pkLists = selectedRows.stream().map(v -> v.getPrimaryKeyValue()).collect(Collectors.toList());
        String selectProperties = "id, ordernum, billstatus, isbalance, paybillnum, paybillid";
        QFilter filter = new QFilter("isbalance", "!=","1");
        filter.or("billstatus", "!=","C");
        filter.or("paybillid", "!=",0);
        filter.and("id", "in", pkLists);

        // 查询选中行中是否存在未结算、未审核或已生成付款申请单的单据
        DynamicObjectCollection sourceBills = QueryServiceHelper.query(getSrcMainType().getName(), selectProperties, new QFilter[]{filter});

        // A null or empty result leaves the row condition untouched, so the selection converts
        // normally.
        if (sourceBills != null && sourceBills.size() > 0) {
            e.setCustFilterDesc(ResManager.loadKDString("无", "CheckingBillBOTPCheckingPay_0", "fi-er-business"));
            e.setCustFilterExpression(" billstatus = '-1' ");
            QFilter qFilter = new QFilter("billstatus", "=", "-1");
            e.getCustQFilters().add(qFilter);
        }
    }

    /**
     * Every source field that afterCreateLink reads through e.getFldProperties() must be fetched
     * here. totalamount, servicefee, ordernum, formid, settlemain and the tax fields are read
     * there without a null check on their property, and all of them appear in this list. Amount
     * fields such as ticketprice or fuelprice are guarded instead, so a source type without them
     * yields zero.
     */
    @Override
    public void afterBuildQueryParemeter(AfterBuildQueryParemeterEventArgs e) {
        super.afterBuildQueryParemeter(e);
        e.addSrcField("formid");
        e.addSrcField("id");
        e.addSrcField("settledept");
        e.addSrcField("sourcebookedid");
        e.addSrcField("totalamount");
        e.addSrcField("servicefee");
        e.addSrcField("serviceamounttax");
        e.addSrcField("servicedeductrate");
        e.addSrcField("orderamounttax");
        e.addSrcField("orderdeductrate");
        e.addSrcField("orderstatus");
        e.addSrcField("paybillnum");
        e.addSrcField("appliercompany");
        e.addSrcField("applierdept");
        e.addSrcField("applier");
        e.addSrcField("ticketnum");// 电子客票号
        e.addSrcField("checkingbillnum");// 账单编号
        e.addSrcField("trainticketnum");
        e.addSrcField("ticketprice");
        e.addSrcField("airportprice");
        e.addSrcField("fuelprice");
        e.addSrcField("endorsementamount");
        e.addSrcField("otheramount");
        e.addSrcField("assuranceamount");
        e.addSrcField("refundamount");
        e.addSrcField("std_project");
        e.addSrcField("std_costcenter");
        e.addSrcField("parentordernum");
        e.addSrcField("ordertype");
        e.addSrcField("orderamounttax");
        e.addSrcField("serviceamounttax");
        e.addSrcField("refundamounttax");
        e.addSrcField("allorderbase");
        e.addSrcField("oabillnum");
        e.addSrcField("allorderbase.reimbursenum");
        e.addSrcField("settlemain");
        e.addSrcField("ordernum");
        e.addSrcField("operationtype");
        e.addSrcField("oabillformid");
    }

    /**
     * Overwrites applier, applier company and applier department on every target bill with the
     * current user's new-bill defaults, whatever the field mapping put there.
     */
    @Override
    public void afterFieldMapping(AfterFieldMappingEventArgs e) {

        BillEntityType targetEntityType = getTgtMainType();
        String targetEntityNumber = targetEntityType.getName();
        ExtendedDataEntity[] billDataEntitys = e.getTargetExtDataEntitySet().FindByEntityKey(targetEntityNumber);

        for (ExtendedDataEntity billDataEntity : billDataEntitys) {
            DynamicObject targetBill = billDataEntity.getDataEntity();

            // Looked up once per target bill. Every bill in one conversion gets the same user,
            // company and department.
            Long userId = CommonServiceHelper.getCurrentUserID();

            // 获得新增单据默认信息
            Map<String, Object> userMap = CoreBaseBillServiceHelper.createNewData(userId);

            // 获得默认值
            Long appliercompanyId = (Long) userMap.get("company");
            // createNewData is expected to return the company as a Long and the org as a
            // DynamicObject. The casts fail with ClassCastException if the map holds other types.
            Long applierdeptId = (Long) ((DynamicObject) userMap.get("org")).getPkValue();

            // 设置公共默认部分
            targetBill.set("applier_id", userId);
            targetBill.set("appliercompany_id", appliercompanyId);
            targetBill.set("applierdept_id", applierdeptId);
        }
    }

    /**
     * Runs once per target bill after links are built. It converts the period string into a date
     * and drops stale expense rows. It then loads apply bills and order trip data in bulk, builds
     * rows per source checking bill, and sums the rows into header totals. After that it either
     * refreshes head amounts directly or, with auto-draw enabled, pulls loan and prepayment rows
     * and spreads the expense total across them.
     */
    @Override
    public void afterCreateLink(AfterCreateLinkEventArgs e) {
        super.afterCreateLink(e);

        // Start point for the three elapsed-time log lines written while pulling consumption, loan
        // and prepayment data.
        Long startTime = System.currentTimeMillis();
        // Entry type used to create detached rows that are then added to each bill's expense
        // collection.
        EntryType checkingEntryType = (EntryType) this.getTgtMainType().getAllEntities().get(CHECKINGENTRY);
        Map<String, DynamicProperty> propMap = e.getFldProperties();

        String targetEntityNumber = getTgtMainType().getName();
        ExtendedDataEntity[] billDataEntitys = e.getTargetExtDataEntitySet().FindByEntityKey(targetEntityNumber);

        for (ExtendedDataEntity billDataEntity : billDataEntitys) {

            DynamicObject targetBill = billDataEntity.getDataEntity();
            // The period is a "yyyy.MM" string, for example "2024.03", which
            // TripCommonUtil.strToDate turns into the date stored in periodofdate.
            String period = targetBill.getString("period");
            Date date = TripCommonUtil.strToDate(period,"yyyy.MM");
            targetBill.set("periodofdate", date);
            DynamicObjectCollection checkingEntrys = targetBill.getDynamicObjectCollection(CHECKINGENTRY);

            if (checkingEntrys == null || checkingEntrys.size() < 0) {
                continue;
            }

            // Holds the source checking bill rows merged into this target bill. Every later loop
            // works on this list, not on the whole selection.
            List<DynamicObject> srcRows = (List<DynamicObject>) billDataEntity.getValue("ConvertSource");

            // 移除没有账单编号或将由本次源单重新生成的费用明细
            Iterator<DynamicObject> iterator = checkingEntrys.iterator();
            // Each ordernum is read through String.valueOf, so a null ordernum becomes "null" and
            // only removes a row whose checkingbillnum is literally that text.
            while (iterator.hasNext()) {
                DynamicObject next = iterator.next();
                if (null == next.get("checkingbillnum")
                        || next.getString("checkingbillnum").trim().isEmpty()) {
                    iterator.remove();
                    continue;
                }
                for (DynamicObject srcRow : srcRows) {
                    String ordernum = String.valueOf(propMap.get("ordernum").getValue(srcRow));
                    if (next.getString("checkingbillnum").equals(ordernum)) {
                        iterator.remove();
                        break;
                    }
                }
            }

            // Filled from the first source row that has a table define. Later rows never change
            // the paying company even if their settlemain differs.
            Long settlemain = null;

            // Both maps group numbers by form id, so one query per form loads all needed bills.
            // Sets drop repeated numbers from several rows.
            HashMap<String, Set<String>> oaBillNoMap = new HashMap<>();
            HashMap<String, Set<String>> orderMap = new HashMap<>();
            // 按单据类型收集申请单号与订单号
            for (DynamicObject srcRow : srcRows) {
                String oaBillFormId = String.valueOf(propMap.get("oabillformid").getValue(srcRow));
                String oabillnum = String.valueOf(propMap.get("oabillnum").getValue(srcRow));
                String formid = String.valueOf(propMap.get("formid").getValue(srcRow));
                String ordernum = String.valueOf(propMap.get("ordernum").getValue(srcRow));
                // Only the two trip request forms are gathered. A "null" text means the source had
                // no oabillnum.
                if ("er_tripreqbill_inter".equals(oaBillFormId) || "er_tripreqbill".equals(oaBillFormId)) {
                    if (!"null".equals(oabillnum)) {
                        oaBillNoMap.computeIfAbsent(oaBillFormId, k -> new HashSet<String>()).add(oabillnum);
                    }
                }
                // For example, an er_hotelcheckingbill row with ordernum H1 adds H1 to the set
                // under er_hotelbill. A missing ordernum skips only this step, because the
                // oabillnum above has already been collected.
                String orderFormId = formIdMap.get(formid);
                if (orderFormId != null) {
                    if ("null".equals(ordernum)) {
                        continue;
                    }
                    orderMap.computeIfAbsent(orderFormId, k -> new HashSet<String>()).add(ordernum);
                }
            }

            // Keyed by billno alone across both request forms. If the same billno exists in both,
            // the form loaded later replaces the earlier entry.
            Map<String, DynamicObject> oaBillMap = new HashMap<>();
            for (Map.Entry<String, Set<String>> entry : oaBillNoMap.entrySet()) {
                String oaBillFormId = entry.getKey();
                Set<String> oaBillNumSet = entry.getValue();
                DynamicObject[] load = BusinessDataServiceHelper.load(oaBillFormId,
                        "id,billno,tripentry.id,tripentry.tripexpenseitem",
                        new QFilter[]{new QFilter("billno", "in", oaBillNumSet)});
                for (DynamicObject bill : load) {
                    oaBillMap.put(bill.getString("billno"), bill);
                }
            }

            // Result keyed by ordernum: item1 is the apply bill id, item2 the trip entry id and
            // item3 its expense item id, each 0 when unknown.
            HashMap<String, ThreeTuple<Long, Long, Long>> orderTripInfoMap = getOrderTripInfo(orderMap, oaBillMap);

            for (DynamicObject srcRow : srcRows) {
                String formid = String.valueOf(propMap.get("formid").getValue(srcRow));
                String ordernum = String.valueOf(propMap.get("ordernum").getValue(srcRow));
                // Looks up the table of the checking bill's header by passing formid as both
                // entity and table key. Without one, the source row produces no expense rows at
                // all.
                TableDefine tableDefine = EntityMetadataCache.loadTableDefine(formid, formid);
                if (null == tableDefine) {
                    continue;
                }
                Long sourceTableId = tableDefine.getTableId();
                Long billid = srcRow.getLong("id");

                // The paying company is set only when the settlement org is flagged fisbankroll.
                // Otherwise paycompany_id keeps its mapped value.
                if (null == settlemain) {
                    settlemain = (Long) propMap.get("settlemain").getValue(srcRow);
                    // 结算主体为资金组织时设为付款单位
                    if (null != settlemain) {
                        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache(settlemain, "bos_org", "id,fisbankroll");
                        if (null != dynamicObject && dynamicObject.getBoolean("fisbankroll")) {
                            targetBill.set("paycompany_id", settlemain);
                        }
                    }
                }
                String parentordernum = (String) propMap.get("parentordernum").getValue(srcRow);
                String ordertype = (String) propMap.get("ordertype").getValue(srcRow);
                String oabillnum = (String) propMap.get("oabillnum").getValue(srcRow);
                String reimbursenum = (String) propMap.get("allorderbase.reimbursenum").getValue(srcRow);
                String operationType = (String) propMap.get("operationtype").getValue(srcRow);
                BigDecimal orderamounttax = (BigDecimal) propMap.get("orderamounttax").getValue(srcRow);
                BigDecimal serviceamounttax = (BigDecimal) propMap.get("serviceamounttax").getValue(srcRow);
                // Only refundamounttax is turned from null to zero. The other tax and total
                // amounts are used directly in the arithmetic below.
                BigDecimal refundamounttax = (null == propMap.get("refundamounttax").getValue(srcRow) ? BigDecimal.ZERO : (BigDecimal) propMap.get("refundamounttax").getValue(srcRow));

                Long costOrg = (Long) propMap.get("settledept").getValue(srcRow);
                Long project = (Long) propMap.get("std_project").getValue(srcRow);
                Long std_costcenter = (Long) propMap.get("std_costcenter").getValue(srcRow);
                // The passenger from the subclass when non-zero, otherwise the sourcebookedid
                // field.
                Long bookUser = getCheckingPayUser(propMap, srcRow);

                BigDecimal totalAmount = (BigDecimal) propMap.get("totalamount").getValue(srcRow);
                BigDecimal servicefee = (BigDecimal) propMap.get("servicefee").getValue(srcRow);
                BigDecimal servicefeeRate = (BigDecimal) propMap.get("servicedeductrate").getValue(srcRow);
                BigDecimal servicefeeTax = (BigDecimal) propMap.get("serviceamounttax").getValue(srcRow);

                // Each optional amount stays zero when the source type has no such property
                // mapped, so one loop serves plane, train, hotel, vehicle and meal bills.
                BigDecimal ticketprice = BigDecimal.ZERO;
                if (null != propMap.get("ticketprice")) {
                    ticketprice = (BigDecimal) propMap.get("ticketprice").getValue(srcRow);
                }
                BigDecimal airportprice = BigDecimal.ZERO;
                if (null != propMap.get("airportprice")) {
                    airportprice = (BigDecimal) propMap.get("airportprice").getValue(srcRow);
                }
                BigDecimal fuelprice = BigDecimal.ZERO;
                if (null != propMap.get("fuelprice")) {
                    fuelprice = (BigDecimal) propMap.get("fuelprice").getValue(srcRow);
                }
                BigDecimal endorsementamount = BigDecimal.ZERO;
                if (null != propMap.get("endorsementamount")) {
                    endorsementamount = (BigDecimal) propMap.get("endorsementamount").getValue(srcRow);
                }
                BigDecimal refundamount = BigDecimal.ZERO;
                if (null != propMap.get("refundamount")) {
                    refundamount = (BigDecimal) propMap.get("refundamount").getValue(srcRow);
                }

                BigDecimal otheramount = BigDecimal.ZERO;
                if (null != propMap.get("otheramount")) {
                    otheramount = (BigDecimal) propMap.get("otheramount").getValue(srcRow);
                }
                BigDecimal assuranceamount = BigDecimal.ZERO;
                if (null != propMap.get("assuranceamount")) {
                    assuranceamount = (BigDecimal) propMap.get("assuranceamount").getValue(srcRow);
                }

                // Pre-tax service fee. For example, servicefee 10 with serviceamounttax 0.57 gives
                // 9.43.
                BigDecimal servicefeeNotTax = servicefee.subtract(servicefeeTax);

                // The ticket part excludes the service fee. With totalamount 510, servicefee 10,
                // orderamounttax 45 and refundamounttax 0, ticketAmount is 500 and ticketNotTax is
                // 500 - 45 - 0 = 455.
                BigDecimal ticketAmount = totalAmount.subtract(servicefee);
                BigDecimal ticketRate = (BigDecimal) propMap.get("orderdeductrate").getValue(srcRow);

                BigDecimal ticketNotTax = totalAmount.subtract(servicefee).subtract(orderamounttax).subtract(refundamounttax);

                Object checkingBillNum = propMap.get("checkingbillnum").getValue(srcRow);

                // seq is set before add, so numbering continues after the rows kept from field
                // mapping. For example, with 2 kept rows the first new row gets seq 3.
                DynamicObject checkingRowTicket = new DynamicObject(checkingEntryType);
                checkingRowTicket.set("seq", checkingEntrys.size() + 1);
                checkingRowTicket.set("checkingbillid", billid);
                checkingRowTicket.set("checkingbillnum", ordernum);
                checkingRowTicket.set("dept_id", costOrg);
                checkingRowTicket.set("user_id", bookUser);
                checkingRowTicket.set("std_project_id", project);
                checkingRowTicket.set("std_costcenter_id", std_costcenter);
                // The TICKET row carries order and refund tax and a zero service tax. The SERVICE
                // row carries the reverse, so summing taxamount over all rows counts each tax
                // once.
                checkingRowTicket.set("serviceitem", "TICKET");
                checkingRowTicket.set("actentryamount", ticketAmount);
                checkingRowTicket.set("taxrate", ticketRate);
                checkingRowTicket.set("taxamount", orderamounttax.add(refundamounttax));
                checkingRowTicket.set("notaxoriamount", ticketNotTax);
                // Comes from the subclass. The base returns null, which leaves the row out of
                // every per-type total below.
                checkingRowTicket.set("entry_operationtype", perationtype(propMap, srcRow));
                checkingRowTicket.set("checkingbillno", checkingBillNum);
                checkingRowTicket.set("parentordernum", parentordernum);
                checkingRowTicket.set("ordertype", ordertype);
                checkingRowTicket.set("orderamounttax", orderamounttax);
                checkingRowTicket.set("serviceamounttax", BigDecimal.ZERO);
                checkingRowTicket.set("refundamounttax", refundamounttax);
                checkingRowTicket.set("oabillnum", oabillnum);

                // Orders not found in getOrderTripInfo leave the apply bill, trip entry and
                // expense item fields unset on both rows.
                ThreeTuple<Long, Long, Long> tuple = orderTripInfoMap.get(ordernum);
                if (tuple != null) {
                    checkingRowTicket.set("sourceapplybillid", tuple.item1);
                    checkingRowTicket.set("sourceapplyentryid", tuple.item2);
                    checkingRowTicket.set("expenseitem_id", tuple.item3);
                }

                checkingRowTicket.set("reimbursenum", reimbursenum);
                checkingRowTicket.set("businesstype", operationType);

                // Only plane rows carry the fare breakdown used by the plane totals. Route, times
                // and flight number are copied only when the source type defines those properties.
                if ("er_planecheckingbill".equals(formid)) {
                    checkingRowTicket.set("ticketprice", ticketprice);
                    checkingRowTicket.set("airportprice", airportprice);
                    checkingRowTicket.set("fuelprice", fuelprice);
                    checkingRowTicket.set("endorsementamount", endorsementamount);
                    checkingRowTicket.set("refundamount", refundamount);
                    checkingRowTicket.set("otheramount", otheramount);
                    checkingRowTicket.set("assuranceamount", assuranceamount);

                    if (null != propMap.get("fromcityname")) {
                        checkingRowTicket.set("fromcity", propMap.get("fromcityname").getValue(srcRow));
                    }
                    if (null != propMap.get("tocityname")) {
                        checkingRowTicket.set("tocity", propMap.get("tocityname").getValue(srcRow));
                    }
                    if (null != propMap.get("takeofftime")) {
                        checkingRowTicket.set("departtime", propMap.get("takeofftime").getValue(srcRow));
                    }
                    if (null != propMap.get("landingtime")) {
                        checkingRowTicket.set("arrivetime", propMap.get("landingtime").getValue(srcRow));
                    }
                    if (null != propMap.get("flightno")) {
                        checkingRowTicket.set("vendorname",propMap.get("flightno").getValue(srcRow));
                    }
                }
                // Train rows carry fare and refund fee for the train totals. Stations, times and
                // vendor name are copied when their properties exist.
                if ("er_traincheckingbill".equals(formid)) {
                    checkingRowTicket.set("ticketprice", ticketprice);
                    checkingRowTicket.set("refundamount", refundamount);

                    if (null != propMap.get("departaddress")) {
                        checkingRowTicket.set("fromcity", propMap.get("departaddress").getValue(srcRow));
                    }
                    if (null != propMap.get("arriveaddress")) {
                        checkingRowTicket.set("tocity", propMap.get("arriveaddress").getValue(srcRow));
                    }
                    if (null != propMap.get("departtime")) {
                        checkingRowTicket.set("departtime", propMap.get("departtime").getValue(srcRow));
                    }
                    if (null != propMap.get("arrivetime")) {
                        checkingRowTicket.set("arrivetime", propMap.get("arrivetime").getValue(srcRow));
                    }
                    if (null != propMap.get("vendorname")) {
                        checkingRowTicket.set("vendorname", propMap.get("vendorname").getValue(srcRow));
                    }
                }

                // The ticket number and link row must be set before the row is added, because
                // later reads of the expense collection see the row as built.
                setTicketNum(propMap, srcRow, checkingRowTicket);
                buildLkEntry(sourceTableId, billid, checkingRowTicket);
                checkingEntrys.add(checkingRowTicket);

                // 服务费分录
                if (servicefee.compareTo(BigDecimal.ZERO) != 0) {
                    DynamicObject checkingRowService = new DynamicObject(checkingEntryType);
                    checkingRowService.set("seq", checkingEntrys.size() + 1);
                    checkingRowService.set("checkingbillid", billid);
                    checkingRowService.set("checkingbillnum", ordernum);
                    checkingRowService.set("dept_id", costOrg);
                    checkingRowService.set("user_id", bookUser);
                    checkingRowService.set("std_project_id", project);
                    checkingRowService.set("std_costcenter_id", std_costcenter);
                    checkingRowService.set("serviceitem", "SERVICE");
                    checkingRowService.set("actentryamount", servicefee);
                    checkingRowService.set("taxrate", servicefeeRate);
                    checkingRowService.set("taxamount", servicefeeTax);
                    checkingRowService.set("notaxoriamount", servicefeeNotTax);
                    checkingRowService.set("entry_operationtype", perationtype(propMap, srcRow));
                    checkingRowService.set("checkingbillno", checkingBillNum);
                    checkingRowService.set("parentordernum", parentordernum);
                    checkingRowService.set("ordertype", ordertype);
                    checkingRowService.set("orderamounttax", BigDecimal.ZERO);
                    checkingRowService.set("serviceamounttax", serviceamounttax);
                    checkingRowService.set("refundamounttax", BigDecimal.ZERO);
                    checkingRowService.set("oabillnum", oabillnum);

                    if (tuple != null) {
                        checkingRowService.set("sourceapplybillid", tuple.item1);
                        checkingRowService.set("sourceapplyentryid", tuple.item2);
                        checkingRowService.set("expenseitem_id", tuple.item3);
                    }
                    checkingRowService.set("reimbursenum", reimbursenum);
                    checkingRowService.set("businesstype", operationType);
                    buildLkEntry(sourceTableId, billid, checkingRowService);
                    checkingEntrys.add(checkingRowService);
                }
            }

            // Totals start at zero on every bill, so they reflect only the rows present after the
            // rebuild, including rows kept from field mapping.
            BigDecimal planetotalamount = BigDecimal.ZERO;//机票票价+燃油费合计
            BigDecimal planeairportprice = BigDecimal.ZERO;//机场建设费合计
            BigDecimal rplanetotalamount = BigDecimal.ZERO;//退改签机票费
            BigDecimal hoteltotalamount = BigDecimal.ZERO;//住宿费原币总金额
            BigDecimal traintotalamount = BigDecimal.ZERO;//火车票票价合计
            BigDecimal rtraintotalamount = BigDecimal.ZERO;//退票费合计
            BigDecimal vehicletotalamount = BigDecimal.ZERO;//用车费总金额
            BigDecimal mealtotalamount = BigDecimal.ZERO;
            BigDecimal servicetotalamount = BigDecimal.ZERO;//服务费总金额
            BigDecimal settaxamount = BigDecimal.ZERO;//结算总税额
            // Business types follow perationtype: 1 lodging, 2 plane, 3 vehicle, 4 train, 5 meal.
            // Only TICKET rows feed the per-type totals, while SERVICE rows feed
            // servicetotalamount whatever their type.
            for (DynamicObject checkingEntry : checkingEntrys) {
                String entry_operationtype = checkingEntry.getString("entry_operationtype");
                String serviceitem = checkingEntry.getString("serviceitem");
                BigDecimal ticketprice = checkingEntry.getBigDecimal("ticketprice");
                BigDecimal fuelprice = checkingEntry.getBigDecimal("fuelprice");
                BigDecimal endorsementamount = checkingEntry.getBigDecimal("endorsementamount");
                BigDecimal refundamount = checkingEntry.getBigDecimal("refundamount");
                BigDecimal actentryamount = checkingEntry.getBigDecimal("actentryamount");
                BigDecimal taxamount = checkingEntry.getBigDecimal("taxamount");
                BigDecimal airportprice = checkingEntry.getBigDecimal("airportprice");
                // For a plane ticket with fare 400, fuel 50, change fee 20, refund fee 0 and
                // airport fee 50, plane totals grow by 450, 20 and 50 respectively.
                if ("TICKET".equals(serviceitem) && "2".equals(entry_operationtype)) {
                    planetotalamount = planetotalamount.add(ticketprice).add(fuelprice);
                    rplanetotalamount = rplanetotalamount.add(endorsementamount).add(refundamount);
                    planeairportprice = planeairportprice.add(airportprice);
                }
                if ("TICKET".equals(serviceitem) && ("4".equals(entry_operationtype))) {
                    traintotalamount = traintotalamount.add(ticketprice);
                    rtraintotalamount = rtraintotalamount.add(refundamount);
                }
                if ("TICKET".equals(serviceitem) && ("1".equals(entry_operationtype))) {
                    hoteltotalamount = hoteltotalamount.add(actentryamount);
                }
                if ("TICKET".equals(serviceitem) && ("3".equals(entry_operationtype))) {
                    vehicletotalamount = vehicletotalamount.add(actentryamount);
                }
                if ("TICKET".equals(serviceitem) && ("5".equals(entry_operationtype))) {
                    mealtotalamount = mealtotalamount.add(actentryamount);
                }
                if ("SERVICE".equals(serviceitem)) {
                    servicetotalamount = servicetotalamount.add(actentryamount);
                }
                // Adds every row's tax, TICKET and SERVICE alike. For example, 45 order tax plus
                // 0.57 service tax gives 45.57.
                settaxamount = settaxamount.add(taxamount);
            }
            targetBill.set("planetotalamount", planetotalamount);
            targetBill.set("planeairportprice", planeairportprice);
            targetBill.set("rplanetotalamount", rplanetotalamount);
            targetBill.set("hoteltotalamount", hoteltotalamount);
            targetBill.set("traintotalamount", traintotalamount);
            targetBill.set("rtraintotalamount", rtraintotalamount);
            targetBill.set("vehicletotalamount", vehicletotalamount);
            targetBill.set("mealtotalamount", mealtotalamount);
            targetBill.set("servicetotalamount", servicetotalamount);
            targetBill.set("settaxamount", settaxamount);
            // Without invoice rows the difference equals the settlement tax. With invoices it is
            // the summed offsetamount minus the settlement tax, for example 30 - 45.57 = -15.57.
            targetBill.set("differentffsettax", settaxamount);
            BigDecimal invffsettaxamount = BigDecimal.ZERO;//发票已开票税额
            targetBill.set("invffsettaxamount", invffsettaxamount);
            DynamicObjectCollection invoiceentry = targetBill.getDynamicObjectCollection("invoiceentry");
            if (invoiceentry != null && !invoiceentry.isEmpty()) {
                for (DynamicObject invoice : invoiceentry) {
                    invffsettaxamount = invffsettaxamount.add(invoice.getBigDecimal("offsetamount"));
                }
                targetBill.set("invffsettaxamount", invffsettaxamount);
                targetBill.set("differentffsettax", invffsettaxamount.subtract(settaxamount));
            }
            // A bill without an applier company is looked up under id 0.
            Long companyId = targetBill.get("appliercompany_id") == null ? 0L : targetBill.getLong("appliercompany_id");
            // With auto-draw off, no loan or prepayment rows are pulled and only the head amounts
            // are refreshed.
            Boolean autoDrawLoanBill = SystemParamterUtil.getAutoDrawLoanBill(companyId);
            if(!autoDrawLoanBill){
                CheckingPayBillWriteOffMoneyUtil.refreshCheckingPayHeadAmount(targetBill);
            }else{
                // A true drawchecking flag in the action-local cache skips pulling new rows. The
                // allocation below still runs over any write-off rows already on the bill.
                Boolean drawchecking = (Boolean) ActionLocalCache.get().getDefaultIfNull("drawchecking", false);
                if (!drawchecking) {
                    //设置付款方信息
                    setPayInfo(targetBill);
                    logger.info("上拉耗费结算单：{}", System.currentTimeMillis() - startTime);
                    // Decides below whether prepayments are restricted to the bill's payer.
                    Boolean isTripUpFilterBySupplier = SystemParamterUtil.getIsTripUpFilterBySupplier(companyId);
                    DynamicObject currency = targetBill.getDynamicObject("currency");
                    String payerType = targetBill.getString("payertype");
                    DynamicObject payer = targetBill.getDynamicObject("payer");
                    DynamicObject costcompany = targetBill.getDynamicObject("company");
                    // Shared filter for loans and prepayments: header and entry currency equal the
                    // target's currency, billstatus "G" and a positive original-currency balance.
                    QFilter selectedEntryQfilter = new QFilter("expenseentryentity.entrycurrency", "=", ErCommonUtils.getPk(currency));
                    selectedEntryQfilter.and("currency", "=", ErCommonUtils.getPk(currency));
                    selectedEntryQfilter.and("billstatus", "=", "G");
                    selectedEntryQfilter.and("expenseentryentity.orgiexpebalanceamount", ">", 0);
                    // Stores the target entity id in the action-local cache before the public
                    // up-bill filter is built.
                    ActionLocalCache.get().put("setFilter.entityId", "er_checkingpaybill");
                    QFilter qFilter = PublicUpBillUtil.getPublicUpBillQfilter(CommonServiceHelper.getCurrentUserID(),companyId,ErCommonUtils.getPk(costcompany),"costcompany");
                    // A null public filter adds no condition. Otherwise it is ANDed into the
                    // shared filter.
                    Optional.ofNullable(qFilter).ifPresent(selectedEntryQfilter::and);
                    logger.info(String.format("结算单下推商旅付款申请单自动带出借款单companyId:%1$s,costcompany:%2$s,selectedEntryQfilter:%3$s", companyId,ErCommonUtils.getPk(costcompany),selectedEntryQfilter));
                    // Appends one write-off row per matching loan expense line with a positive
                    // balance.
                    drawBill(targetBill, "er_dailyloanbill", selectedEntryQfilter);
                    logger.info("上拉耗费借款：{}", System.currentTimeMillis() - startTime);
                    //预付
                    Set<Long> ids = new HashSet<>();
                    //启用供应商过滤时按付款方过滤预付单
                    if(isTripUpFilterBySupplier){
                        //付款方为供应商或客户时取同一主数据下的所有付款方
                        if (StringUtils.equalsAny(payerType,"bd_supplier", "bd_customer")) {
                            Long billpayer_masterid = payer != null ? (Long) payer.get("masterid") : null;
                            if(billpayer_masterid != null){
                                ids = QueryServiceHelper.query(payerType, "id", new QFilter[]{new QFilter("masterid", "=", billpayer_masterid)})
                                        .stream().filter(dynamicObject1 -> dynamicObject1 != null && dynamicObject1.get("id") != null)
                                        .map(dynamicObject1 -> dynamicObject1.getLong("id")).collect(Collectors.toSet());
                            }
                        }
                        // This call changes the same filter object already used for loans, so
                        // prepayments must also match every loan condition plus billpayerid.
                        selectedEntryQfilter.and("billpayerid", "in", ids);
                    }

                    // Prepayment rows are appended after the loan rows, so the allocation below
                    // consumes loans first.
                    drawBill(targetBill, "er_prepaybill", selectedEntryQfilter);
                    logger.info("上拉耗费预付：{}", System.currentTimeMillis() - startTime);
                }
                // Spreads the summed expense amount over write-off rows in order. For example,
                // with 1000 and balances 600 and 700, the first row takes 600 and the second takes
                // the remaining 400. Any later rows take 0. A row whose balance equals the
                // remainder takes it all through the else branch.
                DynamicObjectCollection writeoffmoney = targetBill.getDynamicObjectCollection("writeoffmoney");
                if (writeoffmoney != null && writeoffmoney.size() > 0) {
                    // Precision comes from the first row's curraccloanamount field and is used for
                    // every row's local-currency amount.
                    int precision = AmountUtils.getAmountFieldPrecision(writeoffmoney.get(0), "curraccloanamount");
                    DynamicObjectCollection entryentity = targetBill.getDynamicObjectCollection("entryentity");
                    // Sums actentryamount over the expense rows, TICKET and SERVICE together.
                    BigDecimal actentryamount = AmountUtils.getEntryAmount(entryentity, "actentryamount");
                    for (int i = 0; i < writeoffmoney.size(); i++) {
                        DynamicObject entry = writeoffmoney.get(i);
                        BigDecimal loanamount = entry.getBigDecimal("loanamount");
                        if (actentryamount.compareTo(loanamount) > 0) {
                            entry.set("accloanamount", loanamount);
                            BigDecimal currLoanAmount = AmountUtils.getCurrencyAmount(loanamount, entry.getBigDecimal("loanexchangerate"), precision, entry.getString("writeoffquotetype"));
                            entry.set("curraccloanamount",currLoanAmount);
                            actentryamount = actentryamount.subtract(loanamount);
                        } else {
                            entry.set("accloanamount", actentryamount);
                            BigDecimal currLoanAmount = AmountUtils.getCurrencyAmount(actentryamount, entry.getBigDecimal("loanexchangerate"), precision, entry.getString("writeoffquotetype"));
                            entry.set("curraccloanamount",currLoanAmount);
                            actentryamount = BigDecimal.ZERO;
                        }
                    }
                }
                // Runs after allocation so head amounts reflect the trimmed accloanamount values.
                CheckingPayBillWriteOffMoneyUtil.refreshCheckingPayHeadAmount(targetBill);
            }
        }
    }

    /**
     * Runs one query per order form for all collected order numbers. Each order is matched to its
     * apply bill through oabillnum and to a trip entry whose primary key equals the order's
     * tripid. A blank tripid gives 0, and a non-numeric one makes Long.valueOf throw. If the same
     * ordernum occurs under two forms, the form processed later wins.
     */
    private HashMap<String, ThreeTuple<Long, Long, Long>> getOrderTripInfo(HashMap<String, Set<String>> orderMap, Map<String, DynamicObject> oaBillMap) {
        HashMap<String, ThreeTuple<Long, Long, Long>> orderTripInfo = new HashMap<>();
        for (Map.Entry<String, Set<String>> entry : orderMap.entrySet()) {
            String formId = entry.getKey();
            Set<String> ordernumSet = entry.getValue();
            DynamicObjectCollection query = QueryServiceHelper.query(formId, "id,ordernum,tripid,oabillnum", new QFilter[]{new QFilter("ordernum", "in", ordernumSet)});
            for (DynamicObject order : query) {
                // Zero marks an unknown value. An order whose apply bill was not loaded keeps 0
                // for both bill and expense item, but still keeps its parsed tripId.
                Long oaBillId = 0L;
                Long tripId = 0L;
                Long expenseitemId = 0L;
                // 获取关联申请单信息
                DynamicObject oaBill = oaBillMap.get(order.getString("oabillnum"));
                String tripidStr = order.getString("tripid");
                if (StringUtils.isNotBlank(tripidStr)) {
                    tripId = Long.valueOf(tripidStr);
                }
                if (oaBill != null) {
                    oaBillId = oaBill.getLong("id");
                    // 尝试获取对应的费用项目
                    for (DynamicObject tripEntry : oaBill.getDynamicObjectCollection("tripentry")) {
                        Long pk = ErCommonUtils.getPk(tripEntry);
                        // The first trip entry whose primary key equals tripId decides the expense
                        // item. A matching entry without an expense item leaves 0.
                        if (pk != null && pk.equals(tripId)) {
                            if (tripEntry.getDynamicObject("tripexpenseitem") != null) {
                                expenseitemId = ErCommonUtils.getPk(tripEntry.getDynamicObject("tripexpenseitem"));
                            }
                            break;
                        }
                    }
                }
                ThreeTuple<Long, Long, Long> tuple = new ThreeTuple<>(oaBillId, tripId, expenseitemId);
                orderTripInfo.put(order.getString("ordernum"), tuple);
            }
        }
        return orderTripInfo;
    }

    /**
     * Loads bills of srcEntity with fields chosen by getBillSelectFileds and appends a write-off
     * row for each expense line with a positive balance in the target bill's currency. Lines in
     * another currency and lines with zero, negative or null balance are logged and skipped.
     */
    private void drawBill(DynamicObject targetBill, String srcEntity, QFilter selectedEntryQfilter){

        DynamicObject[] bills = BusinessDataServiceHelper.load(srcEntity, this.getBillSelectFileds(srcEntity),
                new QFilter[]{selectedEntryQfilter});
        // Table id of the source's expense entry, stored on each write-off link row as the source
        // table.
        Long targetTableId = EntityMetadataCache.loadTableDefine(srcEntity, "expenseentryentity").getTableId();
        logger.info("结算单下推商旅付款申请单自动带出借款单billSize:{}", bills.length);
        DynamicObject currency = targetBill.getDynamicObject("currency");
        // A target without currency compares against 0, so no line matches unless its currency id
        // is also 0.
        long currencyId = (currency == null) ? 0L : currency.getLong("id");
        for (DynamicObject bill : bills) {
            DynamicObjectCollection loanBillExpenses = bill.getDynamicObjectCollection("expenseentryentity");
            for (DynamicObject loanBillExpense : loanBillExpenses) {
                BigDecimal balanceAmount = loanBillExpense.getBigDecimal("orgiexpebalanceamount");
                if (balanceAmount != null && balanceAmount.compareTo(BigDecimal.ZERO) > 0) {
                    if (currencyId != ErCommonUtils.getPk(loanBillExpense.getDynamicObject("entrycurrency"))) {
                        logger.info("结算单下推商旅付款申请单自动带出借款单币种不一致,pk:" + loanBillExpense.getPkValue());
                        continue;
                    }
                    // seq continues from the rows already present, including loan rows added by an
                    // earlier call.
                    DynamicObjectCollection offRows = targetBill.getDynamicObjectCollection("writeoffmoney");
                    DynamicObject offRow = createWriteOffLoanRow(loanBillExpense, targetTableId);
                    offRow.set("seq", offRows.size() + 1);
                    offRows.add(offRow);
                }else{
                    logger.info("结算单下推商旅付款申请单自动带出借款单balanceAmount<=0,pk:" + loanBillExpense.getPkValue());
                }
            }
        }
    }

    /**
     * Builds one write-off row from a loan or prepayment expense line and its parent bill. Applied
     * amounts start at the full original and local balances, and afterCreateLink may later reduce
     * accloanamount. One link row records the source table, bill and line.
     */
    private DynamicObject createWriteOffLoanRow(DynamicObject loanExpense, Long sTableId) {

        // 核销entry
        EntryType offEntryType = (EntryType) getTgtMainType().getAllEntities().get("writeoffmoney");
        // 关联的借款单
        DynamicObject loanBill = (DynamicObject) loanExpense.getParent();

        // 核销行
        DynamicObject offRow = new DynamicObject(offEntryType);
        // 核销单头字段填入
        String loanbillnov1 = loanBill.getString("billno");
        String loanperson = loanBill.getDynamicObject("applier").getString("name");
        Date loanapplydatev1 = loanBill.getDate("bizdate");
        String loandescriptionv1 = loanBill.getString("description");

        //核销行：借款核销明细行
        DynamicObject entrycostdept = loanExpense.getDynamicObject("entrycostdept");
        DynamicObject entrycostcompany = loanExpense.getDynamicObject("entrycostcompany");
        DynamicObject std_srcentrycostcenter = loanExpense.getDynamicObject("std_entrycostcenter");
        DynamicObject loancurrency = loanExpense.getDynamicObject("entrycurrency"); // 币种
        DynamicObject expenseitem = loanExpense.getDynamicObject("expenseitem");
        BigDecimal loanexchangerate = loanExpense.getBigDecimal("exchangerate"); // 汇率
        BigDecimal loanamount = loanExpense.getBigDecimal("orgiexpebalanceamount"); // 原币余额
        BigDecimal currloanamount = loanExpense.getBigDecimal("expebalanceamount"); // 本位币余额

        String expquotetype = loanExpense.getString("expquotetype"); // 汇率类型

        offRow.set("loanbillnov1", loanbillnov1);
        offRow.set("sourceentrycostdept", entrycostdept);
        offRow.set("sourceentrycostcompany", entrycostcompany);
        offRow.set("std_srcentrycostcenter", std_srcentrycostcenter);
        offRow.set("sourceexpenseitem", expenseitem);
        offRow.set("writeoffquotetype", expquotetype);
        offRow.set("loanperson", loanperson);
        offRow.set("loanapplydatev1", loanapplydatev1);
        offRow.set("loandescriptionv1", loandescriptionv1);
        offRow.set("loancurrency", loancurrency);
        offRow.set("loanexchangerate", loanexchangerate);
        offRow.set("loanamount", loanamount);
        offRow.set("currloanamount", currloanamount);
        offRow.set("accloanamount", loanamount);
        offRow.set("curraccloanamount", currloanamount);
        offRow.set("sourcebillid", loanBill.getPkValue());
        offRow.set("sourceentryid", loanExpense.getPkValue());
        offRow.set("srcbilltype", loanBill.getDataEntityType().getName());

        // Only prepayment rows get project and contract numbers and the payer type and unit.
        // getBillSelectFileds fetches these fields only for prepayments.
        if(loanBill.getDataEntityType().getName().equals("er_prepaybill")){
            offRow.set("loanprojectno", loanExpense.getString("entryprojectno"));
            offRow.set("loancontractno", loanExpense.getString("entrycontractno"));
            offRow.set("srcentrywltype",loanBill.getString("billpayertype"));
            offRow.set("srcentrywlunit",loanBill.getDynamicObject("billpayerid"));
        }

        // 核销单关联关系
        DynamicObjectCollection offLinkRows = offRow.getDynamicObjectCollection("writeoffmoney_lk");
        DynamicObject offLinkRow = new DynamicObject(offLinkRows.getDynamicObjectType());
        offLinkRow.set("seq", 1);
        offLinkRow.set("writeoffmoney_lk_stableid", sTableId);
        offLinkRow.set("writeoffmoney_lk_sbillid", loanBill.getPkValue());
        offLinkRow.set("writeoffmoney_lk_sid", loanExpense.getPkValue());
        offLinkRows.add(offLinkRow);

        return offRow;
    }

    /**
     * A plane row gets the e-ticket number and the travelbill flag only for ticket status UNUSED,
     * USED or CHANGED. A train row gets the train ticket number whenever orderstatus is not "3".
     * Other rows are left unchanged.
     */
    private void setTicketNum(Map<String, DynamicProperty> propMap, DynamicObject srcRow,
                              DynamicObject checkingRowTicket) {
        // 机票处理逻辑
        if ("er_planecheckingbill".equals(propMap.get("formid").getValue(srcRow)) && Arrays
                .asList("UNUSED", "USED", "CHANGED").contains(propMap.get("ticketstatus").getValue(srcRow))) {
            checkingRowTicket.set("travelbill", true);
            checkingRowTicket.set("ticketnum", propMap.get("ticketnum").getValue(srcRow));
        }

        // 火车票电子客票号
        if ("er_traincheckingbill".equals(propMap.get("formid").getValue(srcRow))
                && !"3".equals(propMap.get("orderstatus").getValue(srcRow))) {
            checkingRowTicket.set("travelbill", true);
            checkingRowTicket.set("ticketnum", propMap.get("trainticketnum").getValue(srcRow));
        }
    }

    /**
     * 是否退款
     */
    protected boolean isRefound(Map<String, DynamicProperty> propMap, DynamicObject sourceBill) {
        // The base answer is false. Subclasses can override it.
        return false;
    }

    /**
     * 业务类型：1住宿 2机票 3用车 4火车票 5用餐，由子类实现
     */
    protected Integer perationtype(Map<String, DynamicProperty> propMap, DynamicObject sourceBill) {
        // The value is written into entry_operationtype on both rows and drives the per-type
        // totals in afterCreateLink.
        return null;
    }

    /**
     * Adds one link row whose source table is the checking bill's header table. Both the source
     * bill id and the source row id are set to the checking bill id.
     */
    protected void buildLkEntry(Long sourceTableId, Long billid, DynamicObject checkingRowTicket) {

        // 费用分录：关联关系
        DynamicObjectCollection checkingRowTicketLinkRows = checkingRowTicket
                .getDynamicObjectCollection(CHECKINGENTRY_LK);
        DynamicObject offLinkRow = new DynamicObject(checkingRowTicketLinkRows.getDynamicObjectType());
        offLinkRow.set("seq", 1);
        offLinkRow.set("entryentity_lk_stableid", sourceTableId);
        offLinkRow.set("entryentity_lk_sbillid", billid);
        offLinkRow.set("entryentity_lk_sid", billid);
        checkingRowTicketLinkRows.add(offLinkRow);
    }

    /**
     * 获取实际经办人
     */
    private Long getCheckingPayUser(Map<String, DynamicProperty> propMap, DynamicObject srcRow) {
        // The Long is unboxed for the comparison with 0, so a passenger value of 0 selects the
        // booked-by user read from sourcebookedid.
        Long passenger = getPassengerUser(propMap, srcRow);
        return passenger != 0 ? passenger : (Long) propMap.get("sourcebookedid").getValue(srcRow);
    }

    /**
     * 获取乘机人出行人信息，子类实现各自的数据取值逻辑
     */
    protected Long getPassengerUser(Map<String, DynamicProperty> propMap, DynamicObject srcRow) {
        // Returning 0 makes getCheckingPayUser fall back to the booked-by user.
        return 0L;
    }

    /**
     * Follows the bill's server number to an er_biz_info record and its provider, then loads that
     * provider's accounts for the bill's payer type. It returns without changes at the first
     * missing link. Otherwise it fills the bank fields from the default account, or from the first
     * account when none is default, and sets the provider as payer.
     */
    private void setPayInfo(DynamicObject targetBill) {
        String server = targetBill.getString("server");
        if (StringUtils.isBlank(server)) {
            return;
        }
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache("er_biz_info", new QFilter[]{new QFilter("number", "=", server)});
        if (Objects.isNull(dynamicObject)) {
            return;
        }
        Object provider = dynamicObject.get("provider");
        if (Objects.isNull(provider)) {
            return;
        }
        List<AccountInfo> accountInfo = PublicReimbursePayerAcctUtils.getAccountInfoByPayerId(
                targetBill.getString("payertype"), ErCommonUtils.getPk(provider));
        if (CollectionUtils.isEmpty(accountInfo)) {
            return;
        }
        AccountInfo tmpAccountInfo = accountInfo.get(0);
        for (AccountInfo info : accountInfo) {
            if (info.isDefault()) {
                tmpAccountInfo = info;
                break;
            }
        }
        //填充付款方银行信息，优先取默认账户
        fillBankInfo(targetBill, tmpAccountInfo);
        // 付款方设为服务商
        targetBill.set("payer", provider);
    }

    /**
     * A non-null account fills account number, bank and account name. A null account clears the
     * account fields.
     */
    private void fillBankInfo(DynamicObject targetBill, AccountInfo accountInfo) {
        if (accountInfo != null) {
            targetBill.set("payeraccount", accountInfo.getAccount());
            targetBill.set("payerbank_id", ErCommonUtils.getPk(accountInfo.getBeBank()));
            targetBill.set("payeraccountname", accountInfo.getAccountName());
        } else {
            targetBill.set("payeraccount", null);
            targetBill.set("payerbank", null);
            targetBill.set("payeraccountname", null);
        }
    }

    /**
     * The user id in that source field (added to the query by the subclass); 0 when it is not set.
     */
    protected Long getUserOfField(Map<String, DynamicProperty> propMap, DynamicObject srcRow, String field) {
        Object user = propMap.get(field) == null ? null : propMap.get(field).getValue(srcRow);
        return user == null ? 0L : ErCommonUtils.getPk(user);
    }

    /**
     * 查询字段取值
     */
    protected String getBillSelectFileds(String srcEntity) {
        // 借款单查询字段
        if (ErEntityTypeUtils.isDailyLoanBill(srcEntity)) {
            // Loan bills fetch the header fields and expense line fields that
            // createWriteOffLoanRow reads, plus billstatus.
            return "id, billno, billstatus, applier, bizdate,description, "
                    + "expenseentryentity.entrycurrency, expenseentryentity.entrycostdept, expenseentryentity.entrycostcompany,"
                    + "expenseentryentity.std_entrycostcenter, expenseentryentity.exchangerate, "
                    + "expenseentryentity.orgiexpebalanceamount, expenseentryentity.expebalanceamount,"
                    + "expenseentryentity.expenseitem,expenseentryentity.expquotetype";
        }
        // 预付单查询字段
        else if (ErEntityTypeUtils.isPrePayBill(srcEntity)) {
            // Prepayments also fetch the payer type and unit and the project and contract numbers
            // that createWriteOffLoanRow copies only for er_prepaybill.
            return "id, billno, billstatus, applier, bizdate,description, "
                    + "expenseentryentity.entrycurrency, expenseentryentity.entrycostdept, expenseentryentity.entrycostcompany,"
                    + "expenseentryentity.std_entrycostcenter,expenseentryentity.exchangerate, "
                    + "expenseentryentity.orgiexpebalanceamount, expenseentryentity.expebalanceamount,"
                    + "expenseentryentity.expenseitem,expenseentryentity.expquotetype,"
                    + "billpayertype,billpayerid,expenseentryentity.entryprojectno, expenseentryentity.entrycontractno";
        }
        // Any other entity loads only its id.
        return "id";
    }
}
