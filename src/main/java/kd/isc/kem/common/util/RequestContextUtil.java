/*
 * A single static helper. A null context throws NullPointerException, because getTraceId is called
 * on it directly.
 */
package kd.isc.kem.common.util;

import kd.bos.context.RequestContext;

public class RequestContextUtil {

	/**
	 * 请求 ID 即请求上下文的 traceId
	 */
	public static String getRequestId(RequestContext context) {
		return context.getTraceId();
	}
}
