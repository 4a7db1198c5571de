/*
 * Mirrors lifecycle operations on a kem_subscribe_src record onto the kem_subscribe bills linked
 * to it through founderid, before the source operation's transaction runs. Delete removes every
 * linked subscription. Submit builds a new subscription version from the reloaded source, saves it
 * and submits it. Unsubmit and discard act only on the highest version. Every downstream call
 * shares one OperateOption, and a failed submit or unsubmit cancels the source operation with the
 * downstream message.
 */
package kd.isc.kem.opplugin;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * kem_subscribe_src 操作插件
 *
 */
public class KemSubscribeSrcOpPlugin extends AbstractOperationServicePlugIn {

	private static final Log LOGGER = LogFactory.getLog(KemSubscribeSrcOpPlugin.class);

	private static final String FORM_KEM_SUBSCRIBE_SRC = "kem_subscribe_src";
	private static final String FORM_KEM_SUBSCRIBE = "kem_subscribe";

	private static final String OP_SUBMIT = "submit";

	private static final String OP_UNSUBMIT = "unsubmit";

	private static final String KEY_FOUNDERID = "founderid";

	private static final String KEY_VERSION = "version";

	/**
	 * <pre>
	 * 1，删除订阅源时，删除由它生成的所有订阅单据；
	 * 2，提交订阅源时，复制订阅源数据生成一个新版本的订阅单据并提交，提交失败则删除该订阅单据；
	 * 3，反提交订阅源时，反提交最新版本的订阅单据，并使其进入草稿态；
	 * 4，订阅源进入草稿态时，对应的订阅单据也进入草稿态；
	 * </pre>
	 */
	@Override
	public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
		// 如果不是当前插件处理的实体，则返回
		if (!this.billEntityType.getName().contains(FORM_KEM_SUBSCRIBE_SRC)) {
			// The check uses contains, so any entity whose name includes kem_subscribe_src also
			// passes. The after-operation hook uses an exact match instead.
			return;
		}

		DynamicObject[] datas = e.getDataEntities();
		// An empty batch has nothing to mirror.
		if (datas.length <= 0) {
			return;
		}

		// 所有的后端操作都跳过权限校验
		OperateOption option = OperateOption.create();
		// Both flags are sent with each downstream executeOperate call below, so the subscription
		// operations run without permission or data-permission checks.
		option.setVariableValue("ishasright", String.valueOf(true));
		option.setVariableValue("skipCheckDataPermission", String.valueOf(true));

		final String operationKey = e.getOperationKey();

		// 删除操作，删除订阅源生成的订阅
		if (operationKey.equals("delete")) {
			// Delete is the only branch that handles every selected source. The other branches use
			// datas[0] only.
			List<Object> pks = new ArrayList<Object>(datas.length);
			for (DynamicObject data : datas) {
				Object pk = data.getPkValue();
				// 如果是0，说明数据还未保存
				if(pk.equals(0L)) {
					// A key of 0L marks a record that was never saved. Returning here ends the
					// whole method, so no subscriptions are deleted for any record in the batch.
					return;
				}
				pks.add(pk);
			}

			// 查询指定的订阅数据
			DynamicObjectCollection fids = QueryServiceHelper.query(FORM_KEM_SUBSCRIBE, "id",
					new QFilter(KEY_FOUNDERID, "in", pks).toArray());
			// 如果单据为空，则说明无处可删
			if (fids.isEmpty()) {
				// No subscription was ever generated from these sources.
				return;
			}
			// 收集指定的订阅id
			List<Object> ids = new ArrayList<Object>();
			for (DynamicObject object : fids) {
				ids.add(object.get("id"));
			}
			// 先删除订阅，再删除订阅源
			OperationServiceHelper.executeOperate("delete", FORM_KEM_SUBSCRIBE, ids.toArray(),
					option);
			// The subscriptions are deleted here, before the transaction runs the source's own
			// delete.
			return;
		}

		// Submit, unsubmit and discard read only the first entity of the batch.
		DynamicObject data = datas[0];
		Object pk = data.getPkValue();
		if (pk.equals(0L)) {
			return;
		}

		// 提交操作，增加订阅
		if (operationKey.equals(OP_SUBMIT)) {

			// 目前的做法是，再组织一次订阅单据的数据，保存后再进行提交操作

			// 动态组织即将保存的单据
			MainEntityType type = MetadataServiceHelper
					.getDataEntityType(FORM_KEM_SUBSCRIBE_SRC);
			// 收集订阅源的所有字段
			Set<String> fields = new HashSet<>(type.getAllFields().keySet());
			// 把匹配脚本的标记也加上
			fields.add("matchscript_tag");

			// 从数据库重新加载订阅源数据
			data = BusinessDataServiceHelper.loadSingle(data.getPkValue(), FORM_KEM_SUBSCRIBE_SRC);
			// 新建即将保存的订阅单据
			DynamicObject sub = BusinessDataServiceHelper.newDynamicObject(FORM_KEM_SUBSCRIBE);
			// 复制一些字段
			sub.set("number", data.get("number"));
			sub.set("name", data.get("name"));
			// Each new copy starts with status A, whatever the source's status is.
			sub.set("status", "A");
			sub.set("isvid", data.get("isvid"));
			sub.set("srcsubtype", data.get("srcsubtype"));
			sub.set("srcsubid", data.get("srcsubid"));
			sub.set("desc", data.get("desc"));
			// 获取当前的版本号
			int version = 1;
			// Fetches at most one row, the highest version for this founder. For example, an
			// existing version 3 gives a new version of 4; no rows leaves the version at 1.
			DynamicObjectCollection subVerData = QueryServiceHelper.query(FORM_KEM_SUBSCRIBE, "id,version", new QFilter(KEY_FOUNDERID, "=", pk).toArray(),"version desc",1);
			if(subVerData.size()>0) {
				version = subVerData.get(0).getInt(KEY_VERSION)+1;
			}
			sub.set(KEY_VERSION, version);
			// founderid links the copy back to its source. The delete, unsubmit and discard
			// branches all query by it.
			sub.set(KEY_FOUNDERID, pk);
			sub.set("triggertype", data.get("triggertype"));
			sub.set("eventid", data.get("eventid"));
			sub.set("eventdatasourceid", data.get("eventdatasourceid"));
			sub.set("triggertimetype", data.get("triggertimetype"));
			sub.set("period", data.get("period"));
			sub.set("triggerperiodunit", data.get("triggerperiodunit"));
			sub.set("triggerperiod", data.get("triggerperiod"));

			// 单独添加分录
			DynamicObjectCollection conds = sub.getDynamicObjectCollection("subcond_entry");
			// Condition rows are copied field by field, so a column not listed here is not carried
			// into the subscription.
			for (DynamicObject subcond : data.getDynamicObjectCollection("subcond_entry")) {
				DynamicObject row = conds.addNew();
				row.set("leftbracket", subcond.get("leftbracket"));
				row.set("paraname", subcond.get("paraname"));
				row.set("paratype", subcond.get("paratype"));
				row.set("paradesc", subcond.get("paradesc"));
				row.set("condtype", subcond.get("condtype"));
				row.set("paravalue", subcond.get("paravalue"));
				row.set("rightbracket", subcond.get("rightbracket"));
				row.set("andor", subcond.get("andor"));
			}

			sub.set("matchscriptdesc", data.get("matchscriptdesc"));
			sub.set("matchscript", data.get("matchscript"));
			sub.set("matchscript_tag", data.get("matchscript_tag"));

			// 复制目标分录
			DynamicObjectCollection entrys = sub.getDynamicObjectCollection("target_entry");
			// 遍历行赋值
			for (DynamicObject target : data.getDynamicObjectCollection("target_entry")) {
				DynamicObject row = entrys.addNew();
				row.set("actiontype", target.get("actiontype"));
				row.set("actionname", target.get("actionname"));
				row.set("actiondatasourceid", target.get("actiondatasourceid"));
				row.set("actionnumber", target.get("actionnumber"));
				row.set("actionid", target.get("actionid"));
				row.set("actionconfig_tag", target.get("actionconfig_tag"));
				row.set("action_basetype", target.get("action_basetype"));
				row.set("action_basedata", target.get("action_basedata"));
			}

			sub.set("targetappname", data.get("targetappname"));
			sub.set("retry", data.get("retry"));
			sub.set("modifier", data.get("modifier"));
			sub.set("createtime", data.get("createtime"));
			sub.set("modifytime", data.get("modifytime"));
			sub.set("creator", data.get("creator"));
			sub.set("enable", data.get("enable"));
			
			// The copy must be saved first so it has an id before submit runs on it.
			DynamicObject[] savedSubs = SaveServiceHelper.save(new DynamicObject[] {sub});
			
			OperationResult result = OperationServiceHelper.executeOperate(OP_SUBMIT, FORM_KEM_SUBSCRIBE,
					savedSubs, option);
			// A failed subscription submit cancels the source operation and deletes the version
			// just saved, so no unsubmitted copy is left behind. Only one entity was saved, so
			// savedSubs[0] is that copy.
			if (!result.isSuccess()) {
				operationResult.setSuccess(false);
				operationResult.setMessage(result.getMessage());
				// Only this failure path is logged.
				LOGGER.error("sub submit error", result);
				e.setCancel(true);
				// 提交操作，“失败”时直接删除
				OperationServiceHelper.executeOperate("delete", FORM_KEM_SUBSCRIBE, new Object[] {savedSubs[0].getLong("id")}, option);
			}
			return;
		}
		// 反提交，反提交订阅并使其进入草稿态
		if (operationKey.equals(OP_UNSUBMIT)) {
			// 找到最新版本的id
			DynamicObjectCollection subVerData = QueryServiceHelper.query(FORM_KEM_SUBSCRIBE, "id,version", new QFilter(KEY_FOUNDERID, "=", pk).toArray(),"version desc",1);
			
			if(subVerData.isEmpty()) {
				return;
			}
			// ids holds at most one element because of the limit above.
			List<Long> ids = subVerData.stream().map(subVer -> subVer.getLong("id")).collect(Collectors.toList());
			// 反生效
			Long[] idArray = ids.toArray(new Long[ids.size()]);
			// If unsubmit fails, the source unsubmit is cancelled and the discard below is
			// skipped.
			OperationResult result = OperationServiceHelper.executeOperate(OP_UNSUBMIT, FORM_KEM_SUBSCRIBE, idArray, option);
			if (!result.isSuccess()) {
				operationResult.setSuccess(false);
				operationResult.setMessage(result.getMessage());
				e.setCancel(true);
				return;
			}
			// 进入草稿态
			OperationServiceHelper.executeOperate("discard", FORM_KEM_SUBSCRIBE, idArray, option);
			return;
		}
		// 进入草稿态，对应的订阅也进入草稿态
		if (operationKey.equals("discard")) {
			// Again only the highest version is found. If no subscription exists, the source is
			// discarded without touching any subscription.
			DynamicObjectCollection subVerData = QueryServiceHelper.query(FORM_KEM_SUBSCRIBE, "id,version", new QFilter(KEY_FOUNDERID, "=", pk).toArray(),"version desc",1);
			if (!subVerData.isEmpty()) {
				OperationServiceHelper.executeOperate("discard", FORM_KEM_SUBSCRIBE, new Object[] {subVerData.get(0).get("id")},
						option);
			}
		}
	}

	@Override
	public void afterExecuteOperationTransaction(AfterOperationArgs e) {
		// After the entity and empty-batch checks, this hook performs no further work.
		super.afterExecuteOperationTransaction(e);
		// 如果不是当前插件处理的实体，则返回
		if (!this.billEntityType.getName().equals(FORM_KEM_SUBSCRIBE_SRC)) {
			// Unlike the before-transaction check, this needs an exact name match.
			return;
		}

		DynamicObject[] datas = e.getDataEntities();
		if (datas.length <= 0) {
			return;
		}
	}
}
