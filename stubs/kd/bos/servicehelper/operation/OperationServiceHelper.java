// Stand-in for the platform (kd.bos API) that loads the plug-ins: only what the project calls.
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;

/**
 * 执行操作：加载数据，创建元数据为该实体配置的操作插件，调用事务前事件；插件取消时操作失败；
 * 否则执行操作（save 保存，submit 状态置 B，unsubmit、discard 状态置 A，delete 删除），再调用事务后事件。
 */
public class OperationServiceHelper {

	private static final Map<String, String> STATUS = Map.of("submit", "B", "unsubmit", "A", "discard", "A");

	/**
	 * @param dataEntities 主键或数据
	 */
	public static OperationResult executeOperate(String operationKey, String entityNumber, Object[] dataEntities,
			OperateOption option) {
		List<DynamicObject> loaded = new ArrayList<>();
		for (Object data : dataEntities) {
			DynamicObject entity = data instanceof DynamicObject ? (DynamicObject) data
					: BusinessDataServiceHelper.loadSingle(data, entityNumber);
			if (entity != null) {
				loaded.add(entity);
			}
		}
		DynamicObject[] datas = loaded.toArray(new DynamicObject[0]);
		MainEntityType type = MetadataServiceHelper.getDataEntityType(entityNumber);
		OperationResult result = new OperationResult();
		try {
			List<AbstractOperationServicePlugIn> plugIns = new ArrayList<>();
			for (Object className : MetadataServiceHelper.METADATA.getJSONObject("plugins").getJSONArray(entityNumber)) {
				AbstractOperationServicePlugIn plugIn = (AbstractOperationServicePlugIn) Class
						.forName((String) className).getDeclaredConstructor().newInstance();
				plugIn.initialize(type, result);
				plugIns.add(plugIn);
			}
			// The option parameter is never read in this stub, so plug-ins get no OperateOption
			// variables; on the platform the option passed to executeOperate is carried into the
			// operation and its plug-ins can read it.
			BeforeOperationArgs before = new BeforeOperationArgs(operationKey, datas);
			for (AbstractOperationServicePlugIn plugIn : plugIns) {
				plugIn.beforeExecuteOperationTransaction(before);
				if (before.isCancel()) {
					result.setSuccess(false);
					return result;
				}
			}
			if (operationKey.equals("delete")) {
				for (DynamicObject data : datas) {
					BusinessDataServiceHelper.table(entityNumber).remove(String.valueOf(data.getPkValue()));
				}
			} else {
				String status = STATUS.get(operationKey);
				for (DynamicObject data : datas) {
					if (status != null) {
						data.set("status", status);
					}
				}
				SaveServiceHelper.save(datas);
			}
			for (DynamicObject data : datas) {
				result.getSuccessPkIds().add(data.getPkValue());
			}
			AfterOperationArgs after = new AfterOperationArgs(operationKey, datas);
			for (AbstractOperationServicePlugIn plugIn : plugIns) {
				plugIn.afterExecuteOperationTransaction(after);
			}
		} catch (Exception ex) {
			result.setSuccess(false);
			result.setMessage(ex.getMessage());
		}
		return result;
	}
}
