package plugins.wsmeasure;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Hashtable;

/**
 * Shared helpers of the device classes: reads through the host Modbus calls, register values
 * decoded through Alarms.decodeInteger, display and decode maps, the concentrator subaddress.
 *
 * A read result is the host's byte[2+2*count] (first register at offset 2, big-endian) or null
 * when the unit does not answer. On a failed read a display throws, so readSensor answers
 * "data:error", and a decode gives an empty map.
 *
 * A Block is a run of consecutive registers read in one request. Its fields are written as
 * "key offset type divisor unit" separated by commas:
 *   offset   registers from the block start
 *   type     u / s = 16 bit unsigned / signed, U / S = 32 bit (high word first),
 *            u*n = n 16 bit values shown as a [...] array (no unit)
 *   divisor  power of ten the register is divided by for display; k = the scale the caller passes
 *   unit     text after the value, - for none
 * "A/B/C 0 U 10 V" is short for A, B and C at consecutive places (offsets 0, 2, 4).
 * Signed values are sign-magnitude (top bit = minus). A value with every bit set is "not
 * available": the display leaves it out and the decoders give -1.
 */
final class Registers {

	/*
	 * Layouts shared by several device classes (offsets from the block start; each class has the
	 * register where a block starts in its own table):
	 *
	 * layout  off  type  value                    keys
	 * VIF      0   U32   0.1 V                    V1 V2 V3 U12 U23 U31
	 *         12   U32   mA (shown in A)          I1 I2 I3 In
	 *         20   U16   0.01 Hz                  F
	 * POWER    0   U32   W (shown in kW)          P+ (import) P- (export)
	 *          4   U32   var (kvar)               Q+ Q-
	 *          8   U32   VA (kVA)                 S
	 *         10   S16   0.001                    PF
	 * EPOS     0   U32   Wh, varh (kWh, kvarh)    Ea (active imported) Er (reactive imported)
	 * ENEG     0   U32   Wh, varh (kWh, kvarh)    Es (active exported) Ers (reactive exported)
	 * THD      0   U16   0.1 %                    thdV1 thdV2 thdV3 thdI1 thdI2 thdI3 thdIn
	 * AVG      0   U32   0.1 V                    avgV1 avgV2 avgV3 avgU12 avgU23 avgU31
	 *         12   U32   mA (A)                   avgI1 avgI2 avgI3 avgIn
	 *         20   U16   0.01 Hz                  avgF
	 *         21   U32   W, var, VA (k...)        avgP+ avgP- avgQ+ avgQ- avgS
	 * MAXB     0   U32   mA (A)                   maxI1 maxI2 maxI3 maxIn
	 *          8   U32   W, var, VA (k...)        maxP+ maxP- maxQ+ maxQ- maxS
	 * MAXEXT   0   U32   0.1 V                    maxV1 maxV2 maxV3 maxU12 maxU23 maxU31
	 * HARV     0   8 x U16 0.1 % (orders 2..9)    harV1 harV2 harV3
	 * HARU     0   8 x U16 0.1 %                  harU12 harU23 harU31
	 * HARI     0   8 x U16 0.1 %                  harI1 harI2 harI3
	 * COUNTER  0   U32   Wh (kWh) / litres (m3)   Ea / Vol: one concentrator port
	 */
	static final String VIF = "V1/V2/V3/U12/U23/U31 0 U 10 V, I1/I2/I3/In 12 U 1000 A, F 20 u 100 Hz";
	static final String POWER = "P+/P- 0 U 1000 kW, Q+/Q- 4 U 1000 kvar, S 8 U 1000 kVA, PF 10 s 1000 -";
	static final String EPOS = "Ea 0 U 1000 kWh, Er 2 U 1000 kvarh";
	static final String ENEG = "Es 0 U 1000 kWh, Ers 2 U 1000 kvarh";
	static final String THD = "thdV1/thdV2/thdV3/thdI1/thdI2/thdI3/thdIn 0 u 10 %";
	static final String AVG = "avgV1/avgV2/avgV3/avgU12/avgU23/avgU31 0 U 10 V, avgI1/avgI2/avgI3/avgIn 12 U 1000 A, "
			+ "avgF 20 u 100 Hz, avgP+/avgP- 21 U 1000 kW, avgQ+/avgQ- 25 U 1000 kvar, avgS 29 U 1000 kVA";
	static final String MAXB = "maxI1/maxI2/maxI3/maxIn 0 U 1000 A, maxP+/maxP- 8 U 1000 kW, maxQ+/maxQ- 12 U 1000 kvar, maxS 16 U 1000 kVA";
	static final String MAXEXT = "maxV1/maxV2/maxV3/maxU12/maxU23/maxU31 0 U 10 V";
	static final String HARV = "harV1/harV2/harV3 0 u*8 10 -";
	static final String HARU = "harU12/harU23/harU31 0 u*8 10 -";
	static final String HARI = "harI1/harI2/harI3 0 u*8 10 -";
	static final String COUNTER = "Ea 0 U 1000 kWh";
	static final String M3 = "Vol 0 U 1000 m3";
	// the keys the VIF decoders give
	static final String[] VIF_KEYS = { "V1", "V2", "V3", "U12", "U23", "U31", "I1", "I2", "I3", "In", "F" };

	private Registers() {
	}

	// FC04; null on failure or on a short answer
	static byte[] readInput(String gw, int addr, int reg, int count) {
		return checked(user.modbusReadInputRegisters(gw, addr, reg, count), count);
	}

	// FC03; null on failure or on a short answer
	static byte[] readHolding(String gw, int addr, int reg, int count) {
		return checked(user.modbusReadHoldingRegisters(gw, addr, reg, count), count);
	}

	// FC03 as unsigned 16-bit values; null on failure
	static int[] holdingValues(String gw, int addr, int reg, int count) {
		byte[] d = readHolding(gw, addr, reg, count);
		if (d == null) return null;
		int[] v = new int[count];
		for (int i = 0; i < count; i++) v[i] = (int) value(d, i, 1, false);
		return v;
	}

	// FC16 from reg on; true on success
	static boolean write(String gw, int addr, int reg, int... values) {
		return user.modbusWriteHoldingRegisters(gw, addr, reg, values);
	}

	private static byte[] checked(byte[] d, int count) {
		return (d != null && d.length == 2 + 2 * count) ? d : null;
	}

	// value of register i (0 = first register read) spanning words registers
	static long value(byte[] d, int i, int words, boolean signed) {
		return Alarms.decodeInteger(d, 2 + 2 * i, 2 * words, signed).longValue();
	}

	static boolean available(byte[] d, int i, int words) {
		for (int b = 2 + 2 * i; b < 2 + 2 * (i + words); b++)
			if (d[b] != (byte) 0xFF) return true;
		return false;
	}

	// v / div with as many decimals as div has zeros, then the unit
	static String format(long v, int div, String unit) {
		String s = BigDecimal.valueOf(v, Integer.toString(div).length() - 1).toPlainString();
		return unit.equals("-") ? s : s + " " + unit;
	}

	// "k:port" or "k:port#inv" -> port when 1 <= port <= max, else -1
	static int port(String sub, int max) {
		try {
			int n = Integer.parseInt(sub.split("#")[0].split(":")[1].trim());
			return (n >= 1 && n <= max) ? n : -1;
		} catch (Exception e) {
			return -1;
		}
	}

	static final class Block {
		final boolean input;
		final int reg, count;
		final String[] key, unit;
		final int[] off, words, n, div;
		final boolean[] signed;

		Block(boolean input, int reg, String fields) {
			ArrayList<String[]> f = new ArrayList<String[]>();
			for (String field : fields.split(",")) {
				String[] p = field.trim().split("\\s+");
				String[] k = p[0].split("/");
				for (int i = 0; i < k.length; i++)
					f.add(new String[] { k[i], p[1], p[2], p[3], p[4], Integer.toString(i) });
			}
			this.input = input;
			this.reg = reg;
			int m = f.size(), c = 0;
			key = new String[m]; unit = new String[m];
			off = new int[m]; words = new int[m]; n = new int[m]; div = new int[m];
			signed = new boolean[m];
			for (int i = 0; i < m; i++) {
				String[] p = f.get(i);
				char t = p[2].charAt(0);
				key[i] = p[0];
				words[i] = Character.isUpperCase(t) ? 2 : 1;
				signed[i] = (t == 's' || t == 'S');
				n[i] = p[2].contains("*") ? Integer.parseInt(p[2].substring(2)) : 0;
				off[i] = Integer.parseInt(p[1]) + Integer.parseInt(p[5]) * words[i] * Math.max(n[i], 1);
				div[i] = p[3].equals("k") ? 0 : Integer.parseInt(p[3]);
				unit[i] = p[4];
				c = Math.max(c, off[i] + words[i] * Math.max(n[i], 1));
			}
			count = c;
		}

		byte[] read(String gw, int addr) {
			return read(gw, addr, 0);
		}

		// the block moved by shift registers (a concentrator port)
		byte[] read(String gw, int addr, int shift) {
			return input ? readInput(gw, addr, reg + shift, count) : readHolding(gw, addr, reg + shift, count);
		}

		// inverted: each "X+" field is swapped with its "X-" field (import <-> export)
		byte[] read(String gw, int addr, boolean inverted) {
			byte[] d = read(gw, addr, 0);
			if (d != null && inverted)
				for (int i = 0; i < key.length; i++) {
					int j = index(key[i].endsWith("+") ? key[i].substring(0, key[i].length() - 1) + "-" : null);
					for (int b = 0; j >= 0 && b < 2 * words[i]; b++) {
						byte x = d[2 + 2 * off[i] + b];
						d[2 + 2 * off[i] + b] = d[2 + 2 * off[j] + b];
						d[2 + 2 * off[j] + b] = x;
					}
				}
			return d;
		}

		private int index(String k) {
			for (int i = 0; k != null && i < key.length; i++)
				if (key[i].equals(k)) return i;
			return -1;
		}

		Hashtable<String, String> display(byte[] d) {
			return display(d, 1);
		}

		Hashtable<String, String> display(byte[] d, int scale) {
			if (d == null) throw new IllegalStateException("no answer");
			Hashtable<String, String> h = new Hashtable<String, String>();
			for (int i = 0; i < key.length; i++) {
				int dv = div[i] == 0 ? scale : div[i];
				if (n[i] > 0) {
					StringBuilder sb = new StringBuilder("[");
					for (int e = 0; e < n[i]; e++)
						sb.append(e > 0 ? "," : "").append(format(value(d, off[i] + e, 1, signed[i]), dv, "-"));
					h.put(key[i], sb.append(']').toString());
				} else if (available(d, off[i], words[i]))
					h.put(key[i], format(value(d, off[i], words[i], signed[i]), dv, unit[i]));
			}
			return h;
		}

		// register values of keys (-1 when not available or not in the block); empty on a failed read
		Hashtable<String, Integer> decodeInt(byte[] d, String... keys) {
			Hashtable<String, Integer> h = new Hashtable<String, Integer>();
			for (int k = 0; d != null && k < keys.length; k++)
				h.put(keys[k], (int) raw(d, keys[k], 1));
			return h;
		}

		// register values of keys times mul (e.g. to Wh); -1 and empty as decodeInt
		Hashtable<String, Long> decodeLong(byte[] d, long mul, String... keys) {
			Hashtable<String, Long> h = new Hashtable<String, Long>();
			for (int k = 0; d != null && k < keys.length; k++)
				h.put(keys[k], raw(d, keys[k], mul));
			return h;
		}

		private long raw(byte[] d, String k, long mul) {
			int i = index(k);
			return (i < 0 || !available(d, off[i], words[i])) ? -1 : value(d, off[i], words[i], signed[i]) * mul;
		}
	}
}
