/*
 * Runs platform operations on entities, either through the inherited executeOperate or through an
 * in-process OperationServiceImpl whose string reply is deserialized into an OperationResult. The
 * throwing variants turn an unsuccessful result into a KDBizException whose text comes from
 * decodeErrorMsg. That method returns one message for a single record, or up to five messages
 * through decodeMultiErrorMsg. localInvokeOperation_ returns failures unchanged for callers that
 * inspect the result themselves.
 */
package kd.fi.er.business.servicehelper.operation;

import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.DataEntitySerializer;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.service.operation.OperationService;
import kd.bos.service.operation.OperationServiceImpl;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.sdk.annotation.SdkDeprecated;

public class ErOperationServiceHelper extends OperationServiceHelper{
	
	@SdkDeprecated
	public static OperationResult execOperate(String operationKey, String entityNumber, DynamicObject[] dataEntities, OperateOption option) {
		// executeOperate is inherited from OperationServiceHelper; a result returned from here is
		// always successful.
		OperationResult operationResult = executeOperate(operationKey, entityNumber, dataEntities, option);
		if (!operationResult.isSuccess()) {
			throw new KDBizException(decodeErrorMsg(operationResult));
		}
		return operationResult;
	}

	public static String decodeErrorMsg(OperationResult operationResult) {
		List<IOperateInfo> errorInfos = operationResult.getAllErrorOrValidateInfo();
		String errMsg;
		// The count covers every record touched, failed or successful; for example 1 error plus 2
		// successful ids gives 3, so the multi-line form is used, while 1 error alone gives 1 and
		// its single message.
		int size = errorInfos.size() + operationResult.getSuccessPkIds().size();
		if (size > 1) {
			errMsg = decodeMultiErrorMsg(operationResult);
		} else if (!errorInfos.isEmpty()) {
			// The cast requires the first entry to be an OperateErrorInfo.
			OperateErrorInfo errorInfo = (OperateErrorInfo) errorInfos.get(0);
			errMsg = errorInfo.getMessage();
		} else {
			// With neither errors nor successes, the result's own message is used.
			errMsg = operationResult.getMessage();
		}
		return errMsg;
	}

	// joins at most the first five error messages, one per line
	public static String decodeMultiErrorMsg(OperationResult operationResult) {
		List<IOperateInfo> errorInfos = operationResult.getAllErrorOrValidateInfo();
		StringBuilder buf = new StringBuilder();
		int len = errorInfos.size();
		int i = 0;
		while (i < 5 && i < len) {
			// Each message gets a trailing newline; seven errors yield only the first five lines,
			// and an empty list yields an empty string.
			buf.append(errorInfos.get(i).getMessage()).append("\n");
			++i;
		}
		return buf.toString();
	}

	public static OperationResult localInvokeOperation_(String operationKey, DynamicObject[] dataEntities, OperateOption option) {
		
		// A new service instance is created on every call and invoked directly rather than through
		// a remote service.
		OperationService operationService = new OperationServiceImpl();
		String result = operationService.invokeOperation(operationKey, dataEntities, option);
		// The reply is a serialized string, read back using the ORM entity type registered for
		// OperationResult.
		return (OperationResult) DataEntitySerializer.deSerializerFromString(result, OrmUtils.getDataEntityType(OperationResult.class));
	}

	public static OperationResult localInvokeOperation(String operationKey, DynamicObject[] dataEntities, OperateOption option) {
		OperationResult operationResult = localInvokeOperation_(operationKey, dataEntities, option);
		if (!operationResult.isSuccess()) {
			throw new KDBizException(decodeErrorMsg(operationResult));
		}
		return operationResult;
	}

	/**
	 * Identifies records by entity number and primary keys rather than loaded objects, and throws
	 * on failure like the overload above.
	 */
	public static OperationResult localInvokeOperation(String operationKey, String entityNumber, Object[] ids, OperateOption option) {
		
		OperationService operationService = new OperationServiceImpl();
		String result = operationService.invokeOperation(operationKey, entityNumber, ids, option);
		OperationResult operationResult = (OperationResult) DataEntitySerializer.deSerializerFromString(result, OrmUtils.getDataEntityType(OperationResult.class));
		if (!operationResult.isSuccess()) {
			throw new KDBizException(decodeErrorMsg(operationResult));
		}
		return operationResult;
	}
}
