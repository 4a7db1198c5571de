/*
 * JUnit tests that run subscription operations through OperationServiceHelper and then check the
 * records those operations leave behind. Helpers save events, open subscriptions (kem_sub_open)
 * and subscription sources (kem_subscribe_src), run an operation by key, and look up the results.
 * A source generated from an open subscription is found by its number; its subscription versions
 * (kem_subscribe) are found through founderid, newest first. Counters, queues and the subscriber
 * index are static and shared between tests, so tests compare against values read before acting,
 * and a static sequence keeps saved numbers unique.
 */
package kd.isc.kem.opplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.kem.common.util.Base32;
import kd.isc.kem.core.queue.KemQueueFactory;
import kd.isc.kem.core.statdata.KemStatService;
import kd.isc.kem.core.util.SubOperateEventUtil;

public class KemOpPluginTest {

	private static final String OPEN = "kem_sub_open";
	private static final String SRC = "kem_subscribe_src";

	private static int seq;

	/**
	 * Fields are passed as alternating name/value arguments; an odd count throws
	 * ArrayIndexOutOfBoundsException at pairs[i + 1]. Callers rely on the returned record carrying
	 * its id.
	 */
	private static DynamicObject save(String entity, Object... pairs) {
		DynamicObject data = BusinessDataServiceHelper.newDynamicObject(entity);
		for (int i = 0; i < pairs.length; i += 2) {
			data.set((String) pairs[i], pairs[i + 1]);
		}
		return SaveServiceHelper.save(new DynamicObject[] { data })[0];
	}

	private static DynamicObject event(String enable) {
		// The enable value "1" gives an enabled event and "0" a disabled one, matching the check
		// in SubOperateEventUtil.
		return save("kem_event", "number", "evt" + ++seq, "enable", enable, "eventtype", "5");
	}

	private static DynamicObject openSub(String push, DynamicObject... events) {
		// Per the assertions below, push "1" is expected to yield a webhook target and "0" a
		// script target. signsecretkey and cypky are expected to reappear in the target config as
		// signsecretkey and encryptsecretkey.
		DynamicObject open = save(OPEN, "number", "OPEN" + ++seq, "push", push, "webhookname", "ERP", "webhookurl",
				"http://localhost/hook", "script", "脚本", "script_tag", "return true;", "signsecretkey", "s1", "cypky", "c1");
		// Each event becomes one row of the openeventsubdetl entry, in argument order.
		for (DynamicObject event : events) {
			open.getDynamicObjectCollection("openeventsubdetl").addNew().set("eventid", event);
		}
		return open;
	}

	private static DynamicObject source(DynamicObject event, String triggerType, String cron) {
		// In these tests, triggertype "1" is paired with an event and "2" with a cron and no
		// event. One condition row and one target row are added so that copies can be compared.
		DynamicObject src = save(SRC, "number", "SRC" + ++seq, "triggertype", triggerType, "eventid", event,
				"triggerperiod", cron);
		src.getDynamicObjectCollection("subcond_entry").addNew().set("paraname", "amount");
		src.getDynamicObjectCollection("target_entry").addNew().set("actionname", "hook");
		return src;
	}

	private static OperationResult run(String operationKey, String entity, DynamicObject data) {
		// Runs one operation on a single record by primary key with default options. The result is
		// returned unchecked, so setup steps ignore failures.
		return OperationServiceHelper.executeOperate(operationKey, entity, new Object[] { data.getPkValue() },
				OperateOption.create());
	}

	/** 开放事件订阅为该事件生成的订阅源，没有时为 null */
	private static DynamicObject sourceOf(DynamicObject open, DynamicObject event) {
		// A generated source is numbered as the open number, then "_", then the event ID in
		// Base32. For example, event ID 32 under OPEN3 gives OPEN3_BA.
		DynamicObject row = QueryServiceHelper.queryOne(SRC, "id",
				new QFilter("number", "=", open.get("number") + "_" + Base32.encode(event.getLong("id"))).toArray());
		// The record is reloaded because query rows carry only the selected id.
		return row == null ? null : BusinessDataServiceHelper.loadSingle(row.get("id"), SRC);
	}

	/** 订阅源生成的订阅，最新版本在前 */
	private static DynamicObjectCollection versions(DynamicObject src) {
		// Sorting by version desc puts the newest version at index 0; at most 100 rows are
		// returned.
		return QueryServiceHelper.query("kem_subscribe", "id,version,status",
				new QFilter("founderid", "=", src.getPkValue()).toArray(), "version desc", 100);
	}

	private static JSONObject targetConfig(DynamicObject src) {
		DynamicObjectCollection targets = src.getDynamicObjectCollection("target_entry");
		assertEquals(1, targets.size());
		// The target config is stored as JSON text in actionconfig_tag. The assertion requires
		// exactly one target row.
		return JSON.parseObject(targets.get(0).getString("actionconfig_tag"));
	}

	@Test
	public void base32PutsMostSignificantDigitFirst() {
		// 0 gives the single digit A. 32 = 1*32 + 0 gives B then A. 255 = 7*32 + 31 gives H (index
		// 7) then 7 (index 31).
		assertEquals("A", Base32.encode(0));
		assertEquals("BA", Base32.encode(32));
		assertEquals("H7", Base32.encode(255));
	}

	@Test
	public void openSubmitPublishesWebhookOrScriptSource() {
		DynamicObject event = event("1");
		DynamicObject webhook = openSub("1", event);
		assertTrue(run("submit", OPEN, webhook).isSuccess());
		DynamicObject src = sourceOf(webhook, event);
		assertEquals("B", src.get("status"));
		assertEquals("webhook", targetConfig(src).get("targetType"));
		assertEquals("http://localhost/hook", targetConfig(src).get("url"));
		assertEquals("s1", targetConfig(src).get("signsecretkey"));
		assertEquals("c1", targetConfig(src).get("encryptsecretkey"));
		assertEquals(1, versions(src).get(0).getInt("version"));
		assertEquals("B", versions(src).get(0).get("status"));

		DynamicObject script = openSub("0", event);
		assertTrue(run("submit", OPEN, script).isSuccess());
		assertEquals("script", targetConfig(sourceOf(script, event)).get("targetType"));
	}

	@Test
	public void openSubmitRefusedForDisabledEvent() {
		DynamicObject event = event("0");
		DynamicObject open = openSub("1", event);
		OperationResult result = run("submit", OPEN, open);
		assertFalse(result.isSuccess());
		assertTrue(result.getMessage().contains(event.getString("number")));
		assertNull(sourceOf(open, event));
	}

	@Test
	public void openResubmitReusesSourceAndDeletesRemovedOne() {
		DynamicObject kept = event("1");
		DynamicObject removed = event("1");
		DynamicObject open = openSub("1", kept, removed);
		run("submit", OPEN, open);
		Object srcId = sourceOf(open, kept).getPkValue();
		run("unsubmit", OPEN, open);
		// remove(1) drops the row of the second event, because rows keep their insertion order.
		open.getDynamicObjectCollection("openeventsubdetl").remove(1);
		assertTrue(run("submit", OPEN, open).isSuccess());
		DynamicObject src = sourceOf(open, kept);
		assertEquals(srcId, src.getPkValue());
		// Sources also point back to their open subscription through founderid, so exactly one
		// source should remain.
		assertEquals(1, QueryServiceHelper.query(SRC, "id", new QFilter("founderid", "=", open.getPkValue()).toArray()).size());
		assertEquals(2, versions(src).get(0).getInt("version"));
		assertNull(sourceOf(open, removed));
	}

	@Test
	public void openUnsubmitPausesSourcesAndSubscriptions() {
		DynamicObject event = event("1");
		DynamicObject open = openSub("1", event);
		run("submit", OPEN, open);
		assertTrue(run("unsubmit", OPEN, open).isSuccess());
		DynamicObject src = sourceOf(open, event);
		assertEquals("A", src.get("status"));
		assertEquals("A", versions(src).get(0).get("status"));
	}

	@Test
	public void openDeleteRemovesSourcesAndSubscriptions() {
		DynamicObject event = event("1");
		DynamicObject open = openSub("1", event);
		run("submit", OPEN, open);
		// The source is captured before delete, because sourceOf returns null once the source is
		// gone and versions needs its primary key.
		DynamicObject src = sourceOf(open, event);
		assertTrue(run("delete", OPEN, open).isSuccess());
		assertNull(sourceOf(open, event));
		assertTrue(versions(src).isEmpty());
	}

	@Test
	public void sourceSubmitCopiesANewVersion() {
		DynamicObject src = source(event("1"), "1", null);
		run("submit", SRC, src);
		run("unsubmit", SRC, src);
		assertTrue(run("submit", SRC, src).isSuccess());
		DynamicObjectCollection versions = versions(src);
		assertEquals(2, versions.get(0).getInt("version"));
		DynamicObject sub = BusinessDataServiceHelper.loadSingle(versions.get(0).get("id"), "kem_subscribe");
		assertEquals(src.get("number"), sub.get("number"));
		assertEquals("amount", sub.getDynamicObjectCollection("subcond_entry").get(0).get("paraname"));
		assertEquals("hook", sub.getDynamicObjectCollection("target_entry").get(0).get("actionname"));
	}

	@Test
	public void sourceUnsubmitAndDelete() {
		DynamicObject src = source(event("1"), "1", null);
		run("submit", SRC, src);
		assertTrue(run("unsubmit", SRC, src).isSuccess());
		assertEquals("A", versions(src).get(0).get("status"));
		assertTrue(run("delete", SRC, src).isSuccess());
		assertTrue(versions(src).isEmpty());
	}

	@Test
	public void sourceDiscardDraftsItsLatestSubscription() {
		DynamicObject src = source(event("1"), "1", null);
		run("submit", SRC, src);
		assertTrue(run("discard", SRC, src).isSuccess());
		assertEquals("A", versions(src).get(0).get("status"));
	}

	@Test
	public void timerSubscriptionIsEnabledAndPaused() throws InterruptedException {
		// triggertype "2" with the Quartz cron "* * * * * ?" makes a timer subscription with no
		// event that fires every second.
		DynamicObject src = source(null, "2", "* * * * * ?");
		// The success slot is read first because KemStatService is a shared singleton; submit
		// should add exactly one to it.
		long success = KemStatService.getInstance().getTriggerCount()[1];
		assertTrue(run("submit", SRC, src).isSuccess());
		assertEquals(success + 1, KemStatService.getInstance().getTriggerCount()[1]);
		long subId = versions(src).get(0).getLong("id");
		// 1.2 s covers at least one per-second firing. Deleting those events both proves that
		// firings happened and empties the queue for this subscription.
		Thread.sleep(1200);
		assertTrue(KemQueueFactory.getQueue(null).deleteBySubId(subId) > 0);
		// Events pile up during this wait, so the final zero count requires unsubmit both to stop
		// the timer and to clear the queued events of this subscription.
		Thread.sleep(1200);
		assertTrue(run("unsubmit", SRC, src).isSuccess());
		Thread.sleep(1200);
		assertEquals(0, KemQueueFactory.getQueue(null).deleteBySubId(subId));
	}

	@Test
	public void invalidCronFailsSourceSubmit() {
		// An unparsable cron should fail submit with ParseException in the message, add one to the
		// fail slot and leave no subscription version. KemEventService parses the expression
		// before it changes any timer.
		DynamicObject src = source(null, "2", "not a cron");
		long fail = KemStatService.getInstance().getTriggerCount()[2];
		OperationResult result = run("submit", SRC, src);
		assertFalse(result.isSuccess());
		assertTrue(result.getMessage().contains("ParseException"));
		assertEquals(fail + 1, KemStatService.getInstance().getTriggerCount()[2]);
		assertTrue(versions(src).isEmpty());
	}

	@Test
	public void eventSubscriptionIsAttachedAndDetached() {
		DynamicObject event = event("1");
		DynamicObject src = source(event, "1", null);
		run("submit", SRC, src);
		Long subId = versions(src).get(0).getLong("id");
		assertTrue(SubOperateEventUtil.getSubscribers(event.getString("number")).contains(subId));
		run("unsubmit", SRC, src);
		assertFalse(SubOperateEventUtil.getSubscribers(event.getString("number")).contains(subId));

		DynamicObject disabled = event("0");
		DynamicObject refused = source(disabled, "1", null);
		OperationResult result = run("submit", SRC, refused);
		assertFalse(result.isSuccess());
		assertTrue(result.getMessage().contains(disabled.getString("number")));
		assertTrue(versions(refused).isEmpty());
	}
}
