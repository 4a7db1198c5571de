// Stand-in for the platform (kd.bos API) that loads the plug-ins: only what the project calls.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class SaveServiceHelper {

	private static long lastId = 100000L;

	/** 新数据得到新的主键，存入内存库 */
	public static synchronized DynamicObject[] save(DynamicObject[] dataEntities) {
		for (DynamicObject data : dataEntities) {
			if (data.getPkValue().equals(0L)) {
				data.set("id", ++lastId);
			}
			BusinessDataServiceHelper.table(data.getDataEntityType().getName())
					.put(String.valueOf(data.getPkValue()), data);
		}
		return dataEntities;
	}
}
