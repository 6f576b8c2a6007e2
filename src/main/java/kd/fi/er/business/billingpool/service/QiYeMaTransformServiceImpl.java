/*
 * Builds billing-pool models directly from invoice JSON objects, without the shared parent
 * conversion. The constructor fixes the user info, alipay number, related-bill values and invoice
 * date for the whole batch. For each non-null object, transform fills a head, seller/purchaser,
 * empty travel, amount, expense-line and other model, each through its own private builder. The
 * head and expense builders query base data: pool type 01, the generic bill type, the invoice type
 * mapped from invoice_kind, and a tax rate per line. Every amount passes through parseBigDecimal,
 * so blank or malformed strings become zero and values are rounded to two decimals.
 */
package kd.fi.er.business.billingpool.service;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.er.business.invoicecloud.util.InvoiceTypeUtils;
import kd.fi.er.business.invoicecloud.v2.InvoiceFrom;
import kd.fi.er.common.model.alipay.AlipayInvoiceEnum;
import kd.fi.er.common.model.invoice.pool.PoolAmountModel;
import kd.fi.er.common.model.invoice.pool.PoolExpenseModel;
import kd.fi.er.common.model.invoice.pool.PoolGenerateModel;
import kd.fi.er.common.model.invoice.pool.PoolHeadModel;
import kd.fi.er.common.model.invoice.pool.PoolOtherModel;
import kd.fi.er.common.model.invoice.pool.PoolSellerPurchaserModel;
import kd.fi.er.common.model.invoice.pool.PoolTravelModel;

import org.apache.commons.lang3.StringUtils;

/**
 * 企业码发票转账单池转换服务实现
 * <p>
 * 负责将支付宝企业码返回的JSON格式发票数据
 * 转换为发票池生成模型（PoolGenerateModel）。
 * 实现BillingPoolTransformService接口，作为发票数据转换的标准实现之一。
 * </p>
 *
 * @description 企业码发票转换服务，将JSON数据转换为PoolGenerateModel
 */
public class QiYeMaTransformServiceImpl implements BillingPoolTransformService<JSONObject> {

    private static final Log log = LogFactory.getLog(QiYeMaTransformServiceImpl.class);

    /** 用户信息（申请人、公司、成本中心、币种等） */
    private final Map<String, Object> userInfo;

    /** 支付宝业务号 */
    private final String alipayNo;

    /** 关联流程号 */
    private final String relatedApplyNo;

    /** 关联流程类型 */
    private final String relatedApplyType;

    /**
     * When a key is missing from the related-bill map, expense item and project type default to 0,
     * which the head builder treats as unset. The original currency defaults to 1.
     */
    private final Long expenseItemId;
    private final Long projectTypeId;
    private final Long oriCurrencyId;
    private final Date invoiceDate;

    /**
     * relBillFieldVal must be non-null. getOrDefault only covers missing keys, so a key present
     * with a null value stores null. The id keys must hold Long values and the apply keys String
     * values for the casts to succeed.
     */
    public QiYeMaTransformServiceImpl(Map<String, Object> userInfo,
                                      String alipayNo,
                                      Map<String, Object> relBillFieldVal, Date invoiceDate) {
        this.userInfo = userInfo;
        this.alipayNo = alipayNo;
        this.relatedApplyNo = (String) relBillFieldVal.getOrDefault("relatedApplyNo", "");
        this.relatedApplyType = (String) relBillFieldVal.getOrDefault("relatedApplyType", "");
        this.expenseItemId = (Long) relBillFieldVal.getOrDefault("expenseItemId", 0L);
        this.projectTypeId = (Long) relBillFieldVal.getOrDefault("projectTypeId", 0L);
        this.oriCurrencyId = (Long) relBillFieldVal.getOrDefault("oriCurrencyId", 1L);
        this.invoiceDate = invoiceDate;
    }

    /**
     * Null elements are skipped, so the result can be shorter than the input. Each remaining
     * object yields exactly one model, in input order.
     */
    @Override
    public List<PoolGenerateModel> transform(List<JSONObject> source) {
        if (source == null || source.isEmpty()) {
            return Collections.emptyList();
        }

        List<PoolGenerateModel> generateModels = new ArrayList<>(source.size());
        for (JSONObject aliInvoice : source) {
            if (aliInvoice == null) {
                continue;
            }

            PoolGenerateModel poolModel = new PoolGenerateModel();
            poolModel.setPoolHeadModel(generateHeadModel(aliInvoice));
            poolModel.setPoolSellerPurchaserModel(generateSellerPurchaserModel(aliInvoice));
            // This JSON carries no travel data, so an empty travel model is set.
            poolModel.setPoolTravelModel(new PoolTravelModel());
            poolModel.setPoolAmountModel(generateAmountModel(aliInvoice));
            poolModel.setPoolExpenseModels(generateExpenseModels(aliInvoice));
            poolModel.setPoolOtherModel(generateOtherModel(aliInvoice));

            generateModels.add(poolModel);
        }

        return generateModels;
    }

    /**
     * 构建发票头信息模型
     *
     * @param aliInvoice 阿里发票JSON数据
     * @return PoolHeadModel 发票头模型
     */
    private PoolHeadModel generateHeadModel(JSONObject aliInvoice) {
        // 从userInfo获取用户关联信息
        Long userId = (Long) userInfo.get("applier");
        // applier, company, currency and costcompany must be Long values in userInfo. org and
        // costdept are DynamicObjects whose primary key is taken, with 0 when absent.
        Long companyId = (Long) userInfo.get("company");
        Long orgId = userInfo.get("org") != null ? ((Long) ((DynamicObject) userInfo.get("org")).getPkValue()).longValue() : 0L;
        Long currencyId = (Long) userInfo.get("currency");
        Long costCompanyId = (Long) userInfo.get("costcompany");
        Long costDeptId = userInfo.get("costdept") != null ? ((Long) ((DynamicObject) userInfo.get("costdept")).getPkValue()).longValue() : 0L;

        PoolHeadModel headModel = new PoolHeadModel();
        headModel.setApplierId(userId);
        // The applier also serves as gatherer and as the single project owner.
        headModel.setGatherId(userId);
        headModel.setCompanyId(companyId);
        headModel.setCostDeptId(costDeptId);
        headModel.setCostCompanyId(costCompanyId);
        // The cost company doubles as the validation org.
        headModel.setValidateOrgId(costCompanyId);
        headModel.setOrgId(orgId);
        headModel.setProjectower(Collections.singletonList(userId));

        // 报销类型：企业码统一为 invoicebill
        headModel.setReimburseType("invoicebill");

        // 账单池类型
        QFilter poolTypeFilter = new QFilter("number", "=", "01");
        // The pool type is the enabled type numbered 01, loaded through the cache. If none is
        // found the id becomes 0 rather than null.
        poolTypeFilter.and("enable", "=", "1");
        DynamicObject billPoolType = BusinessDataServiceHelper.loadSingleFromCache("er_bd_billingpool_type",
                new QFilter[]{ poolTypeFilter });
        headModel.setBillPoolTypeId(billPoolType != null ? ((Long) billPoolType.getPkValue()).longValue() : 0L);

        // 单据类型
        QFilter billTypeFilter = new QFilter("number", "=", "er_billingpool_BT_GENERIC");
        billTypeFilter.and("enable", "=", "1");
        DynamicObject billType = BusinessDataServiceHelper.loadSingleFromCache("bos_billtype",
                new QFilter[]{ billTypeFilter });
        // The generic bill type uses the same fallback to 0 when it is not found.
        headModel.setBillTypeId(billType != null ? ((Long) billType.getPkValue()).longValue() : 0L);

        // 发票类型：从阿里返回的invoice_kind映射到系统发票类型number
        String invoiceKind = aliInvoice.getString("invoice_kind");
        // invoice_kind is translated to a system invoice-type number through AlipayInvoiceEnum. A
        // blank result, or a number whose type cannot be loaded, leaves the invoice type unset.
        String invoiceNum = AlipayInvoiceEnum.getValueByKey(invoiceKind);
        if (StringUtils.isNotBlank(invoiceNum)){
            DynamicObject invoiceType = InvoiceTypeUtils.loadInvoiceTypes("id,number,name,uniquecondition",
                    new QFilter[]{ new QFilter("number", "=", invoiceNum) });
            if(invoiceType != null){
                headModel.setInvoiceTypeId(invoiceType.getLong("id"));
            }
        }

        // 发票号码和代码
        headModel.setInvoiceNo(aliInvoice.getString("invoice_no"));
        headModel.setInvoiceCode(aliInvoice.getString("invoice_code"));

        // 发票日期
        headModel.setInvoiceDate(invoiceDate != null ? invoiceDate : new Date());

        // 发票币种：优先关联单据字段中的币种ID，为空时使用userInfo中的币种
        headModel.setInvoiceCurrencyId(oriCurrencyId != null && oriCurrencyId > 0 ? oriCurrencyId : currencyId);

        // 本位币
        headModel.setCurrencyId(currencyId);

        // 是否红票
        JSONObject extendInfo = aliInvoice.getJSONObject("invoice_extend_info");
        String invoiceType = extendInfo != null ? extendInfo.getString("invoice_type") : "";
        if ("red".equals(invoiceType)) {
            headModel.setIsRed("1");
            headModel.setInvoiceStatus("redInvoice");
        } else {
            headModel.setIsRed("0");
            headModel.setInvoiceStatus("normal");
        }

        // 默认值
        headModel.setOffset_invoice(false);
        headModel.setOffsetExpense(false);
        headModel.setMutilReimburse(false);

        // 原始余额金额 = 价税合计
        BigDecimal totalAmount = parseBigDecimal(aliInvoice.getString("sum_amount"));
        // The original balance starts at the full total. For example, sum_amount 106 gives a
        // balance of 106.00, parsed the same way as in the amount model.
        headModel.setOriBalanceAmount(totalAmount);

        // 发票来源：阿里
        headModel.setInvoiceFrom(InvoiceFrom.AliPay.getValue());

        // Creation time is the moment of conversion.
        headModel.setBillCreateTime(new Date());
        headModel.setExpenseSync(false);

        // 企业码字段
        headModel.setAlipayNo(alipayNo);
        headModel.setRelatedApplyNo(relatedApplyNo);
        headModel.setRelatedApplyType(relatedApplyType);

        // Project type and bizItemId are set only for positive ids, so the constructor's 0
        // defaults leave them unset.
        if(projectTypeId != null && projectTypeId > 0){
            headModel.setProjectTypeId(projectTypeId);
        }

        if(expenseItemId != null && expenseItemId > 0){
            headModel.setBizItemId(expenseItemId);
        }

        return headModel;
    }

    /**
     * 构建销售方/购买方信息模型
     *
     * @param aliInvoice 阿里发票JSON数据
     * @return PoolSellerPurchaserModel
     */
    private PoolSellerPurchaserModel generateSellerPurchaserModel(JSONObject aliInvoice) {
        PoolSellerPurchaserModel model = new PoolSellerPurchaserModel();

        // 购买方信息（付款方）
        JSONObject payerInfo = aliInvoice.getJSONObject("invoice_payer_info");
        // The payer becomes the buyer and the payee the seller. A missing info object leaves those
        // fields null.
        if (payerInfo != null) {
            model.setBuyerOrgName(payerInfo.getString("payer_name"));
            model.setBuyerTaxNo(payerInfo.getString("payer_register_no"));
        }

        // 销售方信息（开票方）
        JSONObject payeeInfo = aliInvoice.getJSONObject("invoice_payee_info");
        if (payeeInfo != null) {
            model.setMakeOutCompName(payeeInfo.getString("payee_name"));
            model.setSalerTaxNo_h(payeeInfo.getString("payee_register_no"));
        }

        return model;
    }

    /**
     * 构建发票金额模型
     *
     * @param aliInvoice 阿里发票JSON数据
     * @return PoolAmountModel
     */
    private PoolAmountModel generateAmountModel(JSONObject aliInvoice) {
        PoolAmountModel model = new PoolAmountModel();

        // Total, tax and pre-tax amounts are each rounded to two decimals. Blank or malformed
        // values become zero.
        BigDecimal totalAmount = parseBigDecimal(aliInvoice.getString("sum_amount"));
        BigDecimal taxAmount = parseBigDecimal(aliInvoice.getString("tax_amount"));
        BigDecimal noTaxAmount = parseBigDecimal(aliInvoice.getString("without_tax_amount"));

        // 如果不含税金额为0，用价税合计 - 税额计算
        if (noTaxAmount.compareTo(BigDecimal.ZERO) == 0 && totalAmount.compareTo(BigDecimal.ZERO) > 0) {
            // The pre-tax amount is derived only when the JSON gave zero or nothing and the total
            // is positive. For example, total 106.00 and tax 6.00 give 100.00, while a zero total
            // keeps zero.
            noTaxAmount = totalAmount.subtract(taxAmount);
        }

        model.setTotalAmount(totalAmount);
        model.setTaxAmount_invoice(taxAmount);
        model.setInvoiceNoTaxAmount(noTaxAmount);

        // 汇总金额
        model.setGatherTotalAmount(totalAmount);
        // The gathered totals mirror the invoice's own total and tax.
        model.setGatherTaxAmount(taxAmount);

        // 默认值
        model.setInsurancePremium(BigDecimal.ZERO);
        // The remaining amounts have no counterpart in the JSON and are set to zero.
        model.setAirConstFee(BigDecimal.ZERO);
        model.setOtherTotalTaxAmount(BigDecimal.ZERO);
        model.setWithholdingTaxrate(BigDecimal.ZERO);
        model.setWithholdingTaxAmount(BigDecimal.ZERO);
        model.setCurWithholdingTaxAmount(BigDecimal.ZERO);
        model.setOffsetAmount(BigDecimal.ZERO);
        model.setInOutAmount(BigDecimal.ZERO);

        return model;
    }

    /**
     * 构建发票费用明细列表
     *
     * @param aliInvoice 阿里发票JSON数据
     * @return List<PoolExpenseModel>
     */
    private List<PoolExpenseModel> generateExpenseModels(JSONObject aliInvoice) {
        JSONArray invoiceItems = aliInvoice.getJSONArray("invoice_items");
        // A missing or empty invoice_items array gives an empty list, never null.
        if (invoiceItems == null || invoiceItems.isEmpty()) {
            return Collections.emptyList();
        }

        // 查询税率基础数据所用的成本公司
        Long costCompanyId = (Long) userInfo.get("costcompany");

        // costcompany from userInfo scopes the tax-rate lookup below. When it is null, no lookup
        // runs for any line.
        List<PoolExpenseModel> models = new ArrayList<>(invoiceItems.size());
        for (int i = 0; i < invoiceItems.size(); i++) {
            // Each element becomes one expense model, in array order. Every numeric field except
            // the tax rate goes through parseBigDecimal.
            JSONObject item = invoiceItems.getJSONObject(i);

            PoolExpenseModel expenseModel = new PoolExpenseModel();

            // 商品名称和编码
            expenseModel.setGoodsName(item.getString("item_name"));
            expenseModel.setGoodsCode(item.getString("item_no"));

            // 规格型号
            expenseModel.setSpecModel(item.getString("specification"));

            // 数量和单价
            BigDecimal num = parseBigDecimal(item.getString("quantity"));
            expenseModel.setNum(num);
            expenseModel.setUnitPrice(parseBigDecimal(item.getString("price")));

            // 金额
            BigDecimal entryAmount = parseBigDecimal(item.getString("amount"));
            expenseModel.setEntryAmount(entryAmount);

            // 税率
            BigDecimal taxRate = parseTaxRate(item.getString("tax_rate"));
            // toPlainString keeps the stored text in plain decimal form, never exponent notation,
            // with at least two decimals and no rounding.
            expenseModel.setInvoiceItemTaxRate(taxRate.toPlainString());

            // 税额
            BigDecimal taxAmount = parseBigDecimal(item.getString("tax"));
            expenseModel.setInvoiceItemTaxAmount(taxAmount);

            // 金额不含税
            BigDecimal excludeAmount = parseBigDecimal(item.getString("sum_price"));
            expenseModel.setExcludeAmount(excludeAmount);

            // 税率基础数据（bd_taxrate 存储百分数值，需 ×100）
            if (taxRate.compareTo(BigDecimal.ZERO) > 0 && costCompanyId != null) {
                // The lookup runs only for a positive rate and a known cost company. It is
                // filtered by getBaseDataFilter for that company, and the rate is multiplied by
                // 100 to match bd_taxrate, so 0.06 is searched as 6.00.
                QFilter taxRateFilter = BaseDataServiceHelper.getBaseDataFilter("bd_taxrate", costCompanyId);
                taxRateFilter.and("taxrate", "=", taxRate.multiply(BigDecimal.valueOf(100)));
                taxRateFilter.and("taxcategoryid", "=", 1L);
                DynamicObject taxRateBaseData = BusinessDataServiceHelper.loadSingleFromCache(
                        "bd_taxrate", "id,taxrate", new QFilter[]{ taxRateFilter });
                // When no matching rate exists, the base tax-rate id stays unset but the line is
                // still kept.
                if (taxRateBaseData != null) {
                    expenseModel.setInvoiceItemBaseTaxRateId(taxRateBaseData.getLong("id"));
                }
            }

            models.add(expenseModel);
        }

        return models;
    }

    /**
     * 构建其他模型
     *
     * @param aliInvoice 阿里发票JSON数据
     * @return PoolOtherModel
     */
    private PoolOtherModel generateOtherModel(JSONObject aliInvoice) {
        PoolOtherModel model = new PoolOtherModel();
        // The other model carries only the change flag, which is always true here.
        model.setInvoiceIsChange(true);
        return model;
    }

    /**
     * 解析BigDecimal并保留两位小数，空字符串/null或格式错误返回0
     *
     * @param value 字符串值
     * @return BigDecimal
     */
    private BigDecimal parseBigDecimal(String value) {
        // Blank input returns zero before parsing is tried. Non-numeric text is caught and also
        // returns zero, so a bad amount never throws to the builders.
        if (StringUtils.isBlank(value)) {
            return BigDecimal.ZERO;
        }
        try {
            // Rounds HALF_UP to two places, so 12.345 becomes 12.35 and 12.344 becomes 12.34.
            return new BigDecimal(value).setScale(2, RoundingMode.HALF_UP);
        } catch (NumberFormatException e) {
            return BigDecimal.ZERO;
        }
    }

    /**
     * 解析税率，保留全部有效小数（至少两位），空字符串/null或格式错误返回0
     */
    private BigDecimal parseTaxRate(String value) {
        if (StringUtils.isBlank(value)) {
            return BigDecimal.ZERO;
        }
        try {
            BigDecimal rate = new BigDecimal(value).stripTrailingZeros();
            return rate.scale() < 2 ? rate.setScale(2, RoundingMode.HALF_UP) : rate;
        } catch (NumberFormatException e) {
            return BigDecimal.ZERO;
        }
    }
}
