/*
 * Checks wsmeasure consolidation, reports and cleanup against one plant built in @BeforeAll: a
 * load, a group, a rack, a gateway and five sensors inserted with SQL, plus three readings for
 * each of four meters today. The hourly TimeEvent at 12:00 then consolidates these readings. Tests
 * read the totals through read_sensor and read_energy, look straight into the ensdata, endata and
 * stdata tables, and check the CSV and report files written to disk. All tests share this state,
 * so each one adds data only for its own sensor, time range or files.
 */
package plugins.wsmeasure;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.hsyco.Host;

class DataProcessorTest {
	/**
	 * Ids kept as the strings returned by the commands or by SQL, ready to be joined into command
	 * parameters.
	 */
	static String load, group, s1, s2, s3, water, gas;
	/**
	 * midnight is the start of today in local time, and now is the time the setup ran.
	 */
	static long midnight, now;

	@BeforeAll
	static void start() throws Exception {
		testutil.TestHome.reset("home-wsmeasure");
		Host.start();
		// The cost variables this sets are later read by cost() through varGet.
		cmd("set_energycost", "0.25,1.5,2,10,0");
		load = newid(cmd("new_load", "Lab"));
		group = newid(cmd("new_group", "Floor,first"));
		String rack = newid(cmd("new_rack", "R,r"));
		// The gateway is attached to the new rack, and -1 is used in the last position.
		String gw = newid(cmd("new_gateway", "127.0.0.1,GW,g,off," + rack + ",-1"));
		// the plant's meters (name, model, load, group, nototals), loaded as new_sensor loads them
		s1 = sensor(gw, "Main", 0, load, group, false);
		// s2 has nototals set, so the load total leaves it out and the group total holds it.
		s2 = sensor(gw, "Sub", 0, load, group, true);
		// s3 has no load and no group and is marked nototals, so the bucket test can use it
		// without touching today's totals.
		s3 = sensor(gw, "Edge", 0, "-1", "-1", true);
		// Water and gas sensors use -3 and -4 in the load column, and read_energy later reports
		// these as the water and gas rows.
		water = sensor(gw, "Water", 39, "-3", group, false);
		gas = sensor(gw, "Gas", 39, "-4", "-1", false);
		// Rebuilds the gateway's sensor list for Polling after the rows above were inserted with
		// SQL rather than through a command.
		Polling.gatewaySensorsUpdate(Integer.parseInt(gw));
		Calendar c = Calendar.getInstance();
		now = c.getTimeInMillis();
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		midnight = c.getTimeInMillis();
		// today's polls, as Polling writes them: Wh for energy, litres for water and gas
		int[][] polls = {{Integer.parseInt(s1), 1000, 1600, 2500}, {Integer.parseInt(s2), 10, 20, 40}, {Integer.parseInt(water), 500, 520, 575}, {Integer.parseInt(gas), 7, 8, 12}};
		for (int[] p : polls)
			for (int i = 1; i <= 3; i++) stdata(p[0], midnight + (now - midnight) * i / 4, p[i]);
		hourly(12);
	}

	static String cmd(String request, String param) throws Exception {
		return user.userCommandInternal("s", "administrator", request, param);
	}

	static String newid(String answer) {
		// The pattern also accepts negative ids.
		Matcher m = Pattern.compile("\"newid\":\"(-?\\d+)\"").matcher(answer);
		assertTrue(m.find(), answer);
		return m.group(1);
	}

	/**
	 * Inserts a sensor row directly with the columns that new_sensor fills. nototals and the load
	 * and group ids are joined into the SQL as they are given.
	 */
	static String sensor(String gw, String name, int model, String load, String group, boolean nototals) throws Exception {
		user.databaseConnection.createStatement().execute("insert into sensors (address, interfaceaddress, subaddress, scale, unit, name, gatewayid, enabled, modelid, loadid, group1id, group2id, group3id, group4id, group5id, qualityerror, qualitymessage, error, nototals, noalerts, priority, description) values ("
				+ (10 + model + name.length()) + ", 0, '', 1, '', '" + name + "', " + gw + ", true, " + model + ", " + load + ", " + group + ", -1, -1, -1, -1, 0, '', 0, " + nototals + ", false, false, '')");
		// The id is found again by name, so every sensor name in this class must be unique.
		ResultSet rs = user.databaseConnection.createStatement().executeQuery("select sensorid from sensors where name = '" + name + "'");
		rs.next();
		return rs.getString(1);
	}

	static void stdata(int sensorid, long time, int meter) throws Exception {
		PreparedStatement ps = user.databaseConnection.prepareStatement("insert into stdata (sensorid, ltime, meter, raw) values (?, ?, ?, ?)");
		ps.setInt(1, sensorid);
		// ltime is a Timestamp, and the query in oldRowsAreDeletedAtMidnight compares it with
		// Timestamp text.
		ps.setTimestamp(2, new Timestamp(time));
		ps.setInt(3, meter);
		ps.setBytes(4, new byte[] {0, 1});
		ps.execute();
	}

	// the TimeEvent of today at <hour>:00
	static void hourly(int hour) {
		// hour * 3600000L keeps the product in long arithmetic.
		user.TimeEvent(midnight + hour * 3600000L);
	}

	static JSONObject json(String answer) {
		assertTrue(answer.startsWith("data:{"), answer);
		// substring(5) drops the "data:" prefix that every answer starts with.
		return new JSONObject(answer.substring(5));
	}

	static String cost(long meterhr, String var) {
		// The counter value times the cost variable divided by 1,000,000, formatted by
		// Double.toString with " EUR" added, so 1500000 at a rate r gives 1.5*r EUR.
		return Double.toString(meterhr * (Double.parseDouble(user.varGet(var)) / 1000000)) + " EUR";
	}

	@Test
	void consolidationShowsTheCounterIncreaseOfSensorLoadAndGroup() throws Exception {
		// The parameter is "<sensor id>,<section>", and the answer nests the values under sensor
		// and then the section.
		JSONObject sensor = json(cmd("read_sensor", s1 + ",energy")).getJSONObject("sensor");
		assertEquals("1500000", sensor.getJSONObject("energy").getString("todaytotalenergy"), sensor.toString());
		assertEquals(cost(1500000, "energycost!"), sensor.getJSONObject("energy").getString("todaytotalcost"));
		// the load total leaves out the nototals sensor, the group holds both
		JSONObject l = json(cmd("read_energy", "-2," + load)).getJSONObject("partial").getJSONObject("energy");
		assertEquals("1500000", l.getString("todaytotalenergy"));
		// With a group id first and -2 second, the answer is the group's row, which holds 1500000
		// + 30000.
		JSONObject g = json(cmd("read_energy", group + ",-2")).getJSONObject("partial").getJSONObject("energy");
		assertEquals("1530000", g.getString("todaytotalenergy"));
		assertEquals(cost(1530000, "energycost!"), g.getString("todaytotalcost"));
		// an other hourly run counts nothing twice
		hourly(13);
		// 13:00 finds no new readings, so s1 stays at 1500000.
		assertEquals("1500000", json(cmd("read_sensor", s1 + ",energy")).getJSONObject("sensor").getJSONObject("energy").getString("todaytotalenergy"));
	}

	@Test
	void waterAndGasTotals() throws Exception {
		// "total" returns one object each for energy, water and gas.
		JSONObject t = json(cmd("read_energy", "total")).getJSONObject("total");
		assertEquals("75000", t.getJSONObject("water").getString("todaytotalenergy"));
		assertEquals(cost(75000, "watercost!"), t.getJSONObject("water").getString("todaytotalcost"));
		assertEquals("5000", t.getJSONObject("gas").getString("todaytotalenergy"));
		assertEquals(cost(5000, "gascost!"), t.getJSONObject("gas").getString("todaytotalcost"));
		// the group row of the water meter (group, -3) next to the total (-3, -3)
		assertEquals("75000", json(cmd("read_energy", group + ",-3")).getJSONObject("partial").getJSONObject("energy").getString("todaytotalenergy"));
		// The energy total matches s1 alone because s2 is nototals.
		assertEquals("1500000", t.getJSONObject("energy").getString("todaytotalenergy"));
	}

	@Test
	void bucketsEndAtTheReadingThatClosesThem() throws Exception {
		// A day three days back, so these readings stay out of today's totals; h10 is 10:00 that
		// day.
		long day = midnight - 3 * 86400000L, h10 = day + 10 * 3600000L;
		int id = Integer.parseInt(s3);
		stdata(id, h10, 100);
		stdata(id, h10 + 15 * 60000L, 110);
		stdata(id, h10 + 15 * 60000L + 1000, 130);
		stdata(id, h10 + 30 * 60000L, 160);
		// Runs the energy consolidation directly instead of through TimeEvent.
		DataProcessor.energy();
		// The 10:15 reading closes the 0 bucket at 110-100=10, giving 10000. The readings at
		// 10:15:01 and 10:30 land in the 15 bucket, which is closed by 160 at 160-110=50, giving
		// 50000.
		ResultSet rs = user.databaseConnection.createStatement().executeQuery("select lmin, meterhr from ensdata where sensorid = " + id + " order by lmin");
		assertTrue(rs.next());
		assertEquals(List.of(0, 10000L), List.of(rs.getInt(1), rs.getLong(2)));
		assertTrue(rs.next());
		assertEquals(List.of(15, 50000L), List.of(rs.getInt(1), rs.getLong(2)));
		assertFalse(rs.next());
		// a nototals sensor without load or group writes no endata row
		rs = user.databaseConnection.createStatement().executeQuery("select count(*) from endata where ltime < '" + new Timestamp(midnight) + "'");
		rs.next();
		assertEquals(0, rs.getInt(1));
	}

	@Test
	void csvRegenRebuildsTheTable() throws Exception {
		// The stdata CSV of a sensor is named after its id.
		File f = new File("userdata/devices/stdata_" + s1 + ".csv");
		assertTrue(f.exists());
		String before = Files.readString(f.toPath(), StandardCharsets.UTF_8);
		// The file starts with a UTF-8 BOM and a header separated by semicolons, and rows end with
		// CRLF.
		assertTrue(before.startsWith("\ufeffltime;meter;raw\r\n"), before);
		// The header plus s1's three readings make four lines.
		assertEquals(4, before.split("\r\n").length);
		// The file is overwritten with junk, so only the regeneration can bring the original rows
		// back.
		Files.writeString(f.toPath(), "broken");
		assertEquals("data:ok", cmd("csv_regen", "stdata"));
		// The hourly run after csv_regen writes the file again, and its first row and total length
		// must match the original.
		hourly(14);
		assertEquals(before.split("\r\n")[1], Files.readString(f.toPath(), StandardCharsets.UTF_8).split("\r\n")[1]);
		assertEquals(before.length(), Files.readString(f.toPath(), StandardCharsets.UTF_8).length());
	}

	static String run(String type, String devices, int period) throws Exception {
		// Setting -1 first means waitReady cannot see a 0 left over from an earlier report.
		user.reportsStatus = -1;
		Calendar c = Calendar.getInstance();
		String d = c.get(Calendar.YEAR) + "," + (c.get(Calendar.MONTH) + 1) + "," + c.get(Calendar.DAY_OF_MONTH);
		// A period above 1 reports today only. A period of 1 starts 20 years back on January 1,
		// which makes a long report for the cancel test.
		assertEquals("data:ok", cmd("reports", "data,run," + type + "," + (period > 1 ? d : (c.get(Calendar.YEAR) - 20) + ",1,1") + "," + d + ",true," + period + "," + devices));
		// Report file names carry the date with dashes, such as <year>-<month>-<day>.
		return d.replace(',', '-');
	}

	static void waitReady() throws Exception {
		// Waits up to 200 × 100 ms, about 20 s, for status 0.
		for (int i = 0; i < 200 && user.reportsStatus != 0; i++) Thread.sleep(100);
		assertEquals(0, user.reportsStatus);
	}

	// column sums of a report file, checked against its Total row
	static BigDecimal[] sums(String file) throws Exception {
		List<String> lines = Files.readAllLines(new File("reportdata/" + file).toPath());
		// The last line must be the Total row. The first two columns are labels, so the sums start
		// at index 2.
		String[] total = lines.get(lines.size() - 1).split(";");
		assertEquals("Total", total[0]);
		BigDecimal[] s = new BigDecimal[total.length - 2];
		Arrays.fill(s, BigDecimal.ZERO);
		// subList skips the header and the Total row.
		for (String l : lines.subList(1, lines.size() - 1)) {
			String[] v = l.split(";");
			// Values use a decimal comma, which is turned into a dot for BigDecimal.
			for (int i = 0; i < s.length; i++) s[i] = s[i].add(new BigDecimal(v[i + 2].replace(',', '.')));
		}
		// compareTo ignores scale, so 1.50 and 1.5 are counted as equal.
		for (int i = 0; i < s.length; i++) assertEquals(0, s[i].compareTo(new BigDecimal(total[i + 2].replace(',', '.'))), file + " column " + i);
		return s;
	}

	@Test
	void reportsOfMetersGroupsAndLoadsAgree() throws Exception {
		// 60-minute period on s1, s2 and the water meter; the other runs use 15 and 1440.
		String d = run("meters", s1 + "," + s2 + "," + water, 60);
		waitReady();
		BigDecimal[] meters = sums("meters-energy_" + d + "_" + d + ".csv");
		assertEquals(0, meters[0].compareTo(new BigDecimal("1.5")));
		assertEquals(0, meters[1].compareTo(new BigDecimal("0.375")));
		assertEquals(0, sums("meters-water_" + d + "_" + d + ".csv")[0].compareTo(new BigDecimal("0.075")));
		run("groups", group, 15);
		waitReady();
		// The group report's first column must equal the sum of the meter report's columns 0 and
		// 2.
		assertEquals(0, sums("groups-energy_" + d + "_" + d + ".csv")[0].compareTo(meters[0].add(meters[2])));
		run("loads", load, 1440);
		waitReady();
		BigDecimal[] loads = sums("loads-energy_" + d + "_" + d + ".csv");
		assertEquals(0, loads[0].compareTo(meters[0]));
		assertEquals(0, loads[1].compareTo(meters[1]));
	}

	@Test
	void cancelStopsTheReport() throws Exception {
		run("meters", s1 + "," + s2, 1);
		// Waits up to 2 s for status 1, meaning running, and then gives the report time to write
		// files.
		for (int i = 0; i < 100 && user.reportsStatus != 1; i++) Thread.sleep(20);
		Thread.sleep(300);
		assertTrue(new File("reportdata").list().length > 0);
		long t = System.currentTimeMillis();
		assertEquals("data:ok", cmd("reports", "data,cancel"));
		for (int i = 0; i < 100 && user.reportsStatus == 1; i++) Thread.sleep(50);
		// The cancel must reach status -1 within 3 s, remove every file in reportdata and leave
		// the UI showing idle.
		assertTrue(System.currentTimeMillis() - t < 3000);
		assertEquals(-1, user.reportsStatus);
		assertEquals(0, new File("reportdata").list().length);
		assertEquals("idle", user.uiGet("s", "xreport.status", "value"));
		// a cancel before a step writes nothing
		user.reportsKillSwitch = true;
		// With the kill switch set before the call, the step writes no rows and returns 0.
		assertEquals(0, DataProcessor.reportEnergyLoads(false, 2020, 1, 1, 2020, 1, 2, 60, 1000, new int[] {Integer.parseInt(load)}));
		// Cleared at once so that later reports can run.
		user.reportsKillSwitch = false;
	}

	@Test
	void oldRowsAreDeletedAtMidnight() throws Exception {
		// a sensor no longer configured: its rows are only deleted
		int id = 999;
		// Rows 400 and 300 days old for an id that no sensor has.
		stdata(id, now - 400 * 86400000L, 1);
		stdata(id, now - 300 * 86400000L, 2);
		user.smallDisk = false;
		user.TimeEvent(midnight);
		// Only the 300-day row (meter 2) is still there, so with smallDisk off the midnight
		// cleanup drops rows older than a cutoff between 300 and 400 days.
		ResultSet rs = user.databaseConnection.createStatement().executeQuery("select meter from stdata where sensorid = " + id + " and ltime < '" + new Timestamp(now - 86400000L * 200) + "'");
		assertTrue(rs.next());
		assertEquals(2, rs.getInt(1));
		assertFalse(rs.next());
	}
}
