/*
 * Builds report tables from SQL sums and renders them as PDF or CSV bytes. It also mails those
 * files or hands a message to the telegram I/O server. On the e-mail path, emailReporter calls
 * attach, then report, which picks summary or sensors; both turn the maps from sums into rows
 * through row, and pdf or csv lays the tables out. The texts live in the static en and ptxt, which
 * hold only empty Properties until init runs, so before then t returns each key itself. The parsed
 * font is cached once in ttf and shared by pick, which checks every shown text, and by the Pdf
 * writer.
 */
package plugins.wsmeasure;

import com.hsyco.HsycoFile;

import jakarta.activation.DataHandler;
import jakarta.mail.Message;
import jakarta.mail.Session;
import jakarta.mail.Transport;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;
import jakarta.mail.util.ByteArrayDataSource;

import org.apache.fontbox.ttf.CmapLookup;
import org.apache.fontbox.ttf.TTFParser;
import org.apache.fontbox.ttf.TrueTypeFont;
import org.apache.pdfbox.io.RandomAccessReadBuffer;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDType0Font;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.Month;
import java.time.YearMonth;
import java.time.format.TextStyle;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

/**
 * Energy reports (PDF, or CSV for the e-mail reporter), e-mail through SMTP and Telegram messages
 * through the "telegram" I/O server.
 * The reports read the consolidated tables: ensdata / ensdatawater / ensdatagas per sensor, endata
 * for the totals (groupid -2 per load, -3/-3 water, -4/-4 gas). meterhr is in mWh (ml for water and
 * gas), shown as kWh (m3) = meterhr / 1e6; cost = sum(meterhr) * cost! / 1e6 as in user's views.
 * Texts come from plugins/wsmeasure/resources/reports/text_<language>.txt (UTF-8); in a PDF, a
 * text its font can't show is replaced by the English one.
 */
public class Reports {
	private static final String TEXTS = "plugins/wsmeasure/resources/reports/";
	private static final String FONT = "/org/apache/pdfbox/resources/ttf/LiberationSans-Regular.ttf";
	// electric energy, water, gas
	private static final String[] TABLES = {"ensdata", "ensdatawater", "ensdatagas"};
	/**
	 * Indexed like TABLES and UNITS, 0 energy, 1 water, 2 gas; each entry is a where clause on
	 * endata pasted into the SQL as it stands.
	 */
	private static final String[] TOTALS = {"groupid = -2", "groupid = -3 and loadid = -3", "groupid = -4 and loadid = -4"};
	/**
	 * Names of the variables cost(k) reads, in the same index order.
	 */
	private static final String[] COSTS = {"energycost!", "watercost!", "gascost!"};
	private static final String[] UNITS = {"kWh", "m3", "m3"};

	/**
	 * ptxt starts as the same object as en, and init replaces both.
	 */
	private static Properties en = new Properties(), ptxt = en;
	private static TrueTypeFont ttf = null;

	// a titled table; the cells are Strings or Doubles
	private static class Table {
		final String title;
		final String[] head;
		final List<Object[]> rows = new ArrayList<>();

		Table(String title, String... head) {
			this.title = title;
			this.head = head;
		}
	}

	/**
	 * p takes en as its defaults, so a key missing from the UI language file falls back to the
	 * English text. en is assigned first so that those defaults are the freshly loaded English
	 * texts.
	 */
	public static void init() {
		en = texts("en");
		Properties p = new Properties(en);
		p.putAll(texts(user.localeToId()));
		ptxt = p;
	}

	/**
	 * A missing file (null bytes) or a read error gives empty Properties, not an exception.
	 */
	private static Properties texts(String language) {
		Properties p = new Properties();
		try {
			byte[] b = new HsycoFile(TEXTS, "text_" + language + ".txt").getBytes();
			if (b != null) p.load(new StringReader(new String(b, StandardCharsets.UTF_8)));
		} catch (IOException e) {
		}
		return p;
	}

	/**
	 * Makes the chosen reports for the previous month, plus the previous year when that month is
	 * December, and mails them all in one message. Nothing is sent when no file could be made, and
	 * any exception is only logged.
	 */
	public static void emailReporter() {
		try {
			String ids = user.varGet("autoreportsensors!");
			int[] sensorids = null;
			// Detailed reports need digits separated by commas only: "3,7" gives {3, 7}, while "3,
			// 7" fails the match and leaves sensorids null, so no detailed report is made.
			if (on("autoreportdetailed!") && ids != null && ids.matches("\\d+(,\\d+)*")) {
				String[] a = ids.split(",");
				sensorids = new int[a.length];
				for (int i = 0; i < a.length; i++) sensorids[i] = Integer.parseInt(a[i]);
			}
			// Calendar months are 0-based, hence the +1. Run in January, the previous month is
			// December, month 12, of the year before.
			Calendar c = Calendar.getInstance();
			c.add(Calendar.MONTH, -1);
			int year = c.get(Calendar.YEAR), month = c.get(Calendar.MONTH) + 1;
			Map<String, byte[]> files = new LinkedHashMap<>();
			if (on("autoreportmonthly!")) {
				if (on("autoreportsummary!")) attach(files, "monthly-report_" + year + "-" + month, year, month, null);
				if (sensorids != null) attach(files, "detailed-monthly-report_" + year + "-" + month, year, month, sensorids);
			}
			// in January also last year's
			if (on("autoreportyearly!") && month == 12) {
				// Month 0 makes report cover the whole year.
				if (on("autoreportsummary!")) attach(files, "yearly-report_" + year, year, 0, null);
				if (sensorids != null) attach(files, "detailed-yearly-report_" + year, year, 0, sensorids);
			}
			if (files.isEmpty()) return;
			// r is 1 only when the SMTP server accepted the message.
			int r = sendMail(user.varGet("autoreportaddress!"), ptxt.getProperty("emailsubject") + " " + year + "-" + month, ptxt.getProperty("emailbody"), files);
			user.messageLog("WSMEASURE EMAIL REPORT " + year + "-" + month + " " + files.keySet() + (r == 1 ? " SENT" : " NOT SENT"));
		} catch (Exception e) {
			user.errorLog("WSMEASURE EMAIL REPORT ERROR: " + e);
		}
	}

	// the report files that could be made
	private static void attach(Map<String, byte[]> files, String name, int year, int month, int[] sensorids) {
		byte[] b;
		// A report that failed comes back null and is left out, so the map can end up empty.
		if (on("autoreportpdf!") && (b = report(year, month, sensorids, false)) != null) files.put(name + ".pdf", b);
		if (on("autoreportcsv!") && (b = report(year, month, sensorids, true)) != null) files.put(name + ".csv", b);
	}

	private static boolean on(String var) {
		String v = user.varGet(var);
		// Any other value, null included, counts as off.
		return "true".equalsIgnoreCase(v) || "1".equals(v);
	}

	/**
	 * The four public methods differ only in month (0 for the year) and sensorids (null for the
	 * summary); each makes a PDF and returns null on error.
	 */
	public static byte[] annualReportPDF(int year) {
		return report(year, 0, null, false);
	}

	public static byte[] monthlyReportPDF(int year, int month) {
		return report(year, month, null, false);
	}

	public static byte[] annualSensorsReportPDF(int year, int[] sensorids) {
		return report(year, 0, sensorids, false);
	}

	public static byte[] monthlySensorsReportPDF(int year, int month, int[] sensorids) {
		return report(year, month, sensorids, false);
	}

	// the summary (sensorids null) or per-sensor report of a year (month 0) or a month; null on error
	private static byte[] report(int year, int month, int[] sensorids, boolean csv) {
		try {
			List<Table> tables = sensorids == null ? summary(year, month) : sensors(year, month, sensorids);
			// The text key is built from parts: a per-sensor monthly report looks up
			// "sensorsmonthlyreport", a summary yearly one "yearlyreport". With month 3, the title
			// is that text, then monthName(3), then the year.
			String title = t((sensorids == null ? "" : "sensors") + (month == 0 ? "yearly" : "monthly") + "report") + " " + (month == 0 ? "" : monthName(month) + " ") + year;
			return csv ? csv(title, tables) : pdf(title, tables);
		} catch (Exception e) {
			user.errorLog("WSMEASURE REPORT " + year + "/" + month + " ERROR: " + e);
			return null;
		}
	}

	// per month (or day) of electric energy, water and gas totals, then the energy per load
	private static List<Table> summary(int year, int month) throws SQLException {
		int n = periods(year, month);
		String cost = t("cost") + currency();
		// Seven columns: the period label, then quantity and cost for energy, water and gas, in
		// the order row writes them.
		Table p = new Table(t("consumption"), t(month == 0 ? "month" : "day"), t("energy") + " (kWh)", cost, t("water") + " (m3)", cost, t("gas") + " (m3)", cost);
		List<Map<Integer, Long>> sums = new ArrayList<>();
		// One map per TOTALS entry, from period number to summed meterhr, in the order energy,
		// water, gas.
		for (String k : TOTALS) sums.add(sums("select " + period(month) + ", sum(meterhr) from endata where " + k + " and " + where(month) + " group by " + period(month), null, year, month));
		long[] total = new long[3];
		for (int i = 1; i <= n; i++) {
			long[] v = new long[3];
			// A period with no rows counts as 0, so the table has n rows plus the total row.
			for (int k = 0; k < 3; k++) total[k] += v[k] = sums.get(k).getOrDefault(i, 0L);
			p.rows.add(row(month == 0 ? monthName(i) : Integer.toString(i), 0, v));
		}
		p.rows.add(row(t("total"), 0, total));

		Table l = new Table(t("energy"), t("load"), t("energy") + " (kWh)", cost);
		Map<Integer, String> names = new TreeMap<>();
		try (PreparedStatement ps = user.databaseConnection.prepareStatement("select loadid, name from loads"); ResultSet rs = ps.executeQuery()) {
			while (rs.next()) names.put(rs.getInt(1), rs.getString(2));
		}
		long sum = 0;
		// Only electric load totals (groupid -2) are listed. The rows come in ascending loadid
		// order from the TreeMap, and a loadid absent from loads is labelled with the noload text.
		for (Map.Entry<Integer, Long> e : sums("select loadid, sum(meterhr) from endata where groupid = -2 and " + where(month) + " group by loadid", null, year, month).entrySet()) {
			sum += e.getValue();
			l.rows.add(row(names.getOrDefault(e.getKey(), t("noload")), 0, e.getValue()));
		}
		l.rows.add(row(t("total"), 0, sum));
		return List.of(p, l);
	}

	// the totals of the sensors, then one table per sensor per month (or day)
	private static List<Table> sensors(int year, int month, int[] sensorids) throws SQLException {
		int n = periods(year, month);
		String cost = t("cost") + currency();
		Table s = new Table(t("sensors"), t("sensor"), t("consumption"), t("unit"), cost);
		List<Table> tables = new ArrayList<>(List.of(s));
		for (int id : sensorids) {
			String name;
			int k;
			try (PreparedStatement ps = user.databaseConnection.prepareStatement("select name, loadid from sensors where sensorid = ?")) {
				ps.setInt(1, id);
				ResultSet rs = ps.executeQuery();
				// An unknown sensor id is skipped: it gets no row in s and no table of its own.
				if (!rs.next()) continue;
				name = rs.getString(1);
				// A loadid of -4 selects gas and -3 water; any other value selects electric
				// energy. The result indexes TABLES, UNITS and COSTS.
				k = rs.getInt(2) == -4 ? 2 : rs.getInt(2) == -3 ? 1 : 0;
			}
			Map<Integer, Long> sums = sums("select " + period(month) + ", sum(meterhr) from " + TABLES[k] + " where sensorid = ? and " + where(month) + " group by " + period(month), id, year, month);
			Table d = new Table(name, t(month == 0 ? "month" : "day"), t("consumption") + " (" + UNITS[k] + ")", cost);
			long sum = 0;
			for (int i = 1; i <= n; i++) {
				long v = sums.getOrDefault(i, 0L);
				sum += v;
				d.rows.add(row(month == 0 ? monthName(i) : Integer.toString(i), k, v));
			}
			d.rows.add(row(t("total"), k, sum));
			// The sensor's total row in the first table: 2 500 000 mWh gives 2.5, and at an energy
			// cost of 0.2 gives 0.5.
			s.rows.add(new Object[] {name, sum / 1e6, UNITS[k], sum * cost(k) / 1e6});
			tables.add(d);
		}
		return tables;
	}

	// the label, then quantity and cost of each meterhr amount, the first of kind k (0 energy, 1 water, 2 gas)
	private static Object[] row(String label, int k, long... v) {
		Object[] r = new Object[1 + 2 * v.length];
		r[0] = label;
		for (int i = 0; i < v.length; i++) {
			r[1 + 2 * i] = v[i] / 1e6;
			r[2 + 2 * i] = v[i] * cost(k + i) / 1e6;
		}
		return r;
	}

	private static int periods(int year, int month) {
		// YearMonth gives 28 or 29 for February and the right length for the other months; month
		// must be 1 to 12 when not 0.
		return month == 0 ? 12 : YearMonth.of(year, month).lengthOfMonth();
	}

	private static String period(int month) {
		// This column both groups the sums and numbers the rows: months 1 to 12 for a year, days 1
		// to n for a month.
		return month == 0 ? "lmonth" : "lday";
	}

	private static String where(int month) {
		return month == 0 ? "lyear = ?" : "lyear = ? and lmonth = ?";
	}

	// key (int) -> sum (long) of a query with the sensor id when not null, the year, and the month when not 0, as parameters
	private static Map<Integer, Long> sums(String sql, Integer id, int year, int month) throws SQLException {
		// The TreeMap keeps keys ascending, which gives the load table its row order.
		Map<Integer, Long> r = new TreeMap<>();
		try (PreparedStatement ps = user.databaseConnection.prepareStatement(sql)) {
			// Parameters are bound in the order the SQL placeholders appear: sensor id, then year,
			// then month.
			int i = 1;
			if (id != null) ps.setInt(i++, id);
			ps.setInt(i++, year);
			if (month != 0) ps.setInt(i, month);
			ResultSet rs = ps.executeQuery();
			while (rs.next()) r.put(rs.getInt(1), rs.getLong(2));
		}
		return r;
	}

	private static double cost(int k) {
		try {
			// An unset variable (null) or a non-number falls back to 0, so costs show as 0.00
			// rather than failing the report.
			return Double.parseDouble(user.varGet(COSTS[k]));
		} catch (Exception e) {
			return 0;
		}
	}

	private static String currency() {
		String c = user.varGet("energycurrency!");
		// Null or empty gives no suffix; otherwise the code goes in parentheses after the cost
		// heading.
		return c == null || c.isEmpty() ? "" : " (" + c + ")";
	}

	private static Locale locale() {
		return user.locale == null ? Locale.ENGLISH : user.locale;
	}

	private static String monthName(int month) {
		// The month name is in the UI locale, or in English when the font lacks a glyph for the
		// local name.
		return pick(Month.of(month).getDisplayName(TextStyle.FULL_STANDALONE, locale()), Month.of(month).getDisplayName(TextStyle.FULL_STANDALONE, Locale.ENGLISH));
	}

	private static String t(String key) {
		// A key missing from both sets of texts is shown as the key itself.
		return pick(ptxt.getProperty(key, key), en.getProperty(key, key));
	}

	// the text in the UI language, or the English one when the PDF font can't show it
	private static synchronized String pick(String text, String english) {
		try {
			CmapLookup c = font().getUnicodeCmapLookup();
			// Walks code points, not chars, so a supplementary character is checked once. Spaces
			// are skipped, and a glyph id of 0 or less means the font has no glyph for it.
			for (int i = 0; i < text.length(); i += Character.charCount(text.codePointAt(i)))
				if (text.codePointAt(i) != ' ' && c.getGlyphId(text.codePointAt(i)) <= 0) return english;
			return text;
		} catch (IOException e) {
			return english;
		}
	}

	private static synchronized TrueTypeFont font() throws IOException {
		// Parsed once from the PDFBox resource and kept for every later call.
		if (ttf == null) ttf = new TTFParser().parse(new RandomAccessReadBuffer(Reports.class.getResourceAsStream(FONT)));
		return ttf;
	}

	private static synchronized byte[] pdf(String title, List<Table> tables) throws IOException {
		// The report title is at 15 pt; each table follows as a blank line, its title at 12 pt,
		// then its header and rows at 9 pt.
		try (Pdf pdf = new Pdf()) {
			pdf.line(15, title);
			for (Table t : tables) {
				pdf.line(8, "");
				pdf.line(12, t.title);
				pdf.line(9, (Object[]) t.head);
				for (Object[] r : t.rows) pdf.line(9, r);
			}
			return pdf.bytes();
		}
	}

	// A4 pages of lines of cells: the first cell left-aligned, the others right-aligned in equal columns
	private static class Pdf implements AutoCloseable {
		final PDDocument doc = new PDDocument();
		/**
		 * Embeds a subset of the shared font into this document.
		 */
		final PDFont font = PDType0Font.load(doc, font(), true);
		PDPageContentStream cs = null;
		float y = 0;

		Pdf() throws IOException {
		}

		void line(float size, Object... cells) throws IOException {
			// y starts at 0, so the first line opens a page. After that, a new page starts when
			// less than 60 pt remain, and the previous content stream is closed first.
			if (y < 60) {
				if (cs != null) cs.close();
				PDPage page = new PDPage(PDRectangle.A4);
				doc.addPage(page);
				cs = new PDPageContentStream(doc, page);
				// A4 is about 842 pt high, so text starts about 792 pt from the bottom.
				y = page.getMediaBox().getHeight() - 50;
			}
			// Line height is 1.6 times the font size, e.g. 14.4 pt at 9 pt.
			y -= size * 1.6f;
			// 375 pt are spread over all cells after the first. With 7 cells the columns are 62.5
			// pt wide, so the last cell ends at 170 + 6 × 62.5 = 545 pt, 50 pt from the right edge
			// of A4.
			float w = 375f / Math.max(1, cells.length - 1);
			for (int i = 0; i < cells.length; i++) {
				// Doubles get two decimals with the locale's decimal mark. If the font lacks a
				// glyph, other text falls back to its printable ASCII characters, with ? for the
				// rest.
				String s = cells[i] instanceof Double ? String.format(locale(), "%.2f", cells[i]) : pick(cells[i].toString(), cells[i].toString().replaceAll("[^\\x20-\\x7e]", "?"));
				cs.beginText();
				cs.setFont(font, size);
				// Right alignment subtracts the text width, which getStringWidth gives in 1/1000
				// of the font size.
				cs.newLineAtOffset(i == 0 ? 50 : 170 + w * i - font.getStringWidth(s) * size / 1000, y);
				cs.showText(s);
				cs.endText();
			}
		}

		byte[] bytes() throws IOException {
			// Closes the last page's stream before saving; the document itself is closed by
			// close().
			cs.close();
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			doc.save(bos);
			return bos.toByteArray();
		}

		public void close() throws IOException {
			doc.close();
		}
	}

	// the tables as CSV with the plugin's field and decimal separators
	private static byte[] csv(String title, List<Table> tables) {
		// Lines end with CRLF. Each table is written as its title on a row of its own, then its
		// header, then its rows.
		StringBuilder sb = new StringBuilder(DataProcessor.cell(title) + "\r\n");
		for (Table t : tables) {
			List<Object[]> rows = new ArrayList<>();
			rows.add(new Object[] {t.title});
			rows.add(t.head);
			rows.addAll(t.rows);
			for (Object[] r : rows) {
				for (int i = 0; i < r.length; i++) {
					if (i > 0) sb.append(user.csvFieldSep);
					// Doubles are rounded half-up to two places before DataProcessor.number, so
					// 0.125 gives 0.13; other cells go through DataProcessor.cell.
					sb.append(r[i] instanceof Double ? DataProcessor.number(BigDecimal.valueOf((Double) r[i]).setScale(2, RoundingMode.HALF_UP)) : DataProcessor.cell(r[i].toString()));
				}
				sb.append("\r\n");
			}
		}
		return sb.toString().getBytes(StandardCharsets.UTF_8);
	}

	private static Integer port(String s) {
		try {
			// Null or a non-number gives null, which send turns into the protocol's default port.
			return Integer.valueOf(s.trim());
		} catch (Exception e) {
			return null;
		}
	}

	public static int sendMail(String fromAddress, String subject, String body, String smtpHost, Integer smtpPort, String smtpSsl, String smtpUser, String smtpPassword, String toAddress) {
		return send(fromAddress, toAddress, subject, body, smtpHost, smtpPort, smtpSsl, smtpUser, smtpPassword, Map.of());
	}

	public static int sendMail(String to, String subject, String body) {
		return sendMail(to, subject, body, Map.of());
	}

	// through the account of the emailaccount*! settings
	private static int sendMail(String to, String subject, String body, Map<String, byte[]> files) {
		return send(user.varGet("emailaccountaddress!"), to, subject, body, user.varGet("emailaccountserver!"), port(user.varGet("emailaccountport!")),
				user.varGet("emailaccountssl!"), user.varGet("emailaccountuser!"), user.varGet("emailaccountpassword!"), files);
	}

	// 1 when the SMTP server took the mail, 0 otherwise; port null: 465 with SSL, else 25; no login when user is empty
	private static int send(String from, String to, String subject, String body, String host, Integer port, String ssl, String username, String password, Map<String, byte[]> files) {
		try {
			// Only "true", in any case, selects SMTPS; any other value, null included, gives plain
			// SMTP.
			String protocol = "true".equalsIgnoreCase(ssl) ? "smtps" : "smtp";
			Properties p = new Properties();
			p.put("mail.transport.protocol", protocol);
			p.put("mail." + protocol + ".host", host);
			p.put("mail." + protocol + ".port", String.valueOf(port != null ? port : protocol.equals("smtps") ? 465 : 25));
			// Connecting is limited to 10 s and reading to 20 s, so an unresponsive server ends in
			// an exception, logged below, instead of blocking the caller.
			p.put("mail." + protocol + ".connectiontimeout", "10000");
			p.put("mail." + protocol + ".timeout", "20000");
			MimeMessage m = new MimeMessage(Session.getInstance(p));
			m.setFrom(new InternetAddress(from));
			m.setRecipients(Message.RecipientType.TO, InternetAddress.parse(to));
			m.setSubject(subject, "UTF-8");
			m.setSentDate(new Date());
			// Without files, the body is plain UTF-8 text. With files, the message is a multipart:
			// the body comes first, then each file in map order, typed as PDF by a .pdf extension
			// and as CSV otherwise.
			if (files.isEmpty()) m.setText(body, "UTF-8");
			else {
				MimeMultipart mp = new MimeMultipart();
				MimeBodyPart bp = new MimeBodyPart();
				bp.setText(body, "UTF-8");
				mp.addBodyPart(bp);
				for (Map.Entry<String, byte[]> f : files.entrySet()) {
					bp = new MimeBodyPart();
					bp.setDataHandler(new DataHandler(new ByteArrayDataSource(f.getValue(), f.getKey().endsWith(".pdf") ? "application/pdf" : "text/csv; charset=UTF-8")));
					bp.setFileName(f.getKey());
					mp.addBodyPart(bp);
				}
				m.setContent(mp);
			}
			boolean login = username != null && !username.isEmpty();
			// Transport.send connects, sends and closes; a null user and password mean no
			// authentication.
			Transport.send(m, login ? username : null, login ? password : null);
			return 1;
		} catch (Exception e) {
			// Any failure, from address parsing to delivery, is logged and reported as 0.
			user.errorLog("WSMEASURE SENDMAIL ERROR: " + to + " via " + host + ":" + port + " - " + e);
			return 0;
		}
	}

	// the message to every enabled user of the telegram I/O server; 0 when empty or no bot token is set
	public static int sendTelegram(String message) {
		String token = user.varGet("telegramtoken!");
		if (message == null || message.trim().isEmpty() || token == null || token.isEmpty()) return 0;
		// Returns 1 once the value is set; delivery itself is left to the I/O server.
		user.ioSet("telegram.message.all", message);
		return 1;
	}
}
