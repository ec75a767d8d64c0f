/*
 * Keeps the location bases in memory and moves them between that list and hsyco.ini. load()
 * rebuilds the list from the file's keyed lines. save() checks every location first, then rewrites
 * the file with the other lines kept and the locations appended at its end. The list is shared
 * with the form handler, which edits it between loads and saves.
 */
package plugins.manager_settings;

import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import com.hsyco.userBase;

/**
 * The location bases, kept in hsyco.ini as "LocationBaseIP.<id> = <ip>" or "LocationBaseBeacon.<id> =
 * <uuid>,<major>,<minor>"; a disabled one is kept commented out ("#LocationBase...").
 */
class Settings {

	static final Path INI = Path.of("hsyco.ini");
	static final String IP = "LocationBaseIP.", BEACON = "LocationBaseBeacon.";

	static final List<Location> locations = new ArrayList<>();
	/**
	 * Filled through Error during the check pass of a save; save() clears it first.
	 */
	static final List<String> errors = new ArrayList<>();

	static void log(int level, String msg) {
		userBase.messageLog("manager_settings: " + msg);
	}

	static void uiSet(String id, String attr, String value, String UI) {
		userBase.uiSet(UI, id, attr, value);
	}

	static Location get(String id) {
		for (Location l : locations) {
			if (l.id.equals(id)) {
				return l;
			}
		}
		return null;
	}

	static void showList(String UI) {
		List<String> labels = new ArrayList<>();
		for (Location l : locations) {
			labels.add(l.getListLabel(UI));
		}
		uiSet("lctn.list", "items", String.join(",", labels), UI);
	}

	static String key(String line) {
		String s = line.trim();
		s = s.startsWith("#") ? s.substring(1) : s;
		int eq = s.indexOf('=');
		return (eq < 0) ? "" : s.substring(0, eq).trim();
	}

	static synchronized void load() throws IOException {
		locations.clear();
		for (String line : Files.readAllLines(INI)) {
			String key = key(line), value = line.substring(line.indexOf('=') + 1).trim();
			try {
				Location l;
				if (key.startsWith(IP)) {
					l = new Location(key.substring(IP.length()), false);
					l.setIP(value);
				} else if (key.startsWith(BEACON)) {
					l = new Location(key.substring(BEACON.length()), false);
					l.setBeacon(value);
				} else {
					continue;
				}
				l.setEnabled(!line.trim().startsWith("#"));
				locations.add(l);
			} catch (InputException e) {
				userBase.errorLog("manager_settings: hsyco.ini: " + e.getMessage());
			}
		}
	}

	/** Writes the locations into hsyco.ini, other lines kept; returns the errors found instead, if any. */
	static synchronized String save() throws IOException {
		errors.clear();
		for (Location l : locations) {
			l.writeIniDeclaration(null);
		}
		if (!errors.isEmpty()) {
			String msg = String.join("; ", errors);
			userBase.errorLog("manager_settings: not saved: " + msg);
			return msg;
		}
		// Read before the writer opens, since opening the writer truncates the file.
		List<String> lines = Files.readAllLines(INI);
		try (BufferedWriter bw = Files.newBufferedWriter(INI)) {
			for (String line : lines) {
				if (!key(line).startsWith(IP) && !key(line).startsWith(BEACON)) {
					bw.write(line + "\n");
				}
			}
			// Disabled locations get a leading "#", so load() reads them back as disabled.
			for (Location l : locations) {
				if (!l.isEnabled()) {
					bw.write("#");
				}
				l.writeIniDeclaration(bw);
			}
		}
		log(1, "LocationBases saved");
		return null;
	}

}
