/*
 * Normalizes a proforma invoice. After the shared mapping steps, it sets the header amounts,
 * withholding values and currency itself instead of calling the shared amount and currency steps,
 * then joins goods names. Its item override rebuilds each item's amounts from the net price and
 * copies the header currency into the item, so item amounts follow the net price rather than the
 * base mapping's values.
 */
package kd.fi.er.business.invoicecloud.normalize;

import java.math.BigDecimal;
import java.util.List;
import java.util.stream.Collectors;

import kd.fi.er.business.invoicecloud.v2.InvoiceContext;
import kd.fi.er.common.model.invoice.InvoiceItemVO;
import kd.fi.er.common.model.invoice.InvoiceVO;
import kd.fi.er.common.model.invoice.bo.InvoiceEntryBO;
import kd.fi.er.common.model.invoice.bo.InvoiceItemEntryBO;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 形式发票标准化
 */
public class ProformaInvoiceNormalizer extends AbstractInvoiceNormalizer {

    /**
     * mapAmountInfo and mapCurrencyInfo are not called here, so the setters below are the only
     * place this type fills those header fields.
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
        BigDecimal taxAmount = ObjectUtils.defaultIfNull(vo.getTotalTaxAmount(), BigDecimal.ZERO);
        bo.setTaxAmount(taxAmount);
        // 不含税金额
        bo.setInvoiceNoTaxAmount(vo.getInvoiceAmount());
        // 预缴税率
        bo.setInvWithholdingTaxRate(ObjectUtils.defaultIfNull(vo.getWithholdingTaxRate(), BigDecimal.ZERO));
        // 预缴税额
        bo.setInvWithholdingTaxAmount(ObjectUtils.defaultIfNull(vo.getWithholdingTaxAmount(), BigDecimal.ZERO));
        // 本次预缴税额(本位币)
        bo.setInvCurWithholdingTaxAmount(ObjectUtils.defaultIfNull(vo.getCurWithholdingTaxAmount(), BigDecimal.ZERO));
        // 币种
        bo.setInvoiceCurrencyId(vo.getCurrencyId());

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
        // The base mapping runs first, and its amount fields are then overwritten.
        InvoiceItemEntryBO itemBO = super.mapItemFields(vo, bo, itemVO, itemId, context);

        // ===================== 金额 ===============================
        // 净单价
        BigDecimal netPrice = ObjectUtils.defaultIfNull(itemVO.getNetPrice(), BigDecimal.ZERO);

        // 不含税金额
        itemBO.setExcludedTaxAmount(netPrice);
        // Both excluded-tax fields take the net price, or zero when it is missing. The total is
        // then the tax amount from the base mapping plus that price, so net 100 and tax 6 give
        // 106. That tax amount must be non-null, because add is called on it.
        itemBO.setExcludeAmount(netPrice);
        // 价税合计
        itemBO.setTotalAmount(itemBO.getInvoiceItemTaxAmout().add(itemBO.getExcludeAmount()));
        // 币种
        itemBO.setInvoiceCurrency_item(bo.getInvoiceCurrencyId());

        return itemBO;
    }
}
