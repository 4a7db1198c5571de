// Stand-in for the platform (kd.bos API) that loads the plug-ins: only what the project calls.
package kd.bos.dataentity.entity;

import java.util.Map;
import java.util.TreeMap;

/**
 * 属性包：属性名不区分大小写，带点的属性名读引用对象的属性，分录集合首次使用时创建。
 */
public class DynamicObject {

	private final DynamicObjectType type;

	private final Map<String, Object> values = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

	public DynamicObject(DynamicObjectType type) {
		this.type = type;
	}

	public DynamicObjectType getDataEntityType() {
		return type;
	}

	/** 未保存时为 0L */
	public Object getPkValue() {
		Object pk = values.get("id");
		return pk == null ? 0L : pk;
	}

	public Object get(String name) {
		int dot = name.indexOf('.');
		if (dot < 0) {
			return values.get(name);
		}
		DynamicObject ref = getDynamicObject(name.substring(0, dot));
		return ref == null ? null : ref.get(name.substring(dot + 1));
	}

	public void set(String name, Object value) {
		values.put(name, value);
		// Setting a name the type does not have adds it to the type in this stub, unlike the
		// platform, where the metadata fixes the type's properties and an unknown property raises
		// an error.
		type.getAllFields().put(name, value == null ? Object.class : value.getClass());
	}

	public String getString(String name) {
		Object value = get(name);
		return value == null ? null : value.toString();
	}

	public long getLong(String name) {
		Object value = get(name);
		if (value == null) {
			return 0L;
		}
		return value instanceof Number ? ((Number) value).longValue() : Long.parseLong(value.toString());
	}

	public int getInt(String name) {
		return (int) getLong(name);
	}

	public DynamicObject getDynamicObject(String name) {
		return (DynamicObject) get(name);
	}

	public DynamicObjectCollection getDynamicObjectCollection(String name) {
		return (DynamicObjectCollection) values.computeIfAbsent(name,
				key -> new DynamicObjectCollection(new DynamicObjectType(type.getName() + "." + key)));
	}

	public LocaleString getLocaleString(String name) {
		return new LocaleString(getString(name));
	}
}
