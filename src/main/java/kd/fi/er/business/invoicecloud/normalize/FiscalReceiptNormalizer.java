/*
 * Normalizes a fiscal receipt. The base-class mapping steps first fill the entry bo from vo in a
 * fixed order. The issuer name, seat grade and goods names are then written directly, so these
 * later setters replace whatever the shared steps left in the same fields.
 */
package kd.fi.er.business.invoicecloud.normalize;

import java.util.List;
import java.util.stream.Collectors;

import kd.fi.er.business.invoicecloud.v2.InvoiceContext;
import kd.fi.er.common.model.invoice.InvoiceItemVO;
import kd.fi.er.common.model.invoice.InvoiceVO;
import kd.fi.er.common.model.invoice.bo.InvoiceEntryBO;

import org.apache.commons.lang3.StringUtils;

/**
 * 财政收据标准化
 */
public class FiscalReceiptNormalizer extends AbstractInvoiceNormalizer {

    /**
     * Uses the shared amount and currency steps unchanged and adds no item-level override, unlike
     * the proforma and tax-paid normalizers.
     */
    @Override
    protected void doNormalize(final InvoiceVO vo, final InvoiceEntryBO bo, final InvoiceContext context) {
        // 映射基本信息
        mapBasicInfo(vo, bo, context);
        // 映射金额信息
        mapAmountInfo(vo, bo);
        // 映射税率信息
        mapTaxRateInfo(vo, bo);
        // 映射备注信息
        mapRemarkInfo(vo, bo);
        // 映射承运日期
        mapCarrierDate(vo, bo, context);
        // 映射机场建设费相关信息
        mapAirportFeeInfo(vo, bo);
        // 映射币种相关信息
        mapCurrencyInfo(vo, bo, context);
        // 映射其他杂项字段
        mapMiscFields(vo, bo, context);
        // 映射区域相关信息
        mapAreaInfo(vo, bo);
        // 映射站点相关信息
        mapStationInfo(vo, bo);
        // 映射乘客姓名
        mapPassengerName(vo, bo);
        // 运输信息
        mapTransportNote(vo, bo);
        // 是否改签或退票
        mapTicketChanges(vo, bo);
        // 查验结果
        mapVerifyResult(vo, bo);
        // 发票分录字段
        mapFirstItemFields(vo, bo);

        // 开票方名称，为空时取空字符串
        bo.setMakeOutCompanyName(StringUtils.defaultIfBlank(vo.getInvoicingPartyName(), ""));
        // 坐席等级，为空时取空字符串
        bo.setSeatGrade(StringUtils.defaultIfBlank(vo.getSeatGrade(), ""));
        List<InvoiceItemVO> items = vo.getItems();
        // A null item list leaves the goods name as the earlier steps set it, while an empty list
        // sets it to an empty string.
        if (items != null) {
            // 非空商品名称以全角逗号连接
            String goodsName = items.stream().filter(v -> StringUtils.isNotBlank(v.getGoodsName()))
                .map(InvoiceItemVO::getGoodsName).collect(Collectors.joining("，"));
            // Blank names are dropped before joining, so items A, blank and B give A，B with no
            // doubled separator.
            bo.setInvoiceGoodsName(goodsName);
        }
    }
}
