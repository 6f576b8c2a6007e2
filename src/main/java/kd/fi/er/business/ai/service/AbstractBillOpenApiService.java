/*
 * Open-API writes on one kind of expense bill (its form id and expense entry are given by the subclass).
 */
package kd.fi.er.business.ai.service;

import com.alibaba.fastjson.JSONObject;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.utils.ErAIUtils;

/**
 * Open-API writes on one kind of expense bill (its form id and expense entry are given by the
 * subclass): fill and submit, unsubmit, invalidate. Every answer is a map with success (Boolean),
 * message, and billId/billNo on success.
 */
public abstract class AbstractBillOpenApiService {

    protected final Log logger = LogFactory.getLog(getClass());

    protected abstract String getFormId();

    protected abstract String getEntryKey();

    /** Fills a new expense row with the bill's cost department, cost company and currency (entry fields). */
    protected void initEntryDefaults(IDataModel model, int row, Object costDept, Object costCompany, Object currency) {
        model.setValue("entrycostdept", costDept, row);
        model.setValue("entrycostcompany", costCompany, row);
        model.setValue("entrycurrency", currency, row);
    }

    /** Sets the head values, adds the expense rows (each a map of entry fields), then saves and submits. */
    public Map<String, Object> submitBill(Long billId, List<Map<String, Object>> entryRows, JSONObject headValues) {
        Map<String, Object> values = new HashMap<>();
        if (headValues != null) {
            values.putAll(headValues);
        }
        if (entryRows != null && !entryRows.isEmpty()) {
            values.put(getEntryKey(), entryRows);
        }
        return submitBill(billId, values);
    }

    /**
     * Opens the bill, sets the given values (head fields by key; under the entry key a list of
     * rows, each a map of entry fields, added as new rows), then saves and submits it.
     */
    public Map<String, Object> submitBill(Long billId, Map<String, Object> values) {
        IFormView view = null;
        try {
            view = ErAIUtils.createView(getFormId(), null);
            IDataModel model = ErAIUtils.getModel(view, billId);
            if (model.getDataEntity() == null || !billId.equals(model.getDataEntity().getPkValue())) {
                return fail("bill not found: " + billId);
            }
            if (values != null) {
                fill(model, values);
            }
            Map<String, Object> saved = ErAIUtils.executeOperate(getFormId(), model.getDataEntity(true), "save",
                    true, OperateOption.create());
            if (!Boolean.TRUE.equals(saved.get("success"))) {
                return fail(String.valueOf(saved.get("errorMsg")));
            }
            return operate(billId, "submit");
        } catch (Exception e) {
            logger.error("submitBill error, formId={}, billId={}", getFormId(), billId, e);
            return fail(e.getMessage());
        } finally {
            if (view != null) {
                view.close();
            }
        }
    }

    public Map<String, Object> unsubmitBill(Long billId) {
        return operate(billId, "unsubmit");
    }

    public Map<String, Object> invalidBill(Long billId) {
        return operate(billId, "invalid");
    }

    private void fill(IDataModel model, Map<String, Object> values) {
        String entryKey = getEntryKey();
        Map<String, Object> ordered = new LinkedHashMap<>(values);
        if (entryKey != null && ordered.containsKey(entryKey)) {
            ordered.put(entryKey, ordered.remove(entryKey));
        }
        for (Map.Entry<String, Object> value : ordered.entrySet()) {
            if (entryKey != null && !entryKey.isEmpty() && entryKey.equals(value.getKey())
                    && value.getValue() instanceof Collection) {
                for (Object rowValues : (Collection<?>) value.getValue()) {
                    int row = model.createNewEntryRow(entryKey);
                    initEntryDefaults(model, row, model.getValue("costdept"), model.getValue("costcompany"),
                            model.getValue("currency"));
                    if (rowValues instanceof Map) {
                        for (Map.Entry<?, ?> field : ((Map<?, ?>) rowValues).entrySet()) {
                            model.setValue(String.valueOf(field.getKey()), field.getValue(), row);
                        }
                    }
                }
            } else {
                model.setValue(value.getKey(), value.getValue());
            }
        }
    }

    private Map<String, Object> operate(Long billId, String operateKey) {
        try {
            Map<String, Object> opResult = ErAIUtils.executeOperate(getFormId(), billId, operateKey, true,
                    OperateOption.create());
            if (!Boolean.TRUE.equals(opResult.get("success"))) {
                return fail(String.valueOf(opResult.get("errorMsg")));
            }
            Map<String, Object> result = new HashMap<>(4);
            result.put("success", true);
            result.put("billId", String.valueOf(billId));
            result.put("message", "success");
            return result;
        } catch (Exception e) {
            logger.error("{} error, formId={}, billId={}", operateKey, getFormId(), billId, e);
            return fail(e.getMessage());
        }
    }

    protected Map<String, Object> fail(String message) {
        Map<String, Object> result = new HashMap<>(4);
        result.put("success", false);
        result.put("message", message);
        return result;
    }
}
