// Stand-in for the platform: runs an operation (save, submit, audit, delete ...) on objects or stored ids.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.service.operation.OperationServiceImpl;

public class OperationServiceHelper {

    public static OperationResult executeOperate(String operateKey, String entityNumber, DynamicObject[] dataEntities,
            OperateOption option) {
        return new OperationServiceImpl().localInvokeOperation(operateKey, dataEntities, option);
    }

    public static OperationResult executeOperate(String operateKey, String entityNumber, Object[] pks, OperateOption option) {
        return new OperationServiceImpl().localInvokeOperation(operateKey, entityNumber, pks, option);
    }
}
