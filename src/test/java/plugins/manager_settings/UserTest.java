/*
 * Exercises the administrator's location-base commands: creating IP and beacon locations, saving
 * them to hsyco.ini, reading them back after a restart, refusing bad values and keeping disabled
 * entries. Before each test the home is reset and StartupEvent runs again, so no test sees
 * another's locations. UI values are read with userBase.uiGet and are keyed by the session id
 * passed to cmd. Each test therefore uses its own session letters, and a new letter after a
 * restart shows that values come from the file.
 */
package plugins.manager_settings;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.hsyco.userBase;

class UserTest {

	/**
	 * A fixed beacon UUID, so the expected ini line and the reloaded value can be written out in
	 * full.
	 */
	static final String UUID = "12345678-9abc-def0-1234-56789abcdef0";

	@BeforeEach
	void start() throws Exception {
		testutil.TestHome.reset("home-drivers");
		user.StartupEvent();
	}

	/**
	 * The user is always administrator, and only the session id changes between calls.
	 */
	static String cmd(String session, String name, String param) throws Exception {
		return user.userCommand(session, "administrator", name, param);
	}

	static String ini() throws Exception {
		return Files.readString(Path.of("hsyco.ini"));
	}

	@Test
	void locationsAreSavedAndLoadedAgain() throws Exception {
		// The ini text is taken before the commands, so the assertion shows that save appends
		// exactly the two new lines.
		String before = ini();
		assertEquals("ok", cmd("s", "lctn.new", "office"));
		assertEquals("ok", cmd("s", "lctn.ip", "192.168.1.20"));
		assertEquals("ok", cmd("s", "lctn.new", "door"));
		assertEquals("ok", cmd("s", "lctn.mode", "beacon"));
		assertEquals("ok", cmd("s", "lctn.beacon.uuid", UUID));
		// "007" is saved as 7, and the reload reads back "7", so the major is kept as a number and
		// not as text.
		assertEquals("ok", cmd("s", "lctn.beacon.major", "007"));
		assertEquals("ok", cmd("s", "lctn.beacon.minor", "12"));
		assertEquals("ok", cmd("s", "lctn.save", null));
		// IP locations go out as LocationBaseIP.<id> = ip and beacons as LocationBaseBeacon.<id> =
		// uuid,major,minor, in the order they were created.
		assertEquals(before + "LocationBaseIP.office = 192.168.1.20\nLocationBaseBeacon.door = " + UUID + ",7,12\n", ini());

		// The restart reads hsyco.ini again, and session "t" has no state of its own.
		user.StartupEvent();
		// Selecting an entry by id loads its fields into the session's UI values.
		assertEquals("ok", cmd("t", "lctn.list", "office"));
		assertEquals("192.168.1.20", userBase.uiGet("t", "lctn.ip", "value"));
		assertEquals("ok", cmd("t", "lctn.list", "door"));
		assertEquals("beacon", userBase.uiGet("t", "lctn.mode", "value"));
		assertEquals(UUID, userBase.uiGet("t", "lctn.beacon.uuid", "value"));
		assertEquals("7", userBase.uiGet("t", "lctn.beacon.major", "value"));
		assertEquals("12", userBase.uiGet("t", "lctn.beacon.minor", "value"));
		assertEquals("office,door", userBase.uiGet("t", "lctn.list", "items"));
	}

	@Test
	void badInputIsRefused() throws Exception {
		// The refusal message repeats the ID exactly as given.
		assertEquals("Illegal LocationBase ID: Office-1", cmd("v", "lctn.new", "Office-1"));
		assertEquals("ok", cmd("v", "lctn.new", "lab"));
		// 300 is outside the 0 to 255 range of an IPv4 octet.
		assertEquals("Illegal IP address for LocationBase 'lab': 300.1.1.1", cmd("v", "lctn.ip", "300.1.1.1"));
		// 70000 is above 65535, the largest beacon major.
		assertEquals("Illegal beacon major for LocationBase 'lab': 70000", cmd("v", "lctn.beacon.major", "70000"));
	}

	@Test
	void locationWithoutParametersIsReportedBySave() throws Exception {
		String before = ini();
		assertEquals("ok", cmd("p", "lctn.new", "empty"));
		assertEquals("ok", cmd("p", "lctn.mode", "beacon"));
		// The error names the location, and the assertion after it shows that nothing was written.
		assertEquals("Location Base 'empty' - parameters not set", cmd("p", "lctn.save", ""));
		assertEquals(before, ini());
	}

	@Test
	void disabledLocationIsGreyAndStaysDisabled() throws Exception {
		assertEquals("ok", cmd("d", "lctn.new", "hall"));
		assertEquals("ok", cmd("d", "lctn.ip", "10.0.0.1"));
		assertEquals("ok", cmd("d", "lctn.enabled", "false"));
		// A disabled entry is shown in the list as a grey div with its id.
		String grey = "<div style=\"color:#A0A0A0\">hall</div>";
		assertTrue(userBase.uiGet("d", "lctn.list", "items").endsWith(grey));
		assertEquals("ok", cmd("d", "lctn.save", ""));
		// A disabled location is saved as a commented-out line starting with #.
		assertTrue(ini().contains("\n#LocationBaseIP.hall = 10.0.0.1\n"));
		// After a restart the commented line comes back as a disabled location and is grey again.
		user.StartupEvent();
		assertEquals("ok", cmd("e", "lctn.list", "hall"));
		assertEquals("false", userBase.uiGet("e", "lctn.enabled", "value"));
		assertTrue(userBase.uiGet("e", "lctn.list", "items").endsWith(grey));
	}

}
