/*
 * Drives the wsmeasure plugin's settings commands and its multipart upload by calling
 * user.httpRawEvent in-process, with the same arguments the loopback /raw route would pass. Each
 * test then checks the answer text and its side effects in hsyco.ini, host variables, UI values
 * and files. start() prepares the state that all tests share: a fresh server home in the working
 * directory, the started host, and a plugin executor whose workers never run. Tests rely on that
 * shared home, so settings one test writes stay visible to the others.
 */
package plugins.wsmeasure;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Properties;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.hsyco.Host;

/** The settings requests (job W8) and the raw upload (W12), as the UI sends them over /raw. */
class SettingsTest {
	/**
	 * hsyco.ini as read before Host.start; the Telegram test takes telegramPort from it to reach
	 * the io server's own HTTP port.
	 */
	static Properties ini = new Properties();
	/**
	 * Counts the worker threads the plugin's executor created; the dbzip test expects 0 before its
	 * two accepted requests and 2 after them.
	 */
	static final AtomicInteger exits = new AtomicInteger();

	@BeforeAll
	static void start() throws Exception {
		// Wipes the working directory and copies the sample home into it, so every run starts from
		// the same files.
		testutil.TestHome.reset("home-wsmeasure");
		// A counter of 48; aWrongTrialCodeIsRefused accepts 47 or 48 afterwards.
		Files.writeString(Path.of("trial.ini"), "counter = 48\ncode = <trial-code>\n");
		try (FileInputStream in = new FileInputStream("hsyco.ini")) {
			ini.load(in);
		}
		// Set before Host.start so the plugin's start-up already sees it.
		user.varSet("networktimeupdate!", "false"); // never ntpdate
		// Runs the plugins' StartupEvent and starts the io servers and the loopback HTTP server.
		Host.start();
		// dbzip stops the JVM 5 s after its answer: the plugin's workers are counted but never started
		Field f = user.class.getDeclaredField("exec");
		// getDeclaredField plus setAccessible lets the test read the field whatever its access
		// modifier.
		f.setAccessible(true);
		((ThreadPoolExecutor) f.get(null)).setThreadFactory(r -> {
			// Each new worker is counted and is handed back with an empty start(), so the task
			// given to it never runs and the JVM is never stopped.
			exits.incrementAndGet();
			return new Thread(r) {
				public void start() {
				}
			};
		});
	}

	// the body of the raw answer
	static byte[] raw(String userid, String method, String query, byte[] body) throws Exception {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		BufferedOutputStream os = new BufferedOutputStream(bos);
		// Arguments in Host.raw's order: Host header, a false flag, protocol, method, gzip false,
		// Content-Type null, query, then userid as both session and user.
		user.httpRawEvent("127.0.0.1", false, "HTTP/1.1", method, false, null, query, userid, userid, os, new BufferedInputStream(new ByteArrayInputStream(body)));
		// Without the flush the buffered answer may never reach bos.
		os.flush();
		byte[] b = bos.toByteArray();
		// Decoding as ISO-8859-1 maps each byte to one char, so the index is also a byte offset; i
		// points just past the blank line that ends the headers.
		int i = new String(b, StandardCharsets.ISO_8859_1).indexOf("\r\n\r\n") + 4;
		// Only the header block is searched, and the header name must match this exact case.
		Matcher m = Pattern.compile("Content-length: (\\d+)").matcher(new String(b, 0, i, StandardCharsets.ISO_8859_1));
		// If the header is absent nothing is checked. An "é" is 2 bytes in UTF-8, so a length
		// counted in characters would be 1 short and fail here.
		if (m.find()) assertEquals(b.length - i, Integer.parseInt(m.group(1))); // bytes, not characters
		// Only the body, without status line and headers, is returned.
		return java.util.Arrays.copyOfRange(b, i, b.length);
	}

	// "<id>@<command>" as the UI sends it (a '.' would end the query); the answer without "ack"
	static String req(String userid, String command, String id) throws Exception {
		// URLEncoder leaves '.' as it is, so it is escaped by hand. For example, id "0.25,0.08"
		// with set_energycost gives "0%2E25%2C0%2E08@set_energycost". An empty id gives just
		// "@command".
		String q = URLEncoder.encode(id, StandardCharsets.UTF_8).replace(".", "%2E") + "@" + command;
		// Decoded as UTF-8, and the first three characters are dropped.
		return new String(raw(userid, "GET", q, new byte[0]), StandardCharsets.UTF_8).substring(3);
	}

	/**
	 * Polls every 200 ms, at most 150 times (about 30 s), until the answer contains part; the last
	 * answer becomes the failure message.
	 */
	static void waitFor(String userid, String command, String part) throws Exception {
		String s = "";
		for (int i = 0; i < 150 && !s.contains(part); i++) {
			Thread.sleep(200);
			s = req(userid, command, "");
		}
		assertTrue(s.contains(part), s);
	}

	@Test
	void accessRightsAreSetAndReadBack() throws Exception {
		// The first field names the user whose rights are set. The answer shows the caller's own
		// access, which is why admin:1 and userid administrator come back.
		String a = req("administrator", "set_access", "user,conf:0,maint:1,data:1,view:1,control:1");
		assertTrue(a.startsWith("data:{\"access\":{admin:1,conf:0,maint:1,data:1,view:1,control:1},\"userid\":\"administrator\""), a);
		// Read as the user itself: the rights just set, with admin:0.
		a = req("user", "req_access", "");
		assertTrue(a.startsWith("data:{\"access\":{admin:0,conf:0,maint:1,data:1,view:1,control:1},\"userid\":\"user\""), a);
		// the menu of www/text_user.txt
		assertTrue(a.contains("\"usermenu\":{") && a.contains("\"1\":\"Energy report\"") && a.contains("\"2\":\"Plant map\""), a);
		// only an administrator sets rights or reads those of another user
		assertEquals("data:error", req("user", "set_access", "user,conf:1,maint:1,data:1,view:1,control:1"));
		assertEquals("data:error", req("user", "req_access", "administrator"));
		// A user name with no rights is refused, even from an administrator.
		assertEquals("data:error", req("administrator", "set_access", "user"));
		// The refused requests left conf at 0.
		assertTrue(req("user", "req_access", "").contains("admin:0,conf:0,"));
		// a label with an accent: raw() checks that Content-length counts the bytes
		Files.writeString(Path.of("www/text_user.txt"), "menu3 = R\\u00e9sum\\u00e9\n", StandardOpenOption.APPEND);
		// The line appended after start-up shows up at once, decoded from the escape to "é".
		assertTrue(req("user", "req_access", "").contains("\"3\":\"R\u00e9sum\u00e9\""));
	}

	@Test
	void aWrongTrialCodeIsRefused() throws Exception {
		assertEquals("data:error", req("administrator", "set_trialcode", "WRONG-CODE"));
		// A refused code leaves trial.ini in place.
		assertTrue(new File("trial.ini").isFile());
		assertTrue(req("administrator", "req_access", "").matches(".*\"trialcounter\":4[78],.*")); // 47 once the hour turned
	}

	@Test
	void systemSettingsGoToHsycoIniAndReloadReportsAndAlarms() throws Exception {
		// Fields: language, server name, key inactivity hours, decimal and field separator names,
		// sample interval in minutes.
		String s = req("administrator", "set_systemsettings", "it,plant.local,4,point,comma,10");
		assertTrue(s.startsWith("data:{\"systemsettings\":{language:\"it\","), s);
		assertTrue(s.contains("csvdecimalsep:\"point\",csvfieldsep:\"comma\",sampleinterval:\"10\""), s);
		Properties p = new Properties();
		try (FileInputStream in = new FileInputStream("hsyco.ini")) {
			p.load(in);
		}
		assertEquals("plant.local", p.getProperty("ServerName"));
		assertEquals("4", p.getProperty("KeysInactivityHours"));
		// The language "it" ends up upper-cased as the country variable.
		assertEquals("IT", user.varGet("country!"));
		assertEquals("10", user.varGet("dataconsolidationintervalminutes!"));
		// The names "point" and "comma" become the characters '.' and ','.
		assertEquals('.', user.csvDecimalSep);
		assertEquals(',', user.csvFieldSep);
		// alarm and report texts in Italian
		Field f = Alarms.class.getDeclaredField("ptxt");
		f.setAccessible(true);
		assertEquals("Dispositivo", ((Properties) f.get(null)).getProperty("alertsdevicelabel"));
		// raw() rather than req(), because the answer is a PDF and not text; the query holds no
		// '.' so needs no escaping.
		try (PDDocument d = Loader.loadPDF(raw("administrator", "GET", "yearly,2024@pdf_reports", new byte[0]))) {
			String t = new PDFTextStripper().getText(d);
			assertTrue(t.contains("Report annuale"), t);
		}
		// An underscore in the server name is refused.
		assertEquals("data:error", req("administrator", "set_systemsettings", "it,plant_1,4,point,comma,10"));
		// Fewer than six fields are refused.
		assertEquals("data:error", req("administrator", "set_systemsettings", "it,plant.local,4"));
		assertTrue(req("user", "req_systemsettings", "").startsWith("data:{\"systemsettings\":{language:\"it\","));

		String z = req("administrator", "req_timezones", "");
		// Zone names come back URL-encoded ("/" as %2F) next to their offset; "0" is the first key
		// and "28" the last.
		assertTrue(z.startsWith("data:{\"timezones\":{\"0\":[\"Europe%2FParis\",\"1\"],") && z.endsWith(",\"28\":[\"GMT%2B12%3A00\",\"12\"]}}"), z);
		assertEquals("data:error", req("user", "req_timezones", ""));
		String t = req("user", "req_currentlocaltime", "");
		// Every field is zero-padded text; dst is "on" or "off" and auto is "off".
		assertTrue(t.matches("data:\\{\"currentlocaltime\":\\{\"year\":\"\\d{4}\",\"month\":\"\\d\\d\",\"day\":\"\\d\\d\",\"hours\":\"\\d\\d\",\"minutes\":\"\\d\\d\",\"seconds\":\"\\d\\d\",\"dst\":\"o(n|ff)\",\"zone\":\"-?\\d+\",\"auto\":\"off\"}}"), t);
	}

	@Test
	void energyCostWithTheCurrencies() throws Exception {
		String c = req("administrator", "req_energycost", "");
		// Each currency appears as a value under a numeric key.
		for (String cur : new String[] { "EUR", "USD", "CHF", "RUB", "CNY", "INR", "AUD" }) assertTrue(c.contains(":\"" + cur + "\""), c);
		// The key of USD is looked up rather than fixed, and used as the fifth field below.
		Matcher m = Pattern.compile("\"(\\d+)\":\"USD\"").matcher(c);
		assertTrue(m.find(), c);
		// Input order is electricity, gas, water, gas kWh per m3, currency key; the answer lists
		// gaskwhm3 before water, so 1.5 is water and 10.5 is gaskwhm3.
		String s = req("administrator", "set_energycost", "0.25,0.08,1.5,10.5," + m.group(1));
		assertTrue(s.startsWith("data:{\"energycost\":{\"electricity\":\"0.25\",\"gas\":\"0.08\",\"gaskwhm3\":\"10.5\",\"water\":\"1.5\",\"currency\":\"USD\"},\"currencies\":{"), s);
		assertEquals("10.5", user.uiGet("s", "xgaskwhm3", "value"));
		// An unknown currency key is refused.
		assertEquals("data:error", req("administrator", "set_energycost", "0.3,0.1,1,10,999"));
		assertEquals("data:error", req("administrator", "set_energycost", "0.3,0.1"));
		// A rights failure answers "noaccess", not "error".
		assertEquals("data:noaccess", req("user", "set_energycost", "0.3,0.1,1,10," + m.group(1)));
		assertTrue(req("user", "req_energycost", "").contains("\"electricity\":\"0.25\""));
	}

	@Test
	void emailSettingsShowThePasswordOnlyToConf() throws Exception {
		// Escapes are applied twice: req() encodes the query, and a field's own %2C lets a comma
		// stay inside the password instead of splitting it. The stored value is decoded once more.
		String s = req("administrator", "set_emailsettings", "ops%40plant.local,mailer,s3cret%2C1,127.0.0.1,25,true");
		assertEquals("data:{\"emailsettings\":{\"address\":\"ops%40plant.local\",\"user\":\"mailer\",\"password\":\"s3cret%2C1\",\"server\":\"127.0.0.1\",\"port\":\"25\",\"ssl\":\"true\"}}", s);
		assertEquals("s3cret,1", user.varGet("emailaccountpassword!"));
		// Users without conf rights get an empty password.
		assertTrue(req("user", "req_emailsettings", "").contains("\"user\":\"mailer\",\"password\":\"\","));
		assertEquals("data:error", req("administrator", "set_emailsettings", "a,b,c"));
		// Six well-formed fields from a user still give "noaccess".
		assertEquals("data:noaccess", req("user", "set_emailsettings", "a,b,c,d,25,false"));
	}

	@Test
	void autoReportAndAlertSettings() throws Exception {
		// Six flags and the address, then every field left over forms the sensor list, so "1,2"
		// comes back as one value.
		String s = req("administrator", "set_autoreportsettings", "true,true,true,false,true,false,boss%40plant.local,1,2");
		assertEquals("data:{\"autoreportsettings\":{\"summary\":\"true\",\"detailed\":\"true\",\"monthly\":\"true\",\"yearly\":\"false\",\"pdf\":\"true\",\"csv\":\"false\",\"address\":\"boss%40plant.local\",\"sensors\":\"1,2\"}}", s);
		assertEquals("data:error", req("administrator", "set_autoreportsettings", "true,true"));
		// The answer shows the subject decoded ("Plant alert") while the address keeps its %40.
		s = req("administrator", "set_alertsettings", "true,false,true,true,true,ops%40plant.local,Plant%20alert,true");
		assertEquals("data:{\"alertsettings\":{\"statechanges\":\"true\",\"threshold\":\"false\",\"conferrors\":\"true\",\"comerrors\":\"true\",\"emailalert\":\"true\",\"address\":\"ops%40plant.local\",\"object\":\"Plant alert\",\"telegramalert\":\"true\"}}", s);
		assertEquals("Plant alert", user.varGet("alertsemailsubject!"));
		assertEquals("data:error", req("administrator", "set_alertsettings", "true,false"));
		assertEquals("data:noaccess", req("user", "set_alertsettings", "true,false,true,true,true,a,b,true"));
		// A plain user reads exactly what the administrator's set answered.
		assertEquals(s, req("user", "req_alertsettings", ""));
	}

	@Test
	void telegramPasswordLetsUsersInAndTheSettingsDisableThem() throws Exception {
		String s = req("administrator", "set_telegramsettings", "PlantBot,opensesame,123456%3Anew-token");
		assertTrue(s.startsWith("data:{\"telegramsettings\":{\"bot\":\"PlantBot\",\"password\":\"opensesame\",\"token\":\"123456%3Anew-token\",\"users\":["), s);
		// The token is stored decoded (%3A becomes ':').
		assertEquals("123456:new-token", user.varGet("telegramtoken!"));
		// a Telegram user sends the password to the bot: the io server adds him to telegram-telegram.ini
		URI.create("http://127.0.0.1:" + ini.getProperty("telegramPort") + "/stub/incoming?id=4242&first=Anna&last=Rossi&text=opensesame").toURL().openStream().close();
		// The io server handles it on its own thread, so the test polls; each entry is [id,
		// enabled, name].
		waitFor("user", "req_telegramsettings", "[\"4242\",\"true\",\"Anna Rossi\"]");
		// Without conf rights both password and token come back empty.
		assertTrue(req("user", "req_telegramsettings", "").contains("\"password\":\"\",\"token\":\"\""));
		// A fourth field "<id>=false" disables that Telegram user.
		req("administrator", "set_telegramsettings", "PlantBot,opensesame,123456%3Anew-token,4242=false");
		waitFor("administrator", "req_telegramsettings", "[\"4242\",\"false\",\"Anna Rossi\"]");
		// A disabled user is kept in the file with a leading '-'.
		assertTrue(Files.readString(Path.of("telegram-telegram.ini")).contains("-4242=Anna Rossi"));
		assertEquals("data:error", req("administrator", "set_telegramsettings", "PlantBot,opensesame"));
	}

	@Test
	void dbzipWritesTheFlagOfTheNextStart() throws Exception {
		// "zip" is not one of the accepted actions.
		assertEquals("data:error", req("administrator", "dbzip", "zip"));
		assertEquals("data:error", req("user", "dbzip", "backup"));
		// Refused requests write no flag file.
		assertFalse(new File(".dbzipbackup").exists() || new File(".dbziprestore").exists());
		assertEquals(0, exits.get());
		assertEquals("data:ok", req("administrator", "dbzip", "backup"));
		// The flag file holds a single letter.
		assertEquals("B", Files.readString(Path.of(".dbzipbackup")));
		assertEquals("data:ok", req("administrator", "dbzip", "restore"));
		assertEquals("R", Files.readString(Path.of(".dbziprestore")));
		assertEquals(2, exits.get()); // each followed by the stop
	}

	/**
	 * Takes pairs of entry name and UTF-8 text; an odd count throws ArrayIndexOutOfBoundsException
	 * at the missing text.
	 */
	static byte[] zip(String... nameText) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		try (ZipOutputStream z = new ZipOutputStream(b)) {
			for (int i = 0; i < nameText.length; i += 2) {
				z.putNextEntry(new ZipEntry(nameText[i]));
				z.write(nameText[i + 1].getBytes(StandardCharsets.UTF_8));
			}
		}
		return b.toByteArray();
	}

	// a file part of a multipart POST, as a browser sends it
	static byte[] part(String filename, byte[] content) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		// The delimiter is "--" plus the boundary "----XyZ". The filename carries a Windows path,
		// so the upload must keep only the name after it.
		b.write(("------XyZ\r\nContent-Disposition: form-data; name=\"file\"; filename=\"C:\\tmp\\" + filename + "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
		b.write(content);
		b.write("\r\n".getBytes(StandardCharsets.ISO_8859_1));
		return b.toByteArray();
	}

	static String uploadParts(String userid, byte[]... parts) throws Exception {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		for (byte[] p : parts) b.write(p);
		// The closing delimiter ends with "--".
		b.write("------XyZ--\r\n".getBytes(StandardCharsets.ISO_8859_1));
		// No Content-Type is passed through raw(), so the uploads that succeed show the boundary
		// is taken from the body itself.
		return new String(raw(userid, "POST", "upload", b.toByteArray()), StandardCharsets.UTF_8);
	}

	static String upload(String filename, byte[] content) throws Exception {
		return uploadParts("administrator", part(filename, content));
	}

	@Test
	void uploadUnzipsUnderPluginsAndChecksTheJar() throws Exception {
		// Only entries under "extra/" are unpacked, into plugins/extra; the stray entry is
		// skipped, yet the answer is still "ok".
		assertEquals("ok", upload("extra.zip", zip("extra/www/index.html", "hello", "other.txt", "stray")));
		assertEquals("hello", Files.readString(Path.of("plugins/extra/www/index.html")));
		assertFalse(new File("plugins/other.txt").exists()); // only the entries under the zip's name
		// One entry climbing out with ".." makes the whole upload fail.
		assertEquals("error", upload("extra.zip", zip("extra/../../evil.txt", "x")));
		assertFalse(new File("evil.txt").exists());
		// wsmeasure.jar needs a wsmeasure.manifest with a checkpoint at least the installed one
		assertEquals("error", upload("wsmeasure.jar", zip("x.txt", "x")));
		// A manifest without a checkpoint at least the installed one is refused.
		assertEquals("error", upload("wsmeasure.jar", zip("wsmeasure.manifest", "checkpoint = 0")));
		// A refused jar is not written to the home.
		assertFalse(new File("wsmeasure.jar").exists());
		byte[] jar = zip("wsmeasure.manifest", "version = 1.0.0109\ncheckpoint = 1\n");
		assertEquals("ok", upload("wsmeasure.jar", jar));
		// An accepted jar is stored byte for byte as wsmeasure.jar in the home.
		assertArrayEquals(jar, Files.readAllBytes(Path.of("wsmeasure.jar")));
		// Names other than a .zip or wsmeasure.jar are refused.
		assertEquals("error", upload("notes.txt", "x".getBytes()));
		// an empty file field before the file, as a browser sends it
		assertEquals("ok", uploadParts("administrator", part("", new byte[0]), part("extra.zip", zip("extra/b.txt", "b"))));
		assertEquals("b", Files.readString(Path.of("plugins/extra/b.txt")));
		// only an administrator uploads
		assertEquals("error", uploadParts("user", part("extra.zip", zip("extra/c.txt", "c"))));
		assertFalse(new File("plugins/extra/c.txt").exists());
	}
}
