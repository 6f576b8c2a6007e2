/*
 * Turns the invoice cloud's query answer, {"errcode", "description", "data": [invoice]}, into its
 * value object. An empty or unreadable answer gives an empty object, whose null errcode callers
 * treat as a failure.
 */
package kd.fi.er.business.invoicecloud.v2.util;

import com.alibaba.fastjson.JSON;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.common.model.invoice.InvoiceDetailRetrunVO;

import org.apache.commons.lang3.StringUtils;

public class InvoiceJsonParseUtils {

    private static final Log log = LogFactory.getLog(InvoiceJsonParseUtils.class);

    private InvoiceJsonParseUtils() {
    }

    public static InvoiceDetailRetrunVO parseInvoiceDetailReturnVO(String json) {
        InvoiceDetailRetrunVO result = null;
        if (StringUtils.isNotBlank(json)) {
            try {
                result = JSON.parseObject(json, InvoiceDetailRetrunVO.class);
            } catch (RuntimeException e) {
                log.error("invoice cloud answer is no invoice detail JSON: " + e.getMessage());
            }
        }
        return result != null ? result : new InvoiceDetailRetrunVO();
    }
}
