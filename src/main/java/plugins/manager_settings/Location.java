/*
 * Holds one location base entry of the settings manager, identified either by an IPv4 address or
 * by a beacon UUID with major and minor numbers. The setters check their input, log each change
 * through Settings and throw InputException on bad values. Whether ip is null selects the mode
 * throughout: setMode switches mode by nulling one group of fields and blanking the other, show
 * copies the current state into the lctn.* widgets of the given UI, and writeIniDeclaration emits
 * one ini line for the active mode.
 */
package plugins.manager_settings;

import java.io.BufferedWriter;
import java.io.IOException;

public class Location extends Listable {

	/**
	 * Null means beacon mode; the empty string set by setMode("ip") means IP mode with no address
	 * entered yet.
	 */
	private String ip;
	private String beaconUUID;
	private String beaconMajor;
	private String beaconMinor;
	/**
	 * New locations start enabled; getListLabel greys out disabled ones.
	 */
	private boolean enabled = true;

	/**
	 * With check set, the ID must be one or more lowercase ASCII letters or digits, so "base1"
	 * passes and "Base-1" throws; with check false any ID is accepted.
	 */
	Location(String lbid, boolean check) throws InputException {
		super(lbid);
		if (check) {
			if (!lbid.matches("[a-z0-9]+")) {
				throw new InputException("Illegal LocationBase ID: " + lbid);
			}
		}
		Settings.log(1, "Created LocationBase '" + id + "'");
	}

	/**
	 * Disabled entries are wrapped in a grey div so lists show them dimmed.
	 */
	String getListLabel(String UI) {
		return enabled ? id : "<div style=\"color:#A0A0A0\">" + id + "</div>";
	}

	void setIP(String s) throws InputException {
		String octet = "([01]?\\d\\d?|2[0-4]\\d|25[0-5])";
		String ipPattern = octet + "\\." + octet + "\\." + octet + "\\." + octet;
		if ((s != null) && !s.matches(ipPattern)) {
			throw new InputException("Illegal IP address for LocationBase '" + id + "': " + s);
		}
		this.ip = s;
		Settings.log(1, "LocationBase '" + id + "' - IP set to: " + this.ip);
	}

	/**
	 * Any value other than "ip" selects beacon mode; the blanked fields fail the check in
	 * writeIniDeclaration until real values are set.
	 */
	void setMode(String s, String UI) {
		if (s.equals("ip")) {
			ip = "";
			beaconUUID = null;
			beaconMajor = null;
			beaconMinor = null;
		} else {
			ip = null;
			beaconUUID = "";
			beaconMajor = "";
			beaconMinor = "";
		}
		show(UI);
	}

	/**
	 * Expects "uuid,major,minor"; parts after the third are ignored. Each part goes through its
	 * own setter in order, so a bad major throws after the UUID has already been stored.
	 */
	void setBeacon(String s) throws InputException {
		if (s == null) {
			beaconUUID = null;
			beaconMajor = null;
			beaconMinor = null;
		} else {
			String[] umm = s.split(",");
			if (umm.length < 3) {
				throw new InputException("Illegal beacon params for LocationBase '" + id + "': " + s);
			} else {
				setBeaconUUID(umm[0]);
				setBeaconMajor(umm[1]);
				setBeaconMinor(umm[2]);
			}
		}
	}

	void setBeaconUUID(String s) throws InputException {
		String uuidPattern = "[\\da-fA-F]{8}\\-[\\da-fA-F]{4}\\-[\\da-fA-F]{4}\\-[\\da-fA-F]{4}\\-[\\da-fA-F]{12}";
		if ((s != null) && !s.matches(uuidPattern)) {
			throw new InputException("Illegal beacon UUID for LocationBase '" + id + "': " + s);
		}
		beaconUUID = s;
		Settings.log(1, "LocationBase '" + id + "' - Beacon UUID set to: " + beaconUUID);
	}

	/**
	 * The accepted range 0-65535 is a 16-bit unsigned value; the inner throw sends range failures
	 * to the same catch as parse failures. The value is stored re-formatted, so "0042" becomes
	 * "42".
	 */
	void setBeaconMajor(String s) throws InputException {
		if (s == null) {
			beaconMajor = null;
			return;
		}
		int m;
		try {
			m = Integer.parseInt(s);
			if ((m < 0) || (m > 65535)) {
				throw new Exception();
			}
		} catch (Exception e) {
			throw new InputException("Illegal beacon major for LocationBase '" + id + "': " + s);
		}
		beaconMajor = "" + m;
		Settings.log(1, "LocationBase '" + id + "' - Beacon major set to: " + beaconMajor);
	}

	/**
	 * Same rules as setBeaconMajor: null clears the field, otherwise a decimal integer from 0 to
	 * 65535 stored in normalized form.
	 */
	void setBeaconMinor(String s) throws InputException {
		if (s == null) {
			beaconMinor = null;
			return;
		}
		int m;
		try {
			m = Integer.parseInt(s);
			if ((m < 0) || (m > 65535)) {
				throw new Exception();
			}
		} catch (Exception e) {
			throw new InputException("Illegal beacon minor for LocationBase '" + id + "': " + s);
		}
		beaconMinor = "" + m;
		Settings.log(1, "LocationBase '" + id + "' - Beacon minor set to: " + beaconMinor);
	}

	/**
	 * Only the active mode's inputs are enabled, and the inactive mode's values are shown blank so
	 * stale data is not displayed.
	 */
	void show(String UI) {
		Settings.uiSet("lctn.selected", "visible", "true", UI);
		Settings.uiSet("lctn.list", "value", id, UI);
		Settings.uiSet("lctn.enabled", "value", Boolean.toString(enabled), UI);
		if (ip != null) {
			Settings.uiSet("lctn.mode", "value", "ip", UI);
			Settings.uiSet("lctn.ip", "enabled", "true", UI);
			Settings.uiSet("lctn.beacon.uuid", "enabled", "false", UI);
			Settings.uiSet("lctn.beacon.major", "enabled", "false", UI);
			Settings.uiSet("lctn.beacon.minor", "enabled", "false", UI);
			Settings.uiSet("lctn.ip", "value", ip, UI);
			Settings.uiSet("lctn.beacon.uuid", "value", "", UI);
			Settings.uiSet("lctn.beacon.major", "value", "", UI);
			Settings.uiSet("lctn.beacon.minor", "value", "", UI);
		} else {
			Settings.uiSet("lctn.mode", "value", "beacon", UI);
			Settings.uiSet("lctn.ip", "enabled", "false", UI);
			Settings.uiSet("lctn.beacon.uuid", "enabled", "true", UI);
			Settings.uiSet("lctn.beacon.major", "enabled", "true", UI);
			Settings.uiSet("lctn.beacon.minor", "enabled", "true", UI);
			Settings.uiSet("lctn.ip", "value", "", UI);
			Settings.uiSet("lctn.beacon.uuid", "value", (beaconUUID != null) ? beaconUUID : "", UI);
			Settings.uiSet("lctn.beacon.major", "value", (beaconMajor != null) ? beaconMajor : "", UI);
			Settings.uiSet("lctn.beacon.minor", "value", (beaconMinor != null) ? beaconMinor : "", UI);
		}
	}

	/**
	 * Without a non-empty ip, all three beacon fields must be non-empty; otherwise an Error is
	 * constructed with the message and this location, and nothing is written.
	 */
	void writeIniDeclaration(BufferedWriter bw) throws IOException {
		if ((ip == null) || ip.isEmpty()) {
			if ((beaconUUID == null) || beaconUUID.isEmpty() || (beaconMajor == null) || beaconMajor.isEmpty()
					|| (beaconMinor == null) || beaconMinor.isEmpty()) {
				new Error("Location Base '" + id + "' - parameters not set", this);
				return;
			}
		}
		if (bw != null) {
			if (ip != null) {
				bw.write("LocationBaseIP." + id);
				bw.write(" = ");
				bw.write(ip);
				bw.write("\n");
			} else {
				bw.write("LocationBaseBeacon." + id);
				bw.write(" = ");
				bw.write(beaconUUID);
				bw.write(",");
				bw.write(beaconMajor);
				bw.write(",");
				bw.write(beaconMinor);
				bw.write("\n");
			}
		}
	}

	void setEnabled(boolean value) {
		enabled = value;
	}

	boolean isEnabled() {
		return enabled;
	}

}
