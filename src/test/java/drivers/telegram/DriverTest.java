/*
 * Checks the telegram driver end to end. Messages are injected on telegramPort, users are
 * authenticated into telegram-telegram.ini, and replies are read back from the sent listing.
 * Enabling, disabling and editing the file all change who is allowed. The two tests use different
 * chat ids in the same users file, so their checks do not overlap.
 */
package drivers.telegram;

import static drivers.DriversHome.*;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class DriverTest {

	@BeforeAll
	static void start() throws Exception {
		drivers.DriversHome.start();
		// The tests start only after the driver has read its bot name.
		await("bot name", () -> "StandInBot".equals(datapoint("telegram.bot")));
	}

	static void incoming(int id, String first, String text) throws Exception {
		get("telegramPort", "/stub/incoming?id=" + id + "&first=" + first + "&text=" + text);
	}

	static String users() throws Exception {
		Path p = Path.of("telegram-telegram.ini");
		// A file that does not exist yet reads as empty, so the contains checks keep waiting.
		return Files.exists(p) ? Files.readString(p) : "";
	}

	/** The last message sent to chatId, null if none. */
	static JSONObject sent(int chatId) throws Exception {
		JSONObject last = null;
		// Requiring a comma or the closing brace after the id keeps 1001 from matching 10010; the
		// last matching line wins.
		for (String l : get("telegramPort", "/stub/sent").split("\n")) if (l.contains("\"chat_id\":" + chatId + ",") || l.endsWith("\"chat_id\":" + chatId + "}")) last = new JSONObject(l);
		return last;
	}

	@Test
	void userAuthenticatesAndMessagesFlowBothWays() throws Exception {
		incoming(1001, "Ann", "hi");
		// Before the sender authenticates, any text is refused and logged.
		await("rejection", () -> errors().contains("Message rejected from unauthorized sender id: 1001 (Ann)"));
		// letmein authenticates and adds the line id=first name to the users file.
		incoming(1001, "Ann", "letmein");
		await("user added", () -> users().contains("\n1001=Ann"));
		incoming(1001, "Ann", "lights%20on");
		await("message", () -> "lights on".equals(datapoint("telegram.message.1001")));
		assertEquals(1001, new JSONObject(datapoint("telegram.message.json")).getJSONObject("from").getInt("id"));

		get("httpPort", "/ioset?name=telegram.message.1001&value=hello%20%5B%5Byes,no%5D,%5Bmaybe%5D%5D");
		await("keyboard message", () -> sent(1001) != null);
		JSONObject m = sent(1001);
		assertEquals("hello", m.getString("text"));
		assertEquals("[[\"yes\",\"no\"],[\"maybe\"]]", m.getJSONObject("reply_markup").getJSONArray("keyboard").toString());
		assertTrue(m.getJSONObject("reply_markup").getBoolean("one_time_keyboard"));

		incoming(1002, "Bob", "letmein");
		await("second user", () -> users().contains("\n1002=Bob"));
		get("httpPort", "/ioset?name=telegram.message.all&value=to%20all");
		await("broadcast", () -> sent(1001).getString("text").equals("to all") && sent(1002) != null);
	}

	@Test
	void disabledUserIsRefusedUntilEnabled() throws Exception {
		incoming(2001, "Cy", "letmein");
		await("user added", () -> users().contains("\n2001=Cy"));
		get("httpPort", "/ioset?name=telegram.disable&value=2001");
		// A disabled user keeps its line, with a minus before the id.
		await("disabled", () -> users().contains("\n-2001=Cy"));
		incoming(2001, "Cy", "letmein");
		incoming(2001, "Cy", "psst");
		await("refusals", () -> errors().contains("Authentication message rejected from disabled sender id: 2001 (Cy)")
				&& errors().contains("Message rejected from unauthorized sender id: 2001 (Cy)"));
		assertNull(datapoint("telegram.message.2001"));

		get("httpPort", "/ioset?name=telegram.enable&value=2001");
		await("enabled", () -> users().contains("\n2001=Cy"));
		incoming(2001, "Cy", "back");
		await("message", () -> "back".equals(datapoint("telegram.message.2001")));

		// the admin removes the user from the file: his messages are refused again
		int refusals = errors().split("unauthorized sender id: 2001 ").length;
		Path p = Path.of("telegram-telegram.ini");
		Files.writeString(p, users().replace("\n2001=Cy", ""));
		// The rewrite gets a modification time 5 s ahead of now, later than any earlier write.
		p.toFile().setLastModified(System.currentTimeMillis() + 5000);
		incoming(2001, "Cy", "gone");
		await("refusal", () -> errors().split("unauthorized sender id: 2001 ").length > refusals);
		// The last accepted message stays in place, so gone was not stored.
		assertEquals("back", datapoint("telegram.message.2001"));
	}
}
