/*
 * Singleton that adds total, success and fail trigger counts into a three-slot array under its own
 * lock and logs the running sums. getTriggerCount returns a copy, so callers can read the counts
 * but not change them.
 */
package kd.isc.kem.core.statdata;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 事件统计：累计触发次数
 */
public class KemStatService {

	private static final Log LOGGER = LogFactory.getLog(KemStatService.class);

	private static final KemStatService INSTANCE = new KemStatService();

	// 总数、成功数、失败数
	private final long[] triggerCount = new long[3];

	public static KemStatService getInstance() {
		return INSTANCE;
	}

	public synchronized void collectTriggerCount(int total, int success, int fail) {
		// Int deltas are added to long sums, so the slots can grow past the int range without
		// wrapping.
		triggerCount[0] += total;
		triggerCount[1] += success;
		triggerCount[2] += fail;
		LOGGER.info(String.format("trigger count: total %d, success %d, fail %d", triggerCount[0], triggerCount[1],
				triggerCount[2]));
	}

	public synchronized long[] getTriggerCount() {
		return triggerCount.clone();
	}
}
