// Stand-in for the platform (kd.bos API) that loads the plug-ins: only what the project calls.
package kd.bos.servicehelper;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 内存库：实体编码 -> 主键文本 -> 数据。启动时存入元数据中的预置数据。
 */
public class BusinessDataServiceHelper {

	private static final Map<String, Map<String, DynamicObject>> STORE = new HashMap<>();

	static {
		JSONObject presets = MetadataServiceHelper.METADATA.getJSONObject("presets");
		for (String entityNumber : presets.keySet()) {
			for (Object row : presets.getJSONArray(entityNumber)) {
				DynamicObject data = newDynamicObject(entityNumber);
				((JSONObject) row).forEach(data::set);
				SaveServiceHelper.save(new DynamicObject[] { data });
			}
		}
	}

	public static Map<String, DynamicObject> table(String entityNumber) {
		return STORE.computeIfAbsent(entityNumber, key -> new LinkedHashMap<>());
	}

	public static DynamicObject newDynamicObject(String entityNumber) {
		return new DynamicObject(MetadataServiceHelper.getDataEntityType(entityNumber));
	}

	/** 主键不存在时返回 null */
	public static DynamicObject loadSingle(Object pk, String entityNumber) {
		return table(entityNumber).get(String.valueOf(pk));
	}

	public static DynamicObject loadSingleFromCache(Object pk, String entityNumber) {
		// In this stub this reads the in-memory store directly, with no cache between, unlike the
		// platform method.
		return loadSingle(pk, entityNumber);
	}
}
