/*
 * Turns Alipay invoice VOs into pool models by running the shared conversion in
 * AbstractInvoicePoolTransformService and then writing Alipay-specific values onto each model's
 * head. The constructor reads the related-bill values once, and transformForAlipay applies them to
 * every model in the returned list.
 */
package kd.fi.er.business.billingpool.service;

import java.util.List;
import java.util.Map;

import kd.fi.er.business.invoicecloud.v2.InvoiceFrom;
import kd.fi.er.common.invoice.model.InvoiceCollectorBo;
import kd.fi.er.common.model.invoice.InvoiceVO;
import kd.fi.er.common.model.invoice.pool.PoolGenerateModel;
import kd.fi.er.common.model.invoice.pool.PoolHeadModel;

/**
 * 支付宝发票转票池服务
 * 继承通用服务并添加支付宝特有字段填充
 *
 */
public class AlipayInvoicePoolTransformService extends AbstractInvoicePoolTransformService {

    /**
     * These values are fixed at construction and copied onto every head model, so one instance
     * serves one Alipay order and its related application.
     */
    private final String alipayNo;
    private final String relatedApplyNo;
    private final String relatedApplyType;
    private final Long expenseItemId;
    private final Long projectTypeId;
    private final Long oriCurrencyId;

    /**
     * 构造函数
     *
     * @param collectorBo 发票采集对象
     * @param alipayNo 支付宝单号
     * @param relBillFieldVal 关联单据字段值
     */
    public AlipayInvoicePoolTransformService(
            InvoiceCollectorBo collectorBo,
            String alipayNo,
            Map<String, Object> relBillFieldVal) {
        super(collectorBo);
        this.alipayNo = alipayNo;
        // relBillFieldVal must not be null, and its values must have the cast types; a key mapped
        // to null stays null, which the positive checks below tolerate.
        this.relatedApplyNo = (String) relBillFieldVal.getOrDefault("relatedApplyNo", "");
        this.relatedApplyType = (String) relBillFieldVal.getOrDefault("relatedApplyType", "");
        this.expenseItemId = (Long) relBillFieldVal.getOrDefault("expenseItemId", 0L);
        this.projectTypeId = (Long) relBillFieldVal.getOrDefault("projectTypeId", 0L);
        this.oriCurrencyId = (Long) relBillFieldVal.getOrDefault("oriCurrencyId", 1L);
    }

    /**
     * 转换发票VO为PoolGenerateModel列表
     *
     * @param invoiceVOs 发票VO列表
     * @return PoolGenerateModel列表
     */
    public List<PoolGenerateModel> transformForAlipay(List<InvoiceVO> invoiceVOs) {
        // 1. 调用父类通用方法
        List<PoolGenerateModel> models = super.transformInvoiceVOs(invoiceVOs);

        // 2. 补充支付宝特有字段
        for (PoolGenerateModel model : models) {
            // Models without a head are returned unchanged.
            PoolHeadModel headModel = model.getPoolHeadModel();
            if (headModel != null) {
                headModel.setReimburseType("invoicebill");
                headModel.setInvoiceFrom(InvoiceFrom.AliPay.getValue());
                headModel.setRelatedApplyNo(relatedApplyNo);
                headModel.setRelatedApplyType(relatedApplyType);
                headModel.setAlipayNo(alipayNo);

                // Only positive ids overwrite what the parent conversion set. For the currency, a
                // missing key gives the default 1, which always overwrites; only an explicit null
                // or a non-positive value leaves the invoice's own currency in place.
                if (expenseItemId != null && expenseItemId > 0) {
                    headModel.setBizItemId(expenseItemId);
                }
                if (projectTypeId != null && projectTypeId > 0) {
                    headModel.setProjectTypeId(projectTypeId);
                }
                if (oriCurrencyId != null && oriCurrencyId > 0) {
                    headModel.setInvoiceCurrencyId(oriCurrencyId);
                }
            }
        }

        return models;
    }
}
