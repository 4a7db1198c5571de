// Stand-in for the platform (kd.bos API) that loads the plug-ins: only what the project calls.
package kd.bos.context;

import java.util.UUID;

public class RequestContext {

	private static final ThreadLocal<RequestContext> CURRENT = ThreadLocal.withInitial(RequestContext::new);

	private final String traceId = UUID.randomUUID().toString();

	public static RequestContext get() {
		return CURRENT.get();
	}

	public String getTraceId() {
		return traceId;
	}
}
