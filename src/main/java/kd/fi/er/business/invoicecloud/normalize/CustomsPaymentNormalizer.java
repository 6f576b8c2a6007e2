/*
 * Normalizes a customs payment document into an invoice entry. It runs the shared mappers except
 * the amount mapper, then sets the amounts itself: total from vo, tax fixed at zero, the no-tax
 * amount equal to the total, plus three withholding fields. Goods names from the items are joined
 * into one string.
 */
package kd.fi.er.business.invoicecloud.normalize;

import java.math.BigDecimal;
import java.util.List;
import java.util.stream.Collectors;

import kd.fi.er.business.invoicecloud.v2.InvoiceContext;
import kd.fi.er.common.model.invoice.InvoiceItemVO;
import kd.fi.er.common.model.invoice.InvoiceVO;
import kd.fi.er.common.model.invoice.bo.InvoiceEntryBO;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 海关缴款书标准化器
 * <p>
 * 继承 {@link AbstractInvoiceNormalizer}，本票种没有 amountInfo 的通用金额覆盖逻辑。
 * 税额固定为 0，另含预提税额字段。
 * </p>
 */
public class CustomsPaymentNormalizer extends AbstractInvoiceNormalizer {


    @Override
    protected void doNormalize(InvoiceVO vo, InvoiceEntryBO bo, InvoiceContext context) {
        mapBasicInfo(vo, bo, context);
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

        bo.setTotalAmount(ObjectUtils.defaultIfNull(vo.getTotalAmount(), BigDecimal.ZERO));
        bo.setTaxAmount(BigDecimal.ZERO);
        // Read back from bo after the line above, so it is never null; a total of 1000 gives tax 0
        // and no-tax amount 1000.
        bo.setInvoiceNoTaxAmount(bo.getTotalAmount());
        bo.setInvWithholdingTaxRate(ObjectUtils.defaultIfNull(vo.getWithholdingTaxRate(), BigDecimal.ZERO));
        bo.setInvWithholdingTaxAmount(
                ObjectUtils.defaultIfNull(vo.getWithholdingTaxAmount(), BigDecimal.ZERO));
        bo.setInvCurWithholdingTaxAmount(
                ObjectUtils.defaultIfNull(vo.getCurWithholdingTaxAmount(), BigDecimal.ZERO));

        bo.setSeatGrade(StringUtils.defaultIfBlank(vo.getSeatGrade(), ""));

        List<InvoiceItemVO> items = vo.getItems();
        if (items != null) {
            // Blank goods names are dropped and the rest joined with a full-width comma: items
            // "A", " ", "B" give "A，B"; an empty list gives "", and a null list leaves
            // invoiceGoodsName untouched.
            String goodsName = items.stream().filter(v -> StringUtils.isNotBlank(v.getGoodsName()))
                    .map(InvoiceItemVO::getGoodsName).collect(Collectors.joining("，"));
            bo.setInvoiceGoodsName(goodsName);
        }
    }
}
