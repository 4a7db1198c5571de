/*
 * Runs cron-driven subscriptions in memory. publishCronEvent keeps at most one daemon Timer per
 * subscription ID. Each firing adds a JSON event (subId, subNumber, requestId, data) to the queue
 * kept under the null event number, then schedules the next run from the same cron expression.
 * Timers are held only in the map, so calling again for a subscription, whether to re-enable or to
 * pause it, cancels the earlier timer first.
 */
package kd.isc.kem.core.event;

import java.text.ParseException;
import java.util.Date;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

import org.quartz.CronExpression;

import com.alibaba.fastjson.JSONObject;

import kd.isc.kem.core.queue.KemQueueFactory;

/**
 * 事件服务：定时器订阅按 cron 表达式定时产生事件，放入队列
 */
public class KemEventService {

	// 订阅 ID -> 该订阅的定时器
	private final Map<Long, Timer> timers = new ConcurrentHashMap<>();

	/**
	 * 启用或暂停订阅的定时器；重复启用时替换原定时器
	 *
	 * @throws ParseException cron 表达式不合法
	 */
	public void publishCronEvent(long subId, String subNumber, String cronExpress, Object data, boolean isPub,
			String requestId) throws ParseException {
		// The expression is parsed before the map is touched, so an invalid cron throws
		// ParseException and leaves any running timer in place.
		CronExpression cron = isPub ? new CronExpression(cronExpress) : null;
		Timer old = timers.remove(subId);
		if (old != null) {
			old.cancel();
		}
		if (!isPub) {
			return;
		}
		JSONObject event = new JSONObject();
		event.put("subId", subId);
		event.put("subNumber", subNumber);
		event.put("requestId", requestId);
		event.put("data", data);
		Timer timer = new Timer("kem-cron-" + subNumber, true);
		timers.put(subId, timer);
		schedule(timer, cron, event);
	}

	private void schedule(Timer timer, CronExpression cron, JSONObject event) {
		Date next = cron.getNextValidTimeAfter(new Date());
		// When the cron has no later fire time, no task is scheduled and the chain of firings
		// stops.
		if (next == null) {
			return;
		}
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				// 定时器订阅没有事件编码
				KemQueueFactory.getQueue(null).add(event);
				// Every task runs once and then re-arms itself. For example, the Quartz cron "* *
				// * * * ?" fires about once per second.
				schedule(timer, cron, event);
			}
		}, next);
	}
}
