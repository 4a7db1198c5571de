// Stand-in for the platform (kd.bos API) that loads the plug-ins: only what the project calls.
package kd.bos.dataentity.resource;

public class ResManager {

	/** 多语言资源：替身只返回原文 */
	public static String loadKDString(String text, String resourceId, String projectName) {
		return text;
	}
}
