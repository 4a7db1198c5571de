// Stand-in for the platform (kd.bos API) that loads the plug-ins: only what the project calls.
package kd.bos.orm.query;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 过滤条件，支持 "=" 和 "in"。值按数据库中存储的文本比较，引用对象按其主键比较。
 */
public class QFilter {

	private final String property;

	private final String cp;

	private final Object value;

	private final List<QFilter> ands = new ArrayList<>();

	public QFilter(String property, String cp, Object value) {
		this.property = property;
		this.cp = cp;
		this.value = value;
	}

	public QFilter and(QFilter filter) {
		ands.add(filter);
		return this;
	}

	public QFilter[] toArray() {
		return new QFilter[] { this };
	}

	/**
	 * Any cp other than "in" is tested as equality in this stub, whereas the platform's QFilter
	 * also supports operators such as ">" and "like".
	 */
	public boolean test(DynamicObject data) {
		String actual = text(data.get(property));
		boolean match = "in".equals(cp) ? ((Collection<?>) value).stream().anyMatch(v -> text(v).equals(actual))
				: text(value).equals(actual);
		return match && ands.stream().allMatch(filter -> filter.test(data));
	}

	private static String text(Object value) {
		return String.valueOf(value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value);
	}
}
