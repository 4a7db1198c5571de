/*
 * Keeps generated event subscription sources (kem_subscribe_src) in step with an open event
 * subscription (kem_sub_open) as it is submitted, unsubmitted or deleted. Before the transaction,
 * submit first refuses the whole batch if any detail row points at a disabled event. Each entity
 * is then reloaded, and on submit every detail row becomes one source keyed by the open
 * subscription number, an underscore and the Base32 form of the event id. Unsubmit and delete find
 * sources by that same key and run the matching operation on them. After a successful submit,
 * sources founded by this subscription that are still in status A are deleted.
 */
package kd.isc.kem.opplugin;

import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.isc.kem.common.util.Base32;

public class KemOpenSubOpPlugin extends AbstractOperationServicePlugIn {

	public static final String ISC_KEM_FORMPLUGIN = "isc-kem-formplugin";
	/**
	 * Entity name of the generated subscription sources; every query, save, submit, unsubmit and
	 * delete in this class targets it.
	 */
	private final static String FORM_KEM_SUBSCRIBE_SRC = "kem_subscribe_src";
	private static final Log LOGGER = LogFactory.getLog(KemOpenSubOpPlugin.class);

	private final static String ID = "Id";
	private final static String KEY_TARGET_ENTRY = "target_entry";
	private final static String KEY_NUMBER = "number";
	private final static String KEY_NAME = "name";
	private final static String KEY_DESC = "desc";
	private final static String KEY_RETRY = "retry";
	private final static String KEY_TRIGGERTYPE = "triggertype";
	private final static String KEY_WEBHOOKNAME = "webhookname";
	private final static String KEY_WEBHOOKURL = "webhookurl";
	private final static String KEY_ACTIONTYPE = "actiontype";
	private final static String KEY_TARGETTYPE = "targetType";
	private final static String KEY_ACTIONNAME = "actionname";
	private final static String KEY_ACTIONCONFIG_TAG = "actionconfig_tag";
	private final static String KEY_EVENTID = "eventid";
	private final static String KEY_EDA_SOURCE = "eventdatasourceid";
	private final static String KEY_STATUS = "status";
	private final static String KEY_CREATOR = "creator";
	private final static String KEY_OPENEVENTSUBDETL ="openeventsubdetl";
	private final static String KEY_SIGNKY="signsecretkey";
	private final static String KEY_CYPKY="cypky";
	private final static String KEY_REQUEST_SCRIPT = "request_script";
	private final static String KEY_REQUEST_SCRIPT_TAG = "request_script_tag";
	private final static String KEY_ISVID = "isvid";
	/**
	 * Number of the isc_data_source row whose id every generated source receives as its event data
	 * source.
	 */
	private static final String  KEMOPENEVT = "KemOpenEvt";
	
	@Override
	public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {

		super.beforeExecuteOperationTransaction(e);

		DynamicObject[] datas = e.getDataEntities();

		// 判断要发布的开放事件订阅对应的事件状态是否为启用
		if (datas.length <= 0)
			return;

		// The enable check runs only for submit and before any source is written, so one disabled
		// event cancels the whole batch before anything is saved; the message names the first
		// disabled event found.
		if (e.getOperationKey().equals("submit")) {

			for (DynamicObject openSub : datas) {

				for (DynamicObject opEvt : openSub.getDynamicObjectCollection(KEY_OPENEVENTSUBDETL)) {

					// enable is compared as a string; "0" cancels, and any other value lets the
					// row pass.
					if (opEvt.getDynamicObject(KEY_EVENTID).getString("enable").equals("0")) {

						e.setCancel(true);
						this.getOperationResult().setMessage(String.format(
								ResManager.loadKDString("事件编码: %s 的开放事件没有启用，请启用后再发布。",
										"KemOpenSubOpPlugin_1",
										ISC_KEM_FORMPLUGIN),
								opEvt.getDynamicObject(KEY_EVENTID).getString("number")));
						return;
					}
				}
			}
		}

		// Each entity is reloaded from kem_sub_open by primary key, so the helpers read the stored
		// fields, including the detail rows and the localized webhook name. A cancel set inside a
		// helper does not stop this loop; later entities are still handled.
		for (DynamicObject openSub : datas) {

			// 加载数据
			openSub = BusinessDataServiceHelper.loadSingle(openSub.getPkValue(), "kem_sub_open");

			if (e.getOperationKey().equals("submit")) {
				createSubData(openSub, e);
			} else if (e.getOperationKey().equals("unsubmit")) {
				unsubmitSubSrc(openSub, e);
			} else if (e.getOperationKey().equals("delete")) {
				deleteSubSrc(openSub, e);
			}
		}
	}

	@Override
	public void afterExecuteOperationTransaction(AfterOperationArgs e) {
		super.afterExecuteOperationTransaction(e);

		DynamicObject[] datas = e.getDataEntities();

		// 删除该开放事件订阅生成的、状态为 A 的事件订阅源
		if (e.getOperationKey().equals("submit") && operationResult.isSuccess()) {

			// Runs only when the operation result reports success; the queried ids are removed
			// through the delete operation of kem_subscribe_src, with the same option as the other
			// nested calls.
			for (DynamicObject openSub : datas) {

				QFilter qFilter = new QFilter("founderid", "=", openSub.getPkValue());
				qFilter.and(new QFilter(KEY_STATUS, "=", "A"));

				DynamicObjectCollection subSrcDatas = QueryServiceHelper.query(FORM_KEM_SUBSCRIBE_SRC, "id",
						qFilter.toArray());
				List<Long> ids = subSrcDatas.stream().map(subSrc->subSrc.getLong("id")).collect(Collectors.toList());
				Object[] idDatas=ids.toArray(new Object[ids.size()]);

				OperationServiceHelper.executeOperate("delete", FORM_KEM_SUBSCRIBE_SRC, idDatas, getOperateOption());
			}
		}
	}

	/**
	 * 开放事件订阅按订阅源生成事件订阅
	 *
	 * @param openSub  开放事件订阅
	 * @param e
	 */
	private void createSubData(DynamicObject openSub, BeforeOperationArgs e) {

		DynamicObjectCollection opEvts = openSub.getDynamicObjectCollection(KEY_OPENEVENTSUBDETL);

		// Each detail row yields one source. An existing source with the same number is loaded and
		// overwritten, so resubmitting reuses it rather than adding a second one; otherwise a new
		// source is created.
		for (DynamicObject opEvt : opEvts) {

			// 事件订阅对象编码格式为：开放事件订阅编码_事件ID.base32字符串
			StringBuilder number = new StringBuilder();
			// With subscription number OS01 and an event id whose Base32 text is X, the number is
			// OS01_X; unsubmitSubSrc and deleteSubSrc rebuild the same string to find this source.
			number.append(openSub.get(KEY_NUMBER));
			number.append('_');
			DynamicObject event=opEvt.getDynamicObject(KEY_EVENTID);
			number.append(eventIdToBase32(event));

			DynamicObject subData = null;
			DynamicObject subSrcData = QueryServiceHelper.queryOne(FORM_KEM_SUBSCRIBE_SRC, "id",
					new QFilter(KEY_NUMBER, "=", number.toString()).toArray());

			if (subSrcData != null) {
				subData = BusinessDataServiceHelper.loadSingle(subSrcData.get("id"), FORM_KEM_SUBSCRIBE_SRC);
			} else {
				subData = BusinessDataServiceHelper.newDynamicObject(FORM_KEM_SUBSCRIBE_SRC);
			}

			// 订阅源编码
			subData.set(KEY_NUMBER, number);
			// 订阅源名称
			subData.set(KEY_NAME, openSub.get(KEY_NAME));
			// 描述
			subData.set(KEY_DESC, openSub.get(KEY_DESC));
			// 重试次数
			subData.set(KEY_RETRY, openSub.get(KEY_RETRY));
			// 触发类型
			subData.set(KEY_TRIGGERTYPE, "1");
			// 事件ID
			subData.set(KEY_EVENTID, event);
			// 事件源
			subData.set(KEY_EDA_SOURCE, event.get("datasourceid.id"));
			// 目标应用名称
			subData.set("targetappname", openSub.getLocaleString(KEY_WEBHOOKNAME).getLocaleValue());
			// 数据状态
			subData.set(KEY_STATUS, "A");
			// 启用
			subData.set("enable", "1");
			// 创建人
			subData.set(KEY_CREATOR, openSub.get(KEY_CREATOR));
			// isvid
			subData.set(KEY_ISVID, openSub.get(KEY_ISVID));
			// 创建来源id
			subData.set("founderid", openSub.getPkValue());
			// 修改人
			subData.set("modifier", openSub.get("modifier"));
			// 修改时间
			subData.set("modifytime", openSub.get("modifytime"));
			// 事件源(数据源类型)
			DynamicObject dataSource = QueryServiceHelper.queryOne("isc_data_source", ID,
					new QFilter(KEY_NUMBER, "=", KEMOPENEVT).toArray());

			// Replaces the event's data source set a few lines above, so the stored value is the
			// id of the KemOpenEvt data source.
			subData.set(KEY_EDA_SOURCE, dataSource.get(ID));
			// 订阅源类型 开放事件订阅
			subData.set("srcsubtype", "1");
			// 订阅源id
			subData.set("srcsubid", openSub.getPkValue());

			// 添加消息目标
			DynamicObjectCollection targets = subData.getDynamicObjectCollection(KEY_TARGET_ENTRY);
			// Existing targets are cleared so the source ends with exactly one target, built below
			// from the current push settings.
			targets.clear();

			DynamicObject target = new DynamicObject(targets.getDynamicObjectType());

			JSONObject data = new JSONObject();

			// A push value of "1" selects a webhook target carrying URL, signing, encryption and
			// request script settings; any other value selects a script target. In both branches
			// the action type id comes from the kem_actiontype row with the matching number.
			if (openSub.get("push").equals("1")) {

				DynamicObject type = QueryServiceHelper.queryOne("kem_actiontype", "id",
						new QFilter(KEY_NUMBER, "=", "webhook").toArray());

				target.set(KEY_ACTIONTYPE, type.get("Id"));

				data.put(KEY_TARGETTYPE, "webhook");
				data.put("url", openSub.get(KEY_WEBHOOKURL));
				data.put("targetsys", openSub.getLocaleString(KEY_WEBHOOKNAME).getLocaleValue());
				data.put(KEY_WEBHOOKURL, openSub.get(KEY_WEBHOOKURL));
				data.put(KEY_WEBHOOKNAME, openSub.getLocaleString(KEY_WEBHOOKNAME).getLocaleValue());
				data.put("signtype", openSub.get("signtype"));
				data.put("signsecretkey", openSub.get(KEY_SIGNKY));
				data.put("encrypttype", openSub.get("encrypttype"));
				data.put("encryptsecretkey", openSub.get(KEY_CYPKY));
				// The _tag field feeds request_script and the plain field feeds
				// request_script_remark; the script branch below maps script_tag and script the
				// same way.
				data.put("request_script", openSub.get(KEY_REQUEST_SCRIPT_TAG));
				data.put("request_script_remark", openSub.get(KEY_REQUEST_SCRIPT));
				target.set(KEY_ACTIONNAME, openSub.getLocaleString(KEY_WEBHOOKNAME).getLocaleValue());

			} else {

				DynamicObject type = QueryServiceHelper
						.queryOne("kem_actiontype", "id", new QFilter(KEY_NUMBER, "=", "script")
								.toArray());

				target.set(KEY_ACTIONTYPE, type.get("Id"));

				data.put(KEY_TARGETTYPE, "script");
				data.put("remark", openSub.get("script"));
				data.put("script", openSub.get("script_tag"));
				String actionName = ResManager.loadKDString("脚本服务", "KemParamsBuildUtil_1",
						ISC_KEM_FORMPLUGIN);
				target.set(KEY_ACTIONNAME, actionName);
			}

			// The whole target configuration is stored as one JSON string in actionconfig_tag.
			target.set(KEY_ACTIONCONFIG_TAG, data.toJSONString());

			targets.add(target);

			// 保存
			OperationResult result = OperationServiceHelper.executeOperate("save", FORM_KEM_SUBSCRIBE_SRC,
					new DynamicObject[] { subData }, getOperateOption());

			// If the save fails, the open subscription operation is cancelled with the save
			// message, and later detail rows of this entity are not processed.
			if (!result.isSuccess()) {
				
				operationResult.setMessage(result.getMessage());
				getOperationResult().setSuccess(false);
				e.setCancel(true);
				return;
			}
			else {
				
				// Submit runs on the primary keys the save reports, which for a new source exist
				// only after saving.
				Object[] ids=result.getSuccessPkIds().toArray(new Object[result.getSuccessPkIds().size()]);
				// 发布
				result = OperationServiceHelper.executeOperate("submit", FORM_KEM_SUBSCRIBE_SRC, ids, getOperateOption());
				if (!result.isSuccess()) {
					this.operationResult.setSuccess(false);
					this.operationResult.setMessage(result.getMessage());
					LOGGER.error("subsrc submit error", result);

					// 发布失败，删除订阅源
					e.setCancel(true);
					// Deletes the source saved in this pass before returning.
					OperationServiceHelper.executeOperate("delete", FORM_KEM_SUBSCRIBE_SRC, ids, getOperateOption());
					return;
				}
			}
		}

	}

	/**
	 * Unsubmits the generated source of each detail row, found by the shared number key; the first
	 * failure cancels the operation, records its message and skips the remaining rows.
	 */
	private void unsubmitSubSrc(DynamicObject openSub, BeforeOperationArgs e) {

		DynamicObjectCollection opEvts = openSub.getDynamicObjectCollection(KEY_OPENEVENTSUBDETL);

		for (DynamicObject opEvt : opEvts) {

			StringBuilder number = new StringBuilder();
			number.append(openSub.get(KEY_NUMBER));
			number.append('_');
			DynamicObject event=opEvt.getDynamicObject(KEY_EVENTID);
			number.append(eventIdToBase32(event));

			DynamicObject subSrcData = QueryServiceHelper.queryOne(FORM_KEM_SUBSCRIBE_SRC, "id",
					new QFilter(KEY_NUMBER, "=", number.toString()).toArray());

			// An entry without a source is skipped; the other entries are still processed.
			if (subSrcData == null)
				continue;

			// 暂停
			OperationResult result = OperationServiceHelper.executeOperate("unsubmit", FORM_KEM_SUBSCRIBE_SRC,
					new Object[] { subSrcData.get("id") }, getOperateOption());

			if (!result.isSuccess()) {
					
				this.operationResult.setSuccess(false);
				this.operationResult.setMessage(result.getMessage());
				LOGGER.error("subsrc unsubmit error", result);
				e.setCancel(true);
				return;
			}
		}
	}

	
	/**
	 * Uses the same lookup as unsubmitSubSrc but runs delete; the first failed delete cancels the
	 * operation and leaves later rows untouched.
	 */
	private void deleteSubSrc(DynamicObject openSub, BeforeOperationArgs e) {
		
		DynamicObjectCollection opEvts = openSub.getDynamicObjectCollection(KEY_OPENEVENTSUBDETL);

		for (DynamicObject opEvt : opEvts) {

			StringBuilder number = new StringBuilder();
			number.append(openSub.get(KEY_NUMBER));
			number.append('_');
			DynamicObject event=opEvt.getDynamicObject(KEY_EVENTID);
			number.append(eventIdToBase32(event));

			DynamicObject subSrcData = QueryServiceHelper.queryOne(FORM_KEM_SUBSCRIBE_SRC, "id",
					new QFilter(KEY_NUMBER, "=", number.toString()).toArray());

			// An entry without a source is skipped; the other entries are still processed.
			if (subSrcData == null)
				continue;

			// 删除
			OperationResult result = OperationServiceHelper.executeOperate("delete", FORM_KEM_SUBSCRIBE_SRC,
					new Object[] { subSrcData.get("id") }, getOperateOption());

			if (!result.isSuccess()) {

				this.operationResult.setSuccess(false);
				this.operationResult.setMessage(result.getMessage());
				LOGGER.error("subsrc delete error", result);
				e.setCancel(true);
				return;
			}
		}
	}
	
	/**
	 * Builds a fresh option for each nested call, with the variables ishasright and
	 * skipCheckDataPermission set to the string "true"; every nested save, submit, unsubmit and
	 * delete in this class uses it.
	 */
	private static OperateOption getOperateOption() {
		OperateOption option = OperateOption.create();
		option.setVariableValue("ishasright", String.valueOf(true));
		option.setVariableValue("skipCheckDataPermission", String.valueOf(true));
		return option;
	}
	
	/**
	 * Base32 text of the event's long id, used as the suffix of each generated source number; a
	 * different encoding would no longer match sources saved earlier.
	 */
	private static String eventIdToBase32(DynamicObject event) {
		//事件ID.base32字符串
		return Base32.encode(event.getLong("id"));
	}
	
}
