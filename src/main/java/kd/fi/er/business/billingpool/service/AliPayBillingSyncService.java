/*
 * Turns one Alipay enterprise payment into records of the er_billingpool entity: a notification or
 * a direct call supplies a pay number and an employee id. The employee is mapped to an internal
 * user, the consume detail is fetched from the Alipay API, and the result becomes one consume bill
 * plus any number of invoice bills. handleConsumeInfo creates or updates the consume bill, with a
 * refund branch that invalidates the original payment's bills. handleVoucherInfos invalidates
 * invoice bills whose invoice number disappeared and creates bills for new ones, with or without
 * invoice-cloud recognition. Every status change runs through doOperations, and the singleton
 * shares one user-info cache until clear is called.
 */
package kd.fi.er.business.billingpool.service;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alipay.api.AlipayApiException;
import com.alipay.api.AlipayClient;
import com.alipay.api.domain.AlipayCommerceEcConsumeDetailQueryModel;
import com.alipay.api.domain.EcConsumeInfo;
import com.alipay.api.domain.EcVoucherInfo;
import com.alipay.api.request.AlipayCommerceEcConsumeDetailQueryRequest;
import com.alipay.api.response.AlipayCommerceEcConsumeDetailQueryResponse;
import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.er.business.ai.service.dto.InvoiceToPoolResultDTO;
import kd.fi.er.business.invoicecloud.cache.model.InvoiceCloudCfgBO;
import kd.fi.er.business.invoicecloud.kingdee.KingdeeInvoiceCloudConfig;
import kd.fi.er.business.invoicecloud.provider.service.InvoiceSwitchService;
import kd.fi.er.business.invoicecloud.util.BillingPoolUtils;
import kd.fi.er.business.servicehelper.CoreBaseBillServiceHelper;
import kd.fi.er.business.servicehelper.operation.ErOperationServiceHelper;
import kd.fi.er.business.trip.supplier.Supplier;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.SystemParamterUtil;
import kd.fi.er.business.utils.TripInvoiceUtils;
import kd.fi.er.business.utils.alipay.AlipayClientGetter;
import kd.fi.er.business.utils.alipay.AlipayConfigUtils;
import kd.fi.er.business.utils.alipay.ConsumeDetailQueryOption;
import kd.fi.er.common.invoice.model.InvoiceCollectorBo;
import kd.fi.er.common.model.alipay.AlipayConfigBean;
import kd.fi.er.common.model.alipay.AlipayNotifyMessage;
import kd.fi.er.common.model.alipay.ConsumeChangeModel;
import kd.fi.er.common.model.alipay.VoucherChangeModel;
import kd.fi.er.common.model.invoice.InvoiceVO;
import kd.fi.er.common.model.invoice.pool.PoolGenerateModel;
import kd.fi.er.common.model.invoice.pool.PoolResultModel;
import kd.fi.er.formplugin.daily.web.util.DateUtils;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * @description: 支付宝计费池同步服务
 */
public class AliPayBillingSyncService {

    private static final Log log = LogFactory.getLog(AliPayBillingSyncService.class);

    /**
     * Column list for the supplier and organisation lookups in setSellerBaseData and
     * setBuyerBaseData.
     */
    private static final String selectFields = "id,number,name";

    /**
     * Maps an external employee id to its user info. fetchUserOrgInfo stores only complete maps,
     * so a failed lookup is retried on every call. Entries never expire until clear runs. The map
     * is concurrent because the one shared instance may be used by several threads at once.
     */
    private Map<String, Map<String, Object>> userInfoCache = new ConcurrentHashMap<>();

    /**
     * Created eagerly when the class loads. The only mutable state it carries is userInfoCache.
     */
    private static final AliPayBillingSyncService INSTANCE = new AliPayBillingSyncService();

    public static AliPayBillingSyncService getInstance() {
        return INSTANCE;
    }

    /**
     * A null message or a blank notify reason counts as success, so such notifications are
     * acknowledged without doing any work. COLLECT and CONSUME_INFO_UPDATE forward consume type,
     * related pay number and expense type. The ticket reasons forward nulls, so a draft consume
     * bill touched by a ticket notification is rewritten with an empty consume type and a null
     * expense type in updateExistingConsumeBill.
     */
    public PoolResultModel handleAlipayNotify(AlipayNotifyMessage message) {
        if (message == null || StringUtils.isBlank(message.getNotifyReason())) {
            return PoolResultModel.success();
        }
        String reason = message.getNotifyReason();
        switch (reason) {
            case "COLLECT":
            case "CONSUME_INFO_UPDATE":
                return syncByPayNo(message.getPayNo(), message.getEmployeeId(),
                        message.getConsumeType(), message.getRelatedPayNo(), message.getExpenseType());
            case "TICKET_BIND":
            case "INVOICE_INVALID":
            case "TICKET_UNBIND":
                return syncByPayNo(message.getPayNo(), message.getEmployeeId(), null, null, null);
            default:
                // Unknown reasons are only logged and still reported as success.
                log.info("unknown notifyReason: {}", reason);
                return PoolResultModel.success();
        }
    }

    /**
     * Needs a non-blank pay number and employee id. It resolves the user, queries Alipay once,
     * then handles the consume bill and the vouchers from that single response. Voucher handling
     * runs even when consume handling failed. A consume failure takes precedence in the result,
     * and any exception becomes a failure carrying the exception message.
     */
    public PoolResultModel syncByPayNo(String payNo, String employeeId, String consumeType,
                                       String relatedPayNo, String expenseType) {
        if (StringUtils.isBlank(payNo) || StringUtils.isBlank(employeeId)) {
            return PoolResultModel.fail("payNo or employeeId is blank");
        }
        try {
            // Null here means there is no mapping for the employee, or the user lacks a company,
            // org, cost company or currency.
            Map<String, Object> userInfo = fetchUserOrgInfo(employeeId);
            if (userInfo == null) {
                return PoolResultModel.fail("userInfo is empty, employeeId=" + employeeId);
            }
            AlipayCommerceEcConsumeDetailQueryResponse alipayResponse = queryConsumerDetail(payNo);
            // The response is rejected only when it is null, or when isSuccess is false and the
            // code is also not "10000". Passing either check is enough to continue.
            if (alipayResponse == null || (!alipayResponse.isSuccess() &&
                    !"10000".equals(alipayResponse.getCode()))) {
                return PoolResultModel.fail("queryConsumerDetail failed, payNo=" + payNo);
            }
            EcConsumeInfo consumeInfo = alipayResponse.getConsumeInfo();
            List<EcVoucherInfo> voucherInfos = alipayResponse.getRelatedVoucherList();

            PoolResultModel consumeResult = PoolResultModel.success();
            // Without consume info no consume bill is touched, but the vouchers are still
            // processed below.
            if (consumeInfo != null) {
                ConsumeChangeModel consumeModel = new ConsumeChangeModel();
                consumeModel.setPayno(payNo);
                consumeModel.setEmployeeId(employeeId);
                // The consume model always carries COLLECT as its reason, whatever reason arrived.
                consumeModel.setNotifyReason("COLLECT");
                consumeModel.setConsumeType(consumeType);
                consumeModel.setRelatedPayNo(relatedPayNo);
                consumeModel.setExpenseType(expenseType);
                // Reads the raw JSON body again to reach fields not exposed by EcConsumeInfo.
                // payer_name is one of them, and the update path uses it as the buyer name.
                JSONObject consumeInfoExt = getNestedValue(alipayResponse.getBody(),
                        Arrays.asList("alipay_commerce_ec_consume_detail_query_response", "consume_info"), JSONObject.class);
                // The reimbursement details derived here go to the consume bill only.
                // handleVoucherInfos derives its own copy from the same consume info.
                Map<String, Object> relBillFieldVal = setRelBillFieldVal(consumeInfo);
                consumeResult = handleConsumeInfo(consumeModel, consumeInfo, consumeInfoExt, userInfo, relBillFieldVal);
                if (!consumeResult.getSuccess()) {
                    log.warn("syncByPayNo handleConsumeInfo failed, payNo={}, msg={}", payNo, consumeResult.getErrorMsg());
                }
            }

            PoolResultModel voucherResult = handleVoucherInfos(payNo, employeeId, userInfo, consumeInfo, voucherInfos);
            if (!voucherResult.getSuccess()) {
                log.warn("syncByPayNo handleVoucherInfos failed, payNo={}, msg={}", payNo, voucherResult.getErrorMsg());
            }
            // Example: consume fails and vouchers succeed, so the consume failure is returned.
            // Consume succeeds and vouchers fail, so the voucher failure is returned. Both
            // succeed, so the voucher success is returned.
            if (consumeResult.getSuccess()) {
                return voucherResult;
            }
            return consumeResult;
        } catch (Exception e) {
            log.error("syncByPayNo Exception, payNo={}", payNo, e);
            return PoolResultModel.fail(e.getMessage());
        }
    }

    /**
     * A payment has at most one consume bill, found by alipayno with reimbursetype consumebill. An
     * existing bill whose billstatus is anything other than A is left unchanged and reported as
     * success, and a bill in status A is rewritten. Otherwise a new bill is built, created and
     * submitted, then either handed to the refund path or audited and stamped with its consume
     * type.
     */
    private PoolResultModel handleConsumeInfo(ConsumeChangeModel consumeModel,
                                              EcConsumeInfo consumeInfo,
                                              JSONObject consumeInfoExt,
                                              Map<String, Object> userInfo,
                                              Map<String, Object> relBillFieldVal) {
        String payNo = consumeModel.getPayno();
        DynamicObject existingBillPool = BusinessDataServiceHelper.loadSingle("er_billingpool",
                new QFilter[]{
                        new QFilter("alipayno", "=", payNo),
                        new QFilter("reimbursetype", "=", "consumebill")
                });
        if (existingBillPool != null) {
            String status = existingBillPool.getString("billstatus");
            if (!"A".equals(status)) {
                return PoolResultModel.success();
            }
            return updateExistingConsumeBill(existingBillPool, consumeModel, consumeInfo, consumeInfoExt, userInfo, relBillFieldVal);
        }

        AlipayConsumeTransformService transformService = new AlipayConsumeTransformService(
                userInfo, consumeModel, consumeInfo, consumeInfoExt, relBillFieldVal);
        PoolGenerateModel poolModel = transformService.transform();

        List<PoolGenerateModel> poolModels = new ArrayList<>(1);
        poolModels.add(poolModel);
        // Exactly one model is passed, so only the first result entry is inspected. An empty
        // result list and an unsuccessful first entry both fail, using the entry's message where
        // there is one.
        List<InvoiceToPoolResultDTO.PoolInfoDTO> poolInfoList =
                BillingPoolUtils.createPoolDynamicObsDetail(poolModels, "submit");
        if (CollectionUtils.isEmpty(poolInfoList) || !Boolean.TRUE.equals(poolInfoList.get(0).getSuccess())) {
            String errorMsg = CollectionUtils.isNotEmpty(poolInfoList) ?
                    poolInfoList.get(0).getErrorMsg() : "billing pool generation failed";
            return PoolResultModel.fail(errorMsg);
        }

        // Collected before the refund check but used only on the non-refund path. Refund bills are
        // audited inside handleRefundAfterCreate instead.
        List<Long> poolIdsToAudit = poolInfoList.stream()
                .filter(p -> Boolean.TRUE.equals(p.getSuccess()) && p.getPoolId() != null)
                .map(InvoiceToPoolResultDTO.PoolInfoDTO::getPoolId)
                .collect(Collectors.toList());
        String ct = consumeModel.getConsumeType();
        // Upper-casing lets "refund" match. A null type becomes an empty string, which is what
        // gets stored for non-refund bills.
        ct = (null == ct) ? "" : ct.toUpperCase();
        if ("REFUND".equals(ct)) {
            return handleRefundAfterCreate(consumeModel, consumeInfo, poolInfoList.get(0));
        }
        if (!poolIdsToAudit.isEmpty()) {
            BillingPoolUtils.auditBillingPools(poolIdsToAudit);
        }
        // The consume type is written after the audit with a plain save rather than through an
        // operation.
        if (poolInfoList.get(0).getPoolId() != null) {
            DynamicObject newBill = BusinessDataServiceHelper.loadSingle("er_billingpool",
                    new QFilter[]{new QFilter("id", "=", poolInfoList.get(0).getPoolId())});
            if (newBill != null) {
                newBill.set("consumetype", ct);
                SaveServiceHelper.update(new DynamicObject[]{newBill});
            }
        }
        return PoolResultModel.success();
    }

    /**
     * Reconciles invoice bills with the vouchers Alipay currently lists, keyed by invoice number.
     * Example: existing bills hold X and Y and the vouchers list X and Z. Y is invalidated, Z gets
     * a new bill, X is untouched. Which creation path runs depends on the company's invoice-cloud
     * parameter.
     */
    private PoolResultModel handleVoucherInfos(String payNo, String employeeId,
                                               Map<String, Object> userInfo,
                                               EcConsumeInfo consumeInfo,
                                               List<EcVoucherInfo> voucherInfos) {
        DynamicObject[] existingInvoiceBills = BusinessDataServiceHelper.load(
                "er_billingpool",
                "id,billno,billstatus,invoiceno,alipayno",
                new QFilter[]{
                        new QFilter("alipayno", "=", payNo),
                        new QFilter("reimbursetype", "=", "invoicebill")
                });
        // Invoice numbers come from the invoice_no field of each voucher's JSON content. Null
        // vouchers, blank content and blank numbers are ignored.
        Set<String> currentInvoiceNos = new HashSet<>();
        if (!CollectionUtils.isEmpty(voucherInfos)) {
            for (EcVoucherInfo v : voucherInfos) {
                if (v != null && StringUtils.isNotBlank(v.getVoucherContent())) {
                    JSONObject content = JSONObject.parseObject(v.getVoucherContent());
                    String invoiceNo = content.getString("invoice_no");
                    if (StringUtils.isNotBlank(invoiceNo)) {
                        currentInvoiceNos.add(invoiceNo);
                    }
                }
            }
        }
        if (existingInvoiceBills != null && existingInvoiceBills.length > 0) {
            // With no vouchers at all the set is empty, so every invoice bill of this pay number
            // is invalidated; an unbind notification ends up on this path. A bill whose invoiceno
            // is null never matches, so it is invalidated too.
            List<DynamicObject> toInvalid = Arrays.stream(existingInvoiceBills)
                    .filter(bill -> !currentInvoiceNos.contains(bill.getString("invoiceno")))
                    .collect(Collectors.toList());
            if (!toInvalid.isEmpty()) {
                Object[] pks = toInvalid.stream().map(ErCommonUtils::getPk).toArray();
                DynamicObjectType poolType = EntityMetadataCache.getDataEntityType("er_billingpool");
                // Reloaded with the full entity type, so the operations receive complete objects
                // rather than the five-field projection loaded above.
                DynamicObject[] toInvalidFull = BusinessDataServiceHelper.load(pks, poolType);
                // Runs unaudit, submit and invalid in that order, stopping at the first failure.
                // Its result is not checked, and processing continues either way.
                doOperations(Arrays.asList(toInvalidFull), Arrays.asList("unaudit", "submit", "invalid"));
                log.info("syncByPayNo invalidated {} invoice bills, payNo={}", toInvalid.size(), payNo);
            }
        }

        // Reached after any invalidation, so an empty or number-less voucher list only
        // invalidates.
        if (CollectionUtils.isEmpty(voucherInfos) || currentInvoiceNos.isEmpty()) {
            return PoolResultModel.success();
        }
        // Numbers of all invoice bills loaded above. Vouchers matching one of them are skipped, so
        // a repeated notification creates no duplicates.
        Set<String> existingInvoiceNos = new HashSet<>();
        if (existingInvoiceBills != null) {
            for (DynamicObject bill : existingInvoiceBills) {
                existingInvoiceNos.add(bill.getString("invoiceno"));
            }
        }
        // Each voucher's content is parsed a second time here, with the same blank and null rules
        // as the first pass.
        List<EcVoucherInfo> newVouchers = voucherInfos.stream()
                .filter(v -> {
                    if (v == null || StringUtils.isBlank(v.getVoucherContent())) {
                        return false;
                    }
                    String invoiceNo = JSONObject.parseObject(v.getVoucherContent()).getString("invoice_no");
                    return StringUtils.isNotBlank(invoiceNo) && !existingInvoiceNos.contains(invoiceNo);
                })
                .collect(Collectors.toList());
        if (newVouchers.isEmpty()) {
            return PoolResultModel.success();
        }

        // The voucher model is tagged TICKET_BIND whatever reason started the sync.
        VoucherChangeModel voucherModel = new VoucherChangeModel();
        voucherModel.setPayNo(payNo);
        voucherModel.setEmployeeId(employeeId);
        voucherModel.setNotifyReason("TICKET_BIND");

        // The payment's consume bill, used later as the parent of the new invoice bills. It may be
        // null, for example when no consume info came back, and then no link is built.
        DynamicObject relateBill = BusinessDataServiceHelper.loadSingle(
                "er_billingpool",
                "id,billno,relatedbillpoolno,consumetype",
                new QFilter[]{
                        new QFilter("alipayno", "=", payNo),
                        new QFilter("reimbursetype", "=", "consumebill")
                });
        // Both casts expect Long values in the user-info map.
        Long companyId = (Long) userInfo.get("company");
        Long costCompanyId = (Long) userInfo.get("costcompany");
        // The path is chosen by the company id, while the cloud configuration itself is looked up
        // by the cost company id.
        boolean invoiceCloudEnabled = SystemParamterUtil.isMapInvoiceCloudImage(companyId);

        Map<String, Object> relBillFieldVal = consumeInfo != null ? setRelBillFieldVal(consumeInfo) : new HashMap<>();
        String strDate = consumeInfo != null ? consumeInfo.getGmtReceivePay() : null;
        // A missing receive-pay time falls back to the current time. Otherwise the text is parsed
        // with the pattern yyyy-MM-dd HH:mm:ss.
        Date invoiceDate = StringUtils.isBlank(strDate) ? new Date() : DateUtils.dateFomat(strDate, "yyyy-MM-dd HH:mm:ss");

        if (invoiceCloudEnabled) {
            return handleTicketBindWithInvoiceCloud(voucherModel, newVouchers, userInfo, relBillFieldVal, costCompanyId, companyId, invoiceDate);
        } else {
            return handleTicketBindWithoutInvoiceCloud(voucherModel, newVouchers, userInfo, relBillFieldVal, invoiceDate, relateBill);
        }
    }

    /**
     * Overwrites a draft consume bill with the latest payment data, then submits and audits it.
     * Missing reimbursement details fall back to an empty apply number and type, id 0 for the
     * expense item and project type, and currency id 1.
     */
    private PoolResultModel updateExistingConsumeBill(DynamicObject billPool, ConsumeChangeModel changeModel,
                                                      EcConsumeInfo consumeInfo, JSONObject consumeInfoExt,
                                                      Map<String, Object> userInfo,
                                                      Map<String, Object> relBillFieldVal) {

        String relatedApplyNo = (String) relBillFieldVal.getOrDefault("relatedApplyNo", "");
        String relatedApplyType = (String) relBillFieldVal.getOrDefault("relatedApplyType", "");
        Long expenseItemId = (Long) relBillFieldVal.getOrDefault("expenseItemId", 0L);
        Long projectTypeId = (Long) relBillFieldVal.getOrDefault("projectTypeId", 0L);
        Long oriCurrencyId = (Long) relBillFieldVal.getOrDefault("oriCurrencyId", 1L);

        String strDate = consumeInfo.getGmtReceivePay();
        // The bill's date field is refreshed from the receive-pay time, falling back to now when
        // that time is blank, the same rule handleVoucherInfos applies.
        billPool.set("invoiceDate", StringUtils.isBlank(strDate) ? new Date() :
                DateUtils.dateFomat(strDate, "yyyy-MM-dd HH:mm:ss"));
        billPool.set("relatedapplyno", relatedApplyNo);
        billPool.set("relatedapplytype", relatedApplyType);
        billPool.set("alipayno", changeModel.getPayno());
        // The consume bill's invoice number is set to the pay number itself.
        billPool.set("invoiceno", changeModel.getPayno());
        billPool.set("expensetype", changeModel.getExpenseType());
        billPool.set("projecttype_id", projectTypeId);
        billPool.set("invoicecurrency_id", oriCurrencyId);
        billPool.set("headexpenseitem_id", expenseItemId);
        // All four amount fields take the discounted consume fee. A null or non-numeric fee makes
        // the BigDecimal constructor throw, and syncByPayNo turns that into a failure.
        billPool.set("totalamount", new BigDecimal(consumeInfo.getConsumeFeeWithDiscount()));
        billPool.set("gathertotalamount", new BigDecimal(consumeInfo.getConsumeFeeWithDiscount()));
        billPool.set("invoicenotaxamount", new BigDecimal(consumeInfo.getConsumeFeeWithDiscount()));
        billPool.set("oribalanceamount", new BigDecimal(consumeInfo.getConsumeFeeWithDiscount()));
        billPool.set("peerpayamount", new BigDecimal(consumeInfo.getPeerPayAmount()));
        String buyerName = consumeInfoExt != null ? consumeInfoExt.getString("payer_name") : null;
        // A blank payer name leaves the buyer fields as they were.
        if (StringUtils.isNotBlank(buyerName)) {
            setBuyerBaseData(buyerName, billPool);
        }
        billPool.set("buyeropenbank", consumeInfo.getPeerPayerCardNo());
        Object tel = userInfo.get("tel");
        billPool.set("invoicebuyeraddressphone",
                (tel == null || StringUtils.isBlank(tel.toString())) ? "" : tel.toString());
        // The cost company id scopes the supplier lookup done for the merchant name.
        Long costCompanyId = ErCommonUtils.getPk(userInfo.get("costcompany"));
        String sellerName = consumeInfo.getMerchantName();
        if (StringUtils.isNotBlank(sellerName)) {
            setSellerBaseData(sellerName, billPool, costCompanyId);
        }
        String consumeType = changeModel.getConsumeType();
        consumeType = null == consumeType ? "" : consumeType;
        // Stored upper-case. The comparison below ignores case, so "refund" also takes the refund
        // branch.
        billPool.set("consumetype", consumeType.toUpperCase());

        DynamicObject[] relateBills = null;
        // Loads both the consume and the invoice bills of the original payment. Their consume bill
        // numbers are written into relatedbillpoolno, joined without any separator.
        if ("REFUND".equalsIgnoreCase(consumeType)) {
            String relatedPayNo = changeModel.getRelatedPayNo();
            relateBills = BusinessDataServiceHelper.load(
                    "er_billingpool", "id,billno,alipayno,reimbursetype,billstatus",
                    new QFilter[]{
                            new QFilter("alipayno", "=", relatedPayNo),
                            new QFilter("reimbursetype", "in", Arrays.asList("consumebill", "invoicebill")),
                    });
            if (relateBills != null && relateBills.length > 0) {
                String billnos = Stream.of(relateBills)
                        .filter(item -> "consumebill".equalsIgnoreCase(item.getString("reimbursetype")))
                        .map(item -> item.getString("billno"))
                        .collect(Collectors.joining());
                billPool.set("relatedbillpoolno", billnos);
            }
            // The refund entries are reset to a single row, so repeated updates do not pile up
            // rows. The row holds the original pay number and Alipay's refund amount and status.
            DynamicObjectCollection refundentities = billPool.getDynamicObjectCollection("refundentity");
            if (refundentities != null) {
                if (!refundentities.isEmpty()) {
                    refundentities.clear();
                }
                DynamicObject refundDO = refundentities.addNew();
                refundDO.set("refundorderno", relatedPayNo);
                refundDO.set("refundamount", consumeInfo.getPeerRefundAmount());
                refundDO.set("refundstatus", consumeInfo.getPeerRefundStatus());
            }
        }

        List<DynamicObject> billPools = new ArrayList<>(1);
        billPools.add(billPool);
        // The bill is submitted and audited first. Only when both succeed are the original
        // payment's bills reloaded in full and run through unaudit, submit and invalid, and that
        // result replaces rst.
        PoolResultModel rst = doOperations(billPools, Arrays.asList("submit", "audit"));
        if (rst.getSuccess() && relateBills != null && relateBills.length > 0) {
            Object[] pks = Stream.of(relateBills).map(ErCommonUtils::getPk).toArray();
            DynamicObjectType poolType = EntityMetadataCache.getDataEntityType("er_billingpool");
            relateBills = BusinessDataServiceHelper.load(pks, poolType);
            rst = doOperations(Arrays.asList(relateBills), Arrays.asList("unaudit", "submit", "invalid"));
        }
        return rst;
    }

    /**
     * Finishes a newly created refund bill, which at this point is only submitted. The bill is
     * loaded, given consume type REFUND, links to the original consume bills and one refund row,
     * then audited. After that the original payment's bills are invalidated. A blank related pay
     * number means there is nothing to link or invalidate.
     */
    private PoolResultModel handleRefundAfterCreate(ConsumeChangeModel changeModel, EcConsumeInfo consumeInfo,
                                                    InvoiceToPoolResultDTO.PoolInfoDTO createdPoolInfo) {
        String relatedPayNo = changeModel.getRelatedPayNo();
        DynamicObject[] relateBills = null;
        if (StringUtils.isNotBlank(relatedPayNo)) {
            relateBills = BusinessDataServiceHelper.load(
                    "er_billingpool", "id,billno,alipayno,reimbursetype,billstatus",
                    new QFilter[]{
                            new QFilter("alipayno", "=", relatedPayNo),
                            new QFilter("reimbursetype", "in", Arrays.asList("consumebill", "invoicebill")),
                    });
        }

        if (createdPoolInfo.getPoolId() != null) {
            DynamicObject refundBill = BusinessDataServiceHelper.loadSingle(
                    "er_billingpool",
                    new QFilter[]{new QFilter("id", "=", createdPoolInfo.getPoolId())});
            if (refundBill != null) {
                refundBill.set("consumetype", "REFUND");
                if (relateBills != null && relateBills.length > 0) {
                    String billnos = Stream.of(relateBills)
                            .filter(item -> "consumebill".equalsIgnoreCase(item.getString("reimbursetype")))
                            .map(item -> item.getString("billno"))
                            .collect(Collectors.joining(","));
                    refundBill.set("relatedbillpoolno", billnos);
                }
                DynamicObjectCollection refundentities = refundBill.getDynamicObjectCollection("refundentity");
                if (refundentities != null) {
                    if (!refundentities.isEmpty()) {
                        refundentities.clear();
                    }
                    DynamicObject refundDO = refundentities.addNew();
                    refundDO.set("refundorderno", relatedPayNo);
                    // Without consume info the row carries only the original pay number.
                    if (consumeInfo != null) {
                        refundDO.set("refundamount", consumeInfo.getPeerRefundAmount());
                        refundDO.set("refundstatus", consumeInfo.getPeerRefundStatus());
                    }
                }
                // If the audit fails the original bills stay valid, and that failure is returned.
                PoolResultModel auditRst = doOperations(Collections.singletonList(refundBill), Collections.singletonList("audit"));
                if (!auditRst.getSuccess()) {
                    return auditRst;
                }
            }
        }

        // Reloaded in full before the unaudit, submit and invalid sequence. Its result becomes the
        // method's result.
        if (relateBills != null && relateBills.length != 0) {
            Object[] pks = Stream.of(relateBills).map(ErCommonUtils::getPk).toArray();
            DynamicObjectType poolType = EntityMetadataCache.getDataEntityType("er_billingpool");
            relateBills = BusinessDataServiceHelper.load(pks, poolType);
            return doOperations(Arrays.asList(relateBills), Arrays.asList("unaudit", "submit", "invalid"));
        }
        return PoolResultModel.success();
    }

    /**
     * Recognises each voucher file through the invoice cloud and builds invoice bills from the
     * recognised invoices. A voucher whose recognition fails or throws is logged and skipped. The
     * call fails only when nothing was recognised, nothing was transformed, or any bill creation
     * failed.
     */
    private PoolResultModel handleTicketBindWithInvoiceCloud(VoucherChangeModel voucherChangeModel,
                                                             List<EcVoucherInfo> voucherInfos,
                                                             Map<String, Object> userInfo,
                                                             Map<String, Object> relBillFieldVal,
                                                             Long costCompanyId, Long companyId, Date invoiceDate) {
        Map<String, Object> cloudParams = prepareCloudParams(costCompanyId);
        if (cloudParams == null) {
            log.info("invoice cloud params prepare failed, fallback to non-cloud mode");
            // Falls back to direct transformation without the cloud. The consume bill is loaded
            // here because the caller did not pass it to this path.
            DynamicObject relateBill = BusinessDataServiceHelper.loadSingle(
                    "er_billingpool",
                    "id,billno,relatedbillpoolno,consumetype",
                    new QFilter[]{
                            new QFilter("alipayno", "=", voucherChangeModel.getPayNo()),
                            new QFilter("reimbursetype", "=", "consumebill")
                    });
            return handleTicketBindWithoutInvoiceCloud(voucherChangeModel, voucherInfos, userInfo, relBillFieldVal, invoiceDate, relateBill);
        }
        List<InvoiceVO> invoiceVOs = new ArrayList<>();
        for (EcVoucherInfo voucherInfo : voucherInfos) {
            if (voucherInfo == null || StringUtils.isBlank(voucherInfo.getVoucherContent())) {
                continue;
            }
            JSONObject aliInvoice = JSONObject.parseObject(voucherInfo.getVoucherContent());
            String fileUrl = extractFileUrl(aliInvoice);
            if (StringUtils.isBlank(fileUrl)) {
                continue;
            }
            try {
                // This unsaved object only carries the cost company into the recognition call.
                DynamicObject tempPool = BusinessDataServiceHelper.newDynamicObject("er_billingpool");
                tempPool.set("costcompany_id", costCompanyId);
                // The one parameter map is shared by every voucher, so the file URL and file type
                // are overwritten on each pass.
                cloudParams.put("fileDownUrl", fileUrl);
                cloudParams.put("fileType", TripInvoiceUtils.getFileType(fileUrl));
                Map<String, Object> response = InvoiceSwitchService.getInstanceService()
                        .recognitionCheckInvoice(tempPool, cloudParams);
                // Accepted only when isPass is true and the returned invoice has a non-blank
                // serial number.
                if (response != null && (Boolean) response.get("isPass")
                        && response.get("invoiceVo") != null
                        && StringUtils.isNotBlank(((InvoiceVO) response.get("invoiceVo")).getSerialNo())) {
                    invoiceVOs.add((InvoiceVO) response.get("invoiceVo"));
                } else {
                    String msg = response != null ? (String) response.get("msg") : "";
                    log.info("recognitionCheckInvoice failed, url: {}, reason: {}", fileUrl, msg);
                }
            } catch (Exception e) {
                log.error("recognitionCheckInvoice exception for url: {}", fileUrl, e);
            }
        }
        if (invoiceVOs.isEmpty()) {
            return PoolResultModel.fail("invoice cloud recognition failed, no valid invoice obtained");
        }
        // Builds the collector from the applier, the company and the org's primary key. The org is
        // held in the map as a DynamicObject, and a missing org gives 0.
        Long applierId = (Long) userInfo.get("applier");
        Long collectorCompanyId = (Long) userInfo.get("company");
        Long collectorDeptId = userInfo.get("org") != null ?
                (Long) ((DynamicObject) userInfo.get("org")).getPkValue() : 0L;
        InvoiceCollectorBo collectorBo = new InvoiceCollectorBo(costCompanyId, applierId,
                collectorDeptId, collectorCompanyId);
        AlipayInvoicePoolTransformService transformService =
                new AlipayInvoicePoolTransformService(collectorBo, voucherChangeModel.getPayNo(), relBillFieldVal);
        List<PoolGenerateModel> poolModels = transformService.transformForAlipay(invoiceVOs);
        if (CollectionUtils.isEmpty(poolModels)) {
            return PoolResultModel.fail("invoice transform failed, no pool model generated");
        }
        List<InvoiceToPoolResultDTO.PoolInfoDTO> poolInfoList =
                BillingPoolUtils.createPoolDynamicObsDetail(poolModels, "submit");
        if (CollectionUtils.isEmpty(poolInfoList)) {
            return PoolResultModel.fail("billing pool generation failed");
        }
        // One failed entry fails the whole call, with the messages joined by semicolons. Entries
        // that were created stay submitted but are neither audited nor linked.
        boolean allSuccess = poolInfoList.stream().allMatch(p -> Boolean.TRUE.equals(p.getSuccess()));
        if (!allSuccess) {
            String errors = poolInfoList.stream()
                    .filter(p -> !Boolean.TRUE.equals(p.getSuccess()))
                    .map(InvoiceToPoolResultDTO.PoolInfoDTO::getErrorMsg)
                    .collect(Collectors.joining(";"));
            return PoolResultModel.fail(errors);
        }

        List<Long> poolIdsToAudit = poolInfoList.stream()
                .filter(p -> Boolean.TRUE.equals(p.getSuccess()) && p.getPoolId() != null)
                .map(InvoiceToPoolResultDTO.PoolInfoDTO::getPoolId)
                .collect(Collectors.toList());
        if (!poolIdsToAudit.isEmpty()) {
            BillingPoolUtils.auditBillingPools(poolIdsToAudit);
        }

        // Links the new invoice bills to the payment's consume bill when that bill exists.
        DynamicObject relateBill = BusinessDataServiceHelper.loadSingle(
                "er_billingpool",
                "id,billno,relatedbillpoolno,consumetype",
                new QFilter[]{
                        new QFilter("alipayno", "=", voucherChangeModel.getPayNo()),
                        new QFilter("reimbursetype", "=", "consumebill")
                });
        if (relateBill != null) {
            buildUpDownRelation(poolInfoList, relateBill, voucherChangeModel.getPayNo());
        }
        return PoolResultModel.success();
    }

    /**
     * Turns the raw voucher JSON into pool models through QiYeMaTransformServiceImpl, then
     * creates, audits and links them the same way as the cloud path. Vouchers with no content at
     * all yield success with nothing created.
     */
    private PoolResultModel handleTicketBindWithoutInvoiceCloud(VoucherChangeModel voucherChangeModel,
                                                                List<EcVoucherInfo> voucherInfos,
                                                                Map<String, Object> userInfo,
                                                                Map<String, Object> relBillFieldVal,
                                                                Date invoiceDate,
                                                                DynamicObject relateBill) {
        List<JSONObject> aliInvoices = new ArrayList<>();
        for (EcVoucherInfo voucherInfo : voucherInfos) {
            if (voucherInfo != null && StringUtils.isNotBlank(voucherInfo.getVoucherContent())) {
                aliInvoices.add(JSONObject.parseObject(voucherInfo.getVoucherContent()));
            }
        }
        if (aliInvoices.isEmpty()) {
            return PoolResultModel.success();
        }
        QiYeMaTransformServiceImpl transformService = new QiYeMaTransformServiceImpl(
                userInfo, voucherChangeModel.getPayNo(), relBillFieldVal, invoiceDate);
        List<PoolGenerateModel> poolModels = transformService.transform(aliInvoices);
        if (CollectionUtils.isEmpty(poolModels)) {
            return PoolResultModel.fail("invoice transform failed, no pool model generated");
        }

        List<InvoiceToPoolResultDTO.PoolInfoDTO> poolInfoList =
                BillingPoolUtils.createPoolDynamicObsDetail(poolModels, "submit");
        if (CollectionUtils.isEmpty(poolInfoList)) {
            return PoolResultModel.fail("billing pool generation failed");
        }
        boolean allSuccess = poolInfoList.stream().allMatch(p -> Boolean.TRUE.equals(p.getSuccess()));
        if (!allSuccess) {
            String errors = poolInfoList.stream()
                    .filter(p -> !Boolean.TRUE.equals(p.getSuccess()))
                    .map(InvoiceToPoolResultDTO.PoolInfoDTO::getErrorMsg)
                    .collect(Collectors.joining(";"));
            return PoolResultModel.fail(errors);
        }

        List<Long> poolIdsToAudit = poolInfoList.stream()
                .filter(p -> Boolean.TRUE.equals(p.getSuccess()) && p.getPoolId() != null)
                .map(InvoiceToPoolResultDTO.PoolInfoDTO::getPoolId)
                .collect(Collectors.toList());
        if (!poolIdsToAudit.isEmpty()) {
            BillingPoolUtils.auditBillingPools(poolIdsToAudit);
        }

        if (relateBill != null) {
            buildUpDownRelation(poolInfoList, relateBill, voucherChangeModel.getPayNo());
        }
        return PoolResultModel.success();
    }

    /**
     * Makes each new invoice bill point up to the consume bill, copying its bill number, consume
     * type and the pay number. The consume bill's relatedbillpoolno then gets the union of its
     * existing numbers and the new ones. Errors are only logged, so the caller still reports
     * success.
     */
    private void buildUpDownRelation(List<InvoiceToPoolResultDTO.PoolInfoDTO> poolInfoList,
                                     DynamicObject relateBill,
                                     String alipayNo) {
        try {
            Set<String> relUpBillNos = new HashSet<>();
            List<Long> successPoolIds = poolInfoList.stream()
                    .filter(p -> Boolean.TRUE.equals(p.getSuccess()) && p.getPoolId() != null)
                    .map(InvoiceToPoolResultDTO.PoolInfoDTO::getPoolId)
                    .collect(Collectors.toList());
            if (successPoolIds.isEmpty()) {
                return;
            }

            DynamicObject[] invoicePools = BusinessDataServiceHelper.load(
                    "er_billingpool",
                    "id,billno,relatedbillpoolno,consumetype,alipayno",
                    new QFilter[]{new QFilter("id", "in", successPoolIds)});
            // Only bills reported as created are loaded, so failed entries get no link.
            for (DynamicObject pool : invoicePools) {
                relUpBillNos.add(pool.getString("billno"));
                pool.set("relatedbillpoolno", relateBill.getString("billno"));
                pool.set("consumetype", relateBill.getString("consumetype"));
                pool.set("alipayno", alipayNo);
            }
            SaveServiceHelper.update(invoicePools);

            String existingRelBillNo = relateBill.getString("relatedbillpoolno");
            if (StringUtils.isNotBlank(existingRelBillNo)) {
                // Existing numbers are split on commas, and a set removes duplicates, so a
                // re-bound invoice bill is listed once.
                List<String> billNoList = Arrays.asList(existingRelBillNo.split(","));
                relUpBillNos.addAll(billNoList);
            }
            String newRelBillNo = String.join(",", relUpBillNos);
            // The join order follows the set, not creation order. Example: existing "P1" with new
            // P2 and P3 gives P1, P2 and P3 comma-joined in some order. Anything past 100
            // characters is cut off, possibly in the middle of a number.
            relateBill.set("relatedbillpoolno",
                    newRelBillNo.length() <= 100 ? newRelBillNo : newRelBillNo.substring(0, 100));
            SaveServiceHelper.update(new DynamicObject[]{relateBill});
        } catch (Exception e) {
            log.error("buildUpDownRelation error, alipayNo={}", alipayNo, e);
        }
    }

    /**
     * Picks one file from file_infos. The first file whose type is pdf returns at once with
     * "#url.pdf" appended. Otherwise the last file's URL is returned with "#url.png" appended.
     * Example: [png a, pdf b] gives "b#url.pdf", and [png a, png c] gives "c#url.png". A missing
     * or empty list gives "", and the caller then skips that voucher. The suffixed URL is also
     * what TripInvoiceUtils.getFileType receives.
     */
    private String extractFileUrl(JSONObject aliInvoice) {
        JSONArray fileInfos = aliInvoice.getJSONArray("file_infos");
        if (fileInfos == null || fileInfos.isEmpty()) {
            return "";
        }
        String fileUrl = "";
        for (int i = 0; i < fileInfos.size(); i++) {
            JSONObject fileInfo = fileInfos.getJSONObject(i);
            fileUrl = fileInfo.getString("file_url");
            String fileType = fileInfo.getString("file_type");
            if ("pdf".equalsIgnoreCase(fileType)) {
                return fileUrl + "#url.pdf";
            }
            fileUrl = fileUrl + "#url.png";
        }
        return fileUrl;
    }

    /**
     * The seller name is always stored as text. The supplier reference is looked up by the name as
     * given or with full-width parentheses turned into ASCII ones, within the cost company's org.
     * No match sets the reference to null.
     */
    private void setSellerBaseData(String sellerName, DynamicObject billPool, Long costCompanyId) {
        billPool.set("makeoutcompname", sellerName);
        QFilter filter = new QFilter("name", "in",
                Arrays.asList(sellerName, sellerName.replaceAll("（", "(").replaceAll("）", ")")));
        filter.and(new QFilter("org", "=", costCompanyId));
        DynamicObject supplier = BusinessDataServiceHelper.loadSingle(
                "bd_supplier", selectFields, filter.toArray());
        billPool.set("sellerorg", supplier);
    }

    /**
     * The buyer name is always stored as text. The organisation reference needs an exact name
     * match plus the fixed enable, status and structure-view filters shown, and no match sets it
     * to null.
     */
    private void setBuyerBaseData(String buyerName, DynamicObject billPool) {
        billPool.set("buyerorgname", buyerName);
        QFilter filter = new QFilter("name", "in", Collections.singletonList(buyerName));
        filter.and(QFilter.of("enable=? and status=?", "1", "C"));
        filter.and(new QFilter("structure.view.number", "=", "15"));
        DynamicObject org = BusinessDataServiceHelper.loadSingle(
                "bos_org", selectFields, filter.toArray());
        billPool.set("buyerorg", org);
    }

    /**
     * Returns null when the cost company has no invoice-cloud configuration, which sends the
     * caller to the non-cloud path. Tax numbers and company names are split on "=" and paired by
     * position, and surplus entries on the longer side are dropped. Example: "T1=T2" with "N1"
     * gives one entry, taxNo T1 and name N1.
     */
    private Map<String, Object> prepareCloudParams(Long costCompanyId) {
        InvoiceCloudCfgBO config = KingdeeInvoiceCloudConfig.getConfig(costCompanyId);
        if (config == null) {
            return null;
        }
        String taxRegNum = config.getTaxRegnum();
        String companyName = config.getFirmname();
        List<String> taxNoList = Arrays.stream(taxRegNum.split("=")).collect(Collectors.toList());
        List<String> companyNameList = Arrays.stream(companyName.split("=")).collect(Collectors.toList());
        int companyInfoCount = Math.min(taxNoList.size(), companyNameList.size());
        List<Map<String, Object>> companyInfos = Lists.newArrayListWithExpectedSize(companyInfoCount);
        for (int i = 0; i < companyInfoCount; i++) {
            Map<String, Object> companyInfo = new HashMap<>(2);
            companyInfo.put("taxNo", taxNoList.get(i));
            companyInfo.put("name", companyNameList.get(i));
            companyInfos.add(companyInfo);
        }
        Map<String, Object> param = new HashMap<>(6);
        param.put("invoiceOrgId", costCompanyId);
        param.put("verifyFlag", "1");
        param.put("billType", "er_billingpool");
        param.put("companyInfo", companyInfos);
        return param;
    }

    /**
     * Derives the related application data from the REIMBURSEMENT_INFO entry of the consume ext
     * infos, a JSON string inside JSON. A missing entry gives an empty map, and callers then use
     * their defaults. COMMON looks up a daily application bill by number. TRAVEL looks up a travel
     * request bill, then the _inter variant. Any other category records only the apply number.
     */
    private Map<String, Object> setRelBillFieldVal(EcConsumeInfo consumeInfo) {
        Map<String, Object> rst = new HashMap<>();
        String extInfo = consumeInfo.getExtInfos();
        String reimburseInfo = getNestedValue(extInfo, Collections.singletonList("REIMBURSEMENT_INFO"), String.class);
        if (StringUtils.isBlank(reimburseInfo)) {
            return rst;
        }
        JSONObject reimburseJson = JSONObject.parseObject(reimburseInfo, JSONObject.class);
        String category = reimburseJson.getString("category");
        String applyNo = reimburseJson.getString("platformApprovalId");
        rst.put("relatedApplyNo", applyNo);
        if ("COMMON".equalsIgnoreCase(category)) {
            DynamicObject bill = QueryServiceHelper.queryOne("er_dailyapplybill",
                    "id,billno,currency.id,projecttype.id,expenseentryentity.expenseitem.id",
                    new QFilter[]{new QFilter("billno", "=", applyNo)});
            if (bill != null) {
                // The type, currency, project type and expense item are set only when the bill is
                // found, so an unknown number leaves just relatedApplyNo.
                rst.put("relatedApplyType", "er_dailyapplybill");
                rst.put("oriCurrencyId", bill.getLong("currency.id"));
                rst.put("projectTypeId", bill.getLong("projecttype.id"));
                rst.put("expenseItemId", bill.getLong("expenseentryentity.expenseitem.id"));
            }
        } else if ("TRAVEL".equalsIgnoreCase(category)) {
            rst.put("relatedApplyType", "er_tripreqbill");
            DynamicObject bill = QueryServiceHelper.queryOne("er_tripreqbill",
                    "id,billno,currency.id",
                    new QFilter[]{new QFilter("billno", "=", applyNo)});
            if (bill == null) {
                bill = QueryServiceHelper.queryOne("er_tripreqbill_inter",
                        "id,billno,currency.id",
                        new QFilter[]{new QFilter("billno", "=", applyNo)});
                // The type is switched to the _inter entity whenever the first lookup misses, even
                // if the second lookup misses too. replace works because the key was put just
                // above.
                rst.replace("relatedApplyType", "er_tripreqbill_inter");
            }
            if (bill != null) {
                rst.put("oriCurrencyId", bill.getLong("currency.id"));
            }
        }
        return rst;
    }

    /**
     * Asks for refund, ticket and compliance details, so the response carries the refund fields
     * and the related voucher list used later. Only AlipayApiException is caught, and it yields
     * null. Other exceptions reach the catch in syncByPayNo. The full response body is logged.
     */
    private AlipayCommerceEcConsumeDetailQueryResponse queryConsumerDetail(String payNo) {
        AlipayCommerceEcConsumeDetailQueryResponse response = null;
        try {
            AlipayConfigBean config = AlipayConfigUtils.getAlipayConfig();
            AlipayClient alipayClient = AlipayClientGetter.getInstance();
            AlipayCommerceEcConsumeDetailQueryRequest request = new AlipayCommerceEcConsumeDetailQueryRequest();
            AlipayCommerceEcConsumeDetailQueryModel model = new AlipayCommerceEcConsumeDetailQueryModel();
            model.setEnterpriseId(config.getEnterpriseId());
            model.setPayNo(payNo);
            List<String> queryOptions = new ArrayList<>(3);
            queryOptions.add(ConsumeDetailQueryOption.REFUND.getValue());
            queryOptions.add(ConsumeDetailQueryOption.TICKET.getValue());
            queryOptions.add(ConsumeDetailQueryOption.COMPLIANCE.getValue());
            model.setQueryOptions(queryOptions);
            request.setBizModel(model);
            response = alipayClient.execute(request);
            log.info("queryConsumerDetail {}", response != null ? response.getBody() : "null");
        } catch (AlipayApiException e) {
            log.error("queryConsumerDetail error", e);
        }
        return response;
    }

    /**
     * Runs the named operations in the given order on all bills at once and stops at the first
     * failure. An empty bill list counts as success. Reference fields are loaded first, and the
     * option variables shown are set on every call.
     */
    public PoolResultModel doOperations(List<DynamicObject> billPools, List<String> operations) {
        if (CollectionUtils.isEmpty(billPools)) {
            return PoolResultModel.success();
        }
        // Starts as a failure with an empty message. Each operation overwrites the success flag,
        // so after a full run it reflects the last operation.
        PoolResultModel resultModel = PoolResultModel.fail("");

        MainEntityType entityType = EntityMetadataCache.getDataEntityType("er_billingpool");
        DynamicObject[] billPoolArr = billPools.toArray(new DynamicObject[0]);
        BusinessDataReader.loadRefence(billPoolArr, entityType);

        OperateOption option = OperateOption.create();
        option.setVariableValue("ishasright", String.valueOf(true));
        option.setVariableValue("skipCheckDataPermission", String.valueOf(true));
        option.setVariableValue("hadCheckOverValidator", String.valueOf(true));

        for (String operationKey : operations) {
            OperationResult operationResult =
                    ErOperationServiceHelper.localInvokeOperation(operationKey, billPoolArr, option);
            boolean success = operationResult.isSuccess();
            resultModel.setSuccess(success);
            if (!success) {
                List<IOperateInfo> allErrorOrValidateInfo = operationResult.getAllErrorOrValidateInfo();
                // The messages of all error and validation entries are concatenated with no
                // separator. When they add up to nothing, the operation's own message is used
                // instead.
                String errorMsg = allErrorOrValidateInfo.stream()
                        .map(IOperateInfo::getMessage)
                        .collect(Collectors.joining());
                if (StringUtils.isEmpty(errorMsg)) {
                    errorMsg = operationResult.getMessage();
                }
                log.error(errorMsg);
                resultModel.setErrorMsg(errorMsg);
                break;
            }
        }
        return resultModel;
    }

    /**
     * Resolves an external employee id through er_tripsync_datamapping rows of type bos_user for
     * the ALIQIYEMA server. A missing row or an inner id of 0 yields null. The user's map must
     * have a non-empty company, org, cost company and currency by nullJudgement, or null is
     * returned without caching.
     */
    private Map<String, Object> fetchUserOrgInfo(String employeeId) {
        if (userInfoCache.containsKey(employeeId)) {
            return userInfoCache.get(employeeId);
        }
        DynamicObject dataMapping = BusinessDataServiceHelper.loadSingleFromCache(
                "er_tripsync_datamapping", "innerdataid,outdatanumber",
                new QFilter[]{
                        new QFilter("outdatanumber", "=", employeeId),
                        new QFilter("datatype", "=", "bos_user"),
                        new QFilter("server", "=", Supplier.ALIQIYEMA.getValue())
                });
        if (dataMapping == null || dataMapping.getLong("innerdataid") == 0L) {
            return null;
        }
        Long userId = dataMapping.getLong("innerdataid");
        Map<String, Object> userInfo = CoreBaseBillServiceHelper.createNewData(userId);
        if (userInfo == null || nullJudgement(userInfo.get("company")) ||
                nullJudgement(userInfo.get("org")) || nullJudgement(userInfo.get("costcompany")) ||
                nullJudgement(userInfo.get("currency"))) {
            return null;
        }
        userInfoCache.put(employeeId, userInfo);
        return userInfo;
    }

    /**
     * Empties the user cache, so the next sync reads mappings and user data afresh.
     */
    public void clear() {
        userInfoCache.clear();
    }

    /**
     * True for null, an empty String, or a Long equal to 0. Any other non-null value is false.
     * Example: "" and 0L are true, while a DynamicObject or Integer 0 is false.
     */
    public boolean nullJudgement(Object obj) {
        if (obj instanceof String) {
            return obj.toString().isEmpty();
        } else if (obj instanceof Long) {
            return ((Long) obj).compareTo(0L) == 0;
        }
        return obj == null;
    }

    /**
     * A blank string gives null. Otherwise the string is parsed and the walk is delegated, and
     * malformed JSON makes the parser throw.
     */
    public static <T> T getNestedValue(String jsonStr, List<String> keyPath, Class<T> clazz) {
        if (StringUtils.isBlank(jsonStr)) {
            return null;
        }
        JSONObject root = JSONObject.parseObject(jsonStr);
        return getNestedValue(root, keyPath, clazz);
    }

    /**
     * Walks the key path through nested JSON objects and converts only the last value to clazz. A
     * missing key, or a non-object part-way along, gives null. Example: path [a,b] on
     * {"a":{"b":1}} with Integer gives 1, while {"a":5} gives null because 5 is not an object.
     */
    public static <T> T getNestedValue(JSONObject root, List<String> keyPath, Class<T> clazz) {
        if (root == null || keyPath == null || keyPath.isEmpty()) {
            return null;
        }
        Object current = root;
        for (int i = 0; i < keyPath.size(); i++) {
            String key = keyPath.get(i);
            if (!(current instanceof JSONObject)) {
                return null;
            }
            JSONObject currentObj = (JSONObject) current;
            if (!currentObj.containsKey(key)) {
                return null;
            }
            if (i == keyPath.size() - 1) {
                return currentObj.getObject(key, clazz);
            }
            current = currentObj.get(key);
        }
        return null;
    }

}
