/*
 * Scans each invoice's verification results in order and stops at the first strictly controlled
 * rule hit, copying that invoice's serial number and the rule's name and message into the result.
 */
package kd.fi.er.business.ai.service;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 校验发票合规校验规则并生成阻断结果。
 */
public class InvoiceComplianceChecker {
    public static final String VERIFY_KEY_REPEAT = "repeat";
    /**
     * Only verification items whose config equals this value can block; all others are ignored.
     */
    public static final String CONFIG_STRICT_CONTROL = "0";

    public InvoiceComplianceCheckResult check(List<JSONObject> invoiceJsons, Set<String> usableBillSerialNos) {
        InvoiceComplianceCheckResult result = new InvoiceComplianceCheckResult();
        // Null or empty input yields an unblocked result.
        if (CollectionUtils.isEmpty(invoiceJsons)) {
            return result;
        }

        for (JSONObject json : invoiceJsons) {
            if (json == null) {
                continue;
            }

            JSONArray verifyResult = json.getJSONArray("verifyResult");
            if (verifyResult == null || verifyResult.isEmpty()) {
                continue;
            }

            String serialNo = json.getString("serialNo");
            for (int i = 0; i < verifyResult.size(); i++) {
                JSONObject item = verifyResult.getJSONObject(i);
                if (!CONFIG_STRICT_CONTROL.equals(item.getString("config"))) {
                    continue;
                }
                // A repeat hit is excused when the invoice's serialNo is in usableBillSerialNos,
                // and with a null set it always blocks. Example: serialNo "A" with an item of key
                // "repeat" and config "0" is skipped for set {"A"} and blocks for set {}.
                if (VERIFY_KEY_REPEAT.equals(item.getString("key")) && usableBillSerialNos != null
                        && usableBillSerialNos.contains(serialNo)) {
                    continue;
                }

                result.setBlocked(true);
                result.setBlockSerialNo(serialNo);
                result.setRuleName(item.getString("name"));
                result.setMsg(item.getString("msg"));
                // Returning here means later items and later invoices are never examined.
                return result;
            }
        }
        return result;

    }
}
