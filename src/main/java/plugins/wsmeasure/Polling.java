package plugins.wsmeasure;

import java.util.Hashtable;

public class Polling {
	public static Hashtable<Integer, SensorCache> sensorCache = new Hashtable<Integer, SensorCache>();
	public static Hashtable<Integer, GatewayCache> gatewayCache = new Hashtable<Integer, GatewayCache>();

	public static void checkPoint(boolean defrag) {
		throw new UnsupportedOperationException("wsmeasure: Polling, the plugin's shipped files, a home that starts, and the plant configuration");
	}

	public static void dataErrorAlert(boolean on) {
		throw new UnsupportedOperationException("wsmeasure: Polling, the plugin's shipped files, a home that starts, and the plant configuration");
	}

	public static void pollingEvent(String groupname, String schedulename) {
		throw new UnsupportedOperationException("wsmeasure: Polling, the plugin's shipped files, a home that starts, and the plant configuration");
	}

	public static void gatewayStartAll() {
		throw new UnsupportedOperationException("wsmeasure: Polling, the plugin's shipped files, a home that starts, and the plant configuration");
	}

	public static void gatewayStart(int gatewayid, String name, String address, int rackid, int eqsensorid, boolean enabled) {
		throw new UnsupportedOperationException("wsmeasure: Polling, the plugin's shipped files, a home that starts, and the plant configuration");
	}

	public static void gatewayStart(int gatewayid) {
		throw new UnsupportedOperationException("wsmeasure: Polling, the plugin's shipped files, a home that starts, and the plant configuration");
	}

	public static void gatewayStop(int gatewayid) {
		throw new UnsupportedOperationException("wsmeasure: Polling, the plugin's shipped files, a home that starts, and the plant configuration");
	}

	public static void gatewayDelete(int gatewayid) {
		throw new UnsupportedOperationException("wsmeasure: Polling, the plugin's shipped files, a home that starts, and the plant configuration");
	}

	public static void gatewaySensorsUpdate(int gatewayid) {
		throw new UnsupportedOperationException("wsmeasure: Polling, the plugin's shipped files, a home that starts, and the plant configuration");
	}

	public static SensorCache searchSensorCache(String gatewayaddress, int address) {
		throw new UnsupportedOperationException("wsmeasure: Polling, the plugin's shipped files, a home that starts, and the plant configuration");
	}

	public static void sensorErrorFlag(SensorCache sensor, boolean error) {
		throw new UnsupportedOperationException("wsmeasure: Polling, the plugin's shipped files, a home that starts, and the plant configuration");
	}

	public static SensorCache sensorGet(int sensorid) {
		throw new UnsupportedOperationException("wsmeasure: Polling, the plugin's shipped files, a home that starts, and the plant configuration");
	}
}
