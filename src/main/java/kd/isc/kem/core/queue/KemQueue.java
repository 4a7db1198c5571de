/*
 * Holds the JSON events of one event number in memory. add and deleteBySubId both lock on the
 * queue. Deletion matches each event's "subId" read as a long, and logs how many events were
 * removed.
 */
package kd.isc.kem.core.queue;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONObject;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 内存中的事件队列，每个事件带有订阅 ID（subId）
 */
public class KemQueue {

	private static final Log LOGGER = LogFactory.getLog(KemQueue.class);

	private final String eventNumber;

	private final List<JSONObject> events = new ArrayList<>();

	KemQueue(String eventNumber) {
		this.eventNumber = eventNumber;
	}

	public synchronized void add(JSONObject event) {
		events.add(event);
	}

	/**
	 * 清除该订阅排队中的事件，返回清除的条数
	 */
	public synchronized int deleteBySubId(long subId) {
		int size = events.size();
		// fastjson's getLongValue gives 0 for an event without subId, so deleting subscription 0
		// would also remove those events.
		events.removeIf(event -> event.getLongValue("subId") == subId);
		int deleted = size - events.size();
		LOGGER.info(String.format("queue %s: %d event(s) of subscription %d deleted", eventNumber, deleted, subId));
		return deleted;
	}
}
