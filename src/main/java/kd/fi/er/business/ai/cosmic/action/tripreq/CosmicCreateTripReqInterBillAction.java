/*
 * Builds the variant trip request bill with form id er_tripreqbill_inter and fills its estimated
 * expense amounts from past reimbursements. It reuses the whole parent flow and only hooks in
 * through forecastTripAmount, which runs before the bill is saved. For each trip entry with both
 * cities set, it finds the newest er_tripreimburse_cardgrid bill of the past year on the same
 * route: the applier's first, otherwise the company's. It sums that bill's expense rows by expense
 * item attribute. It then makes sure the trip entry has expense rows for those attributes and
 * writes the sum that matches the entry's vehicle into orientryamount.
 */
package kd.fi.er.business.ai.cosmic.action.tripreq;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.er.business.tripstd.service.IErTripStdService;
import kd.fi.er.business.tripstd.service.imp.ErTripStdServiceImp;
import kd.fi.er.business.tripstd.service.imp.ErTripStdServiceProxy;
import kd.fi.er.business.utils.ErCommonUtils;

/**
 * cosmic机构智能体创建单据
 *
 */
public class CosmicCreateTripReqInterBillAction extends CosmicCreateTripReqBillAction {
    private static final Log logger = LogFactory.getLog(CosmicCreateTripReqInterBillAction.class);
    /**
     * These attribute codes restrict which expense items are loaded, and they also set the order
     * in which expense rows are checked or added for each trip entry.
     */
    private static final String[] attributes = {"2", "3", "4", "5"};

    @Override
    public Map<String, String> invokeAction(String action, Map<String, String> params) {
        // Writes into the caller's params map, so the parent builds this form rather than its own
        // default.
        params.put("billFormId", "er_tripreqbill_inter");
        Map<String, String> returnParams = super.invokeAction(action, params);
        return returnParams;
    }

    @Override
    public void forecastTripAmount(IDataModel model) {
        super.forecastTripAmount(model);
        DynamicObject dataEntity = model.getDataEntity(true);
        Long applierId = ErCommonUtils.getPk(dataEntity.getDynamicObject("applier"));
        Long companyId = ErCommonUtils.getPk(dataEntity.getDynamicObject("company"));
        ErCommonUtils.getPk(dataEntity.getDynamicObject("currency"));
        DynamicObjectCollection tripEntries = dataEntity.getDynamicObjectCollection("tripentry");

        //申请人过滤
        QFilter userFilter = new QFilter("applier", "=", ErCommonUtils.getPk(applierId));
        // Only reimbursements with a business date later than exactly one year before today are
        // considered.
        Date date = ErCommonUtils.getDateFromLocalDate(LocalDate.now().minusYears(1));
        QFilter dateFilter = new QFilter("bizdate", ">", date);
        QFilter companyFilter = new QFilter("company", "=", companyId);

        //费用类型过滤
        QFilter eFilter = new QFilter("enable", "=", Boolean.TRUE);
        QFilter aFilter = new QFilter("attribute", "in", attributes);
        // Enabled expense items of the listed attributes visible to the company; for each
        // attribute the first one found is used when a new expense row is added.
        QFilter bdFilter =
                BaseDataServiceHelper.getBaseDataFilter("er_tripexpenseitem", companyId);
        DynamicObject[] expenseItems = BusinessDataServiceHelper.load("er_tripexpenseitem",
                "id,attribute", new QFilter[] {eFilter, aFilter, bdFilter});

        IErTripStdService stdService= new ErTripStdServiceImp();
        new ErTripStdServiceProxy(stdService,dataEntity,new HashMap<>()).getInstance();

        for (int i = 0; i < tripEntries.size(); i++) {
            model.setEntryCurrentRowIndex("tripentry", i);
            DynamicObject tripEntry = tripEntries.get(i);
            DynamicObject from = tripEntry.getDynamicObject("from");
            DynamicObject to = tripEntry.getDynamicObject("to");
            if (from == null || to == null){
                continue;
            }

            String filterField = "tripentry.from";
            String toField = "tripentry.to";
            QFilter cityFilter =
                    new QFilter(filterField, "=", from.getPkValue()).and(new QFilter(toField, "=", ErCommonUtils.getPk(to)));

            //优先查找同申请人最近消费报销单
            List<Object> queryPks = QueryServiceHelper.queryPrimaryKeys("er_tripreimburse_cardgrid",
                    new QFilter[] {userFilter, cityFilter, dateFilter}, "bizdate desc",1);
            if (queryPks == null || queryPks.isEmpty()) {
                //未找到,则查找公司最近消费报销单
                queryPks = QueryServiceHelper.queryPrimaryKeys("er_tripreimburse_cardgrid",
                        new QFilter[] {companyFilter, cityFilter, dateFilter}, "bizdate desc",1);
            }

            if (queryPks == null || queryPks.isEmpty()) {
                continue;
            }
            DynamicObject reimBill = BusinessDataServiceHelper.loadSingle("er_tripreimburse_cardgrid",
                    "tripentry.from,tripentry.to,tripentry.entryentity,entryentity.expenseitem,entryentity.expenseitem.attribute,entryentity.entryamount",
                    new QFilter[] {new QFilter("id", "=", queryPks.get(0))});

            if (reimBill == null) {
                continue;
            }
            String vehicle = tripEntry.getString("vehicle");
            BigDecimal flightAmount = BigDecimal.ZERO;
            BigDecimal trainAmount = BigDecimal.ZERO;
            BigDecimal vehicleAmount = BigDecimal.ZERO;
            BigDecimal hotelAmount = BigDecimal.ZERO;

            // 查找同城市行程信息，并统计各种费用
            DynamicObjectCollection reimTripEntry= reimBill.getDynamicObjectCollection("tripentry");

            // Only reimbursement trip entries whose from and to keys equal this trip entry's
            // contribute. Example: two such legs with attribute "2" rows of 300 and 200 give
            // flightAmount 500.
            for (int j = 0; j < reimTripEntry.size(); j++) {
                DynamicObject entry = reimTripEntry.get(j);
                if (!Objects.equals(ErCommonUtils.getPk(from), ErCommonUtils.getPk(entry.getDynamicObject("from"))) ||
                        !Objects.equals(ErCommonUtils.getPk(to), ErCommonUtils.getPk(entry.getDynamicObject("to")))) {
                    continue;
                }
                DynamicObjectCollection entryEntities = entry.getDynamicObjectCollection("entryentity");
                for (DynamicObject entryEntity : entryEntities) {
                    // 统计各种费用
                    DynamicObject expenseitem = entryEntity.getDynamicObject("expenseitem");
                    if (expenseitem == null)
                        continue;
                    String attribute = expenseitem.getString("attribute");
                    if (attribute == null)
                        continue;
                    // Attribute "2" adds to flightAmount, "3" to vehicleAmount and "4" to
                    // trainAmount; any other value is ignored, so hotelAmount stays zero.
                    switch (attribute) {
                        case "2":
                            flightAmount = flightAmount.add(entryEntity.getBigDecimal("entryamount"));
                            break;
                        case "3":
                            vehicleAmount = vehicleAmount.add(entryEntity.getBigDecimal("entryamount"));
                            break;
                        case "4":
                            trainAmount = trainAmount.add(entryEntity.getBigDecimal("entryamount"));
                            break;
                        default:
                            break;
                    }
                }
            }

            // tripEntry行,设置预估金额
            DynamicObjectCollection entryentity = tripEntry.getDynamicObjectCollection("entryentity");
            stdService.getTripAreaByCityIdAndCompanyId(ErCommonUtils.getPk(to), companyId);
            for (String attribute : attributes) {
                Optional<DynamicObject> firstExpenseItem = Arrays.stream(expenseItems)
                        .filter(m -> Objects.equals(attribute, m.getString("attribute"))).findFirst();
                if (!firstExpenseItem.isPresent()) {
                    continue;
                }
                // When several expense rows share the attribute, the last one wins.
                int rowIndex = -1;
                for (int j = 0; j < entryentity.size(); j++) {
                        DynamicObject entity = entryentity.get(j);
                    if (entity.getDynamicObject("expenseitem") != null &&
                            attribute.equals(entity.getDynamicObject("expenseitem").getString("attribute"))) {
                        rowIndex = j;
                    }
                }

                // 没有数据,则新增行记录费用类型(属性为3时不新增)
                if (rowIndex < 0 && !"3".equals(attribute)) {
                    rowIndex = model.createNewEntryRow("entryentity");
                    model.setValue("expenseitem", firstExpenseItem.get(), rowIndex);
                }

                // A sum is written only when it fits the entry's vehicle: vehicle "1" takes
                // flightAmount, "2" takes trainAmount, "3" takes vehicleAmount.
                if ("2".equals(attribute) && "1".equals(vehicle)) {
                    setEntryAmount(model, rowIndex, flightAmount);
                } else if ("4".equals(attribute) &&"2".equals(vehicle)) {
                    setEntryAmount(model, rowIndex, trainAmount);
                } else if ("3".equals(attribute) &&"3".equals(vehicle)) {
                    setEntryAmount(model, rowIndex, vehicleAmount);
                } else if ("5".equals(attribute)) {
                }
            }
        }
    }

    /**
     * Writes only a positive amount to an existing row, so a zero sum or a missing row leaves
     * orientryamount unchanged.
     */
    private void setEntryAmount(IDataModel model, int index, BigDecimal amount) {
        if (amount.compareTo(BigDecimal.ZERO) > 0 && index >= 0) {
            model.setValue("orientryamount", amount, index);
        }

    }



}
