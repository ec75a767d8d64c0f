package plugins.wsmeasure;

import java.util.Enumeration;
import java.util.Hashtable;

import plugins.wsmeasure.Registers.Block;

/*
 * EMS modules (model 62). Each module answers on its own unit address; the EMS interface it hangs
 * on (SensorCache.interfaceaddress, the "address-interface" form; a module without one is its own
 * interface) keeps the device table and the alarm stack. Layouts VIF ... HARI are those of Registers.
 *
 * unit       reg     kind     regs  value                                     keys
 * module     0x0100  input    21    VIF layout                                V1 .. F
 *            0x0120  input    11    POWER layout                              P+ P- Q+ Q- S PF
 *            0x0140  input     4    EPOS layout (imported)                    Ea Er
 *            0x0144  input     4    ENEG layout (exported)                    Es Ers
 *            0x0150  input     7    THD layout                                thdV1 .. thdIn
 *            0x0160  input    24    HARV layout                               harV1 harV2 harV3
 *            0x0180  input    24    HARI layout                               harI1 harI2 harI3
 *            0x0200  input  2 x 8   pulse counters, ports 1-8 ("3:port"):     Ea (Wh) / Vol (litres)
 *                                   U32 Wh or litres
 *            0x3000  holding   1    breaker: 0 open, 1 closed, 2 tripped;     state
 *                                   writing 0 opens it, 1 closes it
 *            0x3001  holding   1    contactor: 0 off, 1 on                    state
 *            0x3010  holding   2    generic outputs 1, 2: 0 off, 1 on         out.1 out.2
 * interface  0x2000  input     1    number of modules in the table (0-32)
 *            0x2001  input  3 x n   per module: unit address, function bits,
 *                                   linked unit address (0 = none)
 *            0x2500  input  5 x 20  alarm stack, newest first (Alarms): bytes year (2 digits), month,
 *                                   day, hour, minute, second, module address, variable group;
 *                                   then the variable id (16 bits). Group 0 = empty record.
 * Function bits: 0 meter, 1 breaker state, 2 breaker command, 3 contactor, 4 generic outputs,
 * 5 generic inputs, 6 pulse counters (the channel names discoveryGet lists, in that order).
 * Inverted (subaddress "#inv"): power shows P+/P- and Q+/Q- swapped, the energies are swapped.
 */
public class EMS {
	static final Block VIF = new Block(true, 0x0100, Registers.VIF);
	static final Block POWER = new Block(true, 0x0120, Registers.POWER);
	static final Block EPOS = new Block(true, 0x0140, Registers.EPOS);
	static final Block ENEG = new Block(true, 0x0144, Registers.ENEG);
	static final Block THD = new Block(true, 0x0150, Registers.THD);
	static final Block HARV = new Block(true, 0x0160, Registers.HARV);
	static final Block HARI = new Block(true, 0x0180, Registers.HARI);
	static final Block COUNTER = new Block(true, 0x0200, Registers.COUNTER);
	static final Block M3 = new Block(true, 0x0200, Registers.M3);
	private static final int BREAKER = 0x3000, CONTACTOR = 0x3001, OUTPUTS = 0x3010;
	private static final String[] CHANNELS = { "meter", "breaker.state", "breaker.command", "contactor", "generic.output",
			"generic.input", "counter" };
	private static final String[] BREAKER_STATES = { "open", "closed", "tripped" };
	// what discovery found, by "gateway:address": { interface, function bits, linked address }
	private static final Hashtable<String, int[]> found = new Hashtable<String, int[]>();

	public static byte[] readVIF(String gw, int addr) {
		return VIF.read(gw, addr);
	}

	public static Hashtable<String,String> displayVIF(byte[] d) {
		return VIF.display(d);
	}

	public static byte[] readPower(String gw, int addr, boolean inverted) {
		return POWER.read(gw, addr, inverted);
	}

	public static Hashtable<String,String> displayPower(byte[] d) {
		return POWER.display(d);
	}

	public static byte[] readTHD(String gw, int addr) {
		return THD.read(gw, addr);
	}

	public static Hashtable<String,String> displayTHD(byte[] d) {
		return THD.display(d);
	}

	public static byte[] readHarmonicV(String gw, int addr) {
		return HARV.read(gw, addr);
	}

	public static Hashtable<String,String> displayHarmonicV(byte[] d) {
		return HARV.display(d);
	}

	public static byte[] readHarmonicI(String gw, int addr) {
		return HARI.read(gw, addr);
	}

	public static Hashtable<String,String> displayHarmonicI(byte[] d) {
		return HARI.display(d);
	}

	public static byte[] readEnergyPos(String gw, int addr, boolean inverted) {
		return (inverted ? ENEG : EPOS).read(gw, addr);
	}

	public static Hashtable<String,String> displayEnergyPos(byte[] d) {
		return EPOS.display(d);
	}

	// "Ea" in Wh
	public static Hashtable<String,Long> decodeEnergyPos(byte[] d) {
		return EPOS.decodeLong(d, 1, "Ea");
	}

	public static byte[] readEnergyNeg(String gw, int addr, boolean inverted) {
		return (inverted ? EPOS : ENEG).read(gw, addr);
	}

	public static Hashtable<String,String> displayEnergyNeg(byte[] d) {
		return ENEG.display(d);
	}

	public static byte[] readTotalCounter(String gw, int addr, String sub) {
		int p = Registers.port(sub, 8);
		return p < 0 ? null : COUNTER.read(gw, addr, 2 * (p - 1));
	}

	public static Hashtable<String,String> displayTotalEnergyCounter(byte[] d) {
		return COUNTER.display(d);
	}

	public static Hashtable<String,String> displayTotalM3Counter(byte[] d) {
		return M3.display(d);
	}

	// "Ea" in Wh
	public static Hashtable<String,Long> decodeTotalEnergyCounter(byte[] d) {
		return COUNTER.decodeLong(d, 1, "Ea");
	}

	// "Ea" in litres
	public static Hashtable<String,Long> decodeTotalM3Counter(byte[] d) {
		return COUNTER.decodeLong(d, 1, "Ea");
	}

	// the module is its own interface
	public static boolean discovery(String gw, int addr, int n, boolean force) {
		return discovery(gw, addr, addr, n, force);
	}

	/**
	 * Looks the module up in the device table of the interface, in up to n attempts, and keeps
	 * what it found for discoveryGet and selectAllLinks. With force false a module already found is
	 * not read again.
	 */
	public static boolean discovery(String gw, int addr, int ifaceAddr, int n, boolean force) {
		String k = gw + ':' + addr;
		if (!force && found.containsKey(k)) return true;
		for (int t = 0; t < n; t++) {
			int[] c = table(gw, ifaceAddr);
			if (c == null) continue;
			for (int i = 0; i + 2 < c.length; i += 3)
				if (c[i] == addr) {
					found.put(k, new int[] { ifaceAddr, c[i + 1], c[i + 2] });
					return true;
				}
			break;
		}
		found.remove(k);
		return false;
	}

	// the interface's device table, 3 values per module; null when it does not answer
	private static int[] table(String gw, int iface) {
		byte[] d = Registers.readInput(gw, iface, 0x2000, 1);
		int n = d == null ? -1 : (int) Math.min(Registers.value(d, 0, 1, false), 32);
		if (n <= 0) return n == 0 ? new int[0] : null;
		d = Registers.readInput(gw, iface, 0x2001, 3 * n);
		if (d == null) return null;
		int[] v = new int[3 * n];
		for (int i = 0; i < v.length; i++) v[i] = (int) Registers.value(d, i, 1, false);
		return v;
	}

	public static void discoveryReset(String gw, int addr) {
		found.remove(gw + ':' + addr);
	}

	// the channels of the module as quoted names, comma separated ("" when not found)
	public static String discoveryGet(String gw, int addr) {
		SensorCache s = Polling.searchSensorCache(gw, addr);
		if (s != null) discovery(gw, addr, getInterfaceAddress(s), 1, false);
		int[] f = found.get(gw + ':' + addr);
		StringBuilder sb = new StringBuilder();
		for (int i = 0; f != null && i < CHANNELS.length; i++)
			if ((f[1] >> i & 1) != 0) sb.append(sb.length() > 0 ? "," : "").append('"').append(CHANNELS[i]).append('"');
		return sb.toString();
	}

	/**
	 * The links between modules of the plant's EMS sensors as a JSON array, one object per linked
	 * module: gateway, address, sensor, interface, link (the linked address) and linksensor ("" when
	 * no sensor has that address). "" when there is none.
	 */
	public static String selectAllLinks() {
		for (SensorCache s : Polling.sensorCache.values())
			if (s.modelid == 62 && s.enabled) discovery(s.gatewayaddress, s.address, getInterfaceAddress(s), 1, false);
		StringBuilder sb = new StringBuilder();
		for (Enumeration<String> e = found.keys(); e.hasMoreElements();) {
			String k = e.nextElement();
			int[] f = found.get(k);
			int i = k.lastIndexOf(':');
			if (f == null || f[2] == 0) continue;
			String gw = k.substring(0, i);
			sb.append(sb.length() > 0 ? ",{" : "{").append("\"gateway\":\"").append(gw).append("\",\"address\":\"")
					.append(k.substring(i + 1)).append("\",\"sensor\":\"").append(sensorId(gw, Integer.parseInt(k.substring(i + 1))))
					.append("\",\"interface\":\"").append(f[0]).append("\",\"link\":\"").append(f[2])
					.append("\",\"linksensor\":\"").append(sensorId(gw, f[2])).append("\"}");
		}
		return sb.length() == 0 ? "" : "[" + sb + "]";
	}

	private static String sensorId(String gw, int addr) {
		SensorCache s = Polling.searchSensorCache(gw, addr);
		return s == null ? "" : Integer.toString(s.sensorid);
	}

	public static int getInterfaceAddress(SensorCache sensor) {
		return sensor.interfaceaddress != 0 ? sensor.interfaceaddress : sensor.address;
	}

	// holding registers of the module; throws when it does not answer (readSensor: data:error)
	private static int[] state(SensorCache s, int reg, int n) {
		int[] v = Registers.holdingValues(s.gatewayaddress, s.address, reg, n);
		if (v == null) throw new IllegalStateException("no answer");
		return v;
	}

	public static Hashtable<String,String> getBreaker(SensorCache sensor) {
		Hashtable<String,String> h = new Hashtable<String,String>();
		int v = state(sensor, BREAKER, 1)[0];
		h.put("state", v < BREAKER_STATES.length ? BREAKER_STATES[v] : "unknown");
		return h;
	}

	public static Hashtable<String,String> getContactor(SensorCache sensor) {
		Hashtable<String,String> h = new Hashtable<String,String>();
		h.put("state", state(sensor, CONTACTOR, 1)[0] == 1 ? "on" : "off");
		return h;
	}

	public static Hashtable<String,String> getGeneric(SensorCache sensor) {
		Hashtable<String,String> h = new Hashtable<String,String>();
		int[] v = state(sensor, OUTPUTS, 2);
		for (int i = 0; i < 2; i++) h.put("out." + (i + 1), v[i] == 1 ? "1" : "0");
		return h;
	}

	// the commands give the state read back, or null (the request answers data:error) when the write fails
	public static Hashtable<String,String> commandBreaker(SensorCache sensor, boolean open) {
		return Registers.write(sensor.gatewayaddress, sensor.address, BREAKER, open ? 0 : 1) ? getBreaker(sensor) : null;
	}

	// switches the contactor over
	public static Hashtable<String,String> commandContactor(SensorCache sensor) {
		int v = state(sensor, CONTACTOR, 1)[0] == 1 ? 0 : 1;
		return Registers.write(sensor.gatewayaddress, sensor.address, CONTACTOR, v) ? getContactor(sensor) : null;
	}

	public static boolean commandGeneric(SensorCache sensor, int out, boolean on) {
		return out >= 1 && out <= 2 && Registers.write(sensor.gatewayaddress, sensor.address, OUTPUTS + out - 1, on ? 1 : 0);
	}

	// switches the output over
	public static Hashtable<String,String> commandGeneric(SensorCache sensor, int out) {
		if (out < 1 || out > 2) return null;
		boolean on = state(sensor, OUTPUTS + out - 1, 1)[0] == 1;
		return commandGeneric(sensor, out, !on) ? getGeneric(sensor) : null;
	}
}
