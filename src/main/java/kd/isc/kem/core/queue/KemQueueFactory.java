/*
 * Lazily creates one KemQueue per event number. The synchronized map runs computeIfAbsent under
 * its lock, so concurrent first calls share one queue, and HashMap accepts the null key used for
 * timer events.
 */
package kd.isc.kem.core.queue;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * 每个事件编码一个队列；定时器订阅没有事件编码，用 null 对应的队列
 */
public class KemQueueFactory {

	private static final Map<String, KemQueue> QUEUES = Collections.synchronizedMap(new HashMap<>());

	public static KemQueue getQueue(String eventNumber) {
		return QUEUES.computeIfAbsent(eventNumber, KemQueue::new);
	}
}
