// Stand-in for the platform's part of a user's session: not part of the plug-ins.
package kd.bos.example;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 保存一个启用的事件和一个 Webhook 开放事件订阅，再依次提交、反提交、删除该开放事件订阅，每步后打印订阅源和订阅。
 */
public class OpenSubscriptionExample {

	public static void main(String[] args) {
		DynamicObject dataSource = QueryServiceHelper.queryOne("isc_data_source", "id",
				new QFilter("number", "=", "KemOpenEvt").toArray());
		DynamicObject event = BusinessDataServiceHelper.newDynamicObject("kem_event");
		event.set("number", "order_created");
		event.set("enable", "1");
		event.set("eventtype", "5");
		event.set("datasourceid", BusinessDataServiceHelper.loadSingle(dataSource.get("id"), "isc_data_source"));
		SaveServiceHelper.save(new DynamicObject[] { event });

		DynamicObject openSub = BusinessDataServiceHelper.newDynamicObject("kem_sub_open");
		openSub.set("number", "OPEN_ORDER");
		openSub.set("name", "订单创建推送");
		openSub.set("retry", 3);
		openSub.set("push", "1");
		openSub.set("webhookname", "ERP");
		openSub.set("webhookurl", "http://localhost:8080/hook");
		openSub.getDynamicObjectCollection("openeventsubdetl").addNew().set("eventid", event);
		SaveServiceHelper.save(new DynamicObject[] { openSub });

		for (String operationKey : new String[] { "submit", "unsubmit", "delete" }) {
			OperationResult result = OperationServiceHelper.executeOperate(operationKey, "kem_sub_open",
					new Object[] { openSub.getPkValue() }, OperateOption.create());
			System.out.println("== " + operationKey + ": success=" + result.isSuccess() + ", message=" + result.getMessage());
			print("kem_subscribe_src");
			print("kem_subscribe");
		}
	}

	private static void print(String entityNumber) {
		DynamicObjectCollection rows = QueryServiceHelper.query(entityNumber, "id", new QFilter[0]);
		System.out.println(entityNumber + ": " + rows.size() + " row(s)");
		for (DynamicObject row : rows) {
			DynamicObject data = BusinessDataServiceHelper.loadSingle(row.get("id"), entityNumber);
			System.out.println("  number=" + data.get("number") + ", status=" + data.get("status")
					+ ", version=" + data.get("version"));
			for (DynamicObject target : data.getDynamicObjectCollection("target_entry")) {
				System.out.println("    target " + target.get("actionconfig_tag"));
			}
		}
	}
}
