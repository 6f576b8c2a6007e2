/*
 * Normalizes a toll invoice through the transport base class. The shared mapping steps run first.
 * Vehicle plates from the items then go into the flight/train number field, and the first
 * non-blank start and end dates are formatted onto the entry. The goods name is always cleared.
 */
package kd.fi.er.business.invoicecloud.normalize;

import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.fi.er.business.invoicecloud.v2.InvoiceContext;
import kd.fi.er.common.model.invoice.InvoiceItemVO;
import kd.fi.er.common.model.invoice.InvoiceVO;
import kd.fi.er.common.model.invoice.bo.InvoiceEntryBO;
import kd.fi.er.formplugin.daily.web.util.DateUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * 通行费发票标准化
 */
public class TollInvoiceNormalizer extends AbstractTransportNormalizer {

    /**
     * Toll invoices carry no carrier time, so this hook always returns null.
     */
    @Override
    protected String getCarrierTime(InvoiceVO vo) {
        // 通行费发票无承运时间
        return null;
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

        List<InvoiceItemVO> items = vo.getItems();

        // A null item list leaves plates and dates as the earlier steps set them, but the goods
        // name is still cleared below.
        if (items != null) {
            // 车牌号，多个以逗号连接
            String vehPlate =
                items.stream().filter(v -> StringUtils.isNotBlank(v.getVehPlate())).map(InvoiceItemVO::getVehPlate)
                    .collect(Collectors.joining(","));
            // Blank plates are skipped and the rest are joined with an ASCII comma, so P1 and P2
            // give P1,P2. No plates give an empty string.
            bo.setFlightTrainNums(StringUtils.defaultIfBlank(vehPlate, ""));

            // 明细可能带有多个日期，取第一个非空的起止日期
            Optional<String> startDate = items.stream().filter(v -> StringUtils.isNotBlank(v.getStartDate()))
                .map(InvoiceItemVO::getStartDate).findFirst();
            // Start and end are chosen independently and may come from different items. Items
            // (start blank, end E1) and (start S2, end E2) give start S2 and end E1.
            Optional<String> endDate = items.stream().filter(v -> StringUtils.isNotBlank(v.getEndDate()))
                .map(InvoiceItemVO::getEndDate).findFirst();
            // With no non-blank date, the field is not set at all.
            if (startDate.isPresent()) {
                bo.setStartDate(DateUtils.dateFomat(startDate.get(), "yyyy-MM-dd"));
            }
            if (endDate.isPresent()) {
                bo.setEndDate(DateUtils.dateFomat(endDate.get(), "yyyy-MM-dd"));
            }
        }
        // 商品名称置空
        bo.setInvoiceGoodsName("");

    }
}
