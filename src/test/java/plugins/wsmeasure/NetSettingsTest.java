/*
 * Checks the network settings page and the local Modbus settings page through Host's UI entry
 * points. start appends lines to hsyco.ini before Host.start so the host starts with them.
 * pageEvent fills the UI values for session "s", userSubmit sends a form, and uiGet reads back
 * what the page would show. netsettings.ini is read directly to see what was stored. All tests
 * share one running host and the files in the working directory.
 */
package plugins.wsmeasure;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.sql.ResultSet;
import java.util.HashMap;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.hsyco.Host;
import com.hsyco.userBase;

class NetSettingsTest {

	@BeforeAll
	static void start() throws Exception {
		testutil.TestHome.reset("home-wsmeasure");
		Files.writeString(Path.of("hsyco.ini"), "\nversion = bt\nContrelSupport = false\n", StandardOpenOption.APPEND);
		Host.start();
	}

	static String ui(String id) {
		// Reads the "value" property of a UI id in session "s".
		return userBase.uiGet("s", id, "value");
	}

	static void submit(String name, String... kv) {
		HashMap<String, String> f = new HashMap<>();
		for (int i = 0; i < kv.length; i += 2) f.put(kv[i], kv[i + 1]);
		assertEquals("!", user.userSubmit("s", "administrator", name, f));
	}

	@Test
	void netSettingsAreShownCheckedAndStored() throws Exception {
		// Opening the page loads the stored settings into the UI. On a fresh home that means DHCP
		// on and an empty LAN address.
		user.pageEvent("127.0.0.1", "s", "administrator", "big", "netsettings");
		assertEquals("true", ui("netsettings.lan.dhcp"));
		assertEquals("", ui("netsettings.lan.ip"));

		submit("netsettings", "netsettings.lan.dhcp", "false", "netsettings.lan.ip", "192.168.001.50", "netsettings.lan.mask", "255.255.255.0", "netsettings.lan.gateway", "192.168.1.1");
		assertEquals("false", ui("netsettings.lan.dhcp"));
		assertEquals("192.168.1.50", ui("netsettings.lan.ip"));
		assertTrue(Files.readString(Path.of("netsettings.ini")).contains("lan.ip=192.168.1.50"));

		// a wrong address, and a static LAN without a mask: nothing stored, the error flag shows until the timer
		submit("netsettings", "netsettings.lan.ip", "300.1.1.1");
		// netsettings.error holds the key of the refused field. 300 exceeds an octet, so the key
		// is lan.ip.
		assertEquals("lan.ip", ui("netsettings.error"));
		submit("netsettings", "netsettings.lan.mask", "");
		assertEquals("lan.dhcp", ui("netsettings.error"));
		assertEquals("true", userBase.uiGet("s", "netsettings.error", "visible"));
		assertTrue(Files.readString(Path.of("netsettings.ini")).contains("lan.mask=255.255.255.0"));
		// Polls up to 100 times at 100 ms, about 10 s, for the timer to hide the error flag.
		for (int i = 0; i < 100 && "true".equals(userBase.uiGet("s", "netsettings.error", "visible")); i++) Thread.sleep(100);
		assertEquals("false", userBase.uiGet("s", "netsettings.error", "visible"));
	}

	// bt with ENTES support and no CONTREL support has the ENTES concentrator that its models list
	@Test
	void entesConcentratorWithoutContrelSupport() throws Exception {
		assertTrue(user.userCommandInternal("s", "administrator", "req_concentrators", "").contains("\"1\":{\"name\":\"ENTES EPC-12\"}"));
	}

	@Test
	void accessPointTimerTurnsItOff() throws Exception {
		// The file is overwritten with only ap=true. The timer event named netsettings.ap.off then
		// turns it off in both the UI and the file.
		Files.writeString(Path.of("netsettings.ini"), "ap=true\n");
		user.programTimerEvent("netsettings.ap.off");
		assertEquals("false", ui("netsettings.ap"));
		assertTrue(Files.readString(Path.of("netsettings.ini")).contains("ap=false"));
	}

	@Test
	void localModbusGatewayCantBePurgedWhileOn() throws Exception {
		user.databaseConnection.createStatement().execute("insert into gateways (address, name, description, rackid, eqsensorid, enabled, error) values ('127.0.0.1', 'local', '', -1, -1, false, 0)");
		ResultSet rs = user.databaseConnection.createStatement().executeQuery("select gatewayid from gateways where name = 'local'");
		rs.next();
		int id = rs.getInt(1);
		user.pageEvent("127.0.0.1", "s", "administrator", "big", "modbussettings");
		assertEquals("false", ui("modbussettings.enabled"));
		submit("modbussettings", "modbussettings.enabled", "true");
		assertEquals("true", ui("modbussettings.enabled"));
		// After the page enables it, req_access reports modbusgate as true.
		assertTrue(user.userCommandInternal("s", "administrator", "req_access", "").contains("\"modbusgate\":\"true\""));
		assertEquals("data:error", user.userCommandInternal("s", "administrator", "command_gateway", id + ",purge"));
		assertTrue(user.databaseConnection.createStatement().executeQuery("select * from gateways where gatewayid = " + id).next());

		submit("modbussettings", "modbussettings.enabled", "false");
		assertEquals("false", ui("modbussettings.enabled"));
		// Once the gateway is disabled, the same purge removes the row; its answer is not checked.
		user.userCommandInternal("s", "administrator", "command_gateway", id + ",purge");
		assertFalse(user.databaseConnection.createStatement().executeQuery("select * from gateways where gatewayid = " + id).next());
	}
}
