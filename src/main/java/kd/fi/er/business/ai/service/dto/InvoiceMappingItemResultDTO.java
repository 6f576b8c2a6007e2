/*
 * Pairs one invoice's basic information with the business items it maps to. The list may hold
 * several items, one, or none, and is null until set.
 */
package kd.fi.er.business.ai.service.dto;

import java.io.Serializable;
import java.util.List;

/**
 * 发票-业务事项单条映射结果.
 */
public class InvoiceMappingItemResultDTO implements Serializable {

    /** 发票基础信息 */
    private InvoiceInfoDTO invoiceInfo;

    /** 业务事项列表 */
    private List<BizItemDTO> bizItems;

    public InvoiceInfoDTO getInvoiceInfo() {
        return invoiceInfo;
    }

    public void setInvoiceInfo(InvoiceInfoDTO invoiceInfo) {
        this.invoiceInfo = invoiceInfo;
    }

    public List<BizItemDTO> getBizItems() {
        return bizItems;
    }

    public void setBizItems(List<BizItemDTO> bizItems) {
        this.bizItems = bizItems;
    }
}
