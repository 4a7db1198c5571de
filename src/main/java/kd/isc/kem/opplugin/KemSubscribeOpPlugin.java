/*
 * Reacts to submit and unsubmit of an existing kem_subscribe record before the transaction. Timer
 * subscriptions (triggertype 2) have their cron event published or paused. Other subscriptions
 * tied to an event of type 5 are attached to or detached from it, and an error cancels the
 * operation. Unsubmit then clears the subscription's queued data.
 */
package kd.isc.kem.opplugin;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.platform.core.ShowStackTraceUtil;
import kd.isc.kem.common.exception.KemException;
import kd.isc.kem.common.util.RequestContextUtil;
import kd.isc.kem.core.event.KemEventFactory;
import kd.isc.kem.core.queue.KemQueueFactory;
import kd.isc.kem.core.statdata.KemStatService;
import kd.isc.kem.core.util.SubOperateEventUtil;

public class KemSubscribeOpPlugin extends AbstractOperationServicePlugIn {

	private static final Log LOGGER = LogFactory.getLog(KemSubscribeOpPlugin.class);

	@Override
	public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {

		// The plugin acts only on kem_subscribe; any other entity passes through unchanged.
		if (!this.billEntityType.getName().equals("kem_subscribe"))
			return;

		if (e.getOperationKey().equals("unsubmit") || e.getOperationKey().equals("submit")) {

			DynamicObject[] datas = e.getDataEntities();
			// Only the first data entity is handled, so each call is expected to carry one
			// subscription.
			DynamicObject data = datas[0];
			Object pk = data.getPkValue();

			// 新增的，不用管
			if (pk.equals(0L))
				return;

			// 获取最新数据
			data = BusinessDataServiceHelper.loadSingleFromCache(pk, "kem_subscribe");

			// A record that the cache load does not return is left alone.
			if (null == data)
				return;

			// 事件编码
			String eventNumber = null;

			// 判断订阅启动类型
			if (data.getString("triggertype").equals("2")) // 定时器
			{
				if (e.getOperationKey().equals("submit")) {
					publishCronEvent(data, true);
				} else if (e.getOperationKey().equals("unsubmit")) {
					publishCronEvent(data, false);
				}
			} else {
				// 事件类型为 5 时关联或解除关联事件
				DynamicObject event = data.getDynamicObject("eventid");
				if (event != null) {
					eventNumber = event.getString("number");
				}
				if (event != null && event.getString("eventtype").equals("5")) {

					Map<DynamicObject, RuntimeException> error = null;

					if (e.getOperationKey().equals("submit")) {
						error = SubOperateEventUtil.attachEvents(new Object[] { pk });
					} else if (e.getOperationKey().equals("unsubmit")) {
						error = SubOperateEventUtil.detachEvents(new Object[] { pk });
					}

					// 如果存在报错
					if (null != error && error.values().toArray()[0] != null) {
						operationResult.setMessage(
								ShowStackTraceUtil.getErrorMsg((KemException) error.values().toArray()[0]));
						operationResult.setShowMessage(false);
						e.setCancel(true);
						return;
					}
				}
			}

			// Queue cleanup runs for both trigger types; the queue is chosen by eventNumber, which
			// stays null for timer subscriptions and for subscriptions without an event.
			if (e.getOperationKey().equals("unsubmit")) {
				// 清除队列中该订阅的数据
				KemQueueFactory.getQueue(eventNumber).deleteBySubId(Long.parseLong(pk.toString()));
			}
		}
	}

	/**
	 * 定时器启用、暂停
	 * 
	 * @param data    订阅实体
	 * @param isPub   是否发布，true：启用，false：暂停
	 */
	private void publishCronEvent(DynamicObject data, boolean isPub) {

		// 订阅实体
		long subId = data.getLong("id");
		String subNumber = data.getString("number");

		// 定时表达式
		String cronExpress = data.getString("triggerperiod");

		try {
			// Any failure is rethrown as a RuntimeException, which aborts the submit or unsubmit;
			// pausing (isPub false) records no statistics either way.
			KemEventFactory.getEventService().publishCronEvent(subId, subNumber, cronExpress, null, isPub,
					RequestContextUtil.getRequestId(RequestContext.get()));
			// 事件统计：发布成功时计一次成功触发
			if (isPub) {
				KemStatService.getInstance().collectTriggerCount(1, 1, 0);
			}
		} catch (Exception e) {

			// 事件统计：发布失败时计一次失败触发
			if (isPub) {
				KemStatService.getInstance().collectTriggerCount(1, 0, 1);
			}
			throw new RuntimeException(e);
		}
	}
}
