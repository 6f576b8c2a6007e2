/*
 * Normalizes any invoice type without a dedicated normalizer: runs the full set of shared mappers
 * in order, then sets the seat grade from vo, empty when blank, and joins the item goods names
 * into one string.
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
 * 默认发票标准化器
 * <p>
 * 通用处理。
 * </p>
 */
public class DefaultInvoiceNormalizer extends AbstractInvoiceNormalizer {


    @Override
    protected void doNormalize(InvoiceVO vo, InvoiceEntryBO bo, InvoiceContext context) {
        mapBasicInfo(vo, bo, context);
        mapAmountInfo(vo, bo);
        mapTaxRateInfo(vo, bo);
        mapRemarkInfo(vo, bo);
        mapCarrierDate(vo, bo, context);
        mapAirportFeeInfo(vo, bo);
        mapCurrencyInfo(vo, bo, context);
        mapMiscFields(vo, bo, context);
        mapAreaInfo(vo, bo);
        mapStationInfo(vo, bo);
        mapPassengerName(vo, bo);
        mapTransportNote(vo, bo);
        mapTicketChanges(vo, bo);
        mapVerifyResult(vo, bo);

        mapFirstItemFields(vo, bo);
        bo.setSeatGrade(StringUtils.defaultIfBlank(vo.getSeatGrade(), ""));

        // 合并 invoiceGoodsName
        List<InvoiceItemVO> items = vo.getItems();
        if (items != null) {
            // Blank names are skipped and the rest joined with a full-width comma, e.g. "A", null,
            // "B" gives "A，B"; a null item list leaves invoiceGoodsName untouched.
            String goodsName = items.stream().filter(v -> StringUtils.isNotBlank(v.getGoodsName()))
                    .map(InvoiceItemVO::getGoodsName).collect(Collectors.joining("，"));
            bo.setInvoiceGoodsName(goodsName);
        }
    }
}
