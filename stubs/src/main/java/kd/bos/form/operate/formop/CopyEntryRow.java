// Stand-in for the platform: the copy-entry-row operation with its parameters.
package kd.bos.form.operate.formop;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.form.operate.FormOperate;

public class CopyEntryRow extends FormOperate {

    private final Map<String, Object> parameter = new HashMap<>();

    public CopyEntryRow(String operateKey, OperateOption option) {
        super(operateKey, option);
    }

    public Map<String, Object> getParameter() {
        return parameter;
    }
}
