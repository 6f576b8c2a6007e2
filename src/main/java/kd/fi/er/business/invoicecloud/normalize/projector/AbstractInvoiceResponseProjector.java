/*
 * Builds the response map for one InvoiceEntryBO. project writes the common fields first and then
 * passes the same map to a subclass hook for type-specific fields. Values go through
 * putIfNotEmpty, which drops null, blank strings, zero BigDecimals and empty collections, so
 * absent data never becomes a key. The invoice date is rendered as yyyy-MM-dd text, the check
 * status code becomes a fixed word, and verify results are flattened into config/msg maps.
 */
package kd.fi.er.business.invoicecloud.normalize.projector;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.fi.er.common.model.invoice.VerifyResultInfo;
import kd.fi.er.common.model.invoice.bo.InvoiceEntryBO;

import org.apache.commons.collections.CollectionUtils;

/**
 * 抽象投影器基类，公共字段（全类型共享）：
 * invoiceTypeName/invoiceNo/invoiceCode/invoiceDate/totalAmount/serialNo/
 * verifyResult/checkStatus/buyerName/salerName。
 * 子类只需覆写 {@link #projectSpecificFields(InvoiceEntryBO, Map)} 补充差异字段。
 */
public abstract class AbstractInvoiceResponseProjector implements InvoiceResponseProjector {

    @Override
    public final Map<String, Object> project(InvoiceEntryBO bo) {
        // LinkedHashMap keeps insertion order, so common keys always precede type-specific ones. A
        // key rewritten by a subclass takes the new value but keeps its earlier position.
        Map<String, Object> result = new LinkedHashMap<>(32);
        projectCommonFields(bo, result);
        projectSpecificFields(bo, result);
        return result;
    }

    /**
     * 公共字段投影，所有类型都输出，空值不入返回值
     */
    protected void projectCommonFields(InvoiceEntryBO bo, Map<String, Object> result) {
        putIfNotEmpty(result, "invoiceTypeName", bo.getInvoiceTypeName());
        putIfNotEmpty(result, "invoiceNo", bo.getInvoiceNo());
        putIfNotEmpty(result, "invoiceCode", bo.getInvoiceCode());
        putIfNotEmpty(result, "invoiceDate", formatInvoiceDate(bo.getInvoiceDate()));
        putIfNotEmpty(result, "totalAmount", bo.getTotalAmount());
        putIfNotEmpty(result, "serialNo", bo.getSerialNo());
        // Verify results skip putIfNotEmpty because they are rebuilt into a new list, so the
        // method does its own empty check.
        projectVerifyResult(bo, result);
        // formatCheckStatus never returns null or blank, so checkStatus is present for every
        // invoice; for example, both null and "7" give unchecked.
        putIfNotEmpty(result, "checkStatus", formatCheckStatus(bo.getCheckStatus()));
        // buyerName：接收方名称
        putIfNotEmpty(result, "buyerName", bo.getBuyerOrgName());
        // salerName：出票方名称
        putIfNotEmpty(result, "salerName", bo.getMakeOutCompanyName());
    }

    /**
     * 子类覆写此方法，补充各自差异字段
     */
    protected abstract void projectSpecificFields(InvoiceEntryBO bo, Map<String, Object> result);

    /**
     * verifyResult 逐条透出为 verifyResult[{config, msg}]，为空则不塞
     */
    protected void projectVerifyResult(InvoiceEntryBO bo, Map<String, Object> result) {
        List<VerifyResultInfo> verifyList = bo.getVerifyResult();
        if (verifyList == null || verifyList.isEmpty()) {
            return;
        }
        // Each entry keeps config and msg even when they are null, and the list keeps the source
        // order.
        List<Map<String, String>> simplified = new ArrayList<Map<String, String>>(verifyList.size());
        for (VerifyResultInfo info : verifyList) {
            Map<String, String> item = new HashMap<>(4);
            item.put("config", info.getConfig());
            item.put("msg", info.getMsg());
            simplified.add(item);
        }
        result.put("verifyResult", simplified);
    }

    /**
     * invoiceDate 在 InvoiceEntryBO 中是 Date 对象，格式化为 yyyy-MM-dd
     */
    protected static String formatInvoiceDate(Date invoiceDate) {
        if (invoiceDate == null) {
            return null;
        }
        try {
            // SimpleDateFormat holds mutable state, so a new instance is made on every call to
            // these static helpers.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            return sdf.format(invoiceDate);
        } catch (Exception e) {
            return invoiceDate.toString();
        }
    }

    /**
     * 空值安全塞入：null、空字符串、空集合、金额为 0 均跳过
     */
    protected static void putIfNotEmpty(Map<String, Object> result, String key, Object value) {
        if (value == null) {
            return;
        }
        // Whitespace-only strings count as empty, but a non-blank value is stored untrimmed.
        if (value instanceof String && ((String) value).trim().isEmpty()) {
            return;
        }
        // compareTo ignores scale, so 0 and 0.00 are both skipped, while a negative amount is
        // kept.
        if (value instanceof BigDecimal && BigDecimal.ZERO.compareTo((BigDecimal) value) == 0) {
            return;
        }
        if (value instanceof Collection && CollectionUtils.isEmpty((Collection<?>) value)) {
            return;
        }
        result.put(key, value);
    }

    /**
     * checkStatus code 转换：1 → check_passed、2 → check_failed，其余 → unchecked
     */
    protected static String formatCheckStatus(String checkStatus) {
        if ("1".equals(checkStatus)) {
            return "check_passed";
        }
        if ("2".equals(checkStatus)) {
            return "check_failed";
        }
        if ("3".equals(checkStatus)) {
            return "unchecked";
        }
        // null / 其他 → unchecked
        return "unchecked";
    }
}
