/*
 * Builds one KemEventService when the class loads and returns that same instance to every caller.
 */
package kd.isc.kem.core.event;

public class KemEventFactory {

	private static final KemEventService EVENT_SERVICE = new KemEventService();

	public static KemEventService getEventService() {
		return EVENT_SERVICE;
	}
}
