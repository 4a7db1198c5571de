// Stand-in for another component of the platform: only what the project calls.
package kd.isc.iscb.platform.core;

import java.io.PrintWriter;
import java.io.StringWriter;

public class ShowStackTraceUtil {

	/** 异常信息，后跟堆栈 */
	public static String getErrorMsg(Throwable e) {
		StringWriter trace = new StringWriter();
		e.printStackTrace(new PrintWriter(trace));
		return e.getMessage() + System.lineSeparator() + trace;
	}
}
