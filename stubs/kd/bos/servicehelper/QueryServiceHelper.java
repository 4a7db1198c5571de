// Stand-in for the platform (kd.bos API) that loads the plug-ins: only what the project calls.
package kd.bos.servicehelper;

import java.util.Comparator;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.DynamicObjectType;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {

	public static DynamicObjectCollection query(String entityNumber, String selectFields, QFilter[] filters) {
		return query(entityNumber, selectFields, filters, null, Integer.MAX_VALUE);
	}

	/**
	 * @param orderBy 如 "version desc"，可为 null
	 * @return 只含所选字段的结果行
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static DynamicObjectCollection query(String entityNumber, String selectFields, QFilter[] filters,
			String orderBy, int top) {
		Stream<DynamicObject> rows = BusinessDataServiceHelper.table(entityNumber).values().stream()
				.filter(data -> Stream.of(filters).allMatch(filter -> filter.test(data)));
		if (orderBy != null) {
			// This stub reads a single sort field, reversed only when the second word is "desc";
			// the platform's orderBy text can list several comma-separated fields.
			String[] order = orderBy.trim().split("\\s+");
			Comparator<DynamicObject> comparator = Comparator.comparing(data -> (Comparable) data.get(order[0]));
			rows = rows.sorted(order.length > 1 && order[1].equalsIgnoreCase("desc") ? comparator.reversed() : comparator);
		}
		DynamicObjectCollection result = new DynamicObjectCollection(new DynamicObjectType(entityNumber));
		rows.limit(top).forEach(data -> {
			DynamicObject row = result.addNew();
			for (String field : selectFields.split(",")) {
				row.set(field.trim(), data.get(field.trim()));
			}
		});
		return result;
	}

	/** 无结果时返回 null */
	public static DynamicObject queryOne(String entityNumber, String selectFields, QFilter[] filters) {
		DynamicObjectCollection rows = query(entityNumber, selectFields, filters, null, 1);
		return rows.isEmpty() ? null : rows.get(0);
	}
}
