package plugins.manager_settings;

import java.util.HashMap;

import com.hsyco.userBase;

/**
 * Start of the manager_settings plugin: loads the location bases and drives their form. userCommand
 * names are the form ids (lctn.new, lctn.list, lctn.mode, lctn.ip, lctn.beacon.uuid|major|minor,
 * lctn.enabled, lctn.save); the answer is "ok" or the reason of a refusal.
 */
public class user extends userBase {

	private static final HashMap<String, Location> selected = new HashMap<>();

	public static void StartupEvent() throws Exception {
		Settings.load();
	}

	public static synchronized String userCommand(String session, String userid, String name, String param) throws Exception {
		if (!name.startsWith("lctn.")) {
			return null;
		}
		param = (param == null) ? "" : param.trim();
		Location l = selected.get(session);
		try {
			switch (name) {
			case "lctn.new":
				l = new Location(param, true);
				Settings.locations.add(l);
				selected.put(session, l);
				break;
			case "lctn.list":
				l = Settings.get(param);
				selected.put(session, l);
				break;
			case "lctn.save":
				String errors = Settings.save();
				if (errors != null) {
					return errors;
				}
				break;
			default:
				if (l == null) {
					throw new InputException("No LocationBase selected");
				}
				switch (name) {
				case "lctn.mode": l.setMode(param, session); break;
				case "lctn.ip": l.setIP(param); break;
				case "lctn.beacon.uuid": l.setBeaconUUID(param); break;
				case "lctn.beacon.major": l.setBeaconMajor(param); break;
				case "lctn.beacon.minor": l.setBeaconMinor(param); break;
				case "lctn.enabled": l.setEnabled(Boolean.parseBoolean(param)); break;
				default: return null;
				}
			}
		} catch (InputException e) {
			return e.getMessage();
		}
		if (l != null) {
			l.show(session);
		}
		Settings.showList(session);
		return "ok";
	}

}
