/*
 * Unchecked exception carrying only a message; SubOperateEventUtil creates one when a subscription
 * is attached to a disabled event.
 */
package kd.isc.kem.common.exception;

/**
 * 事件订阅模块的运行时异常
 */
public class KemException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public KemException(String message) {
		super(message);
	}
}
