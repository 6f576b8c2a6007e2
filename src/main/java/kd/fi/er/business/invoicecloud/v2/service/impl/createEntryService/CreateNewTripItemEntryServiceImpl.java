/*
 * Fills one trip row and its expense-detail rows on a reimbursement form from the invoices held in
 * the InvoiceContext. process first completes the trip row: it fills empty start and end dates and
 * cities from the earliest and latest vehicle-invoice carrier dates, then adds travelers matched
 * by passenger name. It then adds one detail row under that trip for each ExpenseEntryBO. Both
 * steps use the trip index from getParentIndex. Each created row's entry id goes into the
 * inherited expenseEntryIds, which later picks the trip expense item and selects the rows to log.
 */
package kd.fi.er.business.invoicecloud.v2.service.impl.createEntryService;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.fi.er.business.invoicecloud.ItemFrom;
import kd.fi.er.business.invoicecloud.util.InvoiceTypeUtils;
import kd.fi.er.business.invoicecloud.v2.InvoiceContext;
import kd.fi.er.business.log.InvoiceLogUtils;
import kd.fi.er.business.servicehelper.AdminDivisionServiceHelper;
import kd.fi.er.business.servicehelper.UserServiceHelper;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.SystemParamterUtil;
import kd.fi.er.business.utils.TripBillTravelerUtils;
import kd.fi.er.common.model.invoice.bo.ExpenseEntryBO;
import kd.fi.er.common.model.invoice.bo.InvoiceEntryBO;
import kd.fi.er.common.model.invoice.bo.InvoiceItemEntryBO;
import kd.fi.er.formplugin.web.tripstandard.util.PlaneSeatUtil;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

@SuppressWarnings({"rawtypes", "unchecked"})
public class CreateNewTripItemEntryServiceImpl extends CreateEntryService {

    private static final Log log = LogFactory.getLog(CreateNewTripItemEntryServiceImpl.class);
    /**
     * 父行程行索引，-1 表示使用当前行
     */
    private int parentIndex = -1;

    public CreateNewTripItemEntryServiceImpl(InvoiceContext invoiceContext) {
        super(invoiceContext);
    }

    public CreateNewTripItemEntryServiceImpl(InvoiceContext invoiceContext, int parentIndex) {
        super(invoiceContext);
        this.parentIndex = parentIndex;
    }

    @Override
    public void process() {
        // 更新行程
        updateTrip();
        // 创建交通费用明细
        createTripItem();
    }


    /**
     * 更新行程
     */
    private void updateTrip() {
        int tripIndex = getParentIndex();
        log.info("CreateNewTripItemEntryServiceImpl 当前行程行：" + tripIndex);
        // 更新开始、结束时间
        Set<String> vehicleInvoiceTypes = InvoiceTypeUtils.loadVehicleInvoiceTypes();
        List<InvoiceEntryBO> invoiceEntryBOs = invoiceContext.getInvoiceEntryBOs();
        List<InvoiceEntryBO> vehicleInvoice = invoiceEntryBOs.stream()
                .filter(invoice -> vehicleInvoiceTypes.contains(invoice.getInvoiceType()))
                .collect(Collectors.toList());
        // Invoices with no carrier date are ignored, so both Optionals are empty when no vehicle
        // invoice has one. Example: carrier dates on the 3rd, 1st and 5th give a min of the 1st
        // and a max of the 5th.
        Optional<InvoiceEntryBO> minDateInvoiceBo = vehicleInvoice.stream()
                .filter(invoice -> invoice.getCarrierDate() != null)
                .min(Comparator.comparing(InvoiceEntryBO::getCarrierDate));
        Optional<InvoiceEntryBO> maxDateInvoiceBo = vehicleInvoice.stream()
                .filter(invoice -> invoice.getCarrierDate() != null)
                .max(Comparator.comparing(InvoiceEntryBO::getCarrierDate));

        // Only an empty start date is filled; an existing start date is kept, and the from cities
        // are then left as they are too.
        Object oldStarDate = this.getValueIfExist("startdate", tripIndex);
        if (oldStarDate == null && minDateInvoiceBo.isPresent()) {
            InvoiceEntryBO invoiceEntryBO = minDateInvoiceBo.get();
            this.setValueIfExist("startdate", invoiceEntryBO.getCarrierDate(), tripIndex);
            this.setValueIfExist("startdatemob", invoiceEntryBO.getCarrierDate(), tripIndex);
            // Only the first admin division matching the trimmed city name is used, and it is
            // written to both from and fromadm; no match leaves both unchanged.
            String startCity = subStringCity(invoiceEntryBO.getStartCity());
            List<DynamicObject> startCityDOs = AdminDivisionServiceHelper.getCityByName(startCity);
            if (CollectionUtils.isNotEmpty(startCityDOs)) {
                DynamicObject startCityObj = startCityDOs.get(0);
                this.setValueIfExist("from", startCityObj.getPkValue(), tripIndex);
                this.setValueIfExist("fromadm", startCityObj.getPkValue(), tripIndex);
            }
        }
        Object oldEndDate = this.getValueIfExist("enddate", tripIndex);
        if (oldEndDate == null && maxDateInvoiceBo.isPresent()) {
            InvoiceEntryBO invoiceEntryBO = maxDateInvoiceBo.get();
            // This re-reads startdate, so a start date set just above counts too.
            Date starDate = (Date) this.getValueIfExist("startdate", tripIndex);
            Date endDate = invoiceEntryBO.getCarrierDate();
            // End dates are written only when a start exists and the end is not before it.
            // Example: start on the 5th with latest carrier date on the 3rd leaves enddate empty.
            // Destination cities are still filled either way.
            if (!(starDate == null) && !starDate.after(endDate)) {
                this.setValueIfExist("enddate", endDate, tripIndex);
                this.setValueIfExist("enddatemob", endDate, tripIndex);
            }
            String destCity = subStringCity(invoiceEntryBO.getDestCity());
            List<DynamicObject> endCityDOs = AdminDivisionServiceHelper.getCityByName(destCity);
            if (CollectionUtils.isNotEmpty(endCityDOs)) {
                DynamicObject endCityObj = endCityDOs.get(0);
                this.setValueIfExist("to", endCityObj.getPkValue(), tripIndex);
                this.setValueIfExist("toadm", endCityObj.getPkValue(), tripIndex);
            }
        }

        // 设置出行人员
        // 行程费用项目是否控制报销金额
        DynamicObject tripExpenseItem = (DynamicObject) this.getValueIfExist("tripexpenseitem", tripIndex);
        // Treated as "0" (amount not controlled) when the trip has no expense item or the item
        // lacks the isreimburseamountctl property.
        String reimAmountCtl = "0";
        if(tripExpenseItem != null && tripExpenseItem.containsProperty("isreimburseamountctl")) {
            reimAmountCtl = tripExpenseItem.getString("isreimburseamountctl");
        }
        Object company = this.getValueIfExist("company");
        List<String> empCltBillList = SystemParamterUtil.getEmpCltBillList(ErCommonUtils.getPk(company));
        // 不控制报销金额或单据不在人员控制列表中时，才设置出行人员
        if("0".equalsIgnoreCase(reimAmountCtl) || !empCltBillList.contains("er_tripreimburse_cardgrid")) {
            DynamicObjectCollection oldTravelers = (DynamicObjectCollection) this.getValueIfExist("travelers", tripIndex);
            // Passenger names come from every invoice in the context, not only vehicle ones; the
            // vehicle filter is applied later inside resolveSameNameTraveler.
            List<String> passengers = invoiceEntryBOs.stream().map(bo -> bo.getPassengerName()).collect(Collectors.toList());
            if(CollectionUtils.isNotEmpty(passengers) && oldTravelers!= null) {
                QFilter travelerQFilter = TripBillTravelerUtils.getTravelerF7QFilter((DynamicObject)this.getValueIfExist("company"),
                        (DynamicObject) this.getValueIfExist("org"));
                List<DynamicObject> userObjs = UserServiceHelper.getUserByNames(passengers, travelerQFilter);
                // 当单张票，有多个同名人员时，进行处理
                List<DynamicObject> filterUserObjs = resolveSameNameTraveler(userObjs, invoiceContext.getInvoiceEntryBOs());

                if (CollectionUtils.isNotEmpty(filterUserObjs)) {
                    Long applierId = ErCommonUtils.getPk(this.dataModel.getValue("applier"));
                    // True when any matched user's pk differs from the applier's id, i.e. someone
                    // other than the applier travelled.
                    boolean isMultiReimburser = filterUserObjs.stream()
                            .anyMatch(userDO -> !userDO.getPkValue().equals(applierId));

                    // 已生成多报销人，则设置多报销人标识为"是"
                    if (isMultiReimburser) {
                        // Written on the header with no row index, and never set back to false
                        // here.
                        this.setValueIfExist("istravelers", true);
                    }

                    // Matched users are appended after travelers already on the row; existing
                    // entries are not removed.
                    for(DynamicObject userObj : filterUserObjs) {
                        DynamicObject dynamicObject = oldTravelers.addNew();
                        dynamicObject.set("fbasedataid", userObj);
                        dynamicObject.set("fbasedataid_id", userObj.getPkValue());
                    }
                    // The collection is set back so the model records the added travelers.
                    this.setValueIfExist("travelers", oldTravelers, tripIndex);
                }
            }
        }
    }

    /**
     * 创建交通费用明细
     */
    private void createTripItem(){
        int tripIndex = this.getParentIndex();
        // 获取费用明细
        List<ExpenseEntryBO> expenseEntryBOs = this.invoiceContext.getExpenseEntryBOs();
        // Each expense entry gets a new detail row. The trip row is made current before every
        // createNewEntryRow call so the new "entryentity" row is created under this trip.
        for (ExpenseEntryBO expenseEntryBO : expenseEntryBOs) {
            dataModel.setEntryCurrentRowIndex("tripentry", tripIndex);
            int rowIndex = dataModel.createNewEntryRow("entryentity");
            // 生成费用明细
            this.genExpenseItemEntry(invoiceContext, expenseEntryBO, rowIndex , tripIndex);
        }
        // 行程未设置费用项目时，取首个有效的行程费用项目
        Object existingTripItem = this.getValueIfExist("tripexpenseitem", tripIndex);
        // Only entries created in this run are considered, because they are the ones whose ids are
        // in expenseEntryIds. The first one with a non-zero trip expense item id wins. Example:
        // ids null, 0, 42 set 42.
        if(existingTripItem == null){
            for (ExpenseEntryBO entry : expenseEntryBOs) {
                if(expenseEntryIds.contains(entry.getEntryId())){
                    Long tripExpItemId = entry.getTripExpenseItemId();
                    if (tripExpItemId == null || tripExpItemId == 0) {
                        continue;
                    } else {
                        setValueIfExist("tripexpenseitem", tripExpItemId, tripIndex);
                        break;
                    }
                }
            }
        }
        // 记录日志
        if(invoiceContext.getInvoiceConfig().isOutLog()){
            // The lookup relies on createExpenseItemEntry having written each entry id as the row
            // id. That lets the filter pick out this run's rows among the trip's rows.
            DynamicObject tripObj = dataModel.getEntryEntity("tripentry").get(tripIndex);
            DynamicObjectCollection entryEntity = tripObj.getDynamicObjectCollection("entryentity");
            List<DynamicObject> collect = entryEntity.stream().filter(entry -> expenseEntryIds.contains(entry.getPkValue())).collect(Collectors.toList());
            InvoiceLogUtils.insertLog(InvoiceLogUtils.InvoiceOpType.INVOICE_IMPORT_INFO,"", "create",
                    SerializationUtils.toJsonString(collect));
        }
    }

    @Override
    protected void createExpenseItemEntry(ExpenseEntryBO expenseEntryBO, int rowIndex, int parentIndex) {
        super.createExpenseItemEntry(expenseEntryBO, rowIndex, parentIndex);
        DynamicObject tripEntryObj = dataModel.getEntryEntity("tripentry").get(parentIndex);
        DynamicObject tripItemObj = tripEntryObj.getDynamicObjectCollection("entryentity").get(rowIndex);
        // The id is recorded for createTripItem and written as the row's pk so the row can be
        // matched back to its expense entry.
        expenseEntryIds.add(expenseEntryBO.getEntryId());
        tripItemObj.set("id", expenseEntryBO.getEntryId());
        this.setValueIfExist("itemfrom", ItemFrom.InvoiceCloud.getValue(), rowIndex, parentIndex);
        this.setValueIfExist("invoicetypeitem", expenseEntryBO.getInvoiceTypeId(), rowIndex, parentIndex);
        this.setValueIfExist("expenseitem", expenseEntryBO.getExpenseItemId(), rowIndex, parentIndex);
        this.setValueIfExist("entrycurrency", expenseEntryBO.getEntryCurrencyId(), rowIndex, parentIndex);
        // 先在初始化状态下设为相反值，确保随后的赋值会触发值变更
        this.dataModel.beginInit();
        this.setValueIfExist("offset", !expenseEntryBO.getIsOffset(), rowIndex, parentIndex);
        this.dataModel.endInit();
        // Because of the inverted value set during init, this assignment always differs from the
        // stored value.
        this.setValueIfExist("offset", expenseEntryBO.getIsOffset(), rowIndex, parentIndex);
        this.setValueIfExist("orientryamount", expenseEntryBO.getTotalAmount(), rowIndex, parentIndex);
        this.setValueIfExist("airportconstructionfee", expenseEntryBO.getAirportConstructionFee(), rowIndex, parentIndex);
        // 只有组织抵扣的时候，才会去获取发票返回的金额
        if (this.isOrgOffset) {
            // 税率转为百分比
            this.setValueIfExist("taxrate", expenseEntryBO.getTaxRate().multiply(BigDecimal.valueOf(100)), rowIndex, parentIndex);
            this.setValueIfExist("taxamount", expenseEntryBO.getTaxAmount(), rowIndex, parentIndex);
            this.setValueIfExist("notaxamount", expenseEntryBO.getNotIncludeTaxAmount(), rowIndex, parentIndex);
            this.setValueIfExist("deductibletax", expenseEntryBO.getOffsetAmount(), rowIndex, parentIndex);
            this.setValueIfExist("iteminoutamount", expenseEntryBO.getItemInOutAmount(), rowIndex, parentIndex);
        } else {
            // Without organisation offset the whole total counts as untaxed. Example: a total of
            // 100 gives notaxamount 100 with taxrate, taxamount, deductibletax and iteminoutamount
            // all 0.
            this.setValueIfExist("taxrate", BigDecimal.ZERO, rowIndex, parentIndex);
            this.setValueIfExist("taxamount", BigDecimal.ZERO, rowIndex, parentIndex);
            this.setValueIfExist("notaxamount", expenseEntryBO.getTotalAmount(), rowIndex, parentIndex);
            this.setValueIfExist("deductibletax", BigDecimal.ZERO, rowIndex, parentIndex);
            this.setValueIfExist("iteminoutamount", BigDecimal.ZERO, rowIndex, parentIndex);
        }

        // 获取明细行的出行人员
        DynamicObjectCollection oldTravelers = (DynamicObjectCollection) this.getValueIfExist("trip2travelers", rowIndex, parentIndex);
        List<String> passengers = expenseEntryBO.getPassengers();
        if(CollectionUtils.isNotEmpty(passengers) && oldTravelers!= null) {
            QFilter travelerQFilter = TripBillTravelerUtils.getTravelerF7QFilter((DynamicObject)this.getValueIfExist("company"),
                    (DynamicObject) this.getValueIfExist("org"));
            List<DynamicObject> userObjs = UserServiceHelper.getUserByNames(passengers, travelerQFilter);
            if(CollectionUtils.isNotEmpty(userObjs)) {

                // 当单张票，有多个同名人员时，进行处理
                List<InvoiceItemEntryBO> invoiceItemEntryVOs = expenseEntryBO.getInvoiceItemEntryVOs();
                // The invoices behind this entry's items are gathered into a set, so an invoice
                // shared by several items is passed once.
                Set<InvoiceEntryBO> collect = invoiceItemEntryVOs.stream()
                        .map(InvoiceItemEntryBO::getInvoiceEntryBO)
                        .collect(Collectors.toSet());
                List<DynamicObject> filterUserObjs = resolveSameNameTraveler(userObjs, collect);

                // As with trip travelers, matches are appended without removing existing entries.
                for(DynamicObject userObj : filterUserObjs) {
                    DynamicObject dynamicObject = oldTravelers.addNew();
                    dynamicObject.set("fbasedataid", userObj);
                    dynamicObject.set("fbasedataid_id", userObj.getPkValue());
                }
                this.setValueIfExist("trip2travelers", oldTravelers, rowIndex, parentIndex);
            }
        }
        this.setValueIfExist("isvactax", expenseEntryBO.getIsSpecialInvoice(), rowIndex, parentIndex);
        this.setValueIfExist("taxclasscode", expenseEntryBO.getTaxClassCodeId(), rowIndex, parentIndex);
        // abbreviate caps the text at 129 characters. Longer unions are cut and end with "...".
        this.setValueIfExist("invoiceno_entry", StringUtils.abbreviate(expenseEntryBO.getInvoiceNoUnion(), 129), rowIndex, parentIndex);
        this.setValueIfExist("invoicelink", StringUtils.abbreviate(expenseEntryBO.getInvoiceCodeUnion(), 129), rowIndex, parentIndex);
        this.setValueIfExist("comment", expenseEntryBO.getRemark(), rowIndex ,parentIndex);
        // 设置航班舱位
        genSeatGrade(expenseEntryBO, rowIndex, parentIndex);
    }

    /**
     * 设置航班舱位
     */
    private void genSeatGrade(ExpenseEntryBO expenseEntryBO, int rowIndex, int parentIndex) {
        // The expense item read back from the row decides, together with the invoice data, which
        // seat grades and attribute getSeatGradle returns.
        DynamicObject expenseItemObj = (DynamicObject) getValueIfExist("expenseitem", rowIndex, parentIndex);
        RefObject<String> attrRef = new RefObject<>();
        // 获取舱位
        Set<String> seatGrade = getSeatGradle(expenseEntryBO, expenseItemObj, attrRef);
		// attrRef is filled by getSeatGradle; seat grades are written only when it returns both
		// grades and a non-empty attribute.
		if (CollectionUtils.isNotEmpty(seatGrade) && StringUtils.isNotEmpty(attrRef.getValue())) {
			DynamicObjectCollection mulSeatGrades = (DynamicObjectCollection) this.getValueIfExist("mulseatgrade", rowIndex, parentIndex);
			// The existing collection is rewritten. It is cleared before the lookup,
			// so a lookup that finds nothing leaves it empty.
			if (mulSeatGrades != null) {
				mulSeatGrades.clear();
                // 根据属性 + 舱位查找对应的舱位
                DynamicObject[] seatGradeArr = PlaneSeatUtil.findSeatByAttribute(attrRef.getValue(), seatGrade);
               if (ArrayUtils.isNotEmpty(seatGradeArr)) {
                   for (DynamicObject dynamicObject : seatGradeArr) {
                       DynamicObject mulseatgrade = mulSeatGrades.addNew();
                       mulseatgrade.set("fbasedataid", dynamicObject);
                       mulseatgrade.set("fbasedataid_id", dynamicObject.getPkValue());
                   }
               }
			}
		}
    }

    /**
     * 获取父行程的entryindex
     * 费用明细生成需要在行程的基础上进行生成，所以需要知道parentIndex
     */
    private int getParentIndex() {

        // A fixed index is also made the current trip row, so later child-row creation and value
        // access follow it. With -1 the model's current row is used unchanged.
        if(this.parentIndex != -1) {
            dataModel.setEntryCurrentRowIndex("tripentry", this.parentIndex);
            return  this.parentIndex;
        }

        return dataModel.getEntryCurrentRowIndex("tripentry" );
    }

    /**
     * 处理同名重复的情况, 根据证件号判断人员
     */
    protected List<DynamicObject> resolveSameNameTraveler(List<DynamicObject> userObjs, Collection<InvoiceEntryBO> invoiceEntryBOs) {
        // No candidate users means nothing to narrow, so an empty list is returned.
        if (CollectionUtils.isEmpty(userObjs)) {
            return new ArrayList<>();
        }
        // 获取交通类发票类型
        Set<String> vehicleInvoiceTypes = invoiceContext.getDbCache().getInvoiceTypeGroup().loadVehicleInvoiceTypes();

        // 1. 按乘客姓名整理交通类发票上的证件号后四位
        Map<String, List<String>> collect = invoiceEntryBOs.stream()
                .filter(bo -> vehicleInvoiceTypes.contains(bo.getInvoiceType()))
                .collect(
                        Collectors.groupingBy(
                                InvoiceEntryBO::getPassengerName,
                                Collectors.mapping(
                                        bo -> {
                                            // An invoice without an ID number contributes an empty
                                            // string. Otherwise the last four characters are kept;
                                            // for example "ABCD12345678" gives "5678".
                                            if (StringUtils.isEmpty(bo.getCustomerIDNumber())) {
                                                return "";
                                            }
                                            return StringUtils.substring(bo.getCustomerIDNumber(), bo.getCustomerIDNumber().length() - 4);
                                        }
                                        , Collectors.toList()
                                )
                        )
                );
        // Without vehicle invoices there is no ID data to match against, so every candidate user
        // is returned unfiltered.
        if (collect.isEmpty()) {
            // 没有查找到交通类发票乘客信息, 则返回全部出行人
           return userObjs;
        }

        List<DynamicObject> filterUserObjs = new ArrayList<>();
        // 2. 按照同名整理所有的出行人
        Map<String, List<DynamicObject>> userObj_groupByName = userObjs.stream()
                .collect(Collectors.groupingBy(userObj -> userObj.getString("name")));

        // 3. 根据发票上的姓名和证件后四位,去人员里做匹配
        for (Map.Entry<String, List<String>> entry : collect.entrySet()) {
            String name_invoice = entry.getKey();
            List<String> idCards_invoice = entry.getValue();
            List<DynamicObject> userObj_sameName = userObj_groupByName.get(name_invoice);
            // A passenger name with no user is skipped. A name with exactly one user is taken
            // without checking the ID. Only names shared by several users go through the ID-suffix
            // check.
            if (CollectionUtils.isEmpty(userObj_sameName)) {
                // 不能处理, 人员中不存在该人
                continue;
            } else if (userObj_sameName.size() == 1) {
                // 获取到的人员中只有一个同名人员
                filterUserObjs.addAll(userObj_sameName);
                continue;
            } else {
                // 人员中有多个同名人员, 进一步处理
                List<DynamicObject> userObj_filterIdCard = getAndCheckIdCard(userObj_sameName, idCards_invoice);
                if (CollectionUtils.isNotEmpty(userObj_filterIdCard)) {
                    filterUserObjs.addAll(userObj_filterIdCard);
                }
            }
        }
        // When no name produced a match, the applier is returned alone only if the applier's name
        // appears as a vehicle-invoice passenger. Otherwise the result is empty.
        if (CollectionUtils.isNotEmpty(filterUserObjs)) {
            // 有人匹配上了
            return filterUserObjs;
        }
        // 没有人匹配出来,则看申请人是否参与行程
        DynamicObject applier = (DynamicObject) getValueIfExist("applier");
        String name = applier.getString("name");
        if (collect.containsKey(name)) {
            return Lists.newArrayList(applier);
        } else {
            // 申请人没有参与行程
            return new ArrayList<>();
        }
    }

    /**
     * 进一步精细化人员问题
     * 校验idCard后四位和人员中的idCard是否匹配
     */
    private List<DynamicObject> getAndCheckIdCard(List<DynamicObject> userObjs, List<String> idCards) {
        // An empty suffix list or user list gives an empty result, so the caller adds nobody for
        // that name.
        if (CollectionUtils.isEmpty(idCards) || CollectionUtils.isEmpty(userObjs)) {
            return new ArrayList<>();
        }
        return userObjs.stream()
                .filter( userObj -> {
                    // A user is kept when the last four characters of its idcard equal any suffix
                    // from that passenger's invoices. Example: suffixes ["5678", ""] keep a user
                    // whose idcard ends in 5678.
                    String idCard = userObj.getString("idcard");
                    String substringIdCard = StringUtils.substring(idCard, idCard.length() - 4);
                    return idCards.contains(substringIdCard);
                })
                .collect(Collectors.toList());
    }

}
