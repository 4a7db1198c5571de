// Stand-in for the platform (kd.bos API) that loads the plug-ins: only what the project calls.
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;

public class OperationResult {

	private boolean success = true;

	private boolean showMessage = true;

	private String message;

	private final List<Object> successPkIds = new ArrayList<>();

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

	public void setShowMessage(boolean showMessage) {
		this.showMessage = showMessage;
	}

	public List<Object> getSuccessPkIds() {
		return successPkIds;
	}

	@Override
	public String toString() {
		return "OperationResult[success=" + success + ", message=" + message + "]";
	}
}
