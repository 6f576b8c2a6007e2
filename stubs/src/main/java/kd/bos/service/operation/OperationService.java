// Stand-in for the platform: runs an operation and answers with the serialized OperationResult (JSON).
package kd.bos.service.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;

public interface OperationService {

    String invokeOperation(String operateKey, DynamicObject[] dataEntities, OperateOption option);

    String invokeOperation(String operateKey, String entityNumber, Object[] pks, OperateOption option);
}
