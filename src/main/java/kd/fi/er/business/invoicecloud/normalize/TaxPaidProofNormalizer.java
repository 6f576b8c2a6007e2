/*
 * Normalizes a tax payment certificate. After the shared mapping steps, the whole total is treated
 * as the untaxed amount with zero tax. The first proof item supplies the tax period and adds its
 * original number to the remark, and goods names are joined. The item override replaces an item's
 * amounts with the actually paid amount when that amount is positive.
 */
package kd.fi.er.business.invoicecloud.normalize;

import java.math.BigDecimal;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.fi.er.business.invoicecloud.v2.InvoiceContext;
import kd.fi.er.common.model.invoice.InvoiceItemVO;
import kd.fi.er.common.model.invoice.InvoiceVO;
import kd.fi.er.common.model.invoice.bo.InvoiceEntryBO;
import kd.fi.er.common.model.invoice.bo.InvoiceItemEntryBO;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 完税证明标准化
 */
public class TaxPaidProofNormalizer extends AbstractInvoiceNormalizer {

    /**
     * There is no mapAmountInfo call. The header amounts are set below, so a total of 250 gives
     * tax 0 and an untaxed amount of 250, and a missing total becomes 0 for both. Proof items
     * beyond the first are ignored. A null or empty list, or a null first item, skips both the tax
     * period and the remark change. A present item sets the period even when that period is null.
     */
    @Override
    protected void doNormalize(final InvoiceVO vo, final InvoiceEntryBO bo, final InvoiceContext context) {
        // 映射基本信息
        this.mapBasicInfo(vo, bo, context);
        // 映射税率信息
        this.mapTaxRateInfo(vo, bo);
        // 映射备注信息
        this.mapRemarkInfo(vo, bo);
        // 映射承运日期
        this.mapCarrierDate(vo, bo, context);
        // 映射机场建设费相关信息
        this.mapAirportFeeInfo(vo, bo);
        // 映射币种相关信息
        this.mapCurrencyInfo(vo, bo, context);
        // 映射其他杂项字段
        this.mapMiscFields(vo, bo, context);
        // 映射区域信息
        this.mapAreaInfo(vo, bo);
        // 映射站点信息
        this.mapStationInfo(vo, bo);
        // 映射乘客姓名
        this.mapPassengerName(vo, bo);
        // 映射运输信息
        this.mapTransportNote(vo, bo);
        // 映射改签或退票标识
        this.mapTicketChanges(vo, bo);
        // 映射验证结果
        this.mapVerifyResult(vo, bo);
        // 映射发票分录字段
        this.mapFirstItemFields(vo, bo);

        // 价税合计
        bo.setTotalAmount(ObjectUtils.defaultIfNull(vo.getTotalAmount(), BigDecimal.ZERO));
        // 税额
        bo.setTaxAmount(BigDecimal.ZERO);
        // 不含税金额
        bo.setInvoiceNoTaxAmount(bo.getTotalAmount());
        // 预缴税率
        bo.setInvWithholdingTaxRate(ObjectUtils.defaultIfNull(vo.getWithholdingTaxRate(), BigDecimal.ZERO));
        // 预缴税额
        bo.setInvWithholdingTaxAmount(ObjectUtils.defaultIfNull(vo.getWithholdingTaxAmount(), BigDecimal.ZERO));
        // 本次预缴税额(本位币)
        bo.setInvCurWithholdingTaxAmount(ObjectUtils.defaultIfNull(vo.getCurWithholdingTaxAmount(), BigDecimal.ZERO));

        // 取第一条完税明细：税款所属期写入发票，原始凭证号码追加到发票备注
        Optional.ofNullable(vo.getTaxPaidProofItems()).filter(CollectionUtils::isNotEmpty).map(cols -> cols.get(0))
            .filter(Objects::nonNull).ifPresent(pItem -> {

                // 税款所属期
                bo.setTaxPeriod(pItem.getTaxPeriod());

                // 原始凭证号码
                String originalNumber = pItem.getOriginalNumber();
                // The remark is read here, after mapRemarkInfo has run, so the number is appended
                // to the mapped remark. Remark R1 and number N9 give R1;N9, a blank remark gives
                // just N9, and a blank number leaves the remark unchanged.
                if (StringUtils.isNotBlank(originalNumber)) {
                    String existingRemark = StringUtils.defaultIfBlank(bo.getRemark_Invoice(), "");
                    String newRemark =
                        StringUtils.isBlank(existingRemark) ? originalNumber : existingRemark + ";" + originalNumber;
                    bo.setRemark_Invoice(newRemark);
                }
            });

        // 发票分录商品明细
        List<InvoiceItemVO> items = vo.getItems();
        // A null item list leaves the goods name untouched, and blank names are dropped before the
        // full-width comma join.
        if (items != null) {
            // 非空商品名称以全角逗号连接
            String goodsName = items.stream().filter(v -> StringUtils.isNotBlank(v.getGoodsName()))
                .map(InvoiceItemVO::getGoodsName).collect(Collectors.joining("，"));
            bo.setInvoiceGoodsName(goodsName);
        }
    }

    @Override
    protected InvoiceItemEntryBO mapItemFields(final InvoiceVO vo, final InvoiceEntryBO bo,
        final InvoiceItemVO itemVO, long itemId, final InvoiceContext context) {
        // Super builds the item first, and its amounts stay as they are when the paid amount is
        // null, zero or negative.
        InvoiceItemEntryBO itemBO = super.mapItemFields(vo, bo, itemVO, itemId, context);

        // ===================== 金额 ===============================
        // 实缴税款大于零时作为不含税金额
        if (itemVO.getActualPaidAmount() != null && itemVO.getActualPaidAmount().compareTo(BigDecimal.ZERO) > 0) {

            BigDecimal actualPaidAmount = ObjectUtils.defaultIfNull(itemVO.getActualPaidAmount(), BigDecimal.ZERO);

            // 不含税金额
            itemBO.setExcludedTaxAmount(actualPaidAmount);
            // A positive paid amount becomes both excluded-tax amounts, and the total is
            // recomputed as tax plus that amount. For example, 80 paid with tax 0 gives a total of
            // 80.
            itemBO.setExcludeAmount(actualPaidAmount);
            // 价税合计
            itemBO.setTotalAmount(itemBO.getInvoiceItemTaxAmout().add(itemBO.getExcludeAmount()));
        }

        return itemBO;
    }
}
