// Stand-in for the platform: runs operations on the in-memory store (save, submit, audit, unsubmit, unaudit, delete).
package kd.bos.service.operation;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;

import org.apache.commons.lang3.StringUtils;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.Values;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.FieldPos;
import kd.bos.form.IFormView;
import kd.bos.host.Journal;
import kd.bos.host.MemoryStore;
import kd.bos.host.PlatformState;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.ORM;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * save stores the objects (a new one without billno is numbered "entity-id" and gets status A, as a push does;
 * submit numbers it the same way); submit, audit, unsubmit and unaudit set billstatus to B, C, A and B and store them;
 * delete removes them. An object whose billstatus does not allow the step fails with an error (submit and delete
 * need a status other than B and C, audit and unsubmit need B, unaudit needs C). checkmustinput and submit fail an
 * object whose required fields are left empty and give them as prompt fields. Any other operation succeeds and changes
 * nothing. Every operation is recorded in the Journal under "operation".
 */
public class OperationServiceImpl implements OperationService {

    @Override
    public String invokeOperation(String operateKey, DynamicObject[] dataEntities, OperateOption option) {
        return JSON.toJSONString(localInvokeOperation(operateKey, dataEntities, option));
    }

    @Override
    public String invokeOperation(String operateKey, String entityNumber, Object[] pks, OperateOption option) {
        return JSON.toJSONString(localInvokeOperation(operateKey, entityNumber, pks, option));
    }

    /** The operation on stored objects of the entity; a primary key not in the store fails. */
    public OperationResult localInvokeOperation(String operateKey, String entityNumber, Object[] pks, OperateOption option) {
        List<DynamicObject> objs = new ArrayList<>();
        List<OperateErrorInfo> missing = new ArrayList<>();
        for (Object pk : pks) {
            DynamicObject obj = MemoryStore.find(entityNumber, pk);
            if (obj != null) {
                objs.add(obj);
            } else {
                missing.add(new OperateErrorInfo(pk, ErrorLevel.Error, "no " + entityNumber + " with id " + pk));
            }
        }
        OperationResult result = run(operateKey, entityNumber, objs.toArray(new DynamicObject[0]));
        if (!missing.isEmpty()) {
            result.getErrors().addAll(0, missing);
            result.setSuccess(false);
            result.setMessage(missing.get(0).getMessage());
        }
        return result;
    }

    public OperationResult localInvokeOperation(String operateKey, DynamicObject[] dataEntities, OperateOption option) {
        String entity = dataEntities.length == 0 ? null : dataEntities[0].getDataEntityType().getName();
        return run(operateKey, entity, dataEntities);
    }

    private static OperationResult run(String operateKey, String entity, DynamicObject[] objs) {
        OperationResult result = new OperationResult();
        List<DynamicObject> passed = new ArrayList<>();
        for (DynamicObject obj : objs) {
            List<FieldPos> empty = "checkmustinput".equals(operateKey) || "submit".equals(operateKey)
                    ? emptyMustInput(obj) : List.of();
            result.getPromptField().addAll(empty);
            String error = empty.isEmpty() ? check(operateKey, obj.getString("billstatus")) : empty.get(0).getFullMsg();
            if (error == null) {
                passed.add(obj);
            } else {
                result.getErrors().add(new OperateErrorInfo(obj.getPkValue(), ErrorLevel.Error, error));
            }
        }
        DynamicObject[] ok = passed.toArray(new DynamicObject[0]);
        String status = statusAfter(operateKey);
        if (status != null) {
            for (DynamicObject obj : ok) {
                obj.set("billstatus", status);
            }
        }
        for (DynamicObject obj : "save".equals(operateKey) || "submit".equals(operateKey) ? ok : new DynamicObject[0]) {
            if (!obj.getDataEntityState().getFromDatabase() && StringUtils.isEmpty(obj.getString("billno"))) {
                ORM.create().setPrimaryKey(obj);
                obj.set("billno", entity + "-" + obj.getPkValue());
                obj.set("billstatus", StringUtils.defaultIfEmpty(obj.getString("billstatus"), "A"));
            }
        }
        if (ok.length > 0 && ("save".equals(operateKey) || status != null)) {
            SaveServiceHelper.save(ok);
        } else if (ok.length > 0 && "delete".equals(operateKey)) {
            DeleteServiceHelper.delete(entity, passed.stream().map(DynamicObject::getPkValue).toArray());
        }
        for (DynamicObject obj : ok) {
            result.getSuccessPkIds().add(obj.getPkValue());
            result.getBillNos().put(obj.getPkValue(), obj.getString("billno"));
        }
        if (!result.getErrors().isEmpty()) {
            result.setSuccess(false);
            result.setMessage(result.getErrors().get(0).getMessage());
        }
        Map<String, Object> sent = new LinkedHashMap<>();
        sent.put("operation", operateKey);
        sent.put("entity", entity);
        sent.put("ids", result.getSuccessPkIds());
        sent.put("errors", result.getErrors().size());
        Journal.sent("operation", sent);
        return result;
    }

    /**
     * The required fields left empty (on a row of their entry): those the field metadata marks and those whose control
     * an open view of the object set must-input. A head field's entry key is "".
     */
    private static List<FieldPos> emptyMustInput(DynamicObject obj) {
        Set<String> paths = new LinkedHashSet<>(PlatformState.mustInput(obj.getDataEntityType().getName()));
        for (IFormView view : SessionManager.getCurrent().getViews()) {
            if (view instanceof FormView && view.getModel().getDataEntity() == obj) {
                ((FormView) view).controlStates().forEach((key, state) -> {
                    if (Boolean.TRUE.equals(state.get("mustInput"))) {
                        paths.add(pathOf(key, view.getModel().getProperty(key)));
                    }
                });
            }
        }
        List<FieldPos> empty = new ArrayList<>();
        for (String path : paths) {
            String[] names = path.split("\\.");
            if (anyEmpty(obj, names, 0)) {
                String field = names[names.length - 1];
                String entry = names.length > 1 ? names[names.length - 2] : "";
                empty.add(new FieldPos(entry, field, "Please fill in \"" + field + "\"."));
            }
        }
        return empty;
    }

    /** "entry.field" of a property on an entry's row; a field the data does not know is a head field. */
    private static String pathOf(String key, IDataEntityProperty property) {
        String path = key;
        IDataEntityType t = property == null ? null : property.getParent();
        for (; t != null && t.getParent() != null; t = t.getParent()) {
            path = t.getName() + "." + path;
        }
        return path;
    }

    private static boolean anyEmpty(DynamicObject obj, String[] names, int i) {
        Object value = obj.get(names[i]);
        if (i == names.length - 1) {
            return Values.isEmpty(value);
        }
        return value instanceof DynamicObjectCollection
                && ((DynamicObjectCollection) value).stream().anyMatch(row -> anyEmpty(row, names, i + 1));
    }

    private static String statusAfter(String operateKey) {
        switch (operateKey) {
            case "submit":
            case "unaudit":
                return "B";
            case "audit":
                return "C";
            case "unsubmit":
                return "A";
            default:
                return null;
        }
    }

    private static String check(String operateKey, String status) {
        boolean inProcess = "B".equals(status) || "C".equals(status);
        String shown = status == null || status.isEmpty() ? "(none)" : status;
        switch (operateKey) {
            case "submit":
            case "delete":
                return inProcess ? operateKey + " is not allowed in bill status " + shown : null;
            case "audit":
            case "unsubmit":
                return "B".equals(status) ? null : operateKey + " needs bill status B, not " + shown;
            case "unaudit":
                return "C".equals(status) ? null : operateKey + " needs bill status C, not " + shown;
            default:
                return null;
        }
    }
}
