/*
 * Normalizes a ship ticket through the transport base class. The shared mapping steps run in
 * order, then the carrier time, seat grade and goods names are filled. The carrier time comes from
 * the getCarrierTime hook, which for ship tickets reads vo.getTime().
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
 * 船票标准化
 */
public class ShipTicketNormalizer extends AbstractTransportNormalizer {

    /**
     * Returns the raw time string from vo with no formatting or null check.
     */
    @Override
    protected String getCarrierTime(InvoiceVO vo) {
        return vo.getTime();
    }

    /**
     * mapCarrierTime and the seat grade run after mapFirstItemFields, so their values replace any
     * that the earlier steps put in the same fields.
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
        // 承运时间
        mapCarrierTime(vo, bo);
        // 座位等级，为空时取空字符串
        bo.setSeatGrade(StringUtils.defaultIfBlank(vo.getSeatGrade(), ""));

        List<InvoiceItemVO> items = vo.getItems();
        // A null item list leaves the goods name untouched. Blank names are dropped, so A and B
        // join to A，B.
        if (items != null) {
            // 非空商品名称以全角逗号连接
            String goodsName = items.stream().filter(v -> StringUtils.isNotBlank(v.getGoodsName()))
                .map(InvoiceItemVO::getGoodsName).collect(Collectors.joining("，"));
            bo.setInvoiceGoodsName(goodsName);
        }
    }
}
