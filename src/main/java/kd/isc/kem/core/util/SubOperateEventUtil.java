/*
 * Keeps an in-memory index from event number to the IDs of the subscriptions attached to that
 * event. attachEvents and detachEvents load each kem_subscribe record by ID, read the number of
 * its referenced event, then add or remove the subscription ID. Attaching to an event whose enable
 * is "0" is refused with a KemException. Errors are returned rather than thrown, in a map keyed by
 * subscription in input order, with null meaning success.
 */
package kd.isc.kem.core.util;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.kem.common.exception.KemException;

/**
 * 订阅与事件的关联、解除关联
 */
public class SubOperateEventUtil {

	// 事件编码 -> 关联的订阅 ID
	private static final Map<String, Set<Long>> SUBSCRIBERS = new ConcurrentHashMap<>();

	/**
	 * @return 每个订阅对应的异常，成功时为 null
	 */
	public static Map<DynamicObject, RuntimeException> attachEvents(Object[] subIds) {
		return operate(subIds, true);
	}

	public static Map<DynamicObject, RuntimeException> detachEvents(Object[] subIds) {
		return operate(subIds, false);
	}

	public static Set<Long> getSubscribers(String eventNumber) {
		// Returns the live set, not a copy. For an unknown event number it returns the immutable
		// empty set, which must not be added to.
		return SUBSCRIBERS.getOrDefault(eventNumber, Collections.emptySet());
	}

	private static Map<DynamicObject, RuntimeException> operate(Object[] subIds, boolean attach) {
		Map<DynamicObject, RuntimeException> errors = new LinkedHashMap<>();
		for (Object subId : subIds) {
			DynamicObject sub = BusinessDataServiceHelper.loadSingle(subId, "kem_subscribe");
			DynamicObject event = sub.getDynamicObject("eventid");
			String eventNumber = event.getString("number");
			RuntimeException error = null;
			if (!attach) {
				// Detaching skips the enable check. For an event that was never attached, removing
				// from the empty set just returns false.
				getSubscribers(eventNumber).remove(sub.getLong("id"));
			} else if ("0".equals(event.getString("enable"))) {
				error = new KemException(String.format(ResManager.loadKDString("事件编码: %s 的事件没有启用，订阅无法关联。",
						"SubOperateEventUtil_1", "isc-kem-core"), eventNumber));
			} else {
				// newKeySet gives a concurrent set, so a detach can remove IDs while attaches add
				// them. A duplicate ID is stored once.
				SUBSCRIBERS.computeIfAbsent(eventNumber, key -> ConcurrentHashMap.newKeySet()).add(sub.getLong("id"));
			}
			// Successful records are put too, with a null error, so the map has one entry for each
			// loaded subscription.
			errors.put(sub, error);
		}
		return errors;
	}
}
