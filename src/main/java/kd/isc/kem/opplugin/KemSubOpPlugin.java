/*
 * Operation plugin whose before and after transaction hooks do nothing, so operations it is
 * attached to run without added checks or side effects.
 */
package kd.isc.kem.opplugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class KemSubOpPlugin extends AbstractOperationServicePlugIn {

	public static final String ISC_KEM_FORMPLUGIN = "isc-kem-formplugin";
	private final static String FORM_KEM_SUBSCRIBE = "kem_subscribe";
	private static final String ISC_KEM_OPPLUGIN = "isc-kem-opplugin";
	private static final Log LOGGER = LogFactory.getLog(KemSubOpPlugin.class);

	/**
	 * Adds no check and never cancels; the operation proceeds as configured.
	 */
	@Override
	public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
	}

	@Override
	public void afterExecuteOperationTransaction(AfterOperationArgs e) {
	}

	private void handleSubscribeBySubOpen(DynamicObject subOpenData) {
	}
}
