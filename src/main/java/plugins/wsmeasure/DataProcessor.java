/*
 * Turns raw meter readings into interval buckets and writes CSV files, keeping its place in each
 * source through rows of the tasks table. energy() diffs successive stdata readings and adds each
 * rise to bucket rows through add(). consolidate() and devices() append the rows past each tasks
 * pointer to per-sensor files through exportEnergy, open, write and cells, then move the pointer.
 * The report methods build files under reportdata through report() and line(), counting bytes
 * against a size budget. deleteOldData and fixTablesTimestamp trim and repair the tables; eq,
 * eqInitUI and breakers push state to the UI.
 */
package plugins.wsmeasure;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Data consolidation, CSV exports, report files, old data and the eq (quality) summary.
 *
 * energy(): stdata counter differences (Wh or litres) * 1000 become meterhr (mWh or ml) in ensdata,
 * ensdatawater (loadid -3) or ensdatagas (loadid -4) per sensor, and in endata per group (groupid,
 * sensor loadid) and per total: (-2, loadid) energy, (-3, -3) water, (-4, -4) gas, nototals sensors
 * left out. A difference goes to the bucket of dataConsolidationIntervalMinutes that ends at or
 * after the later reading: (start, start + interval]. Progress per sensor is the tasks row
 * "energy.<sensorid>" (pointer = last stdata seq, phase = its meter value).
 * consolidate(): CSV of the closed buckets under userdata/energy (tasks "ensdata.<id>",
 * "ensdatawater.<id>", "ensdatagas.<id>", "endata"; pointer = last ltime in ms).
 * devices(): CSV of stdata, thdata, eqdata, cscharges, csstat, csstate per sensor under
 * userdata/devices (tasks "<table>.<id>"; pointer = last seq). A missing tasks row rewrites the file.
 */
public class DataProcessor {
	/**
	 * The tables devices() exports per sensor; each is read by its seq and sensorid columns, which
	 * header and cells leave out of the CSV.
	 */
	static final String[] DEVICETABLES = {"stdata", "thdata", "eqdata", "cscharges", "csstat", "csstate"};
	/**
	 * The bucket tables, which fixTablesTimestamp clears of future rows.
	 */
	static final String[] ENERGYTABLES = {"ensdata", "ensdatawater", "ensdatagas", "endata"};
	// lifetimes in days of the raw and the energy data (big disk, small disk)
	static final int[] RAWDAYS = {366, 92}, ENERGYDAYS = {3660, 800};

	/**
	 * Creates the output folders and resets the three report status fields that the report methods
	 * later update.
	 */
	public static void init() {
		new File("userdata/devices").mkdirs();
		new File("userdata/energy").mkdirs();
		new File("reportdata").mkdirs();
		user.uiSet("xreport.status", "value", "idle");
		user.uiSet("xreport.progress", "value", "0");
		user.uiSet("xreport.truncated", "flag", "false");
	}

	// Per gateway: the quality flag and message of its eq sensor, as eq() last stored them.
	public static void eqInitUI() {
		try {
			// The inner join leaves out gateways whose eqsensorid has no sensors row; a UI id
			// looks like xeq.g3 for gateway 3.
			ResultSet rs = user.databaseConnection.prepareStatement("select g.gatewayid, s.qualityerror, s.qualitymessage from gateways g join sensors s on s.sensorid = g.eqsensorid").executeQuery();
			while (rs.next()) {
				// Any non-zero qualityerror, such as 3 for both faults, shows as a raised flag.
				user.uiSet("xeq.g" + rs.getInt(1), "flag", rs.getInt(2) != 0 ? "true" : "false");
				user.uiSet("xeq.g" + rs.getInt(1), "text", rs.getString(3));
			}
			rs.close();
		} catch (Exception e) {
			user.errorLog("WSMEASURE EQ UI ERROR: " + e);
		}
	}

	public static void settings() {
		// Index 1 selects the small-disk lifetimes of RAWDAYS and ENERGYDAYS.
		int small = user.smallDisk ? 1 : 0;
		user.messageLog("WSMEASURE SETTINGS: consolidation interval " + interval() + " min, CSV field separator '" + user.csvFieldSep + "', decimal separator '" + user.csvDecimalSep + "'");
		user.messageLog("WSMEASURE SETTINGS: cost energy " + user.varGet("energycost!") + ", water " + user.varGet("watercost!") + ", gas " + user.varGet("gascost!") + " " + user.varGet("energycurrency!"));
		// With a small disk and coefficient 2 this logs 184 days raw and 1600 days energy.
		user.messageLog("WSMEASURE SETTINGS: small disk " + user.smallDisk + ", data lifetime " + RAWDAYS[small] * coefficient() + " days (raw), " + ENERGYDAYS[small] * coefficient() + " days (energy)");
	}

	// Daily: the eq sensor of each gateway gets qualityerror (1 THD, 2 harmonics, 3 both) and a
	// message counting the flagged eqdata samples of the last 24 hours.
	public static void eq() {
		try {
			// Per eq sensor, this counts all samples, the THD-flagged ones and the
			// harmonics-flagged ones since the timestamp; on no rows the sums are SQL null, which
			// getLong reads as 0.
			PreparedStatement ps = user.databaseConnection.prepareStatement("select count(*), sum(case when thderror then 1 else 0 end), sum(case when herror then 1 else 0 end) from eqdata where sensorid = ? and ltime >= ?");
			PreparedStatement up = user.databaseConnection.prepareStatement("update sensors set qualityerror = ?, qualitymessage = ? where sensorid = ?");
			// Gateways with a negative eqsensorid are skipped; distinct updates a sensor shared by
			// several gateways once.
			ResultSet gw = user.databaseConnection.prepareStatement("select distinct eqsensorid from gateways where eqsensorid >= 0").executeQuery();
			while (gw.next()) {
				ps.setInt(1, gw.getInt(1));
				ps.setTimestamp(2, new Timestamp(System.currentTimeMillis() - 86400000L));
				ResultSet rs = ps.executeQuery();
				rs.next();
				long n = rs.getLong(1), thd = rs.getLong(2), h = rs.getLong(3);
				rs.close();
				// Example: thd 3 and h 0 give 1; thd 2 and h 5 give 3.
				up.setInt(1, (thd > 0 ? 1 : 0) + (h > 0 ? 2 : 0));
				// With n 96, thd 3 and h 0 the message is "THD 3/96, harmonics 0/96"; no samples
				// give an empty message.
				up.setString(2, n == 0 ? "" : "THD " + thd + "/" + n + ", harmonics " + h + "/" + n);
				up.setInt(3, gw.getInt(1));
				up.execute();
			}
			gw.close();
		} catch (Exception e) {
			user.errorLog("WSMEASURE EQ ERROR: " + e);
		}
		// Runs after the catch too, so the UI shows whatever the table holds even when the update
		// failed part way.
		eqInitUI();
	}

	public static synchronized void energy() {
		try {
			// Maps sensor id to {last stdata seq, meter value at it}; substring(7) drops the
			// "energy." prefix of the taskid.
			HashMap<Integer, long[]> done = new HashMap<Integer, long[]>();
			ResultSet rs = user.databaseConnection.prepareStatement("select taskid, pointer, phase from tasks where taskid like 'energy.%'").executeQuery();
			while (rs.next()) done.put(Integer.valueOf(rs.getString(1).substring(7)), new long[] {Long.parseLong(rs.getString(2)), rs.getInt(3)});
			rs.close();
			PreparedStatement ps = user.databaseConnection.prepareStatement("select seq, ltime, meter from stdata where sensorid = ? and seq > ? order by seq");
			ResultSet sensors = user.databaseConnection.prepareStatement("select sensorid, loadid, group1id, group2id, group3id, group4id, group5id, nototals from sensors").executeQuery();
			while (sensors.next()) {
				int id = sensors.getInt(1), loadid = sensors.getInt(2);
				String table = table(loadid);
				ArrayList<int[]> endata = new ArrayList<int[]>();
				// Columns 3 to 7 are the five group ids; a null or negative one is skipped, and
				// each other one gives an endata key {groupid, loadid}.
				for (int g = 3; g <= 7; g++) if (sensors.getObject(g) != null && sensors.getInt(g) >= 0) endata.add(new int[] {sensors.getInt(g), loadid});
				// Unless nototals is set, the sensor also feeds a total: water and gas under their
				// own loadid as groupid, energy under groupid -2.
				if (!sensors.getBoolean(8)) endata.add(loadid == -3 || loadid == -4 ? new int[] {loadid, loadid} : new int[] {-2, loadid});
				long[] last = done.get(id);
				ps.setInt(1, id);
				// Without a tasks row every reading is read (seq > -1), and base -1 makes the
				// first one only set the base.
				ps.setLong(2, last == null ? -1 : last[0]);
				rs = ps.executeQuery();
				LinkedHashMap<String, Long> sums = new LinkedHashMap<String, Long>();
				long seq = -1, base = last == null ? -1 : last[1];
				while (rs.next()) {
					seq = rs.getLong(1);
					long m = rs.getLong(3);
					// A negative meter value is skipped entirely: it adds nothing and does not
					// become the base.
					if (m < 0) continue;
					// Only a rise adds; a reading at or below base adds nothing but becomes the
					// new base, so counting resumes from it. Example: base 1200 and m 1205 add
					// 5000.
					if (base >= 0 && m > base) {
						long b = bucket(rs.getTimestamp(2).getTime());
						String key = table + "," + id + "," + b;
						// Keys look like "ensdata,12,<bucket ms>" and, below,
						// "endata,<groupid>,<loadid>,<bucket ms>"; add() splits them back.
						sums.put(key, sums.getOrDefault(key, 0L) + (m - base) * 1000);
						for (int[] k : endata) {
							key = "endata," + k[0] + "," + k[1] + "," + b;
							sums.put(key, sums.getOrDefault(key, 0L) + (m - base) * 1000);
						}
					}
					base = m;
				}
				rs.close();
				if (seq < 0) continue;
				// Sums are written only after all rows are read, with one add() per bucket key, in
				// the order the keys first appeared.
				for (Map.Entry<String, Long> e : sums.entrySet()) add(e.getKey().split(","), e.getValue());
				// The next run resumes after seq, with base as the previous meter value.
				task("energy." + id, Long.toString(seq), (int) base);
			}
			sensors.close();
		} catch (Exception e) {
			// An error ends the whole run; sensors already done keep their tasks progress, and the
			// rest wait for the next call.
			user.errorLog("WSMEASURE ENERGY CONSOLIDATION ERROR: " + e);
		}
	}

	// Energy CSV files of the buckets that ended more than one interval ago.
	public static synchronized void consolidate() {
		// Example with interval 15 at 10:07: bucket(now) is 10:00 and limit is 09:45, so rows with
		// ltime before 09:45 go out, the last one being the bucket (09:30, 09:45].
		long limit = bucket(System.currentTimeMillis()) - 60000L * interval();
		try {
			ResultSet sensors = user.databaseConnection.prepareStatement("select sensorid, loadid from sensors").executeQuery();
			while (sensors.next()) {
				String table = table(sensors.getInt(2));
				// Its last two parameters, the times, are set by exportEnergy.
				PreparedStatement ps = user.databaseConnection.prepareStatement("select lyear, lmonth, lday, lhour, lmin, ltime, meterhr from " + table + " where sensorid = ? and ltime > ? and ltime < ? order by ltime");
				ps.setInt(1, sensors.getInt(1));
				// meterhr is in mWh or ml and is written divided by 10^6, so the units are kWh and
				// m3; meterhr 5000 becomes 0.005.
				exportEnergy(ps, table + "." + sensors.getInt(1), table + "_" + sensors.getInt(1), limit, table.equals("ensdata") ? "energy [kWh]" : "volume [m3]");
			}
			sensors.close();
			// endata has no sensorid, so its statement has only the two time parameters and adds
			// the groupid and loadid columns.
			exportEnergy(user.databaseConnection.prepareStatement("select lyear, lmonth, lday, lhour, lmin, ltime, meterhr, groupid, loadid from endata where ltime > ? and ltime < ? order by ltime, groupid, loadid"), "endata", "endata", limit, "value [kWh|m3]");
		} catch (Exception e) {
			user.errorLog("WSMEASURE ENERGY CSV ERROR: " + e);
		}
	}

	public static synchronized void devices() {
		try {
			ResultSet sensors = user.databaseConnection.prepareStatement("select sensorid from sensors").executeQuery();
			while (sensors.next()) {
				int id = sensors.getInt(1);
				for (String table : DEVICETABLES) {
					// t[0] is the last seq exported; t is null when the table was never exported
					// for this sensor.
					String[] t = taskGet(table + "." + id);
					PreparedStatement ps = user.databaseConnection.prepareStatement("select * from " + table + " where sensorid = ? and seq > ? order by seq");
					ps.setInt(1, id);
					ps.setLong(2, t == null ? -1 : Long.parseLong(t[0]));
					ResultSet rs = ps.executeQuery();
					// A file is opened only when there are new rows.
					if (rs.next()) {
						File f = new File("userdata/devices/" + table + "_" + id + ".csv");
						// Without a tasks row the file is rewritten from the start, BOM included.
						OutputStream os = open(f, t != null);
						ResultSetMetaData md = rs.getMetaData();
						if (t == null || f.length() == 0) write(os, header(md));
						long seq;
						do {
							seq = rs.getLong("seq");
							write(os, cells(rs, md));
						} while (rs.next());
						os.close();
						// The pointer moves to the last seq written, after the file is closed.
						task(table + "." + id, Long.toString(seq), 0);
					}
					rs.close();
				}
			}
			sensors.close();
		} catch (Exception e) {
			user.errorLog("WSMEASURE DEVICES CSV ERROR: " + e);
		}
	}

	public static void deleteOldData() {
		int small = user.smallDisk ? 1 : 0;
		// Example: raw data on a big disk with coefficient 1 is kept 366 days.
		Timestamp raw = new Timestamp(System.currentTimeMillis() - 86400000L * RAWDAYS[small] * coefficient());
		Timestamp energy = new Timestamp(System.currentTimeMillis() - 86400000L * ENERGYDAYS[small] * coefficient());
		// Entries 0 to 3 (stdata, thdata, eqdata, csstate) use the raw cutoff; cscharges, csstat
		// and the bucket tables use the energy one.
		String[] sql = {"stdata where ltime < ?", "thdata where ltime < ?", "eqdata where ltime < ?", "csstate where time < ?",
				"cscharges where time < ?", "csstat where time < ?", "ensdata where ltime < ?", "ensdatawater where ltime < ?", "ensdatagas where ltime < ?", "endata where ltime < ?"};
		for (int i = 0; i < sql.length; i++) {
			// Each table has its own try, so one failing delete does not stop the others.
			try {
				PreparedStatement ps = user.databaseConnection.prepareStatement("delete from " + sql[i]);
				ps.setTimestamp(1, i < 4 ? raw : energy);
				int n = ps.executeUpdate();
				if (n > 0) user.messageLog("WSMEASURE OLD DATA: " + n + " rows deleted from " + sql[i].substring(0, sql[i].indexOf(' ')));
			} catch (Exception e) {
				user.errorLog("WSMEASURE OLD DATA ERROR: " + e);
			}
		}
	}

	// The states of the EMS modules with a breaker to the UI: xbreaker.s<sensorid>.<key>
	public static void breakers() {
		for (Enumeration<Integer> e = Polling.sensorCache.keys(); e.hasMoreElements();) {
			SensorCache s = Polling.sensorCache.get(e.nextElement());
			// Only enabled sensors of model 62 on an enabled gateway are read.
			if (s == null || s.modelid != 62 || !s.enabled) continue;
			GatewayCache gw = Polling.gatewayCache.get(s.gatewayid);
			if (gw == null || !gw.enabled) continue;
			try {
				// Modules whose discovery does not list breaker.state are skipped; any error is
				// logged for that sensor and the loop goes on.
				if (!EMS.discoveryGet(s.gatewayaddress, s.address).contains("breaker.state")) continue;
				Hashtable<String, String> h = EMS.getBreaker(s);
				for (Map.Entry<String, String> b : h.entrySet()) user.uiSet("xbreaker.s" + s.sensorid + "." + b.getKey(), "value", b.getValue());
			} catch (Exception x) {
				user.errorLog("WSMEASURE BREAKER ERROR [" + s.sensorid + "]: " + x);
			}
		}
	}

	// Rows dated in the future (a clock set wrong) would hold the CSV pointers back: the readings
	// are moved to now, the buckets built from them are dropped.
	public static void fixTablesTimestamp() throws Exception {
		Timestamp now = new Timestamp(System.currentTimeMillis());
		String[] sql = {"update stdata set ltime = ? where ltime > ?", "update thdata set ltime = ? where ltime > ?", "update eqdata set ltime = ? where ltime > ?",
				"update cscharges set time = ? where time > ?", "update csstat set time = ? where time > ?", "update csstate set time = ? where time > ?"};
		// There is no catch here: an error reaches the caller, and the statements already run stay
		// applied.
		for (String s : sql) {
			PreparedStatement ps = user.databaseConnection.prepareStatement(s);
			ps.setTimestamp(1, now);
			ps.setTimestamp(2, now);
			int n = ps.executeUpdate();
			if (n > 0) user.messageLog("WSMEASURE TIMESTAMPS FIXED: " + n + " rows, " + s);
		}
		// Bucket rows are deleted, not moved: energy() reads stdata by seq, so the moved readings
		// are not summed again.
		for (String t : ENERGYTABLES) {
			PreparedStatement ps = user.databaseConnection.prepareStatement("delete from " + t + " where ltime > ?");
			ps.setTimestamp(1, now);
			int n = ps.executeUpdate();
			if (n > 0) user.messageLog("WSMEASURE TIMESTAMPS FIXED: " + n + " future rows deleted from " + t);
		}
	}

	// step 2: energy meters, 3: water, 4: gas
	public static long reportEnergyDevices(int step, boolean cost, int fromyear, int frommonth, int fromday, int toyear, int tomonth, int today, int period, long remainingsize, int[] devices) {
		String[] kind = kind(step);
		try {
			LinkedHashMap<Integer, String> cols = new LinkedHashMap<Integer, String>();
			ArrayList<Integer> ids = new ArrayList<Integer>();
			for (int id : devices) ids.add(id);
			// Devices whose loadid maps to a table other than the step's are dropped; columns come
			// in sensorid order.
			ResultSet rs = prepare("select sensorid, name, loadid from sensors where sensorid in (" + list(ids) + ") order by sensorid", ids).executeQuery();
			while (rs.next()) if (table(rs.getInt(3)).equals(kind[0])) cols.put(rs.getInt(1), rs.getString(2));
			rs.close();
			// Its parameters are -99, the column ids, then the two times report() appends.
			return report("meters-" + kind[1], cols, "select sensorid, ltime, meterhr from " + kind[0] + " where sensorid in (" + list(cols.keySet()) + ") and ltime >= ? and ltime < ? order by ltime",
					kind, cost, fromyear, frommonth, fromday, toyear, tomonth, today, period, remainingsize);
		} catch (Exception e) {
			user.errorLog("WSMEASURE REPORT ERROR: " + e);
			return 0;
		}
	}

	// step 2: the group's loads (energy), 3: its water meters, 4: its gas meters (groups with data)
	public static long reportEnergyGroups(int step, boolean cost, int fromyear, int frommonth, int fromday, int toyear, int tomonth, int today, int period, long remainingsize, int[] devices) {
		String[] kind = kind(step);
		// Step 2 takes every loadid from -1 up, leaving out water -3 and gas -4; steps 3 and 4
		// take loadid -3 or -4.
		String load = step == 2 ? "loadid >= ?" : "loadid = ?";
		int loadid = step == 2 ? -1 : -step;
		try {
			LinkedHashMap<Integer, String> cols = names("groups", "groupid", devices);
			// For water and gas, groups with no endata rows in the range are dropped; for energy
			// every chosen group keeps its column.
			if (step != 2) {
				ResultSet rs = prepare("select distinct groupid from endata where groupid in (" + list(cols.keySet()) + ") and " + load + " and ltime >= ? and ltime < ?", cols.keySet(),
						loadid, new Timestamp(day(fromyear, frommonth, fromday, 0)), new Timestamp(day(toyear, tomonth, today, 1))).executeQuery();
				ArrayList<Integer> found = new ArrayList<Integer>();
				while (rs.next()) found.add(rs.getInt(1));
				rs.close();
				cols.keySet().retainAll(found);
			}
			// sum(meterhr) adds up all loads of a group per bucket; loadid goes in as the extra
			// value before the times from report().
			return report("groups-" + kind[1], cols, "select groupid, ltime, sum(meterhr) from endata where groupid in (" + list(cols.keySet()) + ") and " + load + " and ltime >= ? and ltime < ? group by groupid, ltime order by ltime",
					kind, cost, fromyear, frommonth, fromday, toyear, tomonth, today, period, remainingsize, loadid);
		} catch (Exception e) {
			user.errorLog("WSMEASURE REPORT ERROR: " + e);
			return 0;
		}
	}

	public static long reportEnergyLoads(boolean cost, int fromyear, int frommonth, int fromday, int toyear, int tomonth, int today, int period, long maxfilesize, int[] devices) {
		try {
			LinkedHashMap<Integer, String> cols = names("loads", "loadid", devices);
			// groupid -2 rows are the per-load energy totals that energy() builds from sensors
			// without nototals.
			return report("loads-energy", cols, "select loadid, ltime, meterhr from endata where groupid = -2 and loadid in (" + list(cols.keySet()) + ") and ltime >= ? and ltime < ? order by ltime",
					kind(2), cost, fromyear, frommonth, fromday, toyear, tomonth, today, period, maxfilesize);
		} catch (Exception e) {
			user.errorLog("WSMEASURE REPORT ERROR: " + e);
			return 0;
		}
	}

	// The cscharges rows of the stations whose charge began between the two dates.
	public static long reportChargingDevices(int fromyear, int frommonth, int fromday, int toyear, int tomonth, int today, long maxfilesize, int[] devices) {
		long size = 0;
		try {
			LinkedHashMap<Integer, String> names = names("sensors", "sensorid", devices);
			// Takes intime from the first date at 00:00 up to 00:00 of the day after the last
			// date.
			ResultSet rs = prepare("select * from cscharges where sensorid in (" + list(names.keySet()) + ") and intime >= ? and intime < ? order by intime, seq", names.keySet(),
					new Timestamp(day(fromyear, frommonth, fromday, 0)), new Timestamp(day(toyear, tomonth, today, 1))).executeQuery();
			ResultSetMetaData md = rs.getMetaData();
			OutputStream os = open(new File("reportdata/charges_" + date(fromyear, frommonth, fromday) + "_" + date(toyear, tomonth, today) + ".csv"), false);
			// size counts the BOM and every line with its CRLF, in UTF-8 bytes; the name column
			// comes first.
			size = user.BOM.length + write(os, "name" + user.csvFieldSep + header(md));
			// Cancel stops the loop; the rows written so far stay in the file.
			while (rs.next() && !user.reportsKillSwitch) {
				String line = cell(names.get(rs.getInt("sensorid"))) + user.csvFieldSep + cells(rs, md);
				// A row that would pass maxfilesize is not written, and the truncated flag is
				// raised.
				if (size + (line + "\r\n").getBytes(StandardCharsets.UTF_8).length > maxfilesize) {
					user.uiSet("xreport.truncated", "flag", "true");
					break;
				}
				size += write(os, line);
			}
			rs.close();
			os.close();
			// Set to 100 also after a cancel or a truncation.
			user.uiSet("xreport.progress", "value", "100");
		} catch (Exception e) {
			user.errorLog("WSMEASURE REPORT ERROR: " + e);
		}
		return size;
	}

	// One CSV: a row per period from the first day 00:00 to the day after the last, a column (and a
	// cost column) per id, then a Total row. Stops at the size budget or on cancel.
	// sql's parameters: the ids of cols (list), the values, then the two times
	static long report(String name, LinkedHashMap<Integer, String> cols, String sql, String[] kind, boolean cost, int fy, int fm, int fd, int ty, int tm, int td, int period, long budget, Object... values) throws Exception {
		// With no columns or a cancel, nothing is written and 0 is returned.
		if (cols.isEmpty() || user.reportsKillSwitch) return 0;
		// period is in minutes; 0 or less takes the consolidation interval.
		if (period <= 0) period = interval();
		Integer[] ids = cols.keySet().toArray(new Integer[0]);
		BigDecimal price = BigDecimal.ZERO;
		try {
			// A missing or unreadable price leaves cost at zero.
			price = new BigDecimal(user.varGet(kind[2]).trim());
		} catch (Exception e) { }
		String currency = user.varGet("energycurrency!");
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(day(fy, fm, fd, 0));
		long start = c.getTimeInMillis(), end = day(ty, tm, td, 1);
		// The two times go after the caller's values, as the statements expect.
		Object[] v = Arrays.copyOf(values, values.length + 2);
		v[values.length] = new Timestamp(start);
		v[values.length + 1] = new Timestamp(end);
		PreparedStatement ps = prepare(sql, cols.keySet(), v);
		StringBuilder sb = new StringBuilder("date" + user.csvFieldSep + "time");
		for (Integer id : ids) {
			sb.append(user.csvFieldSep).append(cell(cols.get(id) + " [" + kind[3] + "]"));
			if (cost) sb.append(user.csvFieldSep).append(cell(cols.get(id) + " [" + (currency == null || currency.isEmpty() ? "cost" : currency) + "]"));
		}
		// A header alone over the budget writes no file; +2 counts its CRLF.
		if (user.BOM.length + sb.toString().getBytes(StandardCharsets.UTF_8).length + 2 > budget) {
			user.uiSet("xreport.truncated", "flag", "true");
			return 0;
		}
		ResultSet rs = ps.executeQuery();
		OutputStream os = open(new File("reportdata/" + name + "_" + date(fy, fm, fd) + "_" + date(ty, tm, td) + ".csv"), false);
		long size = user.BOM.length + write(os, sb.toString());
		long[] row = new long[ids.length], total = new long[ids.length];
		// more tells whether rs stands on a row not yet used; rows come in ltime order, so one
		// pass fills all periods.
		boolean more = rs.next(), complete = false;
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd" + user.csvFieldSep + "HH:mm");
		while (!user.reportsKillSwitch) {
			long t = c.getTimeInMillis();
			if (t >= end) {
				complete = true;
				break;
			}
			// Whole days go through DAY_OF_MONTH so rows stay at midnight across daylight saving
			// changes; other periods step in minutes.
			if (period % 1440 == 0) c.add(Calendar.DAY_OF_MONTH, period / 1440);
			else c.add(Calendar.MINUTE, period);
			// The last period is cut at end.
			long next = Math.min(c.getTimeInMillis(), end);
			Arrays.fill(row, 0);
			// A row falls in the period holding its bucket start: with period 60, a row at 10:45
			// counts for 10:00.
			for (; more && rs.getTimestamp(2).getTime() < next; more = rs.next()) {
				// Rows are matched to columns by their id; two rows of one id in a period both
				// add.
				for (int i = 0; i < ids.length; i++) if (ids[i] == rs.getInt(1)) row[i] += rs.getLong(3);
			}
			// A negative result means the row did not fit; its absolute value is the size so far.
			if ((size = line(os, df.format(t), row, price, cost, size, budget)) < 0) {
				size = -size;
				break;
			}
			for (int i = 0; i < row.length; i++) total[i] += row[i];
			// Progress is in percent of the time range: one day into a two-day range gives 50.
			user.uiSet("xreport.progress", "value", Long.toString((next - start) * 100 / Math.max(1, end - start)));
		}
		rs.close();
		// The Total row is written only when every period was; after a cancel or a budget stop
		// there is none.
		if (complete) {
			// abs keeps the size positive when the Total row itself does not fit.
			size = Math.abs(line(os, "Total" + user.csvFieldSep, total, price, cost, size, budget));
		}
		os.close();
		return size;
	}

	// Writes one report row unless it would pass the budget (then -size and the truncated flag).
	static long line(OutputStream os, String head, long[] values, BigDecimal price, boolean cost, long size, long budget) throws Exception {
		StringBuilder sb = new StringBuilder(head);
		for (long v : values) {
			// valueOf(v, 6) divides by 10^6: meterhr 1500000 becomes 1.5 (kWh or m3).
			sb.append(user.csvFieldSep).append(number(BigDecimal.valueOf(v, 6)));
			// Example: price 0.25 and value 1.5 give a cost of 0.375.
			if (cost) sb.append(user.csvFieldSep).append(number(price.multiply(BigDecimal.valueOf(v, 6))));
		}
		if (size + sb.length() + 2 > budget) {
			user.uiSet("xreport.truncated", "flag", "true");
			return -size;
		}
		return size + write(os, sb.toString());
	}

	static void exportEnergy(PreparedStatement ps, String taskid, String file, long limit, String unit) throws Exception {
		String[] t = taskGet(taskid);
		// The times are always the last two parameters, whatever comes before them.
		int n = ps.getParameterMetaData().getParameterCount();
		// Starts after the last exported ltime, exclusive; without a tasks row it starts from
		// epoch 0.
		ps.setTimestamp(n - 1, new Timestamp(t == null ? 0 : Long.parseLong(t[0])));
		ps.setTimestamp(n, new Timestamp(limit));
		ResultSet rs = ps.executeQuery();
		if (rs.next()) {
			File f = new File("userdata/energy/" + file + ".csv");
			OutputStream os = open(f, t != null);
			boolean endata = rs.getMetaData().getColumnCount() > 7;
			if (t == null || f.length() == 0) write(os, "date" + user.csvFieldSep + "time" + (endata ? user.csvFieldSep + "groupid" + user.csvFieldSep + "loadid" : "") + user.csvFieldSep + unit);
			long last;
			do {
				last = rs.getTimestamp(6).getTime();
				String line = String.format("%04d-%02d-%02d%c%02d:%02d", rs.getInt(1), rs.getInt(2), rs.getInt(3), user.csvFieldSep, rs.getInt(4), rs.getInt(5));
				if (endata) line += "" + user.csvFieldSep + rs.getInt(8) + user.csvFieldSep + rs.getInt(9);
				write(os, line + user.csvFieldSep + number(BigDecimal.valueOf(rs.getLong(7), 6)));
			} while (rs.next());
			os.close();
			// The pointer is the ltime in ms of the last row written.
			task(taskid, Long.toString(last), 0);
		}
		rs.close();
	}

	// Adds a meterhr increment to a bucket row: {table, id[, loadid], bucket ms}
	static void add(String[] k, long meterhr) throws Exception {
		// Example k: {"endata", "5", "-2", "<ms>"} or {"ensdata", "12", "<ms>"}; the middle
		// elements are the ids bound before the date fields.
		boolean en = k[0].equals("endata");
		String key = en ? "groupid = ? and loadid = ?" : "sensorid = ?";
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(Long.parseLong(k[k.length - 1]));
		int[] f = {c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH), c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE)};
		PreparedStatement ps = user.databaseConnection.prepareStatement("update " + k[0] + " set meterhr = meterhr + ? where " + key + " and lyear = ? and lmonth = ? and lday = ? and lhour = ? and lmin = ?");
		ps.setLong(1, meterhr);
		int p = 2;
		for (int i = 1; i < k.length - 1; i++) ps.setInt(p++, Integer.parseInt(k[i]));
		for (int v : f) ps.setInt(p++, v);
		// The update runs first; a row is inserted only when none matched.
		if (ps.executeUpdate() > 0) return;
		ps = user.databaseConnection.prepareStatement("insert into " + k[0] + " (" + (en ? "groupid, loadid" : "sensorid") + ", lyear, lmonth, lday, lhour, lmin, ltime, meterhr) values (" + (en ? "?, " : "") + "?, ?, ?, ?, ?, ?, ?, ?)");
		p = 1;
		for (int i = 1; i < k.length - 1; i++) ps.setInt(p++, Integer.parseInt(k[i]));
		for (int v : f) ps.setInt(p++, v);
		// ltime is the bucket start that consolidate() and the reports compare against.
		ps.setTimestamp(p++, new Timestamp(c.getTimeInMillis()));
		ps.setLong(p, meterhr);
		ps.execute();
	}

	// The start of the bucket that holds a reading taken at ms: (start, start + interval]
	static long bucket(long ms) {
		Calendar c = Calendar.getInstance();
		// ms - 1 puts a reading exactly on a boundary into the bucket ending there. With interval
		// 15, 10:15:00.000 gives 10:00 and 10:15:00.001 gives 10:15. Intervals above 60 round to
		// the hour's start.
		c.setTimeInMillis(ms - 1);
		c.set(Calendar.MINUTE, c.get(Calendar.MINUTE) / interval() * interval());
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c.getTimeInMillis();
	}

	static int interval() {
		Short s = user.dataConsolidationIntervalMinutes;
		// A null or non-positive setting falls back to 15 minutes.
		return s == null || s <= 0 ? 15 : s;
	}

	static int coefficient() {
		return Math.max(1, user.dbOldDataLifetimeCoefficient);
	}

	static String table(int loadid) {
		return loadid == -3 ? "ensdatawater" : loadid == -4 ? "ensdatagas" : "ensdata";
	}

	// {table, file name part, cost variable, unit}
	static String[] kind(int step) {
		return step == 3 ? new String[] {"ensdatawater", "water", "watercost!", "m3"} : step == 4 ? new String[] {"ensdatagas", "gas", "gascost!", "m3"} : new String[] {"ensdata", "energy", "energycost!", "kWh"};
	}

	static LinkedHashMap<Integer, String> names(String table, String key, int[] ids) throws Exception {
		LinkedHashMap<Integer, String> m = new LinkedHashMap<Integer, String>();
		// Every id starts with its own number as name, so ids without a row still get a column.
		for (int id : ids) m.put(id, Integer.toString(id));
		ResultSet rs = prepare("select " + key + ", name from " + table + " where " + key + " in (" + list(m.keySet()) + ")", m.keySet()).executeQuery();
		while (rs.next()) m.put(rs.getInt(1), rs.getString(2));
		rs.close();
		return m;
	}

	// the parameters of an "in" list: one for -99 (ids start at 0: an id no row has, so the list is never empty) and one for each id
	static String list(Collection<Integer> ids) {
		StringBuilder sb = new StringBuilder("?");
		for (int i = 0; i < ids.size(); i++) sb.append(",?");
		return sb.toString();
	}

	// the statement with -99 and the ids of its list, then the values, as its parameters
	static PreparedStatement prepare(String sql, Collection<Integer> ids, Object... values) throws Exception {
		PreparedStatement ps = user.databaseConnection.prepareStatement(sql);
		int i = 1;
		ps.setInt(i++, -99);
		for (Integer id : ids) ps.setInt(i++, id);
		for (Object v : values) ps.setObject(i++, v);
		return ps;
	}

	static long day(int y, int m, int d, int plus) {
		Calendar c = Calendar.getInstance();
		// clear() leaves 00:00:00.000; the lenient Calendar rolls d + plus past month end, so the
		// 31st plus 1 is the 1st of the next month.
		c.clear();
		c.set(y, m - 1, d + plus);
		return c.getTimeInMillis();
	}

	static String date(int y, int m, int d) {
		return String.format("%04d-%02d-%02d", y, m, d);
	}

	static String[] taskGet(String taskid) throws Exception {
		PreparedStatement ps = user.databaseConnection.prepareStatement("select pointer, phase from tasks where taskid = ?");
		ps.setString(1, taskid);
		ResultSet rs = ps.executeQuery();
		// The result is {pointer, phase}, or null when the taskid has no row.
		String[] r = rs.next() ? new String[] {rs.getString(1), rs.getString(2)} : null;
		rs.close();
		return r;
	}

	static void task(String taskid, String pointer, int phase) throws Exception {
		PreparedStatement ps = user.databaseConnection.prepareStatement("update tasks set pointer = ?, phase = ? where taskid = ?");
		ps.setString(1, pointer);
		ps.setInt(2, phase);
		ps.setString(3, taskid);
		if (ps.executeUpdate() > 0) return;
		ps = user.databaseConnection.prepareStatement("insert into tasks (taskid, pointer, phase) values (?, ?, ?)");
		ps.setString(1, taskid);
		ps.setString(2, pointer);
		ps.setInt(3, phase);
		ps.execute();
	}

	// A new file starts with the UTF-8 BOM
	static OutputStream open(File f, boolean append) throws Exception {
		f.getParentFile().mkdirs();
		// Appends only when asked and the file exists; otherwise the file is truncated and gets
		// the BOM.
		append = append && f.exists();
		OutputStream os = new BufferedOutputStream(new FileOutputStream(f, append));
		if (!append) os.write(user.BOM);
		return os;
	}

	static long write(OutputStream os, String line) throws Exception {
		// Lines end in CRLF; the result is the byte count used by the size budgets.
		byte[] b = (line + "\r\n").getBytes(StandardCharsets.UTF_8);
		os.write(b);
		return b.length;
	}

	static String header(ResultSetMetaData md) throws Exception {
		StringBuilder sb = new StringBuilder();
		for (int i = 1; i <= md.getColumnCount(); i++) {
			String n = md.getColumnLabel(i).toLowerCase();
			// seq and sensorid are left out here and in cells() alike, so header and rows line up.
			if (n.equals("seq") || n.equals("sensorid")) continue;
			if (sb.length() > 0) sb.append(user.csvFieldSep);
			sb.append(cell(n));
		}
		return sb.toString();
	}

	static String cells(ResultSet rs, ResultSetMetaData md) throws Exception {
		StringBuilder sb = new StringBuilder();
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		boolean first = true;
		for (int i = 1; i <= md.getColumnCount(); i++) {
			String n = md.getColumnLabel(i).toLowerCase();
			if (n.equals("seq") || n.equals("sensorid")) continue;
			if (!first) sb.append(user.csvFieldSep);
			first = false;
			Object o = rs.getObject(i);
			// Timestamps are written as yyyy-MM-dd HH:mm:ss, byte arrays as hex, decimals through
			// number(), and other values quoted by cell(); null leaves the field empty.
			if (o instanceof Timestamp) sb.append(df.format((Timestamp) o));
			else if (o instanceof byte[]) {
				for (byte b : (byte[]) o) sb.append(String.format("%02x", b));
			}
			else if (o instanceof Double || o instanceof Float || o instanceof BigDecimal) sb.append(number(new BigDecimal(o.toString())));
			else if (o != null) sb.append(cell(o.toString()));
		}
		return sb.toString();
	}

	static String number(BigDecimal v) {
		// Example: 1.500 becomes "1.5", or "1,5" with a comma decimal separator; 100 stays "100",
		// not 1E+2.
		return v.stripTrailingZeros().toPlainString().replace('.', user.csvDecimalSep);
	}

	static String cell(String s) {
		if (s == null) return "";
		// A value holding the separator, a quote or a newline is quoted with its quotes doubled:
		// a"b becomes "a""b".
		if (s.indexOf(user.csvFieldSep) < 0 && s.indexOf('"') < 0 && s.indexOf('\n') < 0) return s;
		return '"' + s.replace("\"", "\"\"") + '"';
	}
}
