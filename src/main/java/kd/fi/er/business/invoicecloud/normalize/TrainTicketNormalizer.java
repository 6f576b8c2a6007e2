/*
 * Normalizes a train ticket through the transport base class. The shared mapping steps run, then
 * the carrier time, seat grade and train number are filled and the goods name is cleared. The
 * source of the carrier time depends on the invoice type code.
 */
package kd.fi.er.business.invoicecloud.normalize;

import kd.fi.er.business.invoicecloud.v2.InvoiceContext;
import kd.fi.er.business.invoicecloud.v2.TrainSeatGradeMap;
import kd.fi.er.common.model.invoice.InvoiceVO;
import kd.fi.er.common.model.invoice.bo.InvoiceEntryBO;

import org.apache.commons.lang3.StringUtils;

/**
 * 火车票标准化
 */
public class TrainTicketNormalizer extends AbstractTransportNormalizer {

    @Override
    protected String getCarrierTime(InvoiceVO vo) {
        // Comparing from the literal means a null type code takes the else branch instead of
        // throwing. Only code 29 reads the departure time, while 9 or any other code reads
        // trainTime.
        if ("29".equals(vo.getInvoiceType())) {
            // 类型29使用出发时间
            return vo.getDepartureTime();
        } else {
            // 默认使用 trainTime
            return vo.getTrainTime();
        }
    }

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
        // 坐席等级，非空时转换为目标坐席等级
        String seatGrade = StringUtils.defaultIfBlank(vo.getSeatGrade(), "");
        // A blank grade is stored as an empty string with no lookup. A non-blank grade is replaced
        // by whatever TrainSeatGradeMap returns for it.
        if (!seatGrade.isEmpty()) {
            seatGrade = TrainSeatGradeMap.getTargetSeatGrade(seatGrade);
        }
        // Set after mapFirstItemFields and mapCarrierTime, so this grade replaces any the shared
        // steps wrote.
        bo.setSeatGrade(seatGrade);

        // 车次
        bo.setFlightTrainNums(StringUtils.defaultIfBlank(vo.getTrainNum(), ""));

        // 商品名称置空
        bo.setInvoiceGoodsName("");
    }
}
