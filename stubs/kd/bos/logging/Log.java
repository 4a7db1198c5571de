// Stand-in for the platform (kd.bos API) that loads the plug-ins: only what the project calls.
package kd.bos.logging;

/** 日志打印到控制台 */
public class Log {

	private final String name;

	Log(String name) {
		this.name = name;
	}

	public void info(String message) {
		System.out.println("[INFO] " + name + " - " + message);
	}

	public void error(String message, Object detail) {
		System.err.println("[ERROR] " + name + " - " + message + ": " + detail);
	}
}
