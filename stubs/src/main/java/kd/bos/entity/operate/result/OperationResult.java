// Stand-in for the platform: the outcome of an operation: success, the ids it succeeded on, their bill numbers, errors.
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.annotation.JSONField;

import kd.bos.dataentity.entity.Values;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.FieldPos;

public class OperationResult {

    private boolean success = true;
    private String message;
    private List<Object> successPkIds = new ArrayList<>();
    private Map<Object, String> billNos = new LinkedHashMap<>();
    private List<OperateErrorInfo> errors = new ArrayList<>();
    private List<FieldPos> promptField = new ArrayList<>();

    public static OperationResult failed(String message) {
        OperationResult result = new OperationResult();
        result.setSuccess(false);
        result.setMessage(message);
        result.getErrors().add(new OperateErrorInfo(null, ErrorLevel.Error, message));
        return result;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public List<Object> getSuccessPkIds() {
        return successPkIds;
    }

    /** Numeric ids are kept as Long (also when read back from JSON). */
    public void setSuccessPkIds(List<Object> successPkIds) {
        this.successPkIds = new ArrayList<>();
        successPkIds.forEach(id -> this.successPkIds.add(Values.key(id)));
    }

    /** Bill numbers by primary key of the objects the operation succeeded on. */
    public Map<Object, String> getBillNos() {
        return billNos;
    }

    public void setBillNos(Map<Object, String> billNos) {
        this.billNos = billNos;
    }

    /** The errors, in the form that serializes (getAllErrorOrValidateInfo gives them as IOperateInfo). */
    public List<OperateErrorInfo> getErrors() {
        return errors;
    }

    public void setErrors(List<OperateErrorInfo> errors) {
        this.errors = errors;
    }

    @JSONField(serialize = false, deserialize = false)
    public List<IOperateInfo> getAllErrorOrValidateInfo() {
        return new ArrayList<>(errors);
    }

    /** Fields still to be filled in (checkmustinput). */
    public List<FieldPos> getPromptField() {
        return promptField;
    }

    public void setPromptField(List<FieldPos> promptField) {
        this.promptField = promptField;
    }
}
