/*
 * Runs wsmeasure inside Host against the served Modbus units and checks start-up, the plant
 * configuration commands and polling. All tests share one host, its database, and
 * Polling.sensorCache and gatewayCache, which they read directly to see state after a command.
 * Polling.pollingEvent is called with the "poll_<gatewayid>" name and "status" or "data", so a
 * poll runs at once instead of on a timer. Helpers build the comma-separated command parameters
 * and take the new id from either answer form.
 */
package plugins.wsmeasure;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.ResultSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import com.hsyco.Host;
import com.hsyco.userBase;

// Start (W1), plant configuration (W2) and polling (W4) of wsmeasure, as Host runs the home. By name: the plant
// configuration purges its gateway at 127.0.0.1 before the polling test makes one (one gateway per address).
@TestMethodOrder(MethodOrderer.MethodName.class)
class PollingTest {
	/**
	 * The two answers of test_gateway and test_sensor.
	 */
	static final String OK = "data:{\"test\":{\"status\":\"ok\"}}", ERROR = "data:{\"test\":{\"status\":\"error\"}}";

	@BeforeAll
	static void start() throws Exception {
		testutil.TestHome.reset("home-wsmeasure");
		Host.start();
	}

	static String cmd(String userid, String request, String param) throws Exception {
		return user.userCommandInternal(userid, userid, request, param);
	}

	static String admin(String request, String param) throws Exception {
		return cmd("administrator", request, param);
	}

	static String newid(String answer) {
		// Group 1 matches a "newid" field; group 2 matches the first key of a sensor answer,
		// anchored at the start. For example, data:{"sensor":{"0"... gives "0".
		Matcher m = Pattern.compile("\"newid\":\"(\\d+)\"|^data:\\{\"sensor\":\\{\"(\\d+)\"").matcher(answer);
		if (!m.find()) throw new AssertionError(answer);
		return m.group(1) != null ? m.group(1) : m.group(2);
	}

	// new_sensor: address, subaddress ("null" = none), name, gateway, enabled, model, load, 5 groups, nototals, noalerts, description
	static String sensor(String gw, int model, int unit, String sub) throws Exception {
		// The name adds the subaddress with ':' swapped for '_'. Load and all five groups are -1,
		// nototals and noalerts are false, and the description is empty.
		return newid(admin("new_sensor", unit + "," + sub + ",m" + model + "u" + unit + sub.replace(':', '_') + "," + gw + ",on," + model + ",-1,-1,-1,-1,-1,-1,false,false,"));
	}

	static String gateway(String address, String name) throws Exception {
		// Rack and eq sensor are both -1.
		return newid(admin("new_gateway", address + "," + name + ",,on,-1,-1"));
	}

	static long count(String sql) throws Exception {
		ResultSet rs = user.databaseConnection.createStatement().executeQuery(sql);
		rs.next();
		// Reads the first column of the first row as a long, for count(*) and single-field selects
		// such as error.
		return rs.getLong(1);
	}

	static boolean checkLicense() throws Exception {
		Method m = user.class.getDeclaredMethod("checkLicense");
		m.setAccessible(true);
		// Calls the private static checkLicense by reflection. The writes below show it reads
		// hsyco.ini again on each call.
		return (Boolean) m.invoke(null);
	}

	@Test
	void startAcceptsTheHomeWithoutLicenceKey() throws Exception {
		String ini = Files.readString(Path.of("hsyco.ini"));
		// getMagic stored the licence the manifest allows without a key
		assertTrue(ini.contains("license=32"), ini);
		assertNotEquals("WSMEASURE --", user.getUserVersion());
		for (String t : new String[] { "access", "tasks", "racks", "loads", "groups", "currencies", "gateways", "sensors", "stdata", "thdata",
				"eqdata", "endata", "ensdata", "ensdatawater", "ensdatagas", "cscharges", "csstat", "csstate", "alarms" })
			assertTrue(count("select count(*) from " + t) >= 0);
		assertTrue(userBase.userAdministratorCheck("administrator"));
		// The model list holds 106 entries after start.
		assertEquals(106, user.Models.size());

		// the licence limits: a dmxServers key or an io server other than telegram/system/dummy refuses the start
		// (StartupEvent then exits the JVM with 9, checked by hand)
		try {
			assertTrue(checkLicense());
			Files.writeString(Path.of("hsyco.ini"), ini + "dmxServers=dmx\n");
			assertFalse(checkLicense());
			Files.writeString(Path.of("hsyco.ini"), ini.replace("ioServersType.system=SYSTEM", "ioServersType.system=IONOPI"));
			assertFalse(checkLicense());
		} finally {
			// Restores the file so the shared host and the later tests see the original settings.
			Files.writeString(Path.of("hsyco.ini"), ini);
		}
	}

	@Test
	void plantConfiguration() throws Exception {
		// %20 decodes to a space, giving "rack 1". Rack answers list each rack as [name,
		// description, state].
		String rack = newid(admin("new_rack", "rack%201,first"));
		assertTrue(admin("edit_rack", rack + ",rack%20A,main").contains("\"" + rack + "\":[\"rack A\",\"main\",\"enabled\"]"));
		assertTrue(admin("command_rack", rack + ",disable").contains("\"rack A\",\"main\",\"disabled\"]"));
		assertTrue(admin("command_rack", rack + ",enable").contains("\"rack A\",\"main\",\"enabled\"]"));
		String load = newid(admin("new_load", "heating"));
		assertTrue(admin("edit_load", load + ",heat").contains("\"heat\""));
		assertTrue(admin("command_load", load + ",disable").contains("\"heat\""));
		String group = newid(admin("new_group", "floor%201,"));
		assertTrue(admin("edit_group", group + ",floor%202,up").contains("\"floor 2\",\"up\""));
		assertTrue(admin("command_group", group + ",disable").contains("\"floor 2\",\"up\",\"disabled\"]"));
		assertEquals("data:noaccess", cmd("user", "new_rack", "r,x"));
		assertTrue(cmd("user", "req_racks", "").contains("rack A"));

		assertEquals(OK, admin("test_gateway", "127.0.0.1"));
		assertEquals(ERROR, admin("test_gateway", "127.0.0.2"));
		String gw = newid(admin("new_gateway", "127.0.0.1,plant,," + "on," + rack + ",-1"));
		assertTrue(admin("edit_gateway", gw + ",127.0.0.1,plant%201,desc," + rack + ",-1").contains("\"plant 1\",\"desc\",\"on\""));
		String emdx3 = sensor(gw, 3, 1, "null"), dmx3 = sensor(gw, 20, 3, "null"), counter = sensor(gw, 10, 10, "0%3A1");
		// A second sensor at unit 1 without a subaddress on the same gateway is refused with
		// data:error.
		assertEquals("data:error", admin("new_sensor", "1,null,again," + gw + ",on,0,-1,-1,-1,-1,-1,-1,false,false,"));
		assertEquals(OK, admin("test_sensor", gw + ",3,1"));
		assertEquals(OK, admin("test_sensor", gw + ",20,3"));
		assertEquals(OK, admin("test_sensor", gw + ",10,10,0%3A1"));
		// No unit 33 answers, so the test fails with status error.
		assertEquals(ERROR, admin("test_sensor", gw + ",3,33"));
		// the daily eq summary of the gateway's eq sensor, sensor 0 too (-1 is none)
		assertEquals("0", emdx3);
		admin("edit_gateway", gw + ",127.0.0.1,plant%201,desc," + rack + "," + emdx3);
		// One data poll followed by DataProcessor.eq writes the quality message of eq sensor 0
		// from that single reading.
		Polling.pollingEvent("poll_" + gw, "data");
		DataProcessor.eq();
		ResultSet rs = user.databaseConnection.createStatement().executeQuery("select qualitymessage from sensors where sensorid = 0");
		rs.next();
		assertEquals("THD 0/1, harmonics 0/1", rs.getString(1));
		// edit_sensor fields: id, address, subaddress, name, model, load, five groups, nototals,
		// noalerts, description. Here the sensor is renamed breaker and given the load.
		assertTrue(admin("edit_sensor", dmx3 + ",3,null,breaker," + 20 + "," + load + ",-1,-1,-1,-1,-1,false,false,main").contains("\"breaker\""));
		assertTrue(admin("command_sensor", counter + ",off").contains("\"off\""));
		// command_sensor off updates the cached entry as well as the answer.
		assertFalse(Polling.sensorCache.get(Integer.parseInt(counter)).enabled);
		assertTrue(admin("command_sensor", counter + ",on").contains("\"on\""));

		String sensors = admin("req_sensors", "");
		for (String s : new String[] { emdx3, dmx3, counter })
			assertTrue(sensors.contains("\"" + s + "\":[\""), sensors);
		assertTrue(admin("req_gateways", "").contains("\"plant 1\""));
		assertTrue(admin("req_loads", "").contains("\"heat\""));
		assertTrue(admin("req_groups", "").contains("\"floor 2\""));
		assertTrue(admin("req_racks", "").contains("\"rack A\""));
		// req_links runs twice, once for each condition, and must answer data: without being
		// data:error.
		assertTrue(admin("req_links", "").startsWith("data:") && !admin("req_links", "").equals("data:error"));
		String models = admin("req_models", "");
		assertTrue(models.contains("\"3\":{\"name\":\"EMDX3 advanced meter 4Q\""), models);
		assertTrue(models.contains("\"39\":{\"name\":\"Water meter counter\""), models);
		assertTrue(models.matches(".*\"22\":\\{[^}]*\"greenup\":\"yes:ev\".*"), models);
		assertTrue(models.matches(".*\"10\":\\{.*?\"concentrators\":\\[\"0\",\"1\",\"2\",\"3\"\\].*"), models);
		assertTrue(models.matches(".*\"20\":\\{.*?\"options\":\\[\"inv\"\\].*"), models);
		// split on "name" gives one more part than there are matches, so 4 means four
		// concentrators.
		assertEquals(4, admin("req_concentrators", "").split("\"name\"").length - 1);

		// disable, enable and purge of the gateway (purge only once it has no sensors)
		admin("command_gateway", gw + ",off");
		assertFalse(Polling.gatewayCache.get(Integer.parseInt(gw)).enabled);
		// Sensor rows in req_sensors show their gateway id followed by the gateway's "off" state.
		assertTrue(admin("req_sensors", "").contains("\"" + gw + "\",\"off\""));
		admin("command_gateway", gw + ",on");
		assertTrue(Polling.gatewayCache.get(Integer.parseInt(gw)).enabled);
		// Purge answers data:notempty while sensors remain, which is why the three sensors are
		// purged first.
		assertEquals("data:notempty", admin("command_gateway", gw + ",purge"));
		for (String s : new String[] { emdx3, dmx3, counter })
			admin("command_sensor", s + ",purge");
		assertFalse(Polling.sensorCache.containsKey(Integer.parseInt(emdx3)));
		// A successful purge no longer lists the gateway and drops it from gatewayCache.
		assertFalse(admin("command_gateway", gw + ",purge").contains("\"plant 1\""));
		assertFalse(Polling.gatewayCache.containsKey(Integer.parseInt(gw)));
		assertFalse(admin("command_rack", rack + ",purge").contains("rack A"));
		assertFalse(admin("command_load", load + ",purge").contains("\"heat\""));
		assertFalse(admin("command_group", group + ",purge").contains("floor 2"));
	}

	@Test
	void pollingKeepsStateAndStoresCounters() throws Exception {
		// plantConfiguration, which sorts first, has already purged its gateway, so this address
		// is free again.
		String gw = gateway("127.0.0.1", "polled");
		String emdx3 = sensor(gw, 3, 1, "null"), dmx3 = sensor(gw, 20, 3, "null"), water = sensor(gw, 39, 10, "0%3A2");
		admin("edit_gateway", gw + ",127.0.0.1,polled,,-1," + emdx3);
		String poll = "poll_" + gw;
		Polling.pollingEvent(poll, "status");
		// The status poll marks the gateway "online" in its req_gateways row, after its eq sensor
		// and rack.
		assertTrue(admin("req_gateways", "").contains("\"polled\",\"\",\"on\",\"" + emdx3 + "\",\"-1\",\"online\"]"));

		Path devices = Path.of("modbus-devices.txt");
		String served = Files.readString(devices);
		// (?m) makes ^ and $ match at each line, so only lines starting with "3 " are blanked and
		// unit 3 stops answering while unit 1 still does.
		Files.writeString(devices, served.replaceAll("(?m)^3 .*$", ""));
		Thread.sleep(2500); // the stand-in reloads the file
		Polling.pollingEvent(poll, "status");
		// One failed status poll sets error to 1 in the cache and the sensors table, sets the UI
		// flag xerr.s<id>, and turns the gateway's state to "errors".
		assertEquals(1, Polling.sensorCache.get(Integer.parseInt(dmx3)).error);
		assertEquals(0, Polling.sensorCache.get(Integer.parseInt(emdx3)).error);
		assertEquals(1, count("select error from sensors where sensorid = " + dmx3));
		assertTrue(admin("req_gateways", "").contains("\"polled\",\"\",\"on\",\"" + emdx3 + "\",\"-1\",\"errors\"]"));
		assertEquals("true", userBase.uiGet("s", "xerr.s" + dmx3, "flag"));
		Files.writeString(devices, served);
		Thread.sleep(2500);
		// With the file restored, the next status poll clears the error of both the sensor and its
		// gateway.
		Polling.pollingEvent(poll, "status");
		assertEquals(0, count("select error from sensors where sensorid = " + dmx3));
		assertEquals(0, count("select error from gateways where gatewayid = " + gw));

		// one counter row per energy, water or gas sensor each data poll; thdata for THD, eqdata for the eq sensor
		for (int i = 1; i <= 2; i++) {
			Polling.pollingEvent(poll, "data");
			// meter 1234567 is the Ea of 1234.567 kWh in thousandths. Each data poll adds one row,
			// so i rows follow i polls.
			assertEquals(i, count("select count(*) from stdata where sensorid = " + emdx3 + " and meter = 1234567 and raw is not null"));
			assertEquals(i, count("select count(*) from stdata where sensorid = " + dmx3));
			assertEquals(i, count("select count(*) from stdata where sensorid = " + water));
			assertEquals(i, count("select count(*) from thdata where sensorid = " + emdx3));
			assertEquals(i, count("select count(*) from eqdata where sensorid = " + emdx3 + " and not thderror and not herror"));
		}
		// Model 20 gets stdata rows but no THD rows.
		assertEquals(0, count("select count(*) from thdata where sensorid = " + dmx3));

		// nobody answers at 127.0.0.2: its sensor's data fails (alert), then the status poll shows it offline
		String far = gateway("127.0.0.2", "far");
		String lost = sensor(far, 0, 1, "null");
		// Zeroing first means a nonzero value afterwards can only come from this failed data poll.
		user.dataErrorTimestamp = 0;
		Polling.pollingEvent("poll_" + far, "data");
		assertNotEquals(0, user.dataErrorTimestamp);
		assertEquals("true", userBase.uiGet("s", "xerr.data", "flag"));
		Polling.pollingEvent("poll_" + far, "status");
		assertEquals(1, count("select error from sensors where sensorid = " + lost));
		assertEquals(1, count("select error from gateways where gatewayid = " + far));
		// searchSensorCache finds the sensor by gateway address and unit.
		assertEquals(lost, "" + Polling.searchSensorCache("127.0.0.2", 1).sensorid);
		// Passing false clears the sensor's error column in the database.
		Polling.sensorErrorFlag(Polling.sensorGet(Integer.parseInt(lost)), false);
		assertEquals(0, count("select error from sensors where sensorid = " + lost));
	}
}
