/*
 * Turns invoice cloud invoices (InvoiceVO) into billing pool records to generate.
 */
package kd.fi.er.business.billingpool.service;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.er.business.invoicecloud.model.InvoiceTypeModel;
import kd.fi.er.business.invoicecloud.util.InvoiceTypeUtils;
import kd.fi.er.business.servicehelper.BaseCurrencyServiceHelper;
import kd.fi.er.common.invoice.model.InvoiceCollectorBo;
import kd.fi.er.common.model.invoice.InvoiceItemVO;
import kd.fi.er.common.model.invoice.InvoiceVO;
import kd.fi.er.common.model.invoice.pool.PoolAmountModel;
import kd.fi.er.common.model.invoice.pool.PoolExpenseModel;
import kd.fi.er.common.model.invoice.pool.PoolGenerateModel;
import kd.fi.er.common.model.invoice.pool.PoolHeadModel;
import kd.fi.er.common.model.invoice.pool.PoolOtherModel;
import kd.fi.er.common.model.invoice.pool.PoolSellerPurchaserModel;
import kd.fi.er.common.model.invoice.pool.PoolTravelModel;

import org.apache.commons.lang3.StringUtils;

/**
 * 将发票云发票（InvoiceVO）转换为票据池生成模型的公共逻辑。
 * 收票信息（收票公司、收票人、部门、公司）来自构造时传入的 collectorBo，
 * 发票类型、票据池类型、账单类型、计量单位在构造时加载一次。
 */
public abstract class AbstractInvoicePoolTransformService {

    protected final InvoiceCollectorBo collectorBo;

    /**
     * 发票类型按编码，重复编码取第一个
     */
    private final Map<String, InvoiceTypeModel> invoiceTypeMap;

    /**
     * 启用的票据池类型 01，没有时为 0
     */
    private final Long poolTypeId;

    /**
     * 启用的通用账单类型，没有时为 0
     */
    private final Long billTypeId;

    /**
     * 计量单位按名称，重复名称取第一个
     */
    private final Map<String, DynamicObject> unitMap;

    /**
     * All lookups happen once here, so every transformInvoiceVOs call on the same instance reuses
     * the same types, pool type, bill type and units.
     */
    protected AbstractInvoicePoolTransformService(InvoiceCollectorBo collectorBo) {
        this.collectorBo = collectorBo;
        invoiceTypeMap = InvoiceTypeUtils.loadInvoiceModels().stream()
                .collect(Collectors.toMap(InvoiceTypeModel::getNumber, model -> model, (first, second) -> first));
        QFilter poolTypeFilter = new QFilter("number", "=", "01");
        poolTypeFilter.and("enable", "=", "1");
        DynamicObject poolType = BusinessDataServiceHelper.loadSingleFromCache("er_bd_billingpool_type", new QFilter[]{poolTypeFilter});
        // The primary key is cast straight to Long; when no enabled record matches, 0 takes its
        // place instead of null.
        poolTypeId = poolType != null ? (Long) poolType.getPkValue() : 0L;
        QFilter billTypeFilter = new QFilter("number", "=", "er_billingpool_BT_GENERIC");
        billTypeFilter.and("enable", "=", "1");
        DynamicObject billType = BusinessDataServiceHelper.loadSingleFromCache("bos_billtype", new QFilter[]{billTypeFilter});
        billTypeId = billType != null ? (Long) billType.getPkValue() : 0L;
        // Units are read with an empty filter array, so every measure unit is loaded, not only
        // those the invoices use.
        DynamicObjectCollection units = QueryServiceHelper.query("bd_measureunits", "id,name", new QFilter[0]);
        unitMap = units.stream().collect(Collectors.toMap(unit -> unit.getString("name"), unit -> unit, (u1, u2) -> u1));
    }

    /**
     * 每张发票生成一个票据池模型，顺序与入参一致；空入参返回空列表
     */
    protected List<PoolGenerateModel> transformInvoiceVOs(List<InvoiceVO> invoiceVOs) {
        if (invoiceVOs == null || invoiceVOs.isEmpty()) {
            return Collections.emptyList();
        }
        // The base currency is looked up once per batch from the collecting company and shared by
        // every invoice in it.
        Long baseCurrencyId = BaseCurrencyServiceHelper.getBaseCurrencyId(collectorBo.getCollectCompanyId());
        List<PoolGenerateModel> models = new ArrayList<>(invoiceVOs.size());
        for (InvoiceVO vo : invoiceVOs) {
            PoolGenerateModel model = new PoolGenerateModel();
            model.setPoolHeadModel(generateHeadModel(vo, baseCurrencyId));
            model.setPoolSellerPurchaserModel(generateSellerPurchaserModel(vo));
            model.setPoolTravelModel(generateTravelModel(vo));
            model.setPoolAmountModel(generateAmountModel(vo));
            model.setPoolExpenseModels(generateExpenseModels(vo));
            model.setPoolOtherModel(generateOtherModel(vo));
            // Each model gets an empty, mutable relation list rather than null.
            model.setPoolRelationModels(new ArrayList<>(0));
            models.add(model);
        }
        return models;
    }

    private PoolHeadModel generateHeadModel(InvoiceVO vo, Long baseCurrencyId) {
        PoolHeadModel head = new PoolHeadModel();
        // The collector serves as applier, gatherer and sole project owner; a null collector
        // leaves the owner list empty rather than holding a null.
        Long collectorId = collectorBo.getCollectorId();
        head.setApplierId(collectorId);
        head.setGatherId(collectorId);
        List<Long> projectOwners = new ArrayList<>(1);
        if (collectorId != null) {
            projectOwners.add(collectorId);
        }
        head.setProjectower(projectOwners);
        // The collector's company becomes the company, the collecting company becomes both cost
        // company and validating org, and the collector's department becomes both cost department
        // and org.
        head.setCompanyId(collectorBo.getCollectorCompanyId());
        head.setCostCompanyId(collectorBo.getCollectCompanyId());
        head.setValidateOrgId(collectorBo.getCollectCompanyId());
        head.setCostDeptId(collectorBo.getCollectorDeptId());
        head.setOrgId(collectorBo.getCollectorDeptId());
        head.setBillPoolTypeId(poolTypeId);
        head.setBillTypeId(billTypeId);
        // An invoice type code with no match leaves invoiceTypeId unset.
        InvoiceTypeModel invoiceType = invoiceTypeMap.get(vo.getInvoiceType());
        if (invoiceType != null) {
            head.setInvoiceTypeId(invoiceType.getId());
        }
        head.setSerialNo(vo.getSerialNo());
        head.setInvoiceNo(vo.getInvoiceNo());
        head.setInvoiceCode(vo.getInvoiceCode());
        head.setInvoiceDate(vo.getInvoiceDate());
        head.setCurrencyId(baseCurrencyId);
        // Without its own currency the invoice falls back to the base currency.
        head.setInvoiceCurrencyId(vo.getCurrencyId() != null ? vo.getCurrencyId() : baseCurrencyId);
        BigDecimal total = nz(vo.getTotalAmount());
        // A negative total marks a red invoice, and a null total counts as 0, so it is not red;
        // with a total of -100.00, isRed is "1" and the status is "redInvoice" whatever
        // ticketChanges holds.
        boolean red = total.signum() < 0;
        head.setIsRed(red ? "1" : "0");
        // Without an original balance the whole total is open, and nothing is used yet.
        head.setOriBalanceAmount(vo.getOriBalanceAmount() != null ? vo.getOriBalanceAmount() : total);
        head.setOriUsedAmount(BigDecimal.ZERO);
        head.setBillCreateTime(new Date());
        head.setInvoiceStatus(red ? "redInvoice" : ticketStatus(vo.getTicketChanges()));
        return head;
    }

    /**
     * Only "2", "3" and "4" map to a change status; null, "1" and any other value give "normal".
     */
    private static String ticketStatus(String ticketChanges) {
        if ("2".equals(ticketChanges)) {
            return "rescheduled";
        } else if ("3".equals(ticketChanges)) {
            return "ticketSale";
        } else if ("4".equals(ticketChanges)) {
            return "ticketRefund";
        }
        return "normal";
    }

    private PoolSellerPurchaserModel generateSellerPurchaserModel(InvoiceVO vo) {
        PoolSellerPurchaserModel model = new PoolSellerPurchaserModel();
        model.setBuyerOrgName(vo.getBuyerName());
        model.setBuyerTaxNo(vo.getBuyerTaxNo());
        // A blank seller name falls back to the invoicing party name.
        model.setMakeOutCompName(StringUtils.defaultIfBlank(vo.getSalerName(), vo.getInvoicingPartyName()));
        return model;
    }

    private PoolTravelModel generateTravelModel(InvoiceVO vo) {
        PoolTravelModel model = new PoolTravelModel();
        model.setPassengerName(vo.getPassengerName());
        model.setCustomerIdNumber(vo.getCustomerIdentityNum());
        // The flight number wins over the train number, and the seat grade name over the grade
        // code, when the first is not blank.
        model.setFlightTrainNums(StringUtils.defaultIfBlank(vo.getFlightNum(), vo.getTrainNum()));
        model.setSeatGrade(StringUtils.defaultIfBlank(vo.getSeatGradeName(), vo.getSeatGrade()));
        return model;
    }

    private PoolAmountModel generateAmountModel(InvoiceVO vo) {
        PoolAmountModel model = new PoolAmountModel();
        BigDecimal total = nz(vo.getTotalAmount());
        // Tax comes from the total tax amount, else the tax amount, else 0; without an invoice
        // amount the net is total minus tax, so 113 with tax 13 gives 100.
        BigDecimal tax = vo.getTotalTaxAmount() != null ? vo.getTotalTaxAmount() : nz(vo.getTaxAmount());
        model.setTotalAmount(total);
        model.setInvoiceNoTaxAmount(vo.getInvoiceAmount() != null ? vo.getInvoiceAmount() : total.subtract(tax));
        model.setTaxAmount_invoice(tax);
        model.setGatherTotalAmount(total);
        model.setGatherTaxAmount(tax);
        if (vo.getTaxRate() != null) {
            // stripTrailingZeros with toPlainString gives text such as "0.13" for 0.130 and "100"
            // for 100.00, never exponent notation.
            model.setAllTaxRate(vo.getTaxRate().stripTrailingZeros().toPlainString());
        }
        model.setOtherTotalTaxAmount(nz(vo.getOtherTotalTaxAmount()));
        model.setAirConstFee(nz(vo.getAirportConstructionFee()));
        model.setInsurancePremium(nz(vo.getInsurancePremium()));
        model.setWithholdingTaxrate(nz(vo.getWithholdingTaxRate()));
        model.setWithholdingTaxAmount(nz(vo.getWithholdingTaxAmount()));
        model.setCurWithholdingTaxAmount(nz(vo.getCurWithholdingTaxAmount()));
        // A new record has no offset and no in-out amount yet.
        model.setOffsetAmount(BigDecimal.ZERO);
        model.setInOutAmount(BigDecimal.ZERO);
        return model;
    }

    private List<PoolExpenseModel> generateExpenseModels(InvoiceVO vo) {
        List<InvoiceItemVO> items = vo.getItems();
        // Null items give no entries, and null entries are skipped below, so the entry count can
        // be lower than the item count.
        if (items == null) {
            return new ArrayList<>(0);
        }
        List<PoolExpenseModel> models = new ArrayList<>(items.size());
        for (InvoiceItemVO item : items) {
            if (item == null) {
                continue;
            }
            PoolExpenseModel model = new PoolExpenseModel();
            BigDecimal exclude = nz(item.getDetailAmount());
            BigDecimal tax = nz(item.getTaxAmount());
            model.setExcludeAmount(exclude);
            model.setInvoiceItemTaxAmount(tax);
            // The entry amount is net plus tax, so a detail of 100 with tax 13 gives 113.
            model.setEntryAmount(exclude.add(tax));
            // A missing item tax rate becomes the text "0".
            model.setInvoiceItemTaxRate(nz(item.getTaxRate()).stripTrailingZeros().toPlainString());
            // Units match by exact name through unitMap; an unknown or null unit name leaves
            // unitId unset.
            DynamicObject unit = item.getUnit() == null ? null : unitMap.get(item.getUnit());
            if (unit != null) {
                model.setUnitId(unit.getLong("id"));
            }
            model.setUnitPrice(nz(item.getUnitPrice()));
            model.setNum(nz(item.getNum()));
            // Missing texts become empty strings rather than null.
            model.setSpecModel(StringUtils.defaultString(item.getSpecModel()));
            model.setGoodsCode(StringUtils.defaultString(item.getGoodsCode()));
            model.setGoodsName(StringUtils.defaultString(item.getGoodsName()));
            model.setInvoiceItemOffset(false);
            model.setInvoiceCloudOffset(false);
            models.add(model);
        }
        return models;
    }

    private PoolOtherModel generateOtherModel(InvoiceVO vo) {
        PoolOtherModel model = new PoolOtherModel();
        model.setValidateMessage(vo.getValidateMessage());
        model.setRemark_invoice(vo.getRemark());
        // Any non-blank ticketChanges other than "1" marks the invoice as changed, so "2" is true
        // while null, blank and "1" are false.
        model.setInvoiceIsChange(StringUtils.isNotBlank(vo.getTicketChanges()) && !"1".equals(vo.getTicketChanges()));
        return model;
    }

    private static BigDecimal nz(BigDecimal value) {
        return value == null ? BigDecimal.ZERO : value;
    }
}
