// Stand-in for the platform (kd.bos API) that loads the plug-ins: only what the project calls.
package kd.bos.entity.plugin;

import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;

public abstract class AbstractOperationServicePlugIn {

	protected MainEntityType billEntityType;

	protected OperationResult operationResult;

	/** 平台在调用插件前设置操作的实体和结果 */
	public void initialize(MainEntityType billEntityType, OperationResult operationResult) {
		this.billEntityType = billEntityType;
		this.operationResult = operationResult;
	}

	public OperationResult getOperationResult() {
		return operationResult;
	}

	public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
	}

	public void afterExecuteOperationTransaction(AfterOperationArgs e) {
	}
}
