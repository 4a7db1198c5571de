// Stand-in for the platform (kd.bos API) that loads the plug-ins: only what the project calls.
package kd.bos.servicehelper;

import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.MainEntityType;

public class MetadataServiceHelper {

	/** 项目的元数据：各实体操作的插件（plugins）和预置数据（presets） */
	public static final JSONObject METADATA = JSON.parseObject(new Scanner(
			MetadataServiceHelper.class.getResourceAsStream("/kem-metadata.json"), "UTF-8").useDelimiter("\\A").next());

	private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();

	public static MainEntityType getDataEntityType(String entityNumber) {
		return TYPES.computeIfAbsent(entityNumber, MainEntityType::new);
	}
}
