/*
 * Starts the drivers' home and checks the ifttt driver over HTTP, in a fixed order. The tests
 * cover hook data turning into datapoints, events reaching the listing on iftttPort, refused
 * passwords, and init failing without a password.
 */
package drivers.ifttt;

import static drivers.DriversHome.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.HashMap;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class DriverTest {

	@BeforeAll
	static void start() throws Exception {
		drivers.DriversHome.start();
	}

	@Test
	@Order(1)
	void hookDataBecomesDatapointAndEventReachesWebhook() throws Exception {
		// The hook body becomes the value of ifttt.request.<last path part>.
		assertEquals("200", send("httpPort", "/ifttt/door?password=hookpass", "open")[0]);
		await("request.door", () -> "open".equals(datapoint("ifttt.request.door")));
		get("httpPort", "/ioset?name=ifttt.event.doorbell&value=ring%20me");
		// The ioset value shows up in the iftttPort listing as value1, with the event name taken
		// from the datapoint name.
		await("the trigger", () -> get("iftttPort", "/stub/triggers").contains("event=doorbell key=standinkey value1=ring me\n"));
	}

	@Test
	@Order(2)
	void wrongPasswordChangesNothing() throws Exception {
		assertEquals("403", send("httpPort", "/ifttt/x?password=wrong", "bad")[0]);
		// A valid request follows the refused one. Once its datapoint appears, the earlier request
		// has had its chance to be processed, so the null check below does not race it.
		send("httpPort", "/ifttt/y?password=hookpass", "good");
		await("request.y", () -> "good".equals(datapoint("ifttt.request.y")));
		assertNull(datapoint("ifttt.request.x"));
	}

	@Test
	@Order(3) // its end() unregisters the hook
	void missingPasswordFailsInit() {
		assertFalse(new Driver().init("ifttt2", new HashMap<>()));
		assertTrue(errors().contains("ifttt2: Initialization failed - password not set"));
	}
}
