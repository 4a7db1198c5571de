// Stand-in for the platform (kd.bos API) that loads the plug-ins: only what the project calls.
package kd.bos.logging;

public class LogFactory {

	public static Log getLog(Class<?> type) {
		return new Log(type.getSimpleName());
	}
}
