package plugins.wsmeasure;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.hsyco.Host;
import com.hsyco.HsycoFile;
import com.hsyco.userBase;

import stubs.MailServer;

/** EMS modules and M7TIC through the plugin: alarms, outputs, breaker and contactor, discovery and links. */
class EmsTest {
	/**
	 * Ids of the gateway and sensors, kept as strings to be joined into command parameters.
	 */
	static String gw, ems, counter, io, out;

	@BeforeAll
	static void start() throws Exception {
		testutil.TestHome.reset("home-wsmeasure");
		Host.start();
		// The gateway is created with polling on, which starts the alarm polling that the first
		// test waits for.
		gw = find("\"newid\":\"(\\d+)\"", cmd("administrator", "new_gateway", "127.0.0.1,GW,g,on,-1,-1"));
		// Address 51-50 is module 51 reached through interface 50, as the link check in the
		// discovery test shows.
		ems = sensor("51-50,null,Feeder", 62);
		// 3%3A1 is the URL-encoded subaddress 3:1.
		counter = sensor("52-50,3%3A1,Heat", 10);
		io = sensor("60,null,IO", 90);
		out = sensor("61,null,Out", 91);
	}

	static String cmd(String uid, String request, String param) throws Exception {
		return user.userCommandInternal("s", uid, request, param);
	}

	/**
	 * fields holds address, subaddress and name. The rest of new_sensor's parameters are fixed,
	 * and the new id is taken from the "sensor" object of the answer.
	 */
	static String sensor(String fields, int model) throws Exception {
		String[] f = fields.split(",");
		return find("\"sensor\":\\{\"(\\d+)\"", cmd("administrator", "new_sensor",
				f[0] + "," + f[1] + "," + f[2] + "," + gw + ",on," + model + ",-1,-1,-1,-1,-1,-1,false,false,"));
	}

	static String find(String regex, String s) {
		Matcher m = Pattern.compile(regex).matcher(s);
		assertTrue(m.find(), s);
		return m.group(1);
	}

	static int reg(int unit, int r) {
		byte[] d = userBase.modbusReadHoldingRegisters("127.0.0.1", unit, r, 1);
		// The register value is rebuilt from d[2] as the high byte and d[3] as the low byte; 0x05
		// and 0x03 give 0x0503.
		return (d[2] & 0xFF) << 8 | (d[3] & 0xFF);
	}

	static String waitFor(Callable<String> f, String part) throws Exception {
		String s = null;
		// Calls f up to 60 times with 500 ms between calls, about 30 s in all, and stops as soon
		// as the answer contains part.
		for (int i = 0; i < 60 && (s == null || !s.contains(part)); i++) {
			if (i > 0) Thread.sleep(500);
			s = f.call();
		}
		assertTrue(s != null && s.contains(part), s);
		return s;
	}

	// the text of key in the UI language, as selectAllAlarms shows it
	static String text(String key) throws Exception {
		Properties p = new Properties();
		// The alarm text file is chosen by the UI language through localeToId.
		p.load(new ByteArrayInputStream(new HsycoFile("plugins/wsmeasure/resources/alarms/", "text_" + user.localeToId() + ".txt").getBytes()));
		// URL-encoded with + turned back into spaces, which is how req_alarms writes the texts.
		return URLEncoder.encode(p.getProperty(key), "UTF-8").replace('+', ' ');
	}

	@Test
	void alarmsFromTheStackAreListedAcknowledgedAndSentToTelegram() throws Exception {
		// the 10 s alarms poll stores the two records of the interface's stack
		String alarms = waitFor(() -> cmd("administrator", "req_alarms", ""), text("communication_error"));
		assertTrue(alarms.contains("\"Feeder\",\"GW : 51\",\"" + text("breaker_tripped") + "\""), alarms);
		// Takes the timestamp of the breaker_tripped alarm while it is still on.
		String ts = find("\\[\"(\\d+)\",\"on\",\"[^\"]+\",\"Feeder\",\"GW : 51\",\"" + Pattern.quote(text("breaker_tripped")), alarms);
		// Acknowledging with off is echoed back in the alarm's row.
		assertTrue(cmd("administrator", "set_alarm", ts + ",off").contains("[\"" + ts + "\",\"off\""));
		// The plain "user" account is refused.
		assertEquals("data:noaccess", cmd("user", "set_alarm", ts + ",on"));

		// Telegram alerts on, a user signed in to the bot; a new record on top of the stack reaches him
		String api = System.getProperty("telegram.api");
		// The last field is a URL-encoded bot token with a colon.
		cmd("administrator", "set_telegramsettings", "bot,letmein,123456%3Astandin-token");
		HttpClient http = HttpClient.newHttpClient();
		File users = new File("telegram-telegram.ini");
		// the password reaches the driver through its command queue: the user repeats it until signed in
		waitFor(() -> users.exists() && Files.readString(users.toPath()).contains("4242=Ann") ? "SIGNED" : http.send(HttpRequest.newBuilder(
				URI.create(api + "/stub/incoming?id=4242&first=Ann&text=letmein")).build(), HttpResponse.BodyHandlers.ofString()).body(), "SIGNED");
		// email alerts on too, with no subject variable: the mail goes with the default subject
		cmd("administrator", "set_alertsettings", "true,true,true,true,true,ann%40site.test,,true");
		// With the subject variable cleared, the mail still goes out, as the mail check below
		// shows.
		user.varSet("alertsemailsubject!", null);
		user.varSet("emailaccountaddress!", "plant@site.test");
		user.varSet("emailaccountserver!", "127.0.0.1");
		// Mail goes to the local mail stub on port 8025.
		user.varSet("emailaccountport!", "8025");
		// the two stored rows aged out of the table: their records, still in the stack, are not new
		user.databaseConnection.createStatement().execute("update alarms set ts = 0");
		Alarms.consolidate();
		// interface 63, polled before 50, has an empty (zeroed) stack
		String empty = sensor("63-63,null,Empty", 62);
		Path file = Path.of("modbus-devices.txt");
		// Adds five register values to unit 50's input line, which puts new records on its stack,
		// and adds unit 63 with five zeros.
		Files.writeString(file, Files.readString(file).replace("50 input 0x2500 ", "50 input 0x2500 0x1803 0x050E 0x1400 0x3301 0x4001 ")
				+ "63 input 0x2500 0 0 0 0 0\n");
		// Waits until the Telegram stub has sent a message containing the new record's time.
		String sent = waitFor(() -> http.send(HttpRequest.newBuilder(URI.create(api + "/stub/sent")).build(),
				HttpResponse.BodyHandlers.ofString()).body(), "2024-03-05 14:20:00");
		assertTrue(sent.contains("\"chat_id\":4242") && sent.contains("Feeder (GW : 51)"), sent);
		alarms = cmd("administrator", "req_alarms", "");
		// The new breaker_closed record is listed, and the aged-out 14:07:09 record does not come
		// back.
		assertTrue(alarms.contains("14:20:00\",\"Feeder\",\"GW : 51\",\"" + text("breaker_closed")) && !alarms.contains("14:07:09"), alarms);
		// Exactly one mail must arrive within 10 s.
		assertTrue(MailServer.mail.waitForIncomingEmail(10000, 1));
		// Removes the Empty sensor so that later tests do not see it.
		cmd("administrator", "command_sensor", empty + ",purge");
	}

	@Test
	void outputsChangeTheRegistersAndReadBack() throws Exception {
		// "!" means the state command was handled. out.1 is held in register 0x3010, and out.2 in
		// 0x3011.
		assertEquals("!", user.userCommand("s", "administrator", "state.s." + ems + ".out.1", "on"));
		assertEquals(1, reg(51, 0x3010));
		assertTrue(cmd("administrator", "read_sensor", ems + ",generic").contains("\"out.1\":\"1\""));
		// "0" switches the output off just as a word value would.
		assertEquals("!", user.userCommand("s", "administrator", "state.s." + ems + ".out.1", "0"));
		assertTrue(cmd("administrator", "read_sensor", ems + ",generic").contains("\"out.1\":\"0\""));

		// dout.3 of the I/O unit is held in register 0x0102 of unit 60.
		assertEquals("!", user.userCommand("s", "administrator", "state.s." + io + ".dout.3", "on"));
		assertEquals(1, reg(60, 0x0102));
		String state = cmd("administrator", "read_sensor", io + ",state");
		assertTrue(state.contains("\"dout.3\":\"1\"") && state.contains("\"din.3\":\"1\"") && state.contains("\"din.2\":\"0\""), state);
		// flip turns the output back to 0, which the register shows.
		assertTrue(cmd("administrator", "command_sensor", io + ",output3,flip").equals("data:ok") && reg(60, 0x0102) == 0);
		assertTrue(cmd("administrator", "read_sensor", out + ",state").contains("\"dout.6\":\"0\""));

		// out of range: not handled, nothing written
		assertNull(user.userCommand("s", "administrator", "state.s." + ems + ".out.3", "on"));
		assertNull(user.userCommand("s", "administrator", "state.s." + io + ".dout.7", "on"));
		// output3 does not exist on the EMS module, so the command fails.
		assertEquals("data:error", cmd("administrator", "command_sensor", ems + ",output3"));
		assertEquals("data:error", cmd("administrator", "command_sensor", io + ",output7,flip"));
	}

	@Test
	void breakerContactorAndGenericCommandsActOnTheModule() throws Exception {
		// Opening the breaker answers with the new state and leaves register 0x3000 at 0.
		assertEquals("data:{\"sensor\":{\"state\":\"open\"}}", cmd("administrator", "command_sensor", ems + ",breakeropen"));
		assertEquals(0, reg(51, 0x3000));
		assertTrue(cmd("administrator", "read_sensor", ems + ",breaker").contains("\"state\":\"open\""));
		assertEquals("data:{\"sensor\":{\"state\":\"closed\"}}", cmd("administrator", "command_sensor", ems + ",breakerclose"));
		// Each contactor command toggles it: on first, then off.
		assertEquals("data:{\"sensor\":{\"state\":\"on\"}}", cmd("administrator", "command_sensor", ems + ",contactor"));
		assertTrue(cmd("administrator", "read_sensor", ems + ",contactor").contains("\"state\":\"on\""));
		assertEquals("data:{\"sensor\":{\"state\":\"off\"}}", cmd("administrator", "command_sensor", ems + ",contactor"));
		assertTrue(cmd("administrator", "command_sensor", ems + ",output2").contains("\"out.2\":\"1\""));
		assertEquals(1, reg(51, 0x3011));
		// a module without a breaker does not take the write; a user without control is refused
		assertEquals("data:error", cmd("administrator", "command_sensor", io + ",breakeropen"));
		assertEquals("data:noaccess", cmd("user", "command_sensor", ems + ",breakerclose"));
	}

	@Test
	void m7ticConfigurationsAreWrittenOrRefused() throws Exception {
		// The module stores the whole setting in register 0x0200 as 0x0503.
		assertEquals("data:ok", cmd("administrator", "command_sensor", io + ",output1,nc,blink,5"));
		assertEquals(0x0503, reg(60, 0x0200));
		// The same output with a time of 300 is refused.
		assertEquals("data:error", cmd("administrator", "command_sensor", io + ",output1,no,steady,300"));
		// input4 actl leaves register 0x0303 at 0.
		assertEquals("data:ok", cmd("administrator", "command_sensor", io + ",input4,actl"));
		assertEquals(0, reg(60, 0x0303));
		// The out sensor refuses an input configuration.
		assertEquals("data:error", cmd("administrator", "command_sensor", out + ",input4,acth"));
	}

	@Test
	void discoveryFindsModulesListsChannelsAndLinks() throws Exception {
		// Parameters are gateway, model and address; module 51 answers and 55 does not.
		assertEquals("data:{\"test\":{\"status\":\"ok\"}}", cmd("administrator", "test_sensor", gw + ",62,51-50"));
		assertEquals("data:{\"test\":{\"status\":\"error\"}}", cmd("administrator", "test_sensor", gw + ",62,55-50"));
		// A counter is found through its subaddress 3:1.
		assertEquals("data:{\"test\":{\"status\":\"ok\"}}", cmd("administrator", "test_sensor", gw + ",10,52-50,3%3A1"));
		// a module with a breaker and no meter block is found in the table: the status poll keeps it online
		String breaker = sensor("53-50,null,Breaker", 62);
		// Runs the status poll at once instead of waiting for the schedule.
		Polling.pollingEvent("poll_" + gw, "status");
		assertEquals(0, Polling.sensorCache.get(Integer.parseInt(breaker)).error);
		// its data poll has no meter to read: no data error
		user.dataErrorTimestamp = 0;
		// Runs the data poll directly, and dataErrorTimestamp staying 0 shows that no data error
		// was recorded.
		Polling.pollingEvent("poll_" + gw, "data");
		assertEquals(0, user.dataErrorTimestamp);
		assertTrue(cmd("administrator", "read_sensor", breaker + ",breaker").contains("\"state\":\"closed\""));
		assertTrue(cmd("administrator", "read_sensor", counter + ",enrt").contains("\"Ea\":\"523.400 kWh\""));
		String sensors = cmd("administrator", "req_sensors", "");
		// The capability list expected for a module with a breaker.
		assertTrue(sensors.contains("\"false\",[\"meter\",\"breaker.state\",\"breaker.command\",\"contactor\",\"generic.output\"]"), sensors);
		String links = cmd("administrator", "req_links", "");
		// The link record places the counter at address 52 behind the same interface 50 as the EMS
		// module at 51.
		assertTrue(links.contains("{\"gateway\":\"127.0.0.1\",\"address\":\"51\",\"sensor\":\"" + ems
				+ "\",\"interface\":\"50\",\"link\":\"52\",\"linksensor\":\"" + counter + "\"}"), links);
		assertTrue(links.contains("\"address\":\"52\""), links);
		// the EMS module's own readings, and the "#inv" subaddress swapping import and export
		assertTrue(cmd("administrator", "read_sensor", ems + ",vif").contains("\"V1\":\"230.1 V\""));
		assertTrue(cmd("administrator", "read_sensor", ems + ",enrt").contains("\"Ea\":\"1234.567 kWh\""));
		// %23inv is the URL-encoded subaddress #inv, and the other fields repeat the sensor's
		// settings.
		cmd("administrator", "edit_sensor", ems + ",51-50,%23inv,Feeder,62,-1,-1,-1,-1,-1,-1,false,false,");
		assertTrue(cmd("administrator", "read_sensor", ems + ",enrt").contains("\"Ea\":\"89.012 kWh\""));
		// The I/O unit has no generic reading, so read_sensor fails.
		assertEquals("data:error", cmd("administrator", "read_sensor", io + ",generic"));
	}
}
