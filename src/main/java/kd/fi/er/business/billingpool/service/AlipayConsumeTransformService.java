/*
 * Turns one Alipay consumption record into a PoolGenerateModel for the billing pool. The
 * constructor keeps the user info, change model, consumption record, extension JSON and
 * related-bill values. transform() then calls one builder per section (head, seller/purchaser,
 * amount, other), puts an empty travel model and an empty expense list in the rest, and assembles
 * the result. The head builder reads ids from userInfo and relBillFieldVal and looks up the pool
 * type and bill type from cache. The head and amount sections both take their amount from the
 * discounted consumption fee through parseBigDecimal, so the two always agree.
 */
package kd.fi.er.business.billingpool.service;

import com.alibaba.fastjson.JSONObject;
import com.alipay.api.domain.EcConsumeInfo;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Collections;
import java.util.Date;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.er.business.invoicecloud.v2.InvoiceFrom;
import kd.fi.er.common.model.alipay.ConsumeChangeModel;
import kd.fi.er.common.model.invoice.pool.PoolAmountModel;
import kd.fi.er.common.model.invoice.pool.PoolGenerateModel;
import kd.fi.er.common.model.invoice.pool.PoolHeadModel;
import kd.fi.er.common.model.invoice.pool.PoolOtherModel;
import kd.fi.er.common.model.invoice.pool.PoolSellerPurchaserModel;
import kd.fi.er.common.model.invoice.pool.PoolTravelModel;
import kd.fi.er.formplugin.daily.web.util.DateUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * 支付宝消费转票池服务
 * 将支付宝消费信息转换为PoolGenerateModel，用于后续的票池生成
 *
 */
public class AlipayConsumeTransformService {

    private static final Log log = LogFactory.getLog(AlipayConsumeTransformService.class);

    private final Map<String, Object> userInfo;
    private final ConsumeChangeModel changeModel;
    private final EcConsumeInfo consumeInfo;
    private final JSONObject consumeInfoExt;
    private final Map<String, Object> relBillFieldVal;

    /**
     * 构造函数
     *
     * @param userInfo 用户信息
     * @param changeModel 消费变更模型
     * @param consumeInfo 消费信息
     * @param consumeInfoExt 消费扩展信息
     * @param relBillFieldVal 关联单据字段值
     */
    public AlipayConsumeTransformService(
            Map<String, Object> userInfo,
            ConsumeChangeModel changeModel,
            EcConsumeInfo consumeInfo,
            JSONObject consumeInfoExt,
            Map<String, Object> relBillFieldVal) {
        this.userInfo = userInfo;
        this.changeModel = changeModel;
        this.consumeInfo = consumeInfo;
        // A null extension is replaced by an empty object, so buildSellerPurchaserModel can call
        // getString without a null check and simply finds no payer name.
        this.consumeInfoExt = consumeInfoExt != null ? consumeInfoExt : new JSONObject();
        this.relBillFieldVal = relBillFieldVal;
    }

    /**
     * 将支付宝消费信息转换为PoolGenerateModel
     *
     * @return PoolGenerateModel
     */
    public PoolGenerateModel transform() {
        // Every call builds new section objects and stamps a new creation time, so calling
        // transform twice gives two independent models.
        PoolGenerateModel poolModel = new PoolGenerateModel();

        // 1. 构建抬头信息
        PoolHeadModel headModel = buildHeadModel();
        poolModel.setPoolHeadModel(headModel);

        // 2. 构建销售方/购买方信息
        poolModel.setPoolSellerPurchaserModel(buildSellerPurchaserModel());

        // 3. 构建行程信息（消费不需要行程信息，设为空）
        poolModel.setPoolTravelModel(new PoolTravelModel());

        // 4. 构建金额信息
        poolModel.setPoolAmountModel(buildAmountModel());

        // 5. 消费账单没有明细信息
        poolModel.setPoolExpenseModels(java.util.Collections.emptyList());

        // 6. 构建其他信息
        poolModel.setPoolOtherModel(buildOtherModel());

        return poolModel;
    }

    /**
     * 构建抬头信息
     */
    private PoolHeadModel buildHeadModel() {
        // userInfo values must already be Long (or DynamicObject for org and costdept), otherwise
        // the casts throw ClassCastException; a missing applier, company, currency or costcompany
        // stays null.
        Long userId = (Long) userInfo.get("applier");
        Long companyId = (Long) userInfo.get("company");
        // org and costdept hold DynamicObjects whose primary key must be a Long; when either is
        // absent the id becomes 0 instead of null.
        Long orgId = userInfo.get("org") != null
                ? ((Long) ((DynamicObject) userInfo.get("org")).getPkValue()).longValue() : 0L;
        Long currencyId = (Long) userInfo.get("currency");
        Long costCompanyId = (Long) userInfo.get("costcompany");
        Long costDeptId = userInfo.get("costdept") != null
                ? ((Long) ((DynamicObject) userInfo.get("costdept")).getPkValue()).longValue() : 0L;

        // getOrDefault applies the default only when a key is absent; a key mapped to null yields
        // null, which is why the later checks test for null as well as for a positive value.
        String relatedApplyNo = (String) relBillFieldVal.getOrDefault("relatedApplyNo", "");
        String relatedApplyType = (String) relBillFieldVal.getOrDefault("relatedApplyType", "");
        Long expenseItemId = (Long) relBillFieldVal.getOrDefault("expenseItemId", 0L);
        Long projectTypeId = (Long) relBillFieldVal.getOrDefault("projectTypeId", 0L);
        Long oriCurrencyId = (Long) relBillFieldVal.getOrDefault("oriCurrencyId", 1L);

        PoolHeadModel headModel = new PoolHeadModel();
        headModel.setApplierId(userId);
        headModel.setGatherId(userId);
        headModel.setCompanyId(companyId);
        headModel.setCostDeptId(costDeptId);
        headModel.setCostCompanyId(costCompanyId);
        headModel.setValidateOrgId(costCompanyId);
        headModel.setOrgId(orgId);
        // The project owner list holds only the applier; singletonList makes it immutable.
        headModel.setProjectower(Collections.singletonList(userId)); // 设置项目拥有者维度列表
        headModel.setReimburseType("consumebill");

        // 设置票池类型和单据类型
        QFilter qFilter = new QFilter("number", "=", "02");
        qFilter.and("enable", "=", "1");
        // When no enabled record with this number exists, the lookup gives null and the pool type
        // id falls back to 0; the bill type lookup below follows the same rule.
        DynamicObject billType = BusinessDataServiceHelper.loadSingleFromCache(
                "er_bd_billingpool_type", new QFilter[]{qFilter});
        headModel.setBillPoolTypeId(billType != null ? ((Long) billType.getPkValue()).longValue() : 0L);

        QFilter qFilterBill = new QFilter("number", "=", "er_billingpool_BT_GENERIC");
        qFilterBill.and("enable", "=", "1");
        DynamicObject billTypeObj = BusinessDataServiceHelper.loadSingleFromCache(
                "bos_billtype", new QFilter[]{qFilterBill});
        headModel.setBillTypeId(billTypeObj != null ? ((Long) billTypeObj.getPkValue()).longValue() : 0L);

        // 发票信息
        headModel.setInvoiceNo(changeModel.getPayno());

        // A blank receive-pay time falls back to the current time; otherwise the text must match
        // the yyyy-MM-dd HH:mm:ss pattern to be parsed.
        String strDate = consumeInfo.getGmtReceivePay();
        headModel.setInvoiceDate(StringUtils.isBlank(strDate) ? new Date() :
                DateUtils.dateFomat(strDate, "yyyy-MM-dd HH:mm:ss"));

        // Because the default for a missing oriCurrencyId is 1, the user's currency is used here
        // only when the map holds null or a non-positive value, e.g. 0 gives currencyId while a
        // missing key gives 1.
        headModel.setInvoiceCurrencyId(oriCurrencyId != null && oriCurrencyId > 0 ? oriCurrencyId : currencyId);
        headModel.setCurrencyId(currencyId);
        headModel.setIsRed("0");
        headModel.setInvoiceStatus("normal");
        headModel.setOffset_invoice(false);
        headModel.setOffsetExpense(false);
        headModel.setMutilReimburse(false);

        // 设置发票金额
        BigDecimal totalAmount = parseBigDecimal(consumeInfo.getConsumeFeeWithDiscount());
        headModel.setOriBalanceAmount(totalAmount);

        // 发票来源
        headModel.setInvoiceFrom(InvoiceFrom.AliPay.getValue());

        // 设置其他字段
        headModel.setBillCreateTime(new Date());
        headModel.setExpenseSync(false);
        headModel.setAlipayNo(changeModel.getPayno());
        headModel.setRelatedApplyNo(relatedApplyNo);
        headModel.setRelatedApplyType(relatedApplyType);

        // Project type and business item are set only for positive ids, so the 0 defaults leave
        // the model's own values untouched.
        if (projectTypeId != null && projectTypeId > 0) {
            headModel.setProjectTypeId(projectTypeId);
        }
        if (expenseItemId != null && expenseItemId > 0) {
            headModel.setBizItemId(expenseItemId);
        }

        return headModel;
    }

    /**
     * 构建销售方/购买方信息
     */
    private PoolSellerPurchaserModel buildSellerPurchaserModel() {
        PoolSellerPurchaserModel model = new PoolSellerPurchaserModel();

        // 购买方 - 使用付款方名称
        String buyerName = consumeInfoExt.getString("payer_name");
        // Blank names are skipped, so the model keeps whatever default it has instead of getting
        // an empty string.
        if (StringUtils.isNotBlank(buyerName)) {
            model.setBuyerOrgName(buyerName);
        }

        // 销售方 - 使用商家名称
        String sellerName = consumeInfo.getMerchantName();
        if (StringUtils.isNotBlank(sellerName)) {
            model.setMakeOutCompName(sellerName);
        }

        return model;
    }

    /**
     * 构建金额信息
     */
    private PoolAmountModel buildAmountModel() {
        PoolAmountModel model = new PoolAmountModel();

        // Total, gather total and no-tax amount are all the same value, because a consumption bill
        // carries no tax and every tax-related field below is zero.
        BigDecimal totalAmount = parseBigDecimal(consumeInfo.getConsumeFeeWithDiscount());

        model.setTotalAmount(totalAmount);
        model.setGatherTotalAmount(totalAmount);
        model.setInvoiceNoTaxAmount(totalAmount);

        // 消费账单没有税额信息，设为0
        model.setTaxAmount_invoice(BigDecimal.ZERO);
        model.setGatherTaxAmount(BigDecimal.ZERO);
        model.setInsurancePremium(BigDecimal.ZERO);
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
     * 构建其他信息
     */
    private PoolOtherModel buildOtherModel() {
        PoolOtherModel model = new PoolOtherModel();
        // Consumption pool models are always marked as changed invoices.
        model.setInvoiceIsChange(true);
        return model;
    }

    /**
     * 解析BigDecimal
     */
    private BigDecimal parseBigDecimal(String value) {
        // Blank or non-numeric text becomes zero instead of throwing; valid text is rounded
        // half-up to two decimals, e.g. "7" gives 7.00 and "abc" gives 0.
        if (StringUtils.isBlank(value)) {
            return BigDecimal.ZERO;
        }
        try {
            return new BigDecimal(value).setScale(2, RoundingMode.HALF_UP);
        } catch (NumberFormatException e) {
            return BigDecimal.ZERO;
        }
    }
}
