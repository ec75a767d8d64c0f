/*
 * Gathers alarm records from the interface devices behind model-62 sensors over Modbus, keeps them
 * in the alarms database table, sends alerts by Telegram and e-mail, and serves the stored list to
 * the UI. init must run first: it loads the localized texts into ptxt, prepares the four
 * statements once, prunes old rows and registers polling with the scheduler. polling reads each
 * interface's alarm stack, turns each record with alarmsDecoder into a space-separated string of
 * URL-encoded fields, inserts new ones with distinct millisecond timestamps and passes them to
 * alert. selectAllAlarms and setAlarm list and acknowledge stored rows, using that timestamp as
 * the alarm id.
 */
package plugins.wsmeasure;

import com.hsyco.HsycoFile;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

public class Alarms {

	/**
	 * Localized labels; set to null when any step of init fails, after which getProperty calls in
	 * the decoder throw and records decode to null.
	 */
	private static Properties ptxt = null;
	/**
	 * Guards the one-time setup, so later init calls only reload the texts and copy the Telegram
	 * settings again.
	 */
	private static boolean initialized = false;
	/**
	 * Last top-of-stack record per interface, keyed "gatewayaddress:interfaceAddress"; it lives
	 * only in memory and starts empty.
	 */
	private static Hashtable<String, String> emsInterfaceHeader = new Hashtable<String, String>();
	private static PreparedStatement alarmsselectstmt, alarmsinsertstmt, alarmsupdatestmt, alarmsdeletestmt;

	/* generic input types */
	private static final int GENERIC_INPUT_T1 = 0x1000;
	private static final int GENERIC_INPUT_T2 = 0x1001;
	private static final int GENERIC_INPUT_T3 = 0x1002;

	/* breaker states */
	private static final int BREAKER_OPEN = 0x4000;
	private static final int BREAKER_CLOSED = 0x4001;
	private static final int BREAKER_TRIPPED = 0x4002;

	/* measure threshold events */
	private static final int MEASURE_THRESHOLD = 0x5000;

	/* generic configuration events */
	private static final int CONFIGURATION_ERROR_1 = 0x0001;
	private static final int CONFIGURATION_ERROR_2 = 0x0002;
	private static final int COMMUNICATION_ERROR = 0x0003;
	private static final int DUPLICATE_FUNCTION = 0x0004;

	public static void init() {
		try {
			String language = user.localeToId();
			ptxt = new Properties();
			HsycoFile f = new HsycoFile("plugins/wsmeasure/resources/alarms/", "text_" + language + ".txt");
			ByteArrayInputStream bis = new ByteArrayInputStream(f.getBytes());
			ptxt.load(bis);
			bis.close();

			// copy stored Telegram settings to the I/O
			String telegramPassword = user.varGet("telegrampassword!");
			if ((telegramPassword != null) && (telegramPassword.length() > 0)) {
				user.ioSet("telegram.password", telegramPassword);
			}
			String telegramToken = user.varGet("telegramtoken!");
			if ((telegramToken != null) && (telegramToken.length() > 0)) {
				user.ioSet("telegram.token", telegramToken);
			}

			// consolidate uses alarmsdeletestmt, so it has to run after the statements are
			// prepared.
			if (!initialized) {
				initialized = true;
				alarmsselectstmt = user.databaseConnection
						.prepareStatement("select ts, data, acknowledged from alarms order by data desc limit 200");
				alarmsinsertstmt = user.databaseConnection
						.prepareStatement("insert into alarms (ts, data, acknowledged) values (?, ?, ?)");
				alarmsupdatestmt = user.databaseConnection
						.prepareStatement("update alarms set acknowledged = ? where ts = ?");
				alarmsdeletestmt = user.databaseConnection.prepareStatement("delete from alarms where ts < ?");
				consolidate();
				user.schedulerRegister("alarms", "polling", 10000);
			}
		} catch (Exception e) {
			ptxt = null;
		}
	}

	public static void polling() {
		int i, interfaceAddress;
		Integer k;
		String interfaceKey, interfaceId;
		Hashtable<String, EMSInterface> emsInterfaceList = new Hashtable<String, EMSInterface>();
		SensorCache sensor;
		EMSInterface iface;
		byte[] data;
		long now = System.currentTimeMillis();

		try {
			Enumeration<Integer> e = Polling.sensorCache.keys();
			while (e.hasMoreElements()) {
				k = e.nextElement();
				sensor = Polling.sensorCache.get(k);
				// Several sensors behind the same interface collapse into one entry because the
				// key is gateway address plus interface address, for example "<gateway>:3".
				if (sensor.enabled && (sensor.modelid == 62)
						&& Polling.gatewayCache.get(sensor.gatewayid).enabled) {
					interfaceAddress = EMS.getInterfaceAddress(sensor);
					interfaceId = sensor.gatewayaddress + ':' + interfaceAddress;
					if (!emsInterfaceList.containsKey(interfaceId)) {
						emsInterfaceList.put(interfaceId, new EMSInterface(interfaceAddress, sensor.gatewayname,
								sensor.gatewayaddress));
					}
				}
			}

			Enumeration<String> e1 = emsInterfaceList.keys();
			while (e1.hasMoreElements()) {
				interfaceKey = e1.nextElement();
				iface = emsInterfaceList.get(interfaceKey);

				// Read the top of the alarms stack
				data = user.modbusReadInputRegisters(iface.gatewayaddress, iface.address, 0x2500, 5);
				// Five registers arrive as 12 bytes: two leading bytes, then one 10-byte record,
				// which is why decoding starts at offset 2.
				if ((data != null) && (data.length == 12)) {
					String top = alarmsDecoder(iface.gatewayaddress, data, 2); // header
					String topcache = emsInterfaceHeader.get(interfaceKey);
					// The full stack is read only when the top record decodes and differs from the
					// cached one.
					if ((top != null) && !top.equals(topcache)) {
						// read the 20 top-level alarms
						data = user.modbusReadInputRegisters(iface.gatewayaddress, iface.address, 0x2500, 100);
						// 100 registers give 202 bytes, two leading bytes plus 20 records of 10
						// bytes; record i starts at 2 + i * 10, so record 3 starts at byte 32.
						if ((data != null) && (data.length == 202)) {
							for (i = 0; i < 20; i++) {
								// add new alarms to the list
								String encodedAlarm = alarmsDecoder(iface.gatewayaddress, data, 2 + i * 10);
								if (encodedAlarm != null) {
									// the cached top and the records under it are stored already
									if (encodedAlarm.equals(topcache)) {
										break;
									}
									if (i == 0) {
										// update top of the alarm stack
										emsInterfaceHeader.put(interfaceKey, encodedAlarm);
									}
									// now++ gives every row inserted in one poll a distinct ts,
									// which setAlarm and the UI use as the alarm id.
									alarmsinsertstmt.setLong(1, now++);
									alarmsinsertstmt.setString(2, encodedAlarm);
									alarmsinsertstmt.setBoolean(3, false);
									try {
										// While topcache is null (the first read for this
										// interface since the map was empty) the records are
										// stored without alerts; a failed insert skips only that
										// record's alert.
										alarmsinsertstmt.execute();
										// Alert on a new alarm
										if (topcache != null) {
											alert(encodedAlarm);
										}
									} catch (SQLException e2) {
										// Ignored
									}
								}
							}
						}
					}
				}
			}
		} catch (Exception e) {
			// Ignored
		}
	}

	/**
	 * The encoded alarm splits into date, time, sensor id, device name, address, gateway name,
	 * gateway address, category and description; URL encoding turns spaces into '+', so no field
	 * contains a space and split(" ") keeps the fields apart.
	 */
	private static void alert(String encodedAlarm) {
		StringBuffer sb = new StringBuffer();
		try {
			String[] alarm = encodedAlarm.split(" ");
			SensorCache sensor = Polling.searchSensorCache(alarm[6], Integer.parseInt(alarm[4]));
			// Alerts are enabled per category by a variable such as "alertsthreshold!" and
			// suppressed for sensors marked noalerts; a failed sensor lookup throws and the catch
			// drops the alert.
			if (!sensor.noalerts && Boolean.parseBoolean(user.varGet("alerts" + alarm[7] + "!"))) {
				sb.append(ptxt.getProperty("alertsdevicelabel"));
				sb.append(": ");
				// Names and the description are URL-decoded back to plain text, while date and
				// time are used as stored.
				sb.append(URLDecoder.decode(alarm[3], "UTF-8"));
				sb.append(" (");
				sb.append(URLDecoder.decode(alarm[5], "UTF-8"));
				sb.append(" : ");
				sb.append(alarm[4]);
				sb.append(")\r\n");
				sb.append(ptxt.getProperty("alertsalarmlabel"));
				sb.append(": ");
				sb.append(URLDecoder.decode(alarm[8], "UTF-8"));
				sb.append("\r\n");
				sb.append(ptxt.getProperty("alertstimelabel"));
				sb.append(": ");
				sb.append(alarm[0]);
				sb.append(" ");
				sb.append(alarm[1]);
				String message = sb.toString();

				if (Boolean.parseBoolean(user.varGet("alertstelegramalert!"))) {
					Reports.sendTelegram(message);
				}

				if (Boolean.parseBoolean(user.varGet("alertsemailalert!"))) {
					String to = user.varGet("alertsemailaddress!");
					String subject = user.varGet("alertsemailsubject!");
					// An empty or missing subject variable falls back to the localized default
					// subject.
					Reports.sendMail(to, ((subject != null) && (subject.length() > 0)) ? subject
							: ptxt.getProperty("alertsemailsubject"), message);
				}
			}
		} catch (Exception e) {
			// Ignored
		}
	}

	public static void consolidate() {
		// days * millis_per_day
		long maxAge = (user.smallDisk ? 30L : 366L) * 86400000L;
		// Locking the shared statement keeps its parameter and execution together; init must have
		// prepared it, since a null lock object throws NullPointerException.
		synchronized (alarmsdeletestmt) {
			try {
				alarmsdeletestmt.setLong(1, System.currentTimeMillis() - maxAge);
				alarmsdeletestmt.execute();
			} catch (SQLException e) {
				System.out.println(e);
			}
		}
	}

	/**
	 * Builds the body of a JSON-style array from at most 200 rows ordered by data descending,
	 * which is newest first because data begins with "20yy-mm-dd hh:mm:ss"; each row becomes
	 * ["ts","on|off","date time","device","gateway : address","description"]. It returns an empty
	 * string when there are no rows and null on any error.
	 */
	public static String selectAllAlarms() {
		StringBuffer sb = new StringBuffer();
		try {
			ResultSet rs = alarmsselectstmt.executeQuery();
			while (rs.next()) {
				String[] data = rs.getString(2).split(" ");
				if (sb.length() > 0) {
					sb.append(',');
				}
				sb.append("[\"");
				sb.append(rs.getLong(1));
				sb.append("\",\"");
				// Acknowledged alarms show as "off" and open ones as "on".
				sb.append(rs.getBoolean(3) ? "off" : "on");
				sb.append("\",\"");
				sb.append(dateFormat(data[0]));
				sb.append(" ");
				sb.append(data[1]);
				sb.append("\",\"");
				// Replacing '+' undoes only the encoding of spaces; percent escapes stay as they
				// are.
				sb.append(data[3].replace('+', ' '));
				sb.append("\",\"");
				sb.append(data[5].replace('+', ' '));
				sb.append(" : ");
				sb.append(data[4]);
				sb.append("\",\"");
				sb.append(data[8].replace('+', ' '));
				sb.append("\"]");
			}
			rs.close();
			return sb.toString();
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * alarmid is the ts value written by polling; a non-numeric id raises NumberFormatException to
	 * the caller, because only SQLException is caught here.
	 */
	public static boolean setAlarm(String alarmid, boolean acknowledged) {
		synchronized (alarmsupdatestmt) {
			try {
				alarmsupdatestmt.setBoolean(1, acknowledged);
				alarmsupdatestmt.setLong(2, Long.parseLong(alarmid));
				alarmsupdatestmt.execute();
				return true;
			} catch (SQLException e) {
				return false;
			}
		}
	}

	/**
	 * A record is 10 bytes: six date and time bytes (year since 2000, month, day, hour, minute,
	 * second), the device address, the variable group, and a 2-byte big-endian variable id. Any
	 * failure, including an unknown sensor or a missing label, returns null, and polling skips a
	 * null record.
	 */
	private static String alarmsDecoder(String gateway, byte[] data, int index) {
		StringBuffer sb = new StringBuffer();
		try {
			SensorCache sensor;

			int address = data[index + 6] & 0xFF;
			sensor = Polling.searchSensorCache(gateway, address);

			// For example the bytes 24, 3, 5, 14, 7, 9 give "2024-03-05 14:07:09".
			sb.append(String.format("20%02d-%02d-%02d %02d:%02d:%02d", // timestamp
					data[index + 0], data[index + 1], data[index + 2], data[index + 3], data[index + 4],
					data[index + 5]));
			sb.append(' ');
			sb.append(sensor.sensorid); // sensor id
			sb.append(' ');
			sb.append(URLEncoder.encode(sensor.name, "UTF-8")); // device name
			sb.append(' ');
			sb.append(address); // address
			sb.append(' ');
			sb.append(URLEncoder.encode(sensor.gatewayname, "UTF-8")); // gateway name
			sb.append(' ');
			sb.append(URLEncoder.encode(sensor.gatewayaddress, "UTF-8")); // gateway address
			sb.append(' ');

			// Groups other than 1, 4 and 5 return null, so polling does not store them.
			switch (data[index + 7]) { // variable group
			case 1:
				switch (toInteger(data, index + 8)) { // variable id
				case GENERIC_INPUT_T1:
					sb.append("statechanges ");
					sb.append(URLEncoder.encode(ptxt.getProperty("generic_input") + " 1", "UTF-8"));
					break;
				case GENERIC_INPUT_T2:
					sb.append("statechanges ");
					sb.append(URLEncoder.encode(ptxt.getProperty("generic_input") + " 2", "UTF-8"));
					break;
				case GENERIC_INPUT_T3:
					sb.append("statechanges ");
					sb.append(URLEncoder.encode(ptxt.getProperty("generic_input") + " 3", "UTF-8"));
					break;
				case BREAKER_OPEN:
					sb.append("statechanges ");
					sb.append(URLEncoder.encode(ptxt.getProperty("breaker_open"), "UTF-8"));
					break;
				case BREAKER_CLOSED:
					sb.append("statechanges ");
					sb.append(URLEncoder.encode(ptxt.getProperty("breaker_closed"), "UTF-8"));
					break;
				case BREAKER_TRIPPED:
					sb.append("statechanges ");
					sb.append(URLEncoder.encode(ptxt.getProperty("breaker_tripped"), "UTF-8"));
					break;
				case MEASURE_THRESHOLD:
					sb.append("threshold ");
					sb.append(URLEncoder.encode(ptxt.getProperty("measure_threshold"), "UTF-8"));
					break;
				default:
					sb.append("statechanges ");
					sb.append(URLEncoder.encode(
							ptxt.getProperty("undefined") + " (1." + toInteger(data, index + 8) + ")", "UTF-8"));
				}
				break;
			case 4:
				// In group 4 the variable id is a holding register address; two registers are read
				// and the four bytes after the 2-byte prefix form the event code.
				switch (toLong(
						user.modbusReadHoldingRegisters(gateway, address, toInteger(data, index + 8), 2), 2)) {
				case 0x502A: // active power upper limit exceeded
					// Integer division of register 0x500E by register 0x5008, for example 5000 /
					// 10 = 500; a zero divisor throws and the record decodes to null.
					int limit = toInteger(user.modbusReadHoldingRegisters(gateway, address, 0x500E, 1), 2)
							/ toInteger(user.modbusReadHoldingRegisters(gateway, address, 0x5008, 1), 2);
					sb.append("threshold ");
					sb.append(URLEncoder.encode(
							ptxt.getProperty("active_power_limit_exceeeded") + ": " + limit, "UTF-8"));
					break;
				default:
					sb.append("threshold ");
					sb.append(URLEncoder.encode(
							ptxt.getProperty("undefined") + " (4." + toInteger(data, index + 8) + ")", "UTF-8"));
				}
				break;
			case 5:
				switch (toInteger(data, index + 8)) { // variable id
				case CONFIGURATION_ERROR_1:
					sb.append("conferrors ");
					sb.append(URLEncoder.encode(ptxt.getProperty("configuration_error_1"), "UTF-8"));
					break;
				case CONFIGURATION_ERROR_2:
					sb.append("conferrors ");
					sb.append(URLEncoder.encode(ptxt.getProperty("configuration_error_2"), "UTF-8"));
					break;
				case COMMUNICATION_ERROR:
					sb.append("comerrors ");
					sb.append(URLEncoder.encode(ptxt.getProperty("communication_error"), "UTF-8"));
					break;
				case DUPLICATE_FUNCTION:
					sb.append("conferrors ");
					sb.append(URLEncoder.encode(ptxt.getProperty("duplicate_function"), "UTF-8"));
					break;
				case 5: // Device limit exceeded
					sb.append("conferrors ");
					sb.append(URLEncoder.encode(ptxt.getProperty("device_limit_exceeeded"), "UTF-8"));
					break;
				default:
					sb.append("conferrors ");
					sb.append(URLEncoder.encode(
							ptxt.getProperty("undefined") + " (5." + toInteger(data, index + 8) + ")", "UTF-8"));
				}
				break;
			default:
				return null;
			}
			return sb.toString();
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Reads four bytes unsigned and big-endian; intValue keeps only the low 32 bits, so values
	 * above Integer.MAX_VALUE come out negative.
	 */
	private static int toLong(byte[] data, int index) {
		return decodeInteger(data, index, 4, false).intValue();
	}

	private static int toInteger(byte[] data, int index) {
		return decodeInteger(data, index, 2, false).intValue();
	}

	/**
	 * Signed values use sign and magnitude, not two's complement: bytes 0x80 0x05 give -5, while
	 * unsigned decoding of 0x50 0x2A gives 20522 (0x502A); returns null on any exception.
	 */
	static BigInteger decodeInteger(byte[] data, int index, int length, boolean signed) {
		try {
			// Index 0 with length 0 means the whole array; otherwise copyOfRange pads with zeros
			// past the end, so index 10 with length 4 on 12 bytes gives two data bytes followed by
			// two zero bytes.
			byte[] d = ((index == 0) && (length == 0)) ? data : Arrays.copyOfRange(data, index, index + length);
			if (signed) {
				if ((d[0] & 0x80) != 0) {
					// negative numbers
					d[0] = (byte) (d[0] & 0x7F);
					return new BigInteger(-1, d);
				} else {
					return new BigInteger(d);
				}
			} else {
				return new BigInteger(1, d);
			}
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Accepts dd-mm-yyyy or yyyy-mm-dd and writes dd-mm-yyyy for Italian or French and yyyy-mm-dd
	 * otherwise, so "2024-03-05" becomes "05-03-2024" in Italian; any other string, or an
	 * exception, returns the input unchanged.
	 */
	private static String dateFormat(String date) {
		String y, m, d;
		String languageId = user.localeToId();

		StringBuffer sb = new StringBuffer();
		try {
			if ((date.length() == 10) && (date.charAt(2) == '-') && (date.charAt(5) == '-')) {
				// dd-mm-yyyy
				y = date.substring(6, 10);
				m = date.substring(3, 5);
				d = date.substring(0, 2);
			} else if ((date.length() == 10) && (date.charAt(4) == '-') && (date.charAt(7) == '-')) {
				// yyyy-mm-dd
				y = date.substring(0, 4);
				m = date.substring(5, 7);
				d = date.substring(8, 10);
			} else {
				return date;
			}
			if (languageId.equals("it") || languageId.equals("fr")) {
				sb.append(d);
				sb.append('-');
				sb.append(m);
				sb.append('-');
				sb.append(y);
			} else {
				sb.append(y);
				sb.append('-');
				sb.append(m);
				sb.append('-');
				sb.append(d);
			}
			return sb.toString();
		} catch (Exception e) {
			return date;
		}
	}
}
