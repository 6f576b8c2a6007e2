/*
 * Adds a carrier-time hook to the shared invoice normalizer: a subclass supplies the time through
 * getCarrierTime, and mapCarrierTime copies it into the entry's airTime.
 */
package kd.fi.er.business.invoicecloud.normalize;

import kd.fi.er.common.model.invoice.InvoiceVO;
import kd.fi.er.common.model.invoice.bo.InvoiceEntryBO;

/**
 * 运输服务类标准化器模板
 * <p>
 * 适用于 AirTicketNormalizer 等运输类票种。
 * 公共流程在 AbstractInvoiceNormalizer 中统一实现，
 * 子类只需重写 {@link #getCarrierTime} 来提供乘承时间的映射差异。
 * </p>
 */
public abstract class AbstractTransportNormalizer extends AbstractInvoiceNormalizer {

    /**
     * 获取乘承时间，由子类根据票种差异化实现。
     *
     * @param vo 发票传输对象
     * @return 乘承时间字符串，可能为 null
     */
    protected abstract String getCarrierTime(InvoiceVO vo);

    /**
     * 映射乘承时间到 airTime 字段。提供公共实现，子类可按需调用或重写。
     */
    protected void mapCarrierTime(InvoiceVO vo, InvoiceEntryBO bo) {
        String carrierTime = getCarrierTime(vo);
        // A null time leaves airTime as it was, so a value written earlier survives.
        if (carrierTime != null) {
            bo.setAirTime(carrierTime);
        }
    }
}
