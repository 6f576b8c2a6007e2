/*
 * Normalizes an air-ticket invoice into an invoice entry: runs the shared base-class mappers, then
 * fills the transport-specific fields, taking the carrier time straight from vo's airTime. It
 * skips the shared airport fee mapper and derives the fee fields itself, reading null amounts as
 * zero.
 */
package kd.fi.er.business.invoicecloud.normalize;

import java.math.BigDecimal;

import kd.fi.er.business.invoicecloud.v2.InvoiceContext;
import kd.fi.er.common.model.invoice.InvoiceVO;
import kd.fi.er.common.model.invoice.bo.InvoiceEntryBO;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 机票发票标准化器
 * <p>
 * 继承 {@link AbstractTransportNormalizer}，
 * 乘承时间直接取自 {@link InvoiceVO#getAirTime()}。
 * </p>
 */
public class AirTicketNormalizer extends AbstractTransportNormalizer {


    @Override
    protected String getCarrierTime(InvoiceVO vo) {
        return vo.getAirTime();
    }

    @Override
    protected void doNormalize(InvoiceVO vo, InvoiceEntryBO bo, InvoiceContext context) {
        mapBasicInfo(vo, bo, context);
        mapAmountInfo(vo, bo);
        mapTaxRateInfo(vo, bo);
        mapRemarkInfo(vo, bo);
        mapCarrierDate(vo, bo, context);
        mapCurrencyInfo(vo, bo, context);
        mapMiscFields(vo, bo, context);
        mapAreaInfo(vo, bo);
        mapStationInfo(vo, bo);
        mapPassengerName(vo, bo);
        mapTransportNote(vo, bo);
        mapTicketChanges(vo, bo);
        mapVerifyResult(vo, bo);
        mapFirstItemFields(vo, bo);

        // Runs after the shared mappers, so a non-null airTime from vo overrides any airTime they
        // wrote.
        mapCarrierTime(vo, bo);
        // 特殊字段：座位等级、航班/车次（使用默认值）
        bo.setSeatGrade(StringUtils.defaultIfBlank(vo.getSeatGradeName(), ""));
        bo.setFlightTrainNums(StringUtils.defaultIfBlank(vo.getFlightNum(), ""));

        // 机建费、其他税费及保险费
        BigDecimal airportConstructionFee = ObjectUtils.defaultIfNull(vo.getAirportConstructionFee(),
                BigDecimal.ZERO);
        BigDecimal otherTotalTaxAmount = ObjectUtils.defaultIfNull(vo.getOtherTotalTaxAmount(),
                BigDecimal.ZERO);
        BigDecimal insurancePremium = ObjectUtils.defaultIfNull(vo.getInsurancePremium(),
                BigDecimal.ZERO);

        bo.setAirConstFee(airportConstructionFee);
        bo.setOtherTotalTaxAmount(otherTotalTaxAmount);
        bo.setInsurancePremium(insurancePremium);

        // The combined fee is the sum of the three parts, e.g. 50 + 10 + 20 = 80; when
        // ticketChanges is "2" and the invoice type is "10", only the other-tax part is kept,
        // giving 10. The three parts are still stored separately above.
        BigDecimal newAirPortConstruFee = airportConstructionFee.add(otherTotalTaxAmount).add(insurancePremium);
        String ticketChanges = vo.getTicketChanges();
        if ("2".equals(ticketChanges) && "10".equals(vo.getInvoiceType())) {
            newAirPortConstruFee = otherTotalTaxAmount;
        }
        bo.setAirportConstructionFee(newAirPortConstruFee);

        bo.setMakeOutCompanyName(vo.getFillingUnit());
        // Goods name is always empty for this type, whatever the invoice items hold.
        bo.setInvoiceGoodsName("");
    }
}
