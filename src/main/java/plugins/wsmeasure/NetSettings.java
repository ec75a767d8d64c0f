package plugins.wsmeasure;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Properties;

/**
 * Network settings page ("netsettings" of project "big"): the LAN and WiFi addresses and the WiFi
 * access point, kept in netsettings.ini in the home; this machine's network is not changed.
 * Fields netsettings.<key> (value attribute) for the keys below; addresses are checked with
 * user.validIpV4Address and a static interface needs its ip and mask. A submit with refused fields
 * stores nothing and shows netsettings.error (value: the refused keys) until the netsettings.errors.off
 * timer. The access point turns itself off by the netsettings.ap.off timer an hour after it was turned on.
 */
public class NetSettings {
	private static final String FILE = "netsettings.ini";
	private static final String DEFAULTS = "lan.dhcp=true\nwifi.dhcp=true\nap=false";
	private static final String[] KEYS = {"lan.dhcp", "lan.ip", "lan.mask", "lan.gateway", "lan.dns", "wifi.ssid", "wifi.password", "wifi.dhcp", "wifi.ip", "wifi.mask", "wifi.gateway", "ap"};
	private static final long ERRORS_MILLIS = 5000, AP_MILLIS = 3600000;
	private static boolean wifi = false;

	public static void showConfiguration() {
		Properties p = load(FILE, DEFAULTS);
		for (String k : KEYS) user.uiSet("netsettings." + k, "value", p.getProperty(k, ""));
	}

	public static void init(boolean wifiSupport) {
		wifi = wifiSupport;
		user.uiSet("netsettings.error", "visible", "false");
		if (on(load(FILE, DEFAULTS).getProperty("ap"))) user.programTimerStart("netsettings.ap.off", wifi ? AP_MILLIS : 0);
	}

	public static void userSubmit(String session, String userid, HashMap<String, String> fields) {
		Properties p = load(FILE, DEFAULTS);
		boolean ap = on(p.getProperty("ap"));
		StringBuilder errors = new StringBuilder();
		for (String k : KEYS) {
			String v = fields.get("netsettings." + k);
			if (v == null) continue;
			v = v.trim();
			if (k.endsWith("dhcp") || k.equals("ap")) v = Boolean.toString(on(v) && (wifi || !k.equals("ap")));
			else if (k.matches(".*\\.(ip|mask|gateway|dns)") && !v.isEmpty()) {
				String a = user.validIpV4Address(v);
				if (a == null) errors.append(errors.length() > 0 ? "," : "").append(k);
				v = a;
			}
			if (v != null) p.setProperty(k, v);
		}
		for (String i : new String[] {"lan", "wifi"})
			if (!on(p.getProperty(i + ".dhcp")) && (p.getProperty(i + ".ip", "").isEmpty() || p.getProperty(i + ".mask", "").isEmpty()))
				errors.append(errors.length() > 0 ? "," : "").append(i).append(".dhcp");
		if (errors.length() > 0) {
			user.uiSet("netsettings.error", "value", errors.toString());
			user.uiSet("netsettings.error", "visible", "true");
			user.programTimerStart("netsettings.errors.off", ERRORS_MILLIS);
			return;
		}
		store(p, FILE);
		if (!ap && on(p.getProperty("ap"))) user.programTimerStart("netsettings.ap.off", AP_MILLIS);
		user.uiSet("netsettings.error", "visible", "false");
		showConfiguration();
	}

	public static void programTimerOffEvent() {
		Properties p = load(FILE, DEFAULTS);
		p.setProperty("ap", "false");
		store(p, FILE);
		showConfiguration();
	}

	public static void programTimerErrorTimeoutEvent() {
		user.uiSet("netsettings.error", "visible", "false");
	}

	// the defaults ("k=v" lines), then the file of the home
	static Properties load(String file, String defaults) {
		Properties p = new Properties();
		try {
			p.load(new StringReader(defaults));
			try (InputStream in = new FileInputStream(file)) {
				p.load(in);
			}
		} catch (IOException e) {
		}
		return p;
	}

	static void store(Properties p, String file) {
		try {
			user.safePropertiesStore(p, file);
			user.messageLog("SETTINGS STORED [" + file + "]");
		} catch (Exception e) {
			user.errorLog("WSMEASURE SETTINGS STORE ERROR: [" + file + "] " + e);
		}
	}

	static boolean on(String v) {
		return "true".equalsIgnoreCase(v) || "on".equalsIgnoreCase(v) || "1".equals(v);
	}
}
