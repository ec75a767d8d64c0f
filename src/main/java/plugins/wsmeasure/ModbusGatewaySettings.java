package plugins.wsmeasure;

import java.util.HashMap;
import java.util.Properties;

/**
 * Settings page "modbussettings": the built-in Modbus gateway, which the plugin reaches as the
 * gateway at 127.0.0.1, on or off (field modbussettings.enabled, value attribute), kept in
 * modbusgateway.ini in the home. While it is on, the 127.0.0.1 gateway can't be re-addressed or
 * purged (user editGateway and commandGateway).
 */
public class ModbusGatewaySettings {
	private static final String FILE = "modbusgateway.ini";
	private static Boolean enabled = null;

	public static void showConfiguration() {
		user.uiSet("modbussettings.enabled", "value", Boolean.toString(isEnabled()));
	}

	public static void userSubmit(String session, String userid, HashMap<String, String> fields) {
		String v = fields.get("modbussettings.enabled");
		if (v != null) {
			Properties p = NetSettings.load(FILE, "");
			p.setProperty("enabled", Boolean.toString(NetSettings.on(v.trim())));
			NetSettings.store(p, FILE);
			enabled = null;
		}
		showConfiguration();
	}

	public static synchronized boolean isEnabled() {
		if (enabled == null) enabled = NetSettings.on(NetSettings.load(FILE, "enabled=false").getProperty("enabled"));
		return enabled;
	}
}
