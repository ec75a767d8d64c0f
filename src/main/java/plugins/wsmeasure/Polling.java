/*
 * Keeps the gateway and sensor caches filled from the database and drives polling from the host's
 * scheduler. gatewayStartAll or gatewayStart fills gatewayCache, then gatewaySensorsUpdate fills
 * the gateway's sensors array and sensorCache with the same SensorCache objects, and the first
 * start of an enabled gateway registers its two schedules. Each schedule event reaches
 * pollingEvent, which sends it to statusPoll or dataPoll. Status changes are written to the
 * sensors and gateways tables, and to the UI flags, only when a code changes. Data-read failures
 * go through dataErrorAlert, which shares user.dataErrorTimestamp with the host.
 */
package plugins.wsmeasure;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;

import com.hsyco.Configuration;

/**
 * Gateway and sensor caches, the per-gateway polling and the database checkpoint.
 *
 * Each enabled gateway has two schedules in group "poll_<gatewayid>": "status" every
 * user.statusPollTime seconds reads each enabled sensor cheaply and keeps sensors.error (0 online,
 * 1 offline) and gateways.error (0 online, 1 offline: nothing answers, 2 errors: some sensors
 * offline), with the caches and the UI flags xerr.s<sensorid> / xerr.g<gatewayid>; "data" every
 * consolidation interval stores the import energy counter of each enabled energy, water or gas
 * sensor in stdata (meter = "Ea" in Wh, or litres, raw = the bytes read), the raw THD reading of
 * each sensor with THD in thdata, and the THD reading of the gateway's eq sensor in eqdata, with
 * thderror (a voltage THD above THDLIMIT %) and herror (a voltage harmonic above HLIMIT %).
 * A failed data read or store raises the data error alert (UI flag xerr.data).
 */
public class Polling {
	/**
	 * Keyed by sensorid; each value is the same object held in its gateway's sensors array, so an
	 * error set by statusPoll is seen through both.
	 */
	public static Hashtable<Integer, SensorCache> sensorCache = new Hashtable<Integer, SensorCache>();
	/**
	 * Keyed by gatewayid; gatewayStart reuses an existing entry, so its error code and sensors
	 * survive a restart of the gateway.
	 */
	public static Hashtable<Integer, GatewayCache> gatewayCache = new Hashtable<Integer, GatewayCache>();

	/**
	 * Percent limits compared against the numbers of the displayed readings; for example "8.5 %"
	 * gives 8.5, which is above THDLIMIT.
	 */
	static final double THDLIMIT = 8, HLIMIT = 5;
	/**
	 * Ids of the gateways whose schedules are registered; guarded by synchronizing on the set
	 * itself and never emptied, so a gateway that is stopped and restarted is not registered
	 * twice.
	 */
	private static final HashSet<Integer> scheduled = new HashSet<Integer>();
	/**
	 * The column order matches the indexes read in load (1 to 15); the left join gives a sensor
	 * with no gateway row a null gatewayaddress and gatewayname. Callers append a where clause
	 * with exactly one parameter.
	 */
	private static final String SENSORSELECT = "select s.sensorid, s.address, s.interfaceaddress, s.subaddress, s.name, s.modelid, s.gatewayid, "
			+ "s.loadid, s.enabled, s.priority, s.noalerts, s.nototals, s.error, g.address, g.name from sensors s left join gateways g on g.gatewayid = s.gatewayid where ";

	/**
	 * Synchronized, so calls of this method run one at a time; defrag selects "checkpoint defrag"
	 * over a plain "checkpoint".
	 */
	public static synchronized void checkPoint(boolean defrag) {
		try {
			Statement st = user.databaseConnection.createStatement();
			st.execute(defrag ? "checkpoint defrag" : "checkpoint");
			st.close();
		} catch (Exception e) {
			user.errorLog("WSMEASURE CHECKPOINT ERROR: " + e);
		}
	}

	/**
	 * Logs only while dataErrorTimestamp is 0, and every call with on refreshes the timestamp; a
	 * call with on false clears only the UI flag and leaves the timestamp as it is.
	 */
	public static void dataErrorAlert(boolean on) {
		if (on) {
			if (user.dataErrorTimestamp == 0) user.errorLog("WSMEASURE DATA ERROR");
			user.dataErrorTimestamp = System.currentTimeMillis();
		}
		user.uiSet("xerr.data", "flag", on ? "true" : "false");
	}

	/**
	 * The group is "poll_<id>", so substring(5) drops the prefix ("poll_12" gives 12). A gateway
	 * that is deleted or stopped is skipped here, and this is how polling ends without
	 * unregistering the schedules.
	 */
	public static void pollingEvent(String groupname, String schedulename) {
		GatewayCache gc = gatewayCache.get(Integer.parseInt(groupname.substring(5)));
		if (gc == null || !gc.enabled) return;
		if (schedulename.equals("status")) statusPoll(gc);
		else if (schedulename.equals("data")) dataPoll(gc);
	}

	/**
	 * gatewayStart does not set error, so the stored code from column 7 is restored afterwards and
	 * shown as the xerr.g flag. An exception ends the loop and is logged, leaving the remaining
	 * gateways unstarted.
	 */
	public static void gatewayStartAll() {
		try {
			PreparedStatement ps = user.databaseConnection.prepareStatement("select gatewayid, name, address, rackid, eqsensorid, enabled, error from gateways");
			ResultSet rs = ps.executeQuery();
			while (rs.next()) {
				gatewayStart(rs.getInt(1), rs.getString(2), rs.getString(3), rs.getInt(4), rs.getInt(5), rs.getBoolean(6));
				GatewayCache gc = gatewayCache.get(rs.getInt(1));
				gc.error = rs.getInt(7);
				user.uiSet("xerr.g" + gc.gatewayid, "flag", gc.error != 0 ? "true" : "false");
			}
			ps.close();
		} catch (Exception e) {
			user.errorLog("WSMEASURE GATEWAYS LOAD ERROR: " + e);
		}
	}

	/**
	 * Schedules are registered only on the first enabled start of an id. Their periods are
	 * statusPollTime seconds in ms and the consolidation minutes times 60000 (15 gives 900000 ms).
	 * Later changes to these values do not alter a schedule that is already registered.
	 */
	public static void gatewayStart(int gatewayid, String name, String address, int rackid, int eqsensorid, boolean enabled) {
		GatewayCache gc = gatewayCache.get(gatewayid);
		if (gc == null) gc = new GatewayCache();
		gc.gatewayid = gatewayid;
		gc.name = name;
		gc.address = address;
		gc.rackid = rackid;
		gc.eqsensorid = eqsensorid;
		gc.enabled = enabled;
		gatewayCache.put(gatewayid, gc);
		// Runs after the put because gatewaySensorsUpdate looks the gateway up in gatewayCache and
		// does nothing when it is absent.
		gatewaySensorsUpdate(gatewayid);
		synchronized (scheduled) {
			if (enabled && scheduled.add(gatewayid)) {
				user.schedulerRegister("poll_" + gatewayid, "status", user.statusPollTime * 1000);
				user.schedulerRegister("poll_" + gatewayid, "data", interval() * 60000);
			}
		}
		user.messageLog("WSMEASURE GATEWAY " + name + " (" + address + ") " + (enabled ? "STARTED" : "DISABLED"));
	}

	/**
	 * When no row has this id, nothing changes; a database error is logged.
	 */
	public static void gatewayStart(int gatewayid) {
		try {
			PreparedStatement ps = user.databaseConnection.prepareStatement("select name, address, rackid, eqsensorid, enabled from gateways where gatewayid = ?");
			ps.setInt(1, gatewayid);
			ResultSet rs = ps.executeQuery();
			if (rs.next()) gatewayStart(gatewayid, rs.getString(1), rs.getString(2), rs.getInt(3), rs.getInt(4), rs.getBoolean(5));
			ps.close();
		} catch (Exception e) {
			user.errorLog("WSMEASURE GATEWAY START ERROR: " + e);
		}
	}

	// the schedules stay registered (the host has no unregister); pollingEvent skips a disabled gateway
	public static void gatewayStop(int gatewayid) {
		GatewayCache gc = gatewayCache.get(gatewayid);
		if (gc != null) gc.enabled = false;
	}

	/**
	 * Removes the gateway and each of its cached sensors; its schedules stay, and pollingEvent
	 * ignores them once the entry is gone.
	 */
	public static void gatewayDelete(int gatewayid) {
		GatewayCache gc = gatewayCache.remove(gatewayid);
		if (gc != null) for (SensorCache s : gc.sensors) sensorCache.remove(s.sensorid);
		user.uiSet("xerr.g" + gatewayid, "flag", "false");
	}

	// reloads every sensor of the gateway (disabled ones too) into the gateway and the sensor cache
	public static void gatewaySensorsUpdate(int gatewayid) {
		GatewayCache gc = gatewayCache.get(gatewayid);
		// An uncached gateway has no sensors array to fill.
		if (gc == null) return;
		try {
			// A failed query throws before any change, so the gateway's sensors and the cache keep
			// their previous contents.
			ArrayList<SensorCache> list = load("s.gatewayid = ?", gatewayid);
			// The old array is kept so entries dropped from the table can be removed after the new
			// ones are put. The identity check keeps a sensor that now belongs to another gateway:
			// its map entry is a different object.
			SensorCache[] old = gc.sensors;
			gc.sensors = list.toArray(new SensorCache[0]);
			for (SensorCache s : list) {
				sensorCache.put(s.sensorid, s);
				user.uiSet("xerr.s" + s.sensorid, "flag", s.error != 0 ? "true" : "false");
			}
			// the sensors no longer in the table still map to their old entry
			for (SensorCache s : old)
				if (sensorCache.get(s.sensorid) == s) sensorCache.remove(s.sensorid);
		} catch (Exception e) {
			user.errorLog("WSMEASURE SENSORS LOAD ERROR: " + e);
		}
	}

	/**
	 * A linear scan of every cached sensor in Hashtable order, so when two sensors share a gateway
	 * address and unit address, which one is returned is not fixed. Sensors with no gateway
	 * address never match.
	 */
	public static SensorCache searchSensorCache(String gatewayaddress, int address) {
		for (SensorCache s : sensorCache.values())
			if (s.address == address && s.gatewayaddress != null && s.gatewayaddress.equals(gatewayaddress)) return s;
		return null;
	}

	/**
	 * Sensors only use 0 and 1; code 2 is used only for gateways.
	 */
	public static void sensorErrorFlag(SensorCache sensor, boolean error) {
		sensorError(sensor, error ? 1 : 0);
	}

	/**
	 * On a cache miss the sensor is read from the database but not cached, so each miss queries
	 * again and the returned object is not the one polling updates. Returns null when no row
	 * exists or the load fails.
	 */
	public static SensorCache sensorGet(int sensorid) {
		SensorCache s = sensorCache.get(sensorid);
		try {
			if (s == null) {
				ArrayList<SensorCache> list = load("s.sensorid = ?", sensorid);
				if (list.size() > 0) s = list.get(0);
			}
		} catch (Exception e) {
			user.errorLog("WSMEASURE SENSOR LOAD ERROR: " + e);
		}
		return s;
	}

	/**
	 * The single parameter is bound to id; rows come in sensorid order, and a null subaddress
	 * becomes "".
	 */
	private static ArrayList<SensorCache> load(String where, int id) throws Exception {
		ArrayList<SensorCache> list = new ArrayList<SensorCache>();
		PreparedStatement ps = user.databaseConnection.prepareStatement(SENSORSELECT + where + " order by s.sensorid");
		ps.setInt(1, id);
		ResultSet rs = ps.executeQuery();
		while (rs.next()) {
			SensorCache s = new SensorCache();
			s.sensorid = rs.getInt(1);
			s.address = rs.getInt(2);
			s.interfaceaddress = rs.getInt(3);
			s.subaddress = rs.getString(4) == null ? "" : rs.getString(4);
			s.name = rs.getString(5);
			s.modelid = rs.getInt(6);
			s.gatewayid = rs.getInt(7);
			s.loadid = rs.getInt(8);
			s.enabled = rs.getBoolean(9);
			s.priority = rs.getBoolean(10);
			s.noalerts = rs.getBoolean(11);
			s.nototals = rs.getBoolean(12);
			s.error = rs.getInt(13);
			s.gatewayaddress = rs.getString(14);
			s.gatewayname = rs.getString(15);
			list.add(s);
		}
		ps.close();
		return list;
	}

	/**
	 * Minutes; 15 when the host has no value.
	 */
	private static int interval() {
		return user.dataConsolidationIntervalMinutes == null ? 15 : user.dataConsolidationIntervalMinutes;
	}

	/**
	 * The model row for a valid modelid, else null. dataPoll treats a non-empty m[6], m[4] or
	 * m[11] as energy, THD or harmonics logging.
	 */
	private static String[] model(int modelid) {
		return modelid >= 0 && modelid < user.Models.size() ? user.Models.elementAt(modelid) : null;
	}

	// ---- status

	private static void statusPoll(GatewayCache gc) {
		// n counts the enabled sensors polled and failed counts those that did not answer. With 4
		// enabled: 1 failed gives 2, 4 failed gives 1, and none failed gives 0. With no enabled
		// sensors, a TCP check of the gateway decides 0 or 1.
		int n = 0, failed = 0;
		for (SensorCache s : gc.sensors) {
			if (!s.enabled) continue;
			boolean ok;
			try {
				ok = online(s);
			} catch (Exception e) {
				// A read that throws counts as offline.
				ok = false;
			}
			n++;
			if (!ok) failed++;
			sensorError(s, ok ? 0 : 1);
		}
		gatewayError(gc, n == 0 ? (reachable(gc.address) ? 0 : 1) : failed == 0 ? 0 : failed == n ? 1 : 2);
	}

	// the cheap read of each family, as testSensor checks it
	static boolean online(SensorCache s) {
		String gw = s.gatewayaddress;
		int a = s.address;
		// Each family is checked with one read; the VIF families need "V1", or "I1", to be present
		// and not -1.
		switch (s.modelid) {
		case 0: case 1: case 2: case 3:
			return ok(EMDX3.decodeVIF(EMDX3.readVIF(gw, a)), "V1");
		case 4: case 5:
			return ok(IME.decodeVIF467x(IME.readVIF467x(gw, a)), "V1");
		case 6: case 7: case 8: case 94:
			return ok(IME.decodeVIF468x(IME.readVIF468x(gw, a)), "V1");
		case 9: case 18: case 19:
			return ok(IME.decodeVIF4686(IME.readVIF4686(gw, a)), "V1");
		case 63:
			return ok(IME.decodeVIF412068(IME.readVIF412068(gw, a)), "V1");
		case 20:
			return ok(DMX3.decodeVIF(DMX3.readVIF(gw, a)), "I1");
		case 21:
			return ok(DPX3.decodeVIF(DPX3.readVIF(gw, a)), "I1");
		case 42:
			return ok(DX3.decodeVIF(DX3.readVIF(gw, a)), "I1");
		case 41:
			// Model 41 must decode all 11 VIF keys.
			return CONTREL.decodeVIF(CONTREL.readVIF(gw, a)).size() == 11;
		case 44: case 45: case 46: case 92: case 93:
			return ok(F4.decodeVIFN200(F4.readVIFN200(gw, a)), "V1");
		case 48: case 49:
			return ok(ENTES.decodeVIFMPR46S(ENTES.readVIFMPR46S(gw, a)), "V1");
		case 62:
			return EMS.discovery(gw, a, EMS.getInterfaceAddress(s), 1, true);
		case 90:
			return M7TIC.readDecodeDigitalInputsState(gw, a) != null;
		case 91:
			return M7TIC.readDecodeDigitalOutputsState(gw, a) != null;
		case 10: case 11: case 12: case 13: case 14: case 15: case 16: case 17: case 61: case 64: case 39: case 40: case 43:
			// Counter models are online when the energy read succeeds; the throwaway array holds
			// the raw bytes.
			return energy(s, new byte[1][]) >= 0;
		}
		String[] m = model(s.modelid);
		// A model that is not listed is checked only when m[12] starts with "greenup"; any other
		// is counted online.
		if (m != null && m[12] != null && m[12].startsWith("greenup")) return CS.testSensor(gw, a, s.modelid);
		return true;
	}

	/**
	 * False on an empty map (a failed read), a missing key, or -1 (a register not available).
	 */
	private static boolean ok(Hashtable<String, Integer> h, String key) {
		return h.size() > 0 && h.get(key) != null && h.get(key).intValue() != -1;
	}

	/**
	 * TCP connect to port 502 (Modbus TCP) with a 1 s timeout; the socket is closed by
	 * try-with-resources, and any failure counts as unreachable.
	 */
	private static boolean reachable(String address) {
		try (Socket so = new Socket()) {
			so.connect(new InetSocketAddress(address, 502), 1000);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Only a change of code writes the table, the flag and the log, so repeated polls in the same
	 * state cost no database write.
	 */
	private static void sensorError(SensorCache s, int error) {
		if (s.error == error) return;
		s.error = error;
		update("update sensors set error = ? where sensorid = ?", error, s.sensorid);
		user.uiSet("xerr.s" + s.sensorid, "flag", error != 0 ? "true" : "false");
		user.messageLog("WSMEASURE SENSOR " + s.name + " (" + s.gatewayaddress + ":" + s.address + ") " + (error == 0 ? "ONLINE" : "OFFLINE"));
	}

	/**
	 * Unlike sensorError, the UI flag is refreshed on every poll; the table and the log change
	 * only with the code.
	 */
	private static void gatewayError(GatewayCache gc, int error) {
		user.uiSet("xerr.g" + gc.gatewayid, "flag", error != 0 ? "true" : "false");
		if (gc.error == error) return;
		gc.error = error;
		update("update gateways set error = ? where gatewayid = ?", error, gc.gatewayid);
		user.messageLog("WSMEASURE GATEWAY " + gc.name + " (" + gc.address + ") " + (error == 0 ? "ONLINE" : error == 1 ? "OFFLINE" : "ERRORS"));
	}

	/**
	 * Errors are logged rather than thrown, so a poll goes on after a failed status write.
	 */
	private static void update(String sql, int value, int id) {
		try {
			PreparedStatement ps = user.databaseConnection.prepareStatement(sql);
			ps.setInt(1, value);
			ps.setInt(2, id);
			exec(ps);
		} catch (Exception e) {
			user.errorLog("WSMEASURE STATUS UPDATE ERROR: " + e);
		}
	}

	// ---- data

	private static void dataPoll(GatewayCache gc) {
		// One timestamp for the whole poll, so every row written in it shares ltime.
		Timestamp now = new Timestamp(System.currentTimeMillis());
		for (SensorCache s : gc.sensors) {
			String[] m = model(s.modelid);
			// an offline sensor is already flagged by the status poll
			if (!s.enabled || s.error == 1 || m == null) continue;
			try {
				// an EMS module logs energy and THD only when discovery found its meter
				if (s.modelid == 62 && !EMS.discoveryGet(s.gatewayaddress, s.address).contains("meter")) continue;
				// One slot reused: energy fills raw[0] and its row is inserted before thd
				// overwrites the slot with its own bytes.
				byte[][] raw = new byte[1][];
				if (m[6].length() > 0) {
					long ea = energy(s, raw);
					// Throwing skips the THD rows of this sensor and raises the data alert in the
					// catch.
					if (ea < 0) throw new Exception("no energy reading");
					PreparedStatement ps = row("insert into stdata (sensorid, ltime, raw, meter) values (?, ?, ?, ?)", s, now, raw[0]);
					ps.setInt(4, (int) ea);
					exec(ps);
				}
				if (m[4].length() > 0) {
					Hashtable<String, String> thd = thd(s, raw);
					exec(row("insert into thdata (sensorid, ltime, raw) values (?, ?, ?)", s, now, raw[0]));
					// Only the gateway's eqsensorid gets an eqdata row.
					if (s.sensorid == gc.eqsensorid) {
						PreparedStatement ps = row("insert into eqdata (sensorid, ltime, raw, thderror, herror) values (?, ?, ?, ?, ?)", s, now, raw[0]);
						// Matches the thdV and thdU keys only, so current THD never sets thderror;
						// for example, thdV2 "9.1 %" gives 9.1 > 8, which is true.
						ps.setBoolean(4, over(thd, "thd[VU].*", THDLIMIT));
						// The short-circuit reads harmonics only for models with m[11]; "" lets
						// every harmonic key count.
						ps.setBoolean(5, m[11].length() > 0 && over(harmonicV(s), "", HLIMIT));
						exec(ps);
					}
				}
			} catch (Exception e) {
				// The catch is inside the loop, so one failing sensor does not stop the others;
				// the message is logged only in verbose mode, but the alert is always raised.
				if (Configuration.verboseLog) user.errorLog("WSMEASURE DATA " + s.name + ": " + e);
				dataErrorAlert(true);
			}
		}
	}

	// an insert of a row of the sensor at time t with its raw bytes as the first three values
	private static PreparedStatement row(String sql, SensorCache s, Timestamp t, byte[] raw) throws Exception {
		// Binds parameters 1 to 3; callers bind any further parameters before exec.
		PreparedStatement ps = user.databaseConnection.prepareStatement(sql);
		ps.setInt(1, s.sensorid);
		ps.setTimestamp(2, t);
		ps.setBytes(3, raw);
		return ps;
	}

	/**
	 * The statement is closed even when execute throws.
	 */
	private static void exec(PreparedStatement ps) throws Exception {
		try {
			ps.execute();
		} finally {
			ps.close();
		}
	}

	// true when a value of a key matching keys ("" = any) is above limit; arrays "[a,b,...]" count element by element
	private static boolean over(Hashtable<String, String> h, String keys, double limit) {
		// Brackets are stripped and each comma part is parsed up to its first space; with limit 5,
		// "[1.2,6.0,0.3]" gives true at 6.0. Parts that are not numbers are skipped.
		for (String k : h.keySet()) {
			if (keys.length() > 0 && !k.matches(keys)) continue;
			for (String v : h.get(k).replaceAll("[\\[\\]]", "").split(",")) {
				try {
					if (Double.parseDouble(v.trim().split(" ")[0]) > limit) return true;
				} catch (NumberFormatException e) {
				}
			}
		}
		return false;
	}

	// the import energy counter "Ea" (Wh, litres for water and gas) of a sensor as readSensor's enrt reads it, -1 on a
	// failed read; raw[0] = the bytes read
	static long energy(SensorCache s, byte[][] raw) {
		// inv is set by a "#inv" subaddress suffix and passed only to the readers of models 20,
		// 21, 42 and 62.
		String gw = s.gatewayaddress, sub = s.subaddress == null ? "" : s.subaddress;
		int a = s.address;
		boolean inv = sub.endsWith("#inv");
		byte[] d;
		Hashtable<String, Long> h = null;
		switch (s.modelid) {
		case 0: case 1: case 2: case 3:
			h = EMDX3.decodePartialEnergyPos(d = EMDX3.readPartialEnergyPos(gw, a)); break;
		case 4: case 5:
			h = IME.decodeEnergyPos467x(d = IME.readEnergyPos467x(gw, a)); break;
		case 6: case 7:
			h = IME.decodeEnergyPos4680(d = IME.readEnergyPos4680(gw, a)); break;
		case 8: case 18: case 19:
			h = IME.decodeEnergyPos468x(d = IME.readEnergyPos4684(gw, a)); break;
		case 9:
			h = IME.decodeEnergyPos468x(d = IME.readEnergyPos4686(gw, a)); break;
		case 63:
			h = IME.decodeEnergyPos412068(d = IME.readEnergyPos412068(gw, a)); break;
		case 94:
			h = IME.decodeEnergyPos412074(d = IME.readEnergyPos412074(gw, a)); break;
		case 20:
			h = DMX3.decodeEnergyPos(d = DMX3.readEnergyPos(gw, a, inv)); break;
		case 21:
			h = DPX3.decodeEnergyPos(d = DPX3.readEnergyPos(gw, a, inv)); break;
		case 42:
			h = DX3.decodeEnergyPos(d = DX3.readEnergyPos(gw, a, inv)); break;
		case 62:
			h = EMS.decodeEnergyPos(d = EMS.readEnergyPos(gw, a, inv)); break;
		case 41:
			h = CONTREL.decodePartialEnergyPos(d = CONTREL.readPartialEnergyPos(gw, a)); break;
		case 44: case 92:
			h = F4.decodeEnergyPosN200(d = F4.readEnergyPosN200(gw, a), 100); break;
		case 45: case 46: case 93:
			h = F4.decodeEnergyPosN200(d = F4.readEnergyPosN200(gw, a), 10); break;
		case 48: case 49:
			h = ENTES.decodeEnergyPosMPR46S(d = ENTES.readEnergyPosMPR46S(gw, a)); break;
		case 43:
			h = GENERIC.decodeTotalEnergy(d = GENERIC.readTotalEnergy(gw, a, sub)); break;
		case 10: case 11: case 12: case 13: case 14: case 15: case 16: case 17: case 61: case 64:
			// The subaddress prefix picks the reader ("1:3" uses F4.readTotalCounter); any other
			// prefix leaves d null, so the result is -1.
			if (sub.startsWith("0:")) h = EMDX3.decodeTotalEnergyCounter(d = EMDX3.readTotalEnergyCounter(gw, a, sub));
			else if (sub.startsWith("1:")) h = F4.decodeTotalEnergyCounter(d = F4.readTotalCounter(gw, a, sub));
			else if (sub.startsWith("2:")) h = F4.decodeTotalEnergyCounter12(d = F4.readTotalCounter12(gw, a, sub));
			else if (sub.startsWith("3:")) h = EMS.decodeTotalEnergyCounter(d = EMS.readTotalCounter(gw, a, sub));
			else d = null;
			break;
		case 39: case 40:
			if (sub.startsWith("0:")) h = EMDX3.decodeTotalM3Counter(d = EMDX3.readTotalM3Counter(gw, a, sub));
			else if (sub.startsWith("1:")) h = F4.decodeTotalM3Counter(d = F4.readTotalCounter(gw, a, sub));
			else if (sub.startsWith("2:")) h = F4.decodeTotalM3Counter12(d = F4.readTotalCounter12(gw, a, sub));
			else if (sub.startsWith("3:")) h = EMS.decodeTotalM3Counter(d = EMS.readTotalCounter(gw, a, sub));
			else d = null;
			break;
		// Models with no energy reader give -1.
		default:
			d = null;
		}
		// Set even when the read failed, so raw[0] may be null.
		raw[0] = d;
		// A read of 2 bytes or fewer, a null map or a missing "Ea" all give -1.
		Long ea = (d == null || d.length < 3 || h == null) ? null : h.get("Ea");
		return ea == null ? -1 : ea;
	}

	// the THD reading of a sensor, displayed; raw[0] = the bytes read
	private static Hashtable<String, String> thd(SensorCache s, byte[][] raw) throws Exception {
		String gw = s.gatewayaddress;
		int a = s.address;
		byte[] d;
		Hashtable<String, String> h;
		switch (s.modelid) {
		case 0: case 1: case 2: case 3:
			h = EMDX3.displayTHD(d = EMDX3.readTHD(gw, a)); break;
		case 21:
			h = DPX3.displayTHD(d = DPX3.readTHD(gw, a)); break;
		case 41:
			h = CONTREL.displayTHD(d = CONTREL.readTHD(gw, a)); break;
		case 42:
			h = DX3.displayTHD(d = DX3.readTHD(gw, a)); break;
		case 44: case 92:
			h = F4.displayTHDN200(d = F4.readTHDN200(gw, a)); break;
		case 45: case 46: case 93:
			h = F4.displayTHDN200(d = F4.readTHDN300(gw, a)); break;
		case 48: case 49:
			h = ENTES.displayTHDMPR46S(d = ENTES.readTHDMPR46S(gw, a)); break;
		case 62:
			h = EMS.displayTHD(d = EMS.readTHD(gw, a)); break;
		default:
			throw new Exception("no THD reader for model " + s.modelid);
		}
		if (d == null) throw new Exception("no THD reading");
		raw[0] = d;
		return h;
	}

	// the voltage harmonics of a sensor with harmonics, displayed
	private static Hashtable<String, String> harmonicV(SensorCache s) throws Exception {
		String gw = s.gatewayaddress;
		int a = s.address;
		switch (s.modelid) {
		case 2: case 3:
			return EMDX3.displayHarmonicV(EMDX3.readHarmonicV(gw, a));
		case 44:
			return F4.displayHarmonicVN200(F4.readHarmonicVN200(gw, a));
		case 45:
			return F4.displayHarmonicVN300(F4.readHarmonicVN300(gw, a));
		case 46:
			return F4.displayHarmonicVN300(F4.readHarmonicVN400(gw, a));
		case 49:
			return ENTES.displayHarmonicVMPR47S(ENTES.readHarmonicVMPR47S(gw, a));
		case 62:
			return EMS.displayHarmonicV(EMS.readHarmonicV(gw, a));
		}
		// In dataPoll this lands in the catch after the stdata and thdata rows are already
		// written, so only the eqdata row is missing and the alert is raised.
		throw new Exception("no harmonics reader for model " + s.modelid);
	}
}
