package plugins.wsmeasure;

import java.util.Hashtable;

/*
 * Charging stations (Green Up models). Holding registers (FC03/FC16). A station with two sides
 * has the block of side 2 at 0x0100 (the sensor's subaddress is its side, 1 when empty); the
 * reset and the clock are the station's, in the side 1 block only.
 *
 * reg     regs  value                                                 keys
 * 0x00     1    power: 1 on                                           power
 * 0x01     1    mode: 1 managed by Green Up, 0 stand-alone            mode
 * 0x02     1    0 idle, 1 available, 2 wait, 3 charge, 4 error        status
 * 0x03     1    plug in use: 0 none, 1 ev, 2 dom                      plug
 * 0x04     3    current now, average, peak of the charge (A)          instcurrent avgcurrent peakcurrent
 * 0x07     2    charge time, waiting time of the charge (s)           chgtime waitingtime
 * 0x09     2    user card number (U32, 0 = none)                      userid
 * 0x0B     1    1 three-phase charge                                  3p
 * 0x0C     1    station error bits 0-4                                powerfail rechwerror fatalhwerror chgerror lowbatt
 * 0x0D     1    charge error bits 0-8                                 evlockerror evdisconnect evchgcurrlimit evcpfail
 *                                                                     evoverheat domlockerror domchgcurrlimit domoverheat other
 * 0x0E     1    rated current (mA)
 * 0x0F     1    reserved
 * 0x10     2    authorization of the ev, dom plug: 1 allowed           chargestart chargewait
 * 0x12     1    charge level 0 full, 1 first, 2 second reduction (the station shows the one it applies)
 * 0x13     1    priority: 1 priority charge
 * 0x14     2    first, second reduction (% of the rated current)
 * 0x16     1    charge request: 1 a new request; cleared by writing the reductions (written with them) chgreq
 * 0x17     2    ev, dom plug disabled: 1 disabled                      ev dom (plugs: "1" enabled)
 * 0x19     1    hardware reset: write 1 (station)
 * 0x1A     2    clock, epoch seconds U32 (station)
 * 0x20    16    last finished charge: id U32, plug (1 ev, 2 dom), user U32, in time U32, out time U32
 *               (epoch s), average and peak current (A), charge and waiting time (s), 3p, station
 *               error bits, charge error bits
 * 0x30     8    totals: charges U32, average and peak current (A), charge time U32, waiting time U32 (s)
 * 0x38     4    firmware (major * 256 + minor), serial number U32, sides              firmware serial sides
 */
public class CS {
	private static final String[] STATUS = { "idle", "available", "wait", "charge", "error" };
	private static final String[] PLUGS = { "none", "ev", "dom" };
	private static final String[] STATION_ERRORS = { "powerfail", "rechwerror", "fatalhwerror", "chgerror", "lowbatt" };
	private static final String[] CHARGE_ERRORS = { "evlockerror", "evdisconnect", "evchgcurrlimit", "evcpfail", "evoverheat",
			"domlockerror", "domchgcurrlimit", "domoverheat", "other" };
	private static final int AUTH = 0x10, LEVEL = 0x12, PRIORITY = 0x13, LEVELS = 0x14, PLUGSOFF = 0x17, RESET = 0x19, CLOCK = 0x1A;

	// any Green Up model answers with its information block
	public static boolean testSensor(String gw, int addr, int model) {
		return Registers.holdingValues(gw, addr, 0x38, 4) != null;
	}

	// registers of the sensor's side; throws when the station does not answer
	private static int[] read(SensorCache s, int reg, int n) {
		int[] v = Registers.holdingValues(s.gatewayaddress, s.address, 0x100 * (sensorToSideNumber(s) - 1) + reg, n);
		if (v == null) throw new IllegalStateException("no answer");
		return v;
	}

	private static boolean write(SensorCache s, int reg, int... v) {
		return Registers.write(s.gatewayaddress, s.address, 0x100 * (sensorToSideNumber(s) - 1) + reg, v);
	}

	private static long u32(int[] v, int i) {
		return (long) v[i] << 16 | v[i + 1];
	}

	private static String flag(boolean b) {
		return b ? "1" : "0";
	}

	// keys[i] is "1" when bit i of v is set
	private static Hashtable<String,String> bits(Hashtable<String,String> h, String[] keys, int v) {
		for (int i = 0; i < keys.length; i++) h.put(keys[i], flag((v >> i & 1) != 0));
		return h;
	}

	// display: the times as h:mm:ss, else in seconds
	public static Hashtable<String,String> readStationCharge(SensorCache sensor, boolean display) {
		int[] v = read(sensor, 0, 0x19);
		Hashtable<String,String> h = new Hashtable<String,String>();
		h.put("status", STATUS[Math.min(v[2], 4)]);
		h.put("errors", flag(v[0x0C] != 0 || v[0x0D] != 0));
		h.put("chgreq", Boolean.toString(v[0x16] == 1));
		h.put("plug", PLUGS[v[3] <= 2 ? v[3] : 0]);
		String[] k = { "instcurrent", "avgcurrent", "peakcurrent", "chgtime", "waitingtime" };
		for (int i = 0; i < k.length; i++) {
			int x = v[4 + i];
			h.put(k[i], display && i >= 3 ? String.format("%d:%02d:%02d", x / 3600, x / 60 % 60, x % 60) : Integer.toString(x));
		}
		return h;
	}

	public static Hashtable<String,String> readStationState(SensorCache sensor) {
		int[] v = read(sensor, 0, 2);
		Hashtable<String,String> h = new Hashtable<String,String>();
		h.put("power", flag(v[0] == 1));
		h.put("mode", flag(v[1] == 1));
		return h;
	}

	public static Hashtable<String,String> readStationInfo(SensorCache sensor) {
		int[] v = read(sensor, 0x38, 4);
		Hashtable<String,String> h = new Hashtable<String,String>();
		h.put("firmware", (v[0] >> 8) + "." + (v[0] & 0xFF));
		h.put("serial", Long.toString(u32(v, 1)));
		h.put("sides", Integer.toString(v[3]));
		return h;
	}

	// whether the plug in use (ev when none) may charge, and the charge level
	public static Hashtable<String,String> readStationCommandState(SensorCache sensor) {
		int[] v = read(sensor, 0, 0x13);
		boolean allowed = v[AUTH + (v[3] == 2 ? 1 : 0)] == 1;
		Hashtable<String,String> h = new Hashtable<String,String>();
		h.put("chargestart", flag(allowed));
		h.put("chargewait", flag(!allowed));
		h.put("level", Integer.toString(v[LEVEL]));
		return h;
	}

	public static Hashtable<String,String> readStationErrors(SensorCache sensor) {
		return bits(new Hashtable<String,String>(), STATION_ERRORS, read(sensor, 0x0C, 1)[0]);
	}

	public static Hashtable<String,String> readChargeErrors(SensorCache sensor) {
		return bits(new Hashtable<String,String>(), CHARGE_ERRORS, read(sensor, 0x0D, 1)[0]);
	}

	// "1" enabled, "0" disabled
	public static Hashtable<String,String> readPlugsStatus(SensorCache sensor) {
		int[] v = read(sensor, PLUGSOFF, 2);
		Hashtable<String,String> h = new Hashtable<String,String>();
		h.put("ev", flag(v[0] == 0));
		h.put("dom", flag(v[1] == 0));
		return h;
	}

	public static long readChargeHistId(SensorCache sensor) {
		return u32(read(sensor, 0x20, 2), 0);
	}

	// times in epoch ms
	public static Hashtable<String,String> readChargeHistData(SensorCache sensor) {
		int[] v = read(sensor, 0x20, 16);
		Hashtable<String,String> h = new Hashtable<String,String>();
		h.put("chargeid", Long.toString(u32(v, 0)));
		h.put("plug", v[2] == 1 ? "ev" : "dom");
		h.put("userid", Long.toString(u32(v, 3)));
		h.put("intime", Long.toString(u32(v, 5) * 1000));
		h.put("outtime", Long.toString(u32(v, 7) * 1000));
		String[] k = { "avgcurrent", "peakcurrent", "chgtime", "waittime" };
		for (int i = 0; i < k.length; i++) h.put(k[i], Integer.toString(v[9 + i]));
		h.put("3p", flag(v[13] == 1));
		bits(h, STATION_ERRORS, v[14]);
		return bits(h, CHARGE_ERRORS, v[15]);
	}

	public static Hashtable<String,String> readChargeStat(SensorCache sensor) {
		int[] v = read(sensor, 0x30, 8);
		Hashtable<String,String> h = new Hashtable<String,String>();
		h.put("numcharges", Long.toString(u32(v, 0)));
		h.put("avgcurrent", Integer.toString(v[2]));
		h.put("peakcurrent", Integer.toString(v[3]));
		h.put("chgtime", Long.toString(u32(v, 4)));
		h.put("waittime", Long.toString(u32(v, 6)));
		return h;
	}

	// user and flags of the charge in progress
	public static Hashtable<String,String> readChargeProperties(SensorCache sensor) {
		int[] v = read(sensor, 0x09, 5);
		Hashtable<String,String> h = new Hashtable<String,String>();
		h.put("userid", Long.toString(u32(v, 0)));
		h.put("3p", flag(v[2] == 1));
		bits(h, STATION_ERRORS, v[3]);
		return bits(h, CHARGE_ERRORS, v[4]);
	}

	// mA
	public static int readRatedCurrent(SensorCache sensor) {
		return read(sensor, 0x0E, 1)[0];
	}

	public static int readChargeLevel(SensorCache sensor) {
		return read(sensor, LEVEL, 1)[0];
	}

	public static boolean writeChargeLevel(SensorCache sensor, int level) {
		return level >= 0 && level <= 2 && write(sensor, LEVEL, level);
	}

	public static boolean writeChargeAuthorization(SensorCache sensor, boolean evPlug, boolean authorize) {
		return write(sensor, AUTH + (evPlug ? 0 : 1), authorize ? 1 : 0);
	}

	public static boolean writeMode(SensorCache sensor, boolean priority) {
		return write(sensor, PRIORITY, priority ? 1 : 0);
	}

	// percentages of the rated current; the write also answers the charge request
	public static boolean writeCurrentLevels(SensorCache sensor, int reduction1, int reduction2) {
		return reduction1 >= 0 && reduction1 <= 100 && reduction2 >= 0 && reduction2 <= 100
				&& write(sensor, LEVELS, reduction1, reduction2, 0);
	}

	public static boolean writeHardwareReset(SensorCache sensor) {
		return Registers.write(sensor.gatewayaddress, sensor.address, RESET, 1);
	}

	public static boolean writePlugsDisabled(SensorCache sensor, boolean evPlug, boolean disabled) {
		return write(sensor, PLUGSOFF + (evPlug ? 0 : 1), disabled ? 1 : 0);
	}

	public static boolean syncClock(SensorCache sensor) {
		long t = System.currentTimeMillis() / 1000;
		return Registers.write(sensor.gatewayaddress, sensor.address, CLOCK, (int) (t >> 16) & 0xFFFF, (int) t & 0xFFFF);
	}

	// the subaddress, 1 when empty
	public static int sensorToSideNumber(SensorCache sensor) {
		try {
			return Math.max(1, Integer.parseInt(sensor.subaddress.trim()));
		} catch (Exception e) {
			return 1;
		}
	}
}
