/*
 * Supplies extra attributes for the "payer" F7 field: it copies account values from the source row
 * and turns referenced records into names or numbers, all gathered into an ordered map that
 * replaces the DTO's ext fields.
 */
package kd.fi.er.business.ai.service;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.fi.er.business.ai.service.dto.BaseDataDTO;

/**
 * 付款人字段定制器
 */
public class PayerFieldCustomizer implements BaseDataFieldCustomizer {

    @Override
    public boolean supports(String f7FieldName) {
        return "payer".equals(f7FieldName);
    }

    @Override
    public void fillExtFields(DynamicObject source, BaseDataDTO target) {
        // Insertion order fixes the key order of the ext fields; missing references give "" rather
        // than null.
        Map<String, Object> ext = new LinkedHashMap<>();
        ext.put("outpayer", source.getString("outpayer"));
        ext.put("payeraccount", source.getString("payeraccount"));
        ext.put("isdefault", source.getBoolean("isdefault"));

        DynamicObject payerbank = source.getDynamicObject("payerbank");
        ext.put("payerbank", payerbank != null ? payerbank.getString("name") : "");

        // The upper-case "CURRENCY" key is used as written, both to read the property and as the
        // output key.
        DynamicObject currency = source.getDynamicObject("CURRENCY");
        ext.put("CURRENCY", currency != null ? currency.getString("name") : "");

        // 付款人编码及其主职部门
        DynamicObject payer = source.getDynamicObject("payer");
        ext.put("payernumber", payer != null ? payer.getString("number") : "");
        // The department name is derived from the payer's own job rows, not from the source row.
        ext.put("payerdept", getPayerDeptName(payer));
        target.setExtFields(ext);
    }

    private String getPayerDeptName(DynamicObject payer) {
        if (payer == null) return "";
        DynamicObjectCollection userEntrys = payer.getDynamicObjectCollection("entryentity");
        if (userEntrys == null) return "";
        // The first row whose ispartjob is false is taken as the main job and ends the loop; if
        // every row is a part-time job, the name is "".
        for (DynamicObject userEntry : userEntrys) {
            if (!userEntry.getBoolean("ispartjob")) {
                DynamicObject dept = userEntry.getDynamicObject("dpt");
                return dept != null ? dept.getString("name") : "";
            }
        }
        return "";
    }
}
