/*
 * Checks the PDF reports, the e-mail and Telegram test commands, and the monthly reporter.
 * Requests go through Host's raw HTTP handler, and mail and Telegram traffic goes to local servers
 * whose ports come from hsyco.ini. start loads hsyco.ini, sets a cost of 0.25 EUR per kWh, adds
 * the sensor Boiler, and writes endata and ensdata rows for March 2024 and for the month before
 * the current one. raw returns the HTTP body; PDFs become text with PDFBox and are compared in
 * French number format, with spaces collapsed.
 */
package plugins.wsmeasure;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Properties;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.hsyco.Host;

import jakarta.mail.Multipart;
import jakarta.mail.internet.MimeMessage;
import stubs.MailServer;

class ReportsTest {
	/**
	 * Holds the hsyco.ini keys; smtpPort and telegramPort give the ports of the local servers.
	 */
	static Properties ini = new Properties();
	/**
	 * Id of the Boiler row added in start; the sensor reports and the reporter settings refer to
	 * it.
	 */
	static int sensor;

	@BeforeAll
	static void start() throws Exception {
		testutil.TestHome.reset("home-wsmeasure");
		try (FileInputStream in = new FileInputStream("hsyco.ini")) {
			ini.load(in);
		}
		Host.start();
		user.varSet("energycost!", "0.25");
		user.varSet("energycurrency!", "EUR");
		Statement s = user.databaseConnection.createStatement();
		// Inserted directly with model 1, gateway 0 and load 1, without going through new_sensor.
		s.execute("insert into sensors (name, modelid, gatewayid, loadid, enabled) values ('Boiler', 1, 0, 1, true)");
		var rs = s.executeQuery("select sensorid from sensors where name = 'Boiler'");
		rs.next();
		sensor = rs.getInt(1);
		// March 2024: load 1 12.36 kWh on the 5th, load 2 7.64 kWh on the 6th, water 1.5 m3; the sensor 3.24 kWh on the 5th
		energy(2024, 3, 5, -2, 1, 12_360_000);
		// meterhr is in millionths of a kWh: 12_360_000 is 12.36 kWh, which at 0.25 costs 3.09.
		// Energy rows use group -2, and the water row uses -3 for both group and load.
		energy(2024, 3, 6, -2, 2, 7_640_000);
		energy(2024, 3, 5, -3, -3, 1_500_000);
		sensorEnergy(2024, 3, 5, 3_240_000);
		// last month for the reporter
		Calendar c = Calendar.getInstance();
		c.add(Calendar.MONTH, -1);
		// Calendar months count from zero, hence the +1. The row lands on the 2nd, with 4.44 kWh.
		energy(c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, 2, -2, 1, 4_440_000);
		sensorEnergy(c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, 2, 1_120_000);
	}

	static void energy(int y, int m, int d, int group, int load, long meterhr) throws Exception {
		// Each row sits at 10:15 on the given day. ltime is written without zero padding, as in
		// '2024-3-5 10:15:00'.
		user.databaseConnection.createStatement().execute("insert into endata (groupid, loadid, lyear, lmonth, lday, lhour, lmin, ltime, meterhr) values (" + group + "," + load + "," + y + "," + m + "," + d + ",10,15,'" + y + "-" + m + "-" + d + " 10:15:00'," + meterhr + ")");
	}

	static void sensorEnergy(int y, int m, int d, long meterhr) throws Exception {
		user.databaseConnection.createStatement().execute("insert into ensdata (sensorid, lyear, lmonth, lday, lhour, lmin, ltime, meterhr) values (" + sensor + "," + y + "," + m + "," + d + ",10,15,'" + y + "-" + m + "-" + d + " 10:15:00'," + meterhr + ")");
	}

	// the answer of a raw request "<id>@<command>"
	static byte[] raw(String query) throws Exception {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		BufferedOutputStream os = new BufferedOutputStream(bos);
		// GET with an empty request body, for session "s" and user administrator.
		user.httpRawEvent("127.0.0.1", false, "HTTP/1.1", "GET", false, null, query, "s", "administrator", os, new BufferedInputStream(new ByteArrayInputStream(new byte[0])));
		os.flush();
		byte[] b = bos.toByteArray();
		// The header ends at the first CRLFCRLF. ISO-8859-1 maps each byte to one char, so the
		// index is also the byte offset.
		int i = new String(b, StandardCharsets.ISO_8859_1).indexOf("\r\n\r\n");
		return Arrays.copyOfRange(b, i + 4, b.length);
	}

	static String pdfText(byte[] pdf) throws Exception {
		assertEquals("%PDF", new String(pdf, 0, 4, StandardCharsets.ISO_8859_1));
		try (PDDocument d = Loader.loadPDF(pdf)) {
			// Runs of spaces and tabs become one space, so the checks below can match "mars 20,00
			// 5,00 ..." as single-spaced text.
			return new PDFTextStripper().getText(d).replaceAll("[ \\t]+", " ");
		}
	}

	static String cmd(String command, String... fields) throws Exception {
		StringBuilder sb = new StringBuilder();
		for (String f : fields) sb.append(sb.length() > 0 ? "," : "").append(URLEncoder.encode(URLEncoder.encode(f, "UTF-8"), "UTF-8").replace(".", "%2E"));
		return new String(raw(sb + "@" + command), StandardCharsets.UTF_8);
	}

	// the home's UI language is French
	@Test
	void pdfReportsShowTheConsumption() throws Exception {
		String y = pdfText(raw("yearly,2024@pdf_reports"));
		assertTrue(y.contains("Rapport annuel 2024"), y);
		// March: energy 20.00 kWh, cost 5.00 EUR, water 1.50 m3; by load
		assertTrue(y.contains("mars 20,00 5,00 1,50 0,00 0,00 0,00"), y);
		// Each load row shows its energy and cost: 12.36 × 0.25 = 3.09, and 7.64 × 0.25 = 1.91.
		assertTrue(y.contains("RT 2012 [2] 12,36 3,09"), y);
		assertTrue(y.contains("RT 2012 [3] 7,64 1,91"), y);

		String m = pdfText(raw("monthly,2024,3@pdf_reports"));
		assertTrue(m.contains("Rapport mensuel mars 2024"), m);
		// Day rows read day, energy, cost and water: the 5th has 12.36 kWh, 3.09 EUR and 1.50 m3.
		assertTrue(m.contains("\n5 12,36 3,09 1,50"), m);
		assertTrue(m.contains("\n6 7,64 1,91 0,00"), m);
		assertTrue(m.contains("Total 20,00 5,00 1,50"), m);

		String s = pdfText(raw("yearlysensors,2024," + sensor + "@pdf_reports"));
		// 3.24 kWh × 0.25 = 0.81 EUR.
		assertTrue(s.contains("Boiler 3,24 kWh 0,81"), s);
		assertTrue(s.contains("mars 3,24 0,81"), s);
		s = pdfText(raw("monthlysensors,2024,3," + sensor + "@pdf_reports"));
		assertTrue(s.contains("\n5 3,24 0,81"), s);

		// Month 13 gets the plain body "error" instead of a PDF.
		assertEquals("error", new String(raw("monthly,2024,13@pdf_reports"), StandardCharsets.UTF_8));
	}

	@Test
	void testMailReachesTheServerAndAWrongPortIsAnError() throws Exception {
		String port = ini.getProperty("smtpPort").trim();
		MailServer.mail.purgeEmailFromAllMailboxes();
		assertEquals("ack" + "data:{\"test\":{\"status\":\"ok\"}}", cmd("test_emailsettings", "plant@site.test", "", "", "127.0.0.1", port, "false"));
		// Waits up to 5 s for one message to arrive.
		assertTrue(MailServer.mail.waitForIncomingEmail(5000, 1));
		MimeMessage m = MailServer.mail.getReceivedMessages()[0];
		assertEquals("Test email", m.getSubject());
		assertEquals("plant@site.test", m.getAllRecipients()[0].toString());
		assertEquals("ack" + "data:{\"test\":{\"status\":\"error\"}}", cmd("test_emailsettings", "plant@site.test", "", "", "127.0.0.1", "1", "false"));
	}

	@Test
	void testTelegramReachesTheBotUsers() throws Exception {
		String api = "http://127.0.0.1:" + ini.getProperty("telegramPort").trim() + "/stub/";
		// no token stored yet
		assertEquals("ackdata:{\"test\":{\"status\":\"error\"}}", cmd("test_telegramsettings", ""));
		assertTrue(cmd("set_telegramsettings", "bot", "secret", "123456:standin-token").startsWith("ackdata:{\"telegramsettings\""));
		HttpClient h = HttpClient.newHttpClient();
		// Sends an incoming message from chat id 1001 to the local Telegram server. The loop waits
		// up to 10 s for telegram-telegram.ini to list that id.
		h.send(HttpRequest.newBuilder(URI.create(api + "incoming?id=1001&first=Ann&text=secret")).build(), HttpResponse.BodyHandlers.ofString());
		for (int i = 0; i < 100 && !(Files.exists(Path.of("telegram-telegram.ini")) && Files.readString(Path.of("telegram-telegram.ini")).contains("1001")); i++) Thread.sleep(100);
		assertEquals("ackdata:{\"test\":{\"status\":\"ok\"}}", cmd("test_telegramsettings", ""));
		String sent = "";
		// Reads the "sent" list up to 100 times, 100 ms apart, until the test message appears.
		for (int i = 0; i < 100 && !sent.contains("Test message."); i++, Thread.sleep(100)) sent = h.send(HttpRequest.newBuilder(URI.create(api + "sent")).build(), HttpResponse.BodyHandlers.ofString()).body();
		assertTrue(sent.contains("\"chat_id\":1001") && sent.contains("Test message."), sent);
	}

	@Test
	void monthlyReporterSendsLastMonthsReports() throws Exception {
		user.varSet("emailaccountaddress!", "plant@site.test");
		user.varSet("emailaccountserver!", "127.0.0.1");
		user.varSet("emailaccountport!", ini.getProperty("smtpPort").trim());
		for (String v : new String[] {"summary", "detailed", "monthly", "pdf", "csv"}) user.varSet("autoreport" + v + "!", "true");
		user.varSet("autoreportaddress!", "boss@site.test");
		user.varSet("autoreportsensors!", Integer.toString(sensor));
		MailServer.mail.purgeEmailFromAllMailboxes();
		Calendar c = Calendar.getInstance();
		c.set(Calendar.DAY_OF_MONTH, 1);
		c.set(Calendar.HOUR_OF_DAY, 3);
		c.set(Calendar.MINUTE, 0);
		// A time of 03:00 on the 1st of the current month makes the reporter mail last month's
		// reports.
		user.TimeEvent(c.getTimeInMillis());
		assertTrue(MailServer.mail.waitForIncomingEmail(10000, 1));
		MimeMessage m = MailServer.mail.getReceivedMessages()[0];
		assertEquals("boss@site.test", m.getAllRecipients()[0].toString());
		c.add(Calendar.MONTH, -1);
		// The month has no zero padding, as in "2024-3".
		String ym = c.get(Calendar.YEAR) + "-" + (c.get(Calendar.MONTH) + 1);
		Multipart mp = (Multipart) m.getContent();
		// Attachments 1 to 3 are the monthly PDF, the monthly CSV and the detailed sensor PDF.
		assertEquals("monthly-report_" + ym + ".pdf", mp.getBodyPart(1).getFileName());
		assertTrue(pdfText(mp.getBodyPart(1).getInputStream().readAllBytes()).contains("Total 4,44 1,11"));
		assertEquals("monthly-report_" + ym + ".csv", mp.getBodyPart(2).getFileName());
		// The CSV separates fields with ';' and uses a decimal comma: 4.44 kWh × 0.25 = 1.11.
		assertTrue(new String(mp.getBodyPart(2).getInputStream().readAllBytes(), StandardCharsets.UTF_8).contains("Total;4,44;1,11"));
		assertEquals("detailed-monthly-report_" + ym + ".pdf", mp.getBodyPart(3).getFileName());
		// The Boiler sensor's 1.12 kWh for last month costs 0.28 at 0.25 EUR per kWh.
		assertTrue(pdfText(mp.getBodyPart(3).getInputStream().readAllBytes()).contains("Boiler 1,12 kWh 0,28"));
	}
}
