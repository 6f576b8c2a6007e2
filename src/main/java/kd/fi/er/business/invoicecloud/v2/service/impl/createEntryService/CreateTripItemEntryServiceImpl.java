/*
 * Fills the expense rows ("entryentity") under the currently selected trip row ("tripentry") of a
 * travel reimbursement model from the imported invoice expense entries held in the invoice
 * context. process() drops zero-amount entries when configured, gives the first entry the id of
 * the currently selected expense row if there is one, then either reuses the row whose id matches
 * each entry or appends a new one, and passes each row to the inherited genExpenseItemEntry. The
 * createExpenseItemEntry override branches on the entry's source. Trip-business entries get only
 * their id, source and invoice references. All other entries are filled with type, currency, tax,
 * route, traveler, seat and cost-holder values. Every id written is recorded in the inherited
 * expenseEntryIds set, which is later used to pick the rows for the optional import log.
 */
package kd.fi.er.business.invoicecloud.v2.service.impl.createEntryService;

import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.ComboProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.util.CollectionUtils;
import kd.fi.er.business.invoicecloud.ItemFrom;
import kd.fi.er.business.invoicecloud.v2.InvoiceContext;
import kd.fi.er.business.log.InvoiceLogUtils;
import kd.fi.er.business.reimamountctl.utils.QuotaCtrlUtil;
import kd.fi.er.business.servicehelper.AdminDivisionServiceHelper;
import kd.fi.er.business.servicehelper.CommonServiceHelper;
import kd.fi.er.business.servicehelper.UserServiceHelper;
import kd.fi.er.business.utils.AmountUtils;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErStdConfig;
import kd.fi.er.business.utils.SystemParamterUtil;
import kd.fi.er.business.utils.TripBillTravelerUtils;
import kd.fi.er.common.constant.StdConfigConstant;
import kd.fi.er.common.model.invoice.bo.ExpenseEntryBO;
import kd.fi.er.common.model.invoice.bo.InvoiceEntryBO;
import kd.fi.er.common.model.invoice.bo.InvoiceItemEntryBO;
import kd.fi.er.formplugin.web.tripstandard.util.PlaneSeatUtil;
import kd.sdk.annotation.SdkDeprecated;

import org.apache.commons.lang3.StringUtils;

public class CreateTripItemEntryServiceImpl extends CreateEntryService {

    private static final Log log = LogFactory.getLog(CreateTripItemEntryServiceImpl.class);

    /**
     * Takes the data model from the context's view and the offset flag from the invoice
     * configuration.
     */
    public CreateTripItemEntryServiceImpl(final InvoiceContext invoiceContext) {
        super(invoiceContext);
        this.dataModel = invoiceContext.getView().getModel();
        this.isOrgOffset = invoiceContext.getInvoiceConfig().isOrgOffset();
    }

    /**
     * Used when the rows must be written to a model other than the view's own; the offset flag
     * still comes from the invoice configuration.
     */
    public CreateTripItemEntryServiceImpl(final InvoiceContext invoiceContext, final IDataModel dataModel) {
        super(invoiceContext);
        this.dataModel = dataModel;
        this.isOrgOffset = invoiceContext.getInvoiceConfig().isOrgOffset();
    }

    /**
     * The delegated constructor sets isOrgOffset from the configuration first, so the explicit
     * argument must be assigned afterwards to win.
     */
    @SdkDeprecated
    public CreateTripItemEntryServiceImpl(final InvoiceContext invoiceContext, final IDataModel dataModel,
                                          final boolean isOrgOffset) {
        this(invoiceContext, dataModel);
        this.isOrgOffset = isOrgOffset;
    }

    /**
     * Only the trip row that is current in the model receives invoices, and one imported entry
     * maps to one expense row under it.
     */
    @Override
    public void process() {
        // With no trip rows there is no current row to index into, so the import stops before
        // reading one.
        int tripEntryCount = this.dataModel.getEntryRowCount("tripentry");
        if (tripEntryCount < 1) {
            log.info("差旅报销单的行程分录数量为0, 不能导发票");
            return;
        }
        int tripRowIndex = this.dataModel.getEntryCurrentRowIndex("tripentry");
        log.info("导入发票CreateTripItemEntryServiceImpl 当前行程行：" + tripRowIndex);
        DynamicObject tripEntryDO = this.dataModel.getEntryEntity("tripentry")
                .get(tripRowIndex);
        List<ExpenseEntryBO> expenseEntryBOs = invoiceContext.getExpenseEntryBOs();

        // When the setting is "0", entries whose absolute total is at most 1e-6 are dropped. For
        // example, 0.0000005 is removed, while -0.01 and 0.01 are kept, so negative amounts still
        // produce rows.
        String zeroCreate = ErStdConfig.getInvoiceZeroAmountCreateItem();
        // 配置为0时，零金额发票不生成数据行
        if (StringUtils.equals(zeroCreate, "0")) {
            expenseEntryBOs = expenseEntryBOs.stream().filter(
                            entry -> entry.getTotalAmount().abs().compareTo(BigDecimal.valueOf(1e-6)) > 0).collect(Collectors.toList());
        }
        // Covers both an empty import and one where every entry was filtered out; it also
        // guarantees that setEntryIdInFirst can read element 0.
        if (expenseEntryBOs.size() <= 0) {
            log.info("未导入任何有效发票");
            return;
        }

        // Must run before the id index is used. The first entry then carries the selected row's
        // id, so it overwrites that row instead of appending a new one.
        this.setEntryIdInFirst(expenseEntryBOs);
        DynamicObjectCollection entryEntity =
                tripEntryDO.getDynamicObjectCollection("entryentity");
        // 给entryId 创建索引
        final Map<Long, Integer> rowIndexByEntryId = Maps.newHashMapWithExpectedSize(entryEntity.size());
        // Maps each existing row id to its position. If two rows share an id, the later position
        // wins.
        for (int i=0; i < entryEntity.size(); i++) {
            rowIndexByEntryId.put(entryEntity.get(i).getLong("id"), i);
        }

        for (int i=0; i < expenseEntryBOs.size(); i++) {
            int curTripItemRowIndex;
            // An entry whose id already exists rewrites that row in place. Any other entry gets
            // the index returned by createNewEntryRow, so repeated imports with the same ids
            // update rows instead of duplicating them.
            if (rowIndexByEntryId.containsKey(expenseEntryBOs.get(i).getEntryId())) {
                // 直接在数据行里取
                curTripItemRowIndex = rowIndexByEntryId.get(expenseEntryBOs.get(i).getEntryId());
            } else {
                // 新增一个
                curTripItemRowIndex = this.dataModel.createNewEntryRow("entryentity");
            }
            this.genExpenseItemEntry(this.invoiceContext, expenseEntryBOs.get(i), curTripItemRowIndex, tripRowIndex);
        }
        // Logs only the rows of this trip row whose primary key is in expenseEntryIds, serialised
        // as one JSON string.
        if(this.invoiceContext.getInvoiceConfig().isOutLog()) {
            List<DynamicObject> collect = entryEntity.stream().filter(entry -> expenseEntryIds.contains(
                    entry.getPkValue())).collect(Collectors.toList());
            InvoiceLogUtils.insertLog(InvoiceLogUtils.InvoiceOpType.INVOICE_IMPORT_INFO, "", "create",
                    SerializationUtils.toJsonString(collect));
        }
    }

    /**
     * The base class fills the row first; the source of the entry then decides whether the light
     * trip-business fill or the full invoice fill runs on top of it.
     */
    @Override
    protected void createExpenseItemEntry(ExpenseEntryBO expenseEntryBO, int tripItemRowIndex, int tripIndex) {
        super.createExpenseItemEntry(expenseEntryBO,tripItemRowIndex,tripIndex);
        String itemFrom = expenseEntryBO.getItemFrom();
        if (ItemFrom.TripBusiness.equalsFrom(itemFrom)) {
            // 行程业务
            createTripBusinessExpense(expenseEntryBO, tripItemRowIndex, tripIndex);
        } else {
            // 其他普通
            createNormalExpense(expenseEntryBO, tripItemRowIndex, tripIndex);
        }
    }

    /**
     * The row's id is set directly on the DynamicObject, so the next import can find this row by
     * entry id. The remaining three fields are written with dataModel.setValue rather than
     * setValueIfExist, so they must exist on the form.
     */
    private void createTripBusinessExpense(ExpenseEntryBO expenseEntryBO, int tripItemRowIndex, int tripIndex) {
        DynamicObject tripEntryDO = this.dataModel.getEntryEntity("tripentry").get(tripIndex);
        DynamicObject tripItemEntryDO = tripEntryDO.getDynamicObjectCollection("entryentity").get(tripItemRowIndex);

        expenseEntryIds.add(expenseEntryBO.getEntryId());
        tripItemEntryDO.set("id", expenseEntryBO.getEntryId());
        this.dataModel.setValue("itemfrom", ItemFrom.TripBusiness.getValue(), tripItemRowIndex, tripIndex);
        // abbreviate caps the text at 129 characters. A 200-character union becomes its first 126
        // characters plus "...", and shorter values pass unchanged.
        this.dataModel.setValue("invoicelink", StringUtils.abbreviate(expenseEntryBO.getInvoiceCodeUnion(), 129), tripItemRowIndex, tripIndex);
        this.dataModel.setValue("invoiceno_entry", StringUtils.abbreviate(expenseEntryBO.getInvoiceNoUnion(), 129), tripItemRowIndex, tripIndex);
    }

    /**
     * 创建非行程业务的费用明细
     *
     */
    private void createNormalExpense(ExpenseEntryBO expenseEntryBO, int rowIndex, int parentIndex) {
        // Reads the trip row and expense row directly so that the id can be stamped on the object
        // and later fields can be checked for emptiness before defaults are written.
        DynamicObject tripEntryDO = this.dataModel.getEntryEntity("tripentry").get(parentIndex);
        DynamicObject tripItemEntryDO = tripEntryDO.getDynamicObjectCollection("entryentity").get(rowIndex);

        expenseEntryIds.add(expenseEntryBO.getEntryId());
        tripItemEntryDO.set("id", expenseEntryBO.getEntryId());
        this.setValueIfExist("itemfrom", ItemFrom.InvoiceCloud.getValue(), rowIndex, parentIndex);

        // 设置发票类型(ComboProp)
        IDataEntityProperty invoiceTypeProp = this.dataModel.getProperty("invoicetypeitem");
        // A combo invoice-type field stores the type code and puts the type id in a separate
        // field. Any other kind of field stores the id itself.
        if (invoiceTypeProp instanceof ComboProp) {
            this.setValueIfExist("invoicetypeitem", expenseEntryBO.getInvoiceType(), rowIndex, parentIndex);
            this.setValueIfExist("invoicetypeiditem", expenseEntryBO.getInvoiceTypeId(), rowIndex, parentIndex);
        } else {
            this.setValueIfExist("invoicetypeitem", expenseEntryBO.getInvoiceTypeId(), rowIndex, parentIndex);
        }

        // 费用项目
        this.setValueIfExist("expenseitem", expenseEntryBO.getExpenseItemId(), rowIndex, parentIndex);

        // 币别
        if (dataModel.getProperty("entrycurrency") != null) {
            // The trip-level currency is written only when the company's system parameter shows
            // currency on trip rows; the company primary key selects the parameter.
            boolean isCurrencyShowInTripEntry = SystemParamterUtil.getIsCurrencyShowinTripentry(
                    ErCommonUtils.getPk(dataModel.getValue("company")));
            if (isCurrencyShowInTripEntry) {
                dataModel.setValue("tripcurrency", Long.valueOf(expenseEntryBO.getEntryCurrencyId()), parentIndex);
            }
            // Clearing quietly leaves the row empty, so the following real assignment counts as a
            // change even when the row already held the same currency.
            if (dataModel.getProperty("currency") != null) {
                // 存在表头币别时，先在初始化状态下清空分录币别
                dataModel.beginInit();
                this.setValueIfExist("entrycurrency", null, rowIndex, parentIndex);
                dataModel.endInit();
            }
            this.setValueIfExist("entrycurrency", Long.valueOf(expenseEntryBO.getEntryCurrencyId()), rowIndex, parentIndex);
        }

        // 先在初始化状态下赋反值，再赋实际值，以触发值变更
        dataModel.beginInit();
        // Example: with isOffset true, the row is first set to false without events and then to
        // true, so offset handling runs even if the row was already true.
        this.setValueIfExist("offset", !expenseEntryBO.getIsOffset(), rowIndex, parentIndex);
        dataModel.endInit();
        this.setValueIfExist("offset", expenseEntryBO.getIsOffset(), rowIndex, parentIndex);

        // 费用图标
        if (expenseEntryBO.getExpenseItemId() != null && !expenseEntryBO.getExpenseItemId().equals(0L)) {
            // The icon lookup is skipped for a null or 0 expense item id, and nothing is written
            // if no record comes back.
            DynamicObject selectExpenseitem = CommonServiceHelper.getObjById("er_tripexpenseitem", expenseEntryBO.getExpenseItemId());
            if (selectExpenseitem != null) {
                this.setValueIfExist("pic", selectExpenseitem.getString("expenseitemicon"), rowIndex, parentIndex);
            }
        }

        // 单据金额
        this.setValueIfExist("orientryamount", expenseEntryBO.getTotalAmount(), rowIndex, parentIndex);
        AmountUtils.refreshCurrAmount(dataModel, expenseEntryBO.getTotalAmount(), "entryamount", "exchangerate", "detailquotetype", rowIndex, parentIndex);
        // 机建
        this.setValueIfExist("airportconstructionfee", expenseEntryBO.getAirportConstructionFee(), rowIndex, parentIndex);

        // 按是否抵扣填充税额
        if (this.isOrgOffset) {
            // Stored as a percentage: a rate of 0.06 becomes 6. Without org offset, all tax fields
            // are zero and the no-tax amount equals the full total.
            this.setValueIfExist("taxrate", expenseEntryBO.getTaxRate().multiply(BigDecimal.valueOf(100)), rowIndex, parentIndex);
            this.setValueIfExist("taxamount", expenseEntryBO.getTaxAmount(), rowIndex, parentIndex);
            this.setValueIfExist("notaxamount", expenseEntryBO.getNotIncludeTaxAmount(), rowIndex, parentIndex);
            this.setValueIfExist("approvetax", expenseEntryBO.getTaxAmount(), rowIndex, parentIndex);
            this.setValueIfExist("deductibletax", expenseEntryBO.getOffsetAmount(), rowIndex, parentIndex);
            this.setValueIfExist("iteminoutamount", expenseEntryBO.getItemInOutAmount(), rowIndex, parentIndex);
        } else {
            this.setValueIfExist("taxrate", BigDecimal.ZERO, rowIndex, parentIndex);
            this.setValueIfExist("taxamount", BigDecimal.ZERO, rowIndex, parentIndex);
            this.setValueIfExist("notaxamount", expenseEntryBO.getTotalAmount(), rowIndex, parentIndex);
            this.setValueIfExist("approvetax", BigDecimal.ZERO, rowIndex, parentIndex);
            this.setValueIfExist("deductibletax", BigDecimal.ZERO, rowIndex, parentIndex);
            this.setValueIfExist("iteminoutamount", BigDecimal.ZERO, rowIndex, parentIndex);
        }

        // 单据类型为1时填充行程信息
        String billKind = (String)this.dataModel.getValue("billkind");
        // Route, date and traveler details are filled only for bill kind "1". Other bill kinds
        // skip straight to the invoice fields below.
        if (StringUtils.equals(billKind, "1")) {
            // 配置为按发票日期时，日期为空才填充
            if (Objects.equals(this.invoiceContext.getInvoiceConfig().getExpenseDateValue(),
                    StdConfigConstant.EXPENSE_DATE_VALUE_INVOICE)) {
                // Dates are taken from the invoice only when the expense-date setting is the
                // invoice date, and only into empty fields. The from/to cities below fill empty
                // fields whatever that setting is.
                if (getValueIfExist("trip2startdate", rowIndex, parentIndex) == null) {
                    setValueIfExist("trip2startdate", expenseEntryBO.getStartDate(), rowIndex, parentIndex);
                }
                if (getValueIfExist("trip2enddate", rowIndex, parentIndex) == null) {
                    setValueIfExist("trip2enddate", expenseEntryBO.getEndDate(), rowIndex, parentIndex);
                }
            }
            if (getValueIfExist("trip2from", rowIndex, parentIndex) == null) {
                List<DynamicObject> startCityDOs = AdminDivisionServiceHelper.getCityByName(expenseEntryBO.getStartCity());
                // A city is set only when its name resolves to exactly one division. Unknown or
                // ambiguous names leave the field empty.
                if (startCityDOs.size() == 1) {
                    setValueIfExist("trip2from", startCityDOs.get(0).getPkValue(), rowIndex, parentIndex);
                }
            }
            if (getValueIfExist("trip2to", rowIndex, parentIndex) == null) {
                List<DynamicObject> endCityDOs = AdminDivisionServiceHelper.getCityByName(expenseEntryBO.getEndCity());
                if (endCityDOs.size() == 1) {
                    setValueIfExist("trip2to", endCityDOs.get(0).getPkValue(), rowIndex, parentIndex);
                }
            }
            // Waypoints are written even when the field already has a value, but only if at least
            // one name resolves to a city.
            List<DynamicObject> wayToCities = AdminDivisionServiceHelper.getCityByNames(expenseEntryBO.getWayToCities());
            if (!wayToCities.isEmpty()) {
                DynamicObjectCollection wayToCityDOs = new DynamicObjectCollection();
                wayToCities.forEach(c -> {
                    wayToCityDOs.add(c);
                });
                setValueIfExist("trip2mulwayto", wayToCityDOs, rowIndex, parentIndex);
            }
            // 行程人 姓名和证件号
            QFilter travelerQFilter = TripBillTravelerUtils.getTravelerF7QFilter(
                    (DynamicObject)dataModel.getValue("company"), (DynamicObject)dataModel.getValue("org"));
            // Passengers are matched by name among the users allowed by the traveler filter for
            // the bill's company and org, so people with the same name can come back more than
            // once.
            List<DynamicObject> userDOs = UserServiceHelper.getUserByNames(expenseEntryBO.getPassengers(), travelerQFilter);
            // 同名旅客有多个时，再用客户证件号筛选
            List<String[]> idNumbers = expenseEntryBO.getInvoiceItemEntryVOs().stream()
                    .map(InvoiceItemEntryBO::getInvoiceEntryBO)
                    // 可能有的明细很长 但是客户的证件号是一样的 所以需要去重
                    .distinct()
                    .map(InvoiceEntryBO::getCustomerIDNumber)
                    .filter(StringUtils::isNotBlank)
                    .map(item -> item.split("\\*+"))
                    .collect(Collectors.toList());

            // Name matches are narrowed only when there is more than one match and at least one
            // customer id number exists.
            if (CollectionUtils.isNotEmpty(userDOs)) {
                Long applierId = ErCommonUtils.getPk(dataModel.getValue("applier"));
                boolean isMultiReimburser = userDOs.stream().anyMatch(userDO -> !userDO.getPkValue().equals(applierId));
                // The header flag is set as soon as any matched user differs from the applier; it
                // is never cleared here.
                if (isMultiReimburser) {
                    // 旅客中有非申请人时勾选
                    setValueIfExist("istravelers", true);
                }
                DynamicObjectCollection userDOCollection = new DynamicObjectCollection();
                if (userDOs.size() == 1 || CollectionUtils.isEmpty(idNumbers)) {
                    userDOs.forEach(u -> {
                        userDOCollection.add(u);
                    });
                } else {
                    // 需要根据证件号来限定旅客 防止同名问题
                    userDOs.forEach(u -> {
                        String idCard = u.getString("idcard");
                        if (StringUtils.isNotBlank(idCard)) {
                            // 判断是不是符合证件号规定
                            for (String[] range : idNumbers) {
                                // The id number is split on runs of '*'. For example,
                                // "110101****1234" yields ["110101","1234"], which matches
                                // "110101199001011234" by prefix and suffix. A user is added once,
                                // at the first number that fits.
                                if (idCard.startsWith(range[0]) && idCard.endsWith(range[range.length - 1])) {
                                    userDOCollection.add(u);
                                    break;
                                }
                            }
                        }
                    });
                }
                // When no user's id card fits any number, every name match is kept so the
                // travelers field is not left empty.
                if (CollectionUtils.isEmpty(userDOCollection)) {
                    userDOs.forEach(u -> {
                        userDOCollection.add(u);
                    });
                }
                setValueIfExist("trip2travelers", userDOCollection, rowIndex, parentIndex);
            }
        }

        // 是否增值税专票
        this.setValueIfExist("isvactax", expenseEntryBO.getIsSpecialInvoice(), rowIndex, parentIndex);
        // 税分类编码
        this.setValueIfExist("taxclasscode", expenseEntryBO.getTaxClassCodeId(), rowIndex, parentIndex);

        // 发票号、发票关联、备注
        this.setValueIfExist("invoiceno_entry", StringUtils.abbreviate(expenseEntryBO.getInvoiceNoUnion(), 129), rowIndex, parentIndex);
        this.setValueIfExist("invoicelink", StringUtils.abbreviate(expenseEntryBO.getInvoiceCodeUnion(), 129), rowIndex, parentIndex);
        this.setValueIfExist("comment", expenseEntryBO.getRemark(), rowIndex, parentIndex);

        // 舱等
        if (dataModel.getProperty("mulseatgrade") != null) {
            // Seat grades are filled only when the form has the multi-select seat field.
            genSeatGrade(expenseEntryBO, rowIndex, parentIndex);
        }

        // 为空时取行程分录的默认信息
        DynamicObject tripEntryCostcompany = (DynamicObject)tripEntryDO.get("entrycostcompany");
        if (tripItemEntryDO.get("travelcostcompany") == null) {
            this.setValueIfExist("travelcostcompany", tripEntryCostcompany, rowIndex, parentIndex);
        }

        DynamicObject tripEntryCostdept = (DynamicObject)tripEntryDO.get("entrycostdept");
        if (tripItemEntryDO.get("travelcostdept") == null) {
            this.setValueIfExist("travelcostdept", tripEntryCostdept, rowIndex, parentIndex);
        }

        Date tripEntryHappendate = tripEntryDO.getDate("triphappendate");
        if (tripItemEntryDO.getDate("travelhappendate") == null) {
            this.setValueIfExist("travelhappendate", tripEntryHappendate, rowIndex, parentIndex);
        }

        DynamicObject tripEntryExpenseitem = (DynamicObject)tripEntryDO.get("tripexpenseitem");
        if (tripItemEntryDO.get("travelexpenseitem") == null) {
            this.setValueIfExist("travelexpenseitem", tripEntryExpenseitem, rowIndex, parentIndex);
        }
        // 额度控制部门
        if (tripItemEntryDO.getDynamicObject("travelquotactldept") == null) {
            // The quota control department is worked out from the trip row's expense item and cost
            // department, not from the expense row's own values, and it is written as an id
            // through the "_id" field.
            Long quotaCtrlDeptId = QuotaCtrlUtil.getQuotaCtrlDeptId(tripEntryExpenseitem, tripEntryCostdept, this.dataModel);
            this.setValueIfExist("travelquotactldept_id", quotaCtrlDeptId, rowIndex, parentIndex);
        }

        // Runs last so the selected row's currency, rate and cost holders override the defaults
        // written above.
        copyItem(rowIndex, parentIndex);
    }

    /**
     * 舱等
     */
    private void genSeatGrade(ExpenseEntryBO expenseEntryBO, int tripItemRowIndex, int tripRowIndex) {
        // getSeatGradle supplies the seat grades and, through attrRef, the attribute used to look
        // them up. Nothing changes when either is empty. When grades exist but no seat records
        // match, the field is cleared.
        DynamicObject expenseItemDO = (DynamicObject)this.dataModel.getValue("expenseitem", tripItemRowIndex, tripRowIndex);
        RefObject<String> attrRef = new RefObject();
        Set seatGrade = getSeatGradle(expenseEntryBO, expenseItemDO, attrRef);
        if (!seatGrade.isEmpty() && StringUtils.isNotEmpty(attrRef.getValue())) {
            DynamicObject[] seatGradeArr = PlaneSeatUtil.findSeatByAttribute(attrRef.getValue(), seatGrade);
            if (seatGradeArr != null && seatGradeArr.length > 0) {
                // Edits the row's multi-select collection in place: it is emptied first, then one
                // entry is added per seat, holding both the seat object and its primary key.
                DynamicObjectCollection mulseatgrades = this.dataModel.getEntryEntity("tripentry").get(tripRowIndex).getDynamicObjectCollection("entryentity").get(tripItemRowIndex).getDynamicObjectCollection("mulseatgrade");
                if (null != mulseatgrades) {
                    mulseatgrades.clear();
                    for (DynamicObject dynamicObject : seatGradeArr) {
                        DynamicObject mulseatgrade = mulseatgrades.addNew();
                        mulseatgrade.set("fbasedataid", dynamicObject);
                        mulseatgrade.set("fbasedataid_id", dynamicObject.getPkValue());
                    }
                }
            } else {
                this.setValueIfExist("mulseatgrade", null, tripItemRowIndex, tripRowIndex);
            }
        }

    }

    /**
     * 将当前选中费用行的数据复制到该费用行
     *
     */
    private void copyItem(int tripItemRowIndex, int tripRowIndex) {
        // Does nothing when no expense row is selected. Reference fields are copied as primary
        // keys taken from the selected row.
        if (this.curSelectedItem != null) {
            // 同一个币别和汇率直接设置
            this.setValueIfExist("entrycurrency", ErCommonUtils.getPk(this.curSelectedItem.getDynamicObject("entrycurrency")), tripItemRowIndex, tripRowIndex);
            this.setValueIfExist("exchangerate", this.curSelectedItem.getBigDecimal("exchangerate"), tripItemRowIndex, tripRowIndex);

            // 初始化状态下赋值，不触发值变更联动
            this.dataModel.beginInit();
            this.setValueIfExist("travelcostcompany", ErCommonUtils.getPk(this.curSelectedItem.getDynamicObject("travelcostcompany")), tripItemRowIndex, tripRowIndex);

            // 成本部门
            this.setValueIfExist("travelcostdept", ErCommonUtils.getPk(this.curSelectedItem.getDynamicObject("travelcostdept")), tripItemRowIndex, tripRowIndex);
            this.setValueIfExist("travelhappendate", this.curSelectedItem.getDate("travelhappendate"), tripItemRowIndex, tripRowIndex);
            this.setValueIfExist("travelexpenseitem", ErCommonUtils.getPk(this.curSelectedItem.getDynamicObject("travelexpenseitem")), tripItemRowIndex, tripRowIndex);
            this.setValueIfExist("travelquotactldept", ErCommonUtils.getPk(this.curSelectedItem.getDynamicObject("travelquotactldept")), tripItemRowIndex, tripRowIndex);
            this.dataModel.endInit();
        }
    }

    /**
     * 把第一行发票的EntryId设为当前选中费用行的id
     *
     */
    public void setEntryIdInFirst(List<ExpenseEntryBO> expenseEntryExcludeZeroBOs) {
        // Changes the entry object itself. The caller must pass a non-empty list whenever a row is
        // selected; process() ensures this by returning early on an empty list.
        if (this.curSelectedItem != null) {
            expenseEntryExcludeZeroBOs.get(0).setEntryId(ErCommonUtils.getPk(this.curSelectedItem));
        }
    }

}
