// Stand-in for the platform (kd.bos API) that loads the plug-ins: only what the project calls.
package kd.bos.dataentity.entity;

public class LocaleString {

	private final String value;

	public LocaleString(String value) {
		this.value = value;
	}

	public String getLocaleValue() {
		return value;
	}
}
