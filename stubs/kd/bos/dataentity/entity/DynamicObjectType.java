// Stand-in for the platform (kd.bos API) that loads the plug-ins: only what the project calls.
package kd.bos.dataentity.entity;

import java.util.Map;
import java.util.TreeMap;

public class DynamicObjectType {

	private final String name;

	// 属性名 -> 最近一次赋值的类型
	private final Map<String, Class<?>> fields = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

	public DynamicObjectType(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public Map<String, Class<?>> getAllFields() {
		return fields;
	}
}
