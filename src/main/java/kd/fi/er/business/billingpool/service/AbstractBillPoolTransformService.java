/*
 * Converts each invoice row of an expense bill into a PoolGenerateModel for the billing pool. The
 * constructor loads shared lookups once per instance: invoice types keyed by number, the ids of
 * the enabled pool type and bill type, and measure units keyed by name. transform then calls the
 * protected generate methods in a fixed order for each invoice. Each method reads the invoice row
 * and, for bill-level values, the dataEntity held by the instance. Registered
 * IBeforeHandleBillPoolParamPrepare plugins then fill the model's extension map. Subclasses can
 * override a single generate method to change one section without touching the loop.
 */
package kd.fi.er.business.billingpool.service;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.extplugin.PluginProxy;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.er.business.invoicecloud.model.InvoiceTypeModel;
import kd.fi.er.business.invoicecloud.util.InvoiceTypeUtils;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.common.model.invoice.pool.PoolAmountModel;
import kd.fi.er.common.model.invoice.pool.PoolExpenseModel;
import kd.fi.er.common.model.invoice.pool.PoolGenerateModel;
import kd.fi.er.common.model.invoice.pool.PoolHeadModel;
import kd.fi.er.common.model.invoice.pool.PoolOtherModel;
import kd.fi.er.common.model.invoice.pool.PoolRelationModel;
import kd.fi.er.common.model.invoice.pool.PoolSellerPurchaserModel;
import kd.fi.er.common.model.invoice.pool.PoolTravelModel;
import kd.sdk.fi.er.extpoint.invoicecloud.IBeforeHandleBillPoolParamPrepare;

public abstract class AbstractBillPoolTransformService implements BillingPoolTransformService<DynamicObject> {

    /**
     * Extension point resolved under a fixed key and invoked once per invoice, after all sections
     * of that invoice's model are built.
     */
    private final PluginProxy<IBeforeHandleBillPoolParamPrepare> beforeParamPreparePluginProxy = PluginProxy.create(null,
            IBeforeHandleBillPoolParamPrepare.class, "FI_ER_INVOICE_BEFOREHANLEBILLINGPOOL", null);
    /**
     * The bill whose invoices are converted; head, expense and relation sections read bill-level
     * fields and the invoiceitementry collection from it rather than from the invoice row.
     */
    protected final DynamicObject dataEntity;
    /**
     * Invoice type models keyed by number; when two models share a number the first one loaded is
     * kept.
     */
    protected final Map<String, InvoiceTypeModel> invoiceMap;
    /**
     * Pk of the enabled pool type numbered 01, or 0 when no such record is found.
     */
    protected final Long poolTypeId;
    /**
     * Pk of the enabled generic bill type, or 0 when no such record is found.
     */
    protected final Long billTypeId;
    /**
     * All measure units keyed by name, first kept on duplicates, used to turn the free-text unit
     * on invoice items into a unit id.
     */
    protected final Map<String, DynamicObject> unitMap;

    protected AbstractBillPoolTransformService(DynamicObject dataEntity) {
        this.dataEntity = dataEntity;
        // 发票类型
        List<InvoiceTypeModel> allInvoiceTypeModels = InvoiceTypeUtils.loadInvoiceModels();
        invoiceMap = allInvoiceTypeModels.stream().collect(Collectors.toMap(InvoiceTypeModel::getNumber, model -> model, (first, second) -> first));

        // 其他发票归属类型
        QFilter poolTypeFilter = new QFilter("number", "=", "01");
        // Only enabled records match, so a disabled pool type is treated the same as a missing
        // one.
        poolTypeFilter.and("enable", "=", "1");
        DynamicObject billPoolType = BusinessDataServiceHelper.loadSingleFromCache("er_bd_billingpool_type", new QFilter[]{poolTypeFilter});
        // A missing type gives 0L instead of null, so every head model receives a pool type id.
        poolTypeId = billPoolType != null ? (Long) billPoolType.getPkValue() : 0L;

        // 账单类型
        QFilter billTypeFilter = new QFilter("number", "=", "er_billingpool_BT_GENERIC");
        billTypeFilter.and("enable", "=", "1");
        DynamicObject billType = BusinessDataServiceHelper.loadSingleFromCache("bos_billtype", new QFilter[]{billTypeFilter});
        billTypeId = billType != null ? (Long) billType.getPkValue() : 0L;

        // Queries every measure unit with no filter, so this cost is paid again on each
        // construction.
        DynamicObjectCollection measureUnits = QueryServiceHelper.query("bd_measureunits",
                "id,name", new QFilter[0]);
        unitMap = measureUnits.stream().collect(Collectors.toMap(unit -> unit.getString("name"), unit -> unit, (u1, u2) -> u1));
    }

    @Override
    public List<PoolGenerateModel> transform(List<DynamicObject> source) {
        List<PoolGenerateModel> generateModels = new ArrayList<>(source.size());
        for (DynamicObject invoiceDynamicObj : source) {
            PoolGenerateModel poolModel = new PoolGenerateModel();
            // 头信息
            poolModel.setPoolHeadModel(generateHeadModel(invoiceDynamicObj));
            // 发票抬头信息
            poolModel.setPoolSellerPurchaserModel(generatePoolSellerPurchaserModel(invoiceDynamicObj));
            // 行程信息
            poolModel.setPoolTravelModel(generatePoolTravelModel(invoiceDynamicObj));
            // 金额信息
            poolModel.setPoolAmountModel(generatePoolAmountModel(invoiceDynamicObj));
            // 费用项信息
            poolModel.setPoolExpenseModels(generatePoolExpenseModel(invoiceDynamicObj));
            // 其他信息
            poolModel.setPoolOtherModel(generatePoolOtherModel(invoiceDynamicObj));
            // 关联单据
            poolModel.setPoolRelationModels(generatePoolRelationModel(invoiceDynamicObj));

            // 供其他业务处理生成账单模型
            this.beforeParamPreparePluginProxy.callReplace(plugin -> {
                // The extension map is created on first use and stored on the model before the
                // plugin call, so plugins write into the map the model carries; plugins receive
                // the bill rather than the invoice row, and returning null replaces nothing.
                Map<String, Object> extMap = poolModel.getExtMap();
                if (null == extMap) {
                    extMap = new HashMap<>();
                    poolModel.setExtMap(extMap);
                }
                plugin.prepareExtParamBeforeGenBillPool(dataEntity, extMap);
                return null;
            });
            generateModels.add(poolModel);
        }
        return generateModels;
    }

    /**
     * Builds the head section by combining bill-level references (applier, companies, cost
     * department, org, currency, project type, bill number) with invoice-level fields such as
     * number, code, dates and flags.
     */
    protected PoolHeadModel generateHeadModel(DynamicObject invoiceDynamicObj) {
        //关联单据编码
        String billNo = dataEntity.getString("billno");
        //申请人
        DynamicObject applier = dataEntity.getDynamicObject("applier");
        Long applierId = ErCommonUtils.getPk(applier);
        //报销人所属公司
        DynamicObject company = dataEntity.getDynamicObject("company");
        Long companyId = ErCommonUtils.getPk(company);
        //成本承担部门
        DynamicObject costDept = dataEntity.getDynamicObject("costdept");
        Long costDeptId = ErCommonUtils.getPk(costDept);
        //成本承担公司
        DynamicObject costCompany = dataEntity.getDynamicObject("costcompany");
        Long costCompanyId = ErCommonUtils.getPk(costCompany);
        //下单组织
        DynamicObject org = dataEntity.getDynamicObject("org");
        Long orgId = ErCommonUtils.getPk(org);
        //本位币
        DynamicObject currency = dataEntity.getDynamicObject("currency");
        Long currencyId = ErCommonUtils.getPk(currency);
        //单据类型名称
        String billTypeName = dataEntity.getDataEntityType().getName();
        List<Long> projectIds = new ArrayList<>(1);
        // The applier's pk becomes the single entry of the project owner list; applier is
        // dereferenced directly here.
        projectIds.add((Long) applier.getPkValue());

        PoolHeadModel headModel = new PoolHeadModel();
        headModel.setApplierId(applierId);
        // The applier doubles as the gatherer, and the cost company doubles as the validating org.
        headModel.setGatherId(applierId);
        headModel.setCompanyId(companyId);
        headModel.setCostDeptId(costDeptId);
        headModel.setCostCompanyId(costCompanyId);
        headModel.setValidateOrgId(costCompanyId);

        headModel.setOrgId(orgId);
        // invoicetype may hold a type number or a referenced object: a value found in invoiceMap
        // resolves to that model's id, a DynamicObject falls back to its pk, and anything else
        // leaves the type id unset.
        Object invoiceTypeNumber = invoiceDynamicObj.get("invoicetype");
        if (invoiceMap.containsKey(invoiceTypeNumber)) {
            headModel.setInvoiceTypeId(invoiceMap.get(invoiceTypeNumber).getId());
        } else if (invoiceTypeNumber instanceof DynamicObject) {
            headModel.setInvoiceTypeId(ErCommonUtils.getPk(invoiceTypeNumber));
        }
        headModel.setBillPoolTypeId(poolTypeId);
        headModel.setBillTypeId(billTypeId);
        headModel.setProjectower(projectIds);
        DynamicObject country = invoiceDynamicObj.getDynamicObject("country");
        headModel.setCountryId(ErCommonUtils.getPk(country));
        headModel.setCountryStr(invoiceDynamicObj.getString("countrystr"));
        headModel.setSpecialTypeMark(invoiceDynamicObj.getString("specialtypemark"));
        headModel.setInvoiceDate(invoiceDynamicObj.getDate("invoiceDate"));
        headModel.setExpiryPayDate(invoiceDynamicObj.getDate("expirypaydate"));
        headModel.setInvoiceNo(invoiceDynamicObj.getString("invoiceno"));
        headModel.setInvoiceCode(invoiceDynamicObj.getString("invoicecode"));
        //项目类型
        DynamicObject projectType = dataEntity.getDynamicObject("projecttype");
        Long projectTypeId = ErCommonUtils.getPk(projectType);
        headModel.setProjectTypeId(projectTypeId);
        DynamicObject invoiceCurrency = invoiceDynamicObj.getDynamicObject("invoicecurrency");
        headModel.setInvoiceCurrencyId(ErCommonUtils.getPk(invoiceCurrency));
        headModel.setCurrencyId(currencyId);
        String isRed = invoiceDynamicObj.getString("isred");
        headModel.setIsRed(isRed);
        headModel.setOffset_invoice(invoiceDynamicObj.getBoolean("offset_invoice"));
        headModel.setOffsetExpense(invoiceDynamicObj.getBoolean("offset_invoice"));
        headModel.setMutilReimburse(invoiceDynamicObj.getBoolean("ismutilreimburse"));
        // 待报销金额
        headModel.setOriUsedAmount(invoiceDynamicObj.getBigDecimal("poolreimburseamount"));
        headModel.setOriBalanceAmount(invoiceDynamicObj.getBigDecimal("totalamount"));
        headModel.setRelBillType(billTypeName);
        headModel.setRelBill(billNo);
        headModel.setSerialNo(invoiceDynamicObj.getString("serialno"));
        headModel.setInvoiceFrom(invoiceDynamicObj.getString("invoicefrom"));
        // Falls back to the current time when the invoice carries no creation time.
        headModel.setBillCreateTime(invoiceDynamicObj.getDate("billcreatetime") == null ? new Date() : invoiceDynamicObj.getDate("billcreatetime"));
        // A red invoice is marked redInvoice whatever its ticketchanges value; otherwise
        // ticketchanges 2, 3 and 4 map to rescheduled, ticketSale and ticketRefund, and any other
        // value, null included, gives normal.
        if ("1".equals(isRed)) {
            headModel.setInvoiceStatus("redInvoice");
        } else {
            // 改签开票状态
            String ticketChanges = invoiceDynamicObj.getString("ticketchanges");
            if ("2".equals(ticketChanges)) {
                // 改签
                headModel.setInvoiceStatus("rescheduled");
            } else if ("3".equals(ticketChanges)) {
                // 售票
                headModel.setInvoiceStatus("ticketSale");
            } else if ("4".equals(ticketChanges)) {
                // 退票
                headModel.setInvoiceStatus("ticketRefund");
            } else {
                headModel.setInvoiceStatus("normal");
            }
        }
        return headModel;
    }

    /**
     * Copies buyer and seller identities; org references are reduced to pks while names and tax
     * numbers are copied as strings.
     */
    protected PoolSellerPurchaserModel generatePoolSellerPurchaserModel(DynamicObject invoiceDynamicObj) {
        PoolSellerPurchaserModel sellerPurchaserModel = new PoolSellerPurchaserModel();
        //购买方
        DynamicObject buyerOrg = invoiceDynamicObj.getDynamicObject("buyerorg");
        sellerPurchaserModel.setBuyerOrgId(ErCommonUtils.getPk(buyerOrg));
        sellerPurchaserModel.setBuyerOrgName(invoiceDynamicObj.getString("buyerorgname"));
        sellerPurchaserModel.setBuyerTaxNo(invoiceDynamicObj.getString("buyertaxno"));
        //销方开票单位
        DynamicObject sellerOrg = invoiceDynamicObj.getDynamicObject("sellerorg");
        sellerPurchaserModel.setSellerOrgId(ErCommonUtils.getPk(sellerOrg));
        sellerPurchaserModel.setMakeOutCompName(invoiceDynamicObj.getString("makeoutcompname"));
        sellerPurchaserModel.setSalerTaxNo_h(invoiceDynamicObj.getString("salertaxno_h"));
        return sellerPurchaserModel;
    }

    protected PoolTravelModel generatePoolTravelModel(DynamicObject invoiceDynamicObj) {
        // Each travel field is read only when the invoice's entity type declares that property, so
        // invoice kinds without travel data yield a model with those fields unset instead of
        // failing on an unknown property.
        DataEntityPropertyCollection properties = invoiceDynamicObj.getDataEntityType().getProperties();
        PoolTravelModel travelModel = new PoolTravelModel();
        if (properties.get("flighttrainnums") != null) {
            travelModel.setFlightTrainNums(invoiceDynamicObj.getString("flighttrainnums"));
        }
        if (properties.get("seatgrade") != null) {
            travelModel.setSeatGrade(invoiceDynamicObj.getString("seatgrade"));
        }
        if (properties.get("timegeton") != null) {
            travelModel.setTimeGetOn(invoiceDynamicObj.getDate("timegeton"));
        }
        if (properties.get("timegetoff") != null) {
            travelModel.setTimeGetOff(invoiceDynamicObj.getDate("timegetoff"));
        }
        if (properties.get("invoicefromcity") != null) {
            travelModel.setInvoiceFromCity(invoiceDynamicObj.getString("invoicefromcity"));
        }
        if (properties.get("invoicetocity") != null) {
            travelModel.setInvoiceToCity(invoiceDynamicObj.getString("invoicetocity"));
        }
        if (properties.get("istartprovince") != null) {
            travelModel.setiStartProvince(invoiceDynamicObj.getString("istartprovince"));
        }
        if (properties.get("idestprovince") != null) {
            travelModel.setiDestProvince(invoiceDynamicObj.getString("idestprovince"));
        }
        if (properties.get("istartcity") != null) {
            travelModel.setiStartCity(invoiceDynamicObj.getString("istartcity"));
        }
        if (properties.get("idestcity") != null) {
            travelModel.setiDestCity(invoiceDynamicObj.getString("idestcity"));
        }
        if (properties.get("passengername") != null) {
            travelModel.setPassengerName(invoiceDynamicObj.getString("passengername"));
        }
        if (properties.get("customeridnumber") != null) {
            travelModel.setCustomerIdNumber(invoiceDynamicObj.getString("customeridnumber"));
        }
        return travelModel;
    }

    /**
     * Gather totals repeat the invoice total and tax, while offset and in-out amounts always start
     * at zero.
     */
    protected PoolAmountModel generatePoolAmountModel(DynamicObject invoiceDynamicObj) {
        PoolAmountModel amountModel = new PoolAmountModel();
        amountModel.setTotalAmount(invoiceDynamicObj.getBigDecimal("totalamount"));
        amountModel.setAllTaxRate(invoiceDynamicObj.getString("alltaxrate"));
        amountModel.setTaxDetails(invoiceDynamicObj.getString("taxdetails"));
        amountModel.setTaxAmount_invoice(invoiceDynamicObj.getBigDecimal("taxamount_invoice"));
        amountModel.setInvoiceNoTaxAmount(invoiceDynamicObj.getBigDecimal("invoicenotaxamount"));
        //代扣率
        amountModel.setWithholdingTaxrate(ErCommonUtils.getFieldValue(invoiceDynamicObj, "invwithholdingtaxrate", BigDecimal.class, BigDecimal.ZERO));
        //代扣税
        amountModel.setWithholdingTaxAmount(ErCommonUtils.getFieldValue(invoiceDynamicObj, "invwithholdingtax", BigDecimal.class, BigDecimal.ZERO));
        //当地代扣税
        amountModel.setCurWithholdingTaxAmount(ErCommonUtils.getFieldValue(invoiceDynamicObj, "invcurwithholdingtax", BigDecimal.class, BigDecimal.ZERO));
        amountModel.setOffsetAmount(BigDecimal.ZERO);
        amountModel.setInOutAmount(BigDecimal.ZERO);
        //发票抬头汇总金额
        amountModel.setGatherTotalAmount(invoiceDynamicObj.getBigDecimal("totalamount"));
        //发票抬头税额
        amountModel.setGatherTaxAmount(invoiceDynamicObj.getBigDecimal("taxamount_invoice"));
        amountModel.setInsurancePremium(invoiceDynamicObj.getBigDecimal("insurancepremium"));
        amountModel.setAirConstFee(invoiceDynamicObj.getBigDecimal("airconstfee"));
        // 其他税费
        amountModel.setOtherTotalTaxAmount(invoiceDynamicObj.getBigDecimal("othertotaltaxamount"));
        return amountModel;
    }

    protected List<PoolExpenseModel> generatePoolExpenseModel(DynamicObject invoiceDynamicObj) {
        // The invoice pk is the join key; only bill item entries whose invoiceheadentryid equals
        // it are converted, so an invoice with no matching items yields an empty list.
        long pkValue = (Long) invoiceDynamicObj.getPkValue();
        DynamicObjectCollection invoiceItemEntry = dataEntity.getDynamicObjectCollection("invoiceitementry");
        List<DynamicObject> invoiceItems = invoiceItemEntry.stream().filter(inv -> pkValue == inv.getLong("invoiceheadentryid"))
                .collect(Collectors.toList());
        List<PoolExpenseModel> expenseModels = new ArrayList<>(invoiceItems.size());
        for (DynamicObject invoiceItem : invoiceItems) {
            PoolExpenseModel expenseModel = new PoolExpenseModel();
            BigDecimal excludeAmount_item = ErCommonUtils.getFieldValue(invoiceItem, "excludeamount", BigDecimal.class, BigDecimal.ZERO);
            BigDecimal taxAmount_item = ErCommonUtils.getFieldValue(invoiceItem, "invoiceitemtaxamout", BigDecimal.class, BigDecimal.ZERO);
            // Entry amount is the excluded amount plus item tax, e.g. 100 + 13 = 113, with a
            // missing value counted as zero.
            BigDecimal entryAmount_item = excludeAmount_item.add(taxAmount_item);
            BigDecimal taxRate_item = ErCommonUtils.getFieldValue(invoiceItem, "invoiceitemtaxrate", BigDecimal.class, BigDecimal.ZERO);
            String unit_item = ErCommonUtils.getFieldValue(invoiceItem, "unit", String.class, "");
            BigDecimal unitPrice_item = ErCommonUtils.getFieldValue(invoiceItem, "unitprice", BigDecimal.class, BigDecimal.ZERO);
            String specModel_item = ErCommonUtils.getFieldValue(invoiceItem, "specmodel", String.class, "");
            String goodsCode_item = ErCommonUtils.getFieldValue(invoiceItem, "goodscode", String.class, "");
            String goodsName_item = ErCommonUtils.getFieldValue(invoiceItem, "goodsname", String.class, "");
            BigDecimal num_item = ErCommonUtils.getFieldValue(invoiceItem, "num", BigDecimal.class, BigDecimal.ZERO);
            // 单据加计抵减
            Boolean invoiceItemOffset = ErCommonUtils.getFieldValue(invoiceItem, "invoiceitemoffset", Boolean.class, false);
            // 整单加计抵减
            Boolean invoiceCloudOffset = ErCommonUtils.getFieldValue(invoiceItem, "invoicecloudoffset", Boolean.class, false);

            expenseModel.setExcludeAmount(excludeAmount_item);
            expenseModel.setInvoiceItemTaxAmount(taxAmount_item);
            expenseModel.setEntryAmount(entryAmount_item);
            // The rate is written in plain notation without trailing zeros, e.g. 13.00 becomes 13
            // and 6.50 becomes 6.5.
            expenseModel.setInvoiceItemTaxRate(taxRate_item.stripTrailingZeros().toPlainString());
            // A unit name not found among the measure units leaves the unit id unset.
            if (unitMap.containsKey(unit_item)) {
                DynamicObject unitDynamicObject = unitMap.get(unit_item);
                expenseModel.setUnitId(unitDynamicObject.getLong("id"));
            }
            expenseModel.setUnitPrice(unitPrice_item);
            expenseModel.setSpecModel(specModel_item);
            expenseModel.setGoodsCode(goodsCode_item);
            expenseModel.setGoodsName(goodsName_item);
            expenseModel.setNum(num_item);
            expenseModel.setInvoiceItemOffset(invoiceItemOffset);
            expenseModel.setInvoiceCloudOffset(invoiceCloudOffset);
            // reimdate defaults to null when the item does not carry it.
            expenseModel.setReimDate(ErCommonUtils.getFieldValue(invoiceItem, "reimdate", Date.class, null));
            expenseModels.add(expenseModel);
        }
        return expenseModels;
    }

    protected PoolOtherModel generatePoolOtherModel(DynamicObject invoiceDynamicObj) {
        PoolOtherModel otherModel = new PoolOtherModel();
        otherModel.setIe_validaTest(invoiceDynamicObj.getString("ie_validatest"));
        String isChangeStr = invoiceDynamicObj.getString("invoiceischange");
        // An invoiceischange value of 1 sets the change flag to false; every other value, null
        // included, sets it to true.
        if ("1".equals(isChangeStr)) {
            otherModel.setInvoiceIsChange(false);
        } else {
            otherModel.setInvoiceIsChange(true);
        }
        otherModel.setSequenceNum(invoiceDynamicObj.getString("sequencenum"));
        otherModel.setSequenceNumInfo(invoiceDynamicObj.getString("sequencenuminfo"));
        otherModel.setValidateMessage(invoiceDynamicObj.getString("validatemessage"));
        otherModel.setReasonForTransferOut(invoiceDynamicObj.getString("reasonfortransferout"));
        otherModel.setNodeductionreason(invoiceDynamicObj.getString("nodeductionreason"));
        otherModel.setRemark_invoice(invoiceDynamicObj.getString("remark_invoice"));
        return otherModel;
    }

    /**
     * Always returns a one-element list tying this invoice entry's pk to the bill's pk, bill
     * number and entity name; the bill pk is stringified, so the bill must already have one.
     */
    protected List<PoolRelationModel> generatePoolRelationModel(DynamicObject invoiceDynamicObj) {
        List<PoolRelationModel> relationModels = new ArrayList<>(1);
        PoolRelationModel relationModel = new PoolRelationModel();
        relationModel.setRelBillId(dataEntity.getPkValue().toString());
        relationModel.setRelbills(dataEntity.getString("billno"));
        relationModel.setEntityId(dataEntity.getDataEntityType().getName());
        relationModel.setRelEntryId((Long) invoiceDynamicObj.getPkValue());
        relationModels.add(relationModel);
        return relationModels;
    }
}
