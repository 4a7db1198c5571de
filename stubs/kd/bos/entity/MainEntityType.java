// Stand-in for the platform (kd.bos API) that loads the plug-ins: only what the project calls.
package kd.bos.entity;

import kd.bos.dataentity.entity.DynamicObjectType;

public class MainEntityType extends DynamicObjectType {

	public MainEntityType(String name) {
		super(name);
	}
}
