package kd.fi.er.business.invoicecloud.normalize.projector;

import java.util.Map;

import kd.fi.er.common.model.invoice.bo.InvoiceEntryBO;

/**
 * 发票响应体字段投影器，把 InvoiceEntryBO 按票种子集裁剪成 Map。
 */
public interface InvoiceResponseProjector {

    /**
     * 按票种裁剪字段，返回 camelCase key → value 的 Map。
     */
    Map<String, Object> project(InvoiceEntryBO bo);
}
