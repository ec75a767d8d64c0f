/*
 * Drives the ionopi driver from both ends. One end is ioset and user-page calls on the host's HTTP
 * port; the other is state reads and changes through the ionopiPort listing. The tests have no set
 * order and share one connection, so each first waits for it to be online.
 */
package drivers.ionopi;

import static drivers.DriversHome.*;
import static org.junit.jupiter.api.Assertions.*;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class DriverTest {

	@BeforeAll
	static void start() throws Exception {
		drivers.DriversHome.start();
	}

	static JSONObject server() throws Exception {
		// The far side's states as a JSON object keyed by datapoint name.
		return new JSONObject(get("ionopiPort", "/stub/state"));
	}

	@Test
	void statesAndCommandsGoBothWays() throws Exception {
		await("online", () -> "online".equals(datapoint("ionopi.connection")));
		assertEquals("0", datapoint("ionopi.o1"));
		assertEquals("0", datapoint("ionopi.di1"));
		get("httpPort", "/ioset?name=ionopi.o1&value=1");
		get("httpPort", "/ioset?name=ionopi.led&value=TRUE");
		get("httpPort", "/ioset?name=ionopi.oc2&value=true");
		// The user call with id o2.1 answers with an empty body yet switches o2 on, as the await
		// below shows.
		assertEquals("", get("httpPort", "/user/ionopi?id=o2.1"));
		get("httpPort", "/ioset?name=ionopi.accesscontrol.conf&value=it%27s");
		await("outputs", () -> "1".equals(datapoint("ionopi.o1")) && "1".equals(datapoint("ionopi.led"))
				&& "1".equals(datapoint("ionopi.oc2")) && "1".equals(datapoint("ionopi.o2")));
		JSONObject s = server();
		assertTrue(s.getBoolean("ionopi.o1") && s.getBoolean("ionopi.led") && s.getBoolean("ionopi.oc2") && s.getBoolean("ionopi.o2"));
		await("config", () -> "it's".equals(server().getString("accessControl.config")));

		get("ionopiPort", "/stub/set?name=ionopi.di3&value=1");
		get("ionopiPort", "/stub/set?name=ionopi.wiegand.i1.data&value=255");
		// The value 255, set on the far side, shows up in hexadecimal as ff under the wiegand.1
		// datapoint.
		await("input", () -> "1".equals(datapoint("ionopi.di3")) && "ff".equals(datapoint("ionopi.wiegand.1.data")));
	}

	@Test
	void aReconnectionReadsTheStatesAgain() throws Exception {
		await("online", () -> "online".equals(datapoint("ionopi.connection")));
		get("ionopiPort", "/stub/pause?seconds=3");
		await("offline", () -> "offline".equals(datapoint("ionopi.connection")));
		get("ionopiPort", "/stub/set?name=ionopi.di5&value=1");
		await("the input changed while away", () -> "online".equals(datapoint("ionopi.connection")) && "1".equals(datapoint("ionopi.di5")));
	}

	@Test
	void badValueIsLoggedNotSent() throws Exception {
		await("online", () -> "online".equals(datapoint("ionopi.connection")));
		get("httpPort", "/ioset?name=ionopi.o3&value=maybe");
		await("the error", () -> errors().contains("ionopi: Error executing command: command format error: ionopi.o3=maybe"));
		// The malformed value never reaches the far side, where o3 stays false.
		assertFalse(server().getBoolean("ionopi.o3"));
	}
}
