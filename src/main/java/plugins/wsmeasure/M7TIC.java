package plugins.wsmeasure;

import java.util.Hashtable;

/*
 * M7TIC modules: model 90 (I/O: 24 inputs, 6 outputs), model 91 (PROG: 6 outputs).
 *
 * reg     kind     regs  value                                                  keys
 * 0x0000  input     2    inputs 1-16 (bit 0 = input 1), inputs 17-24 (bits 0-7)  din.1 .. din.24 (model 90)
 * 0x0100  holding   6    outputs 1-6: 0 off, 1 on                                dout.1 .. dout.6
 * 0x0200  holding   6    output 1-6 configuration: bit 0 normally closed,
 *                        bit 1 blinking, bits 8-15 blink period (0.1 s)
 * 0x0300  holding  24    input 1-24 polarity: 1 active high, 0 active low (model 90)
 */
public class M7TIC {
	private static final int OUTPUTS = 0x0100, OUTCONF = 0x0200, INCONF = 0x0300;

	public static boolean commandOutput(SensorCache sensor, int out, boolean on) {
		return out >= 1 && out <= 6 && Registers.write(sensor.gatewayaddress, sensor.address, OUTPUTS + out - 1, on ? 1 : 0);
	}

	// switches the output over
	public static boolean commandOutput(SensorCache sensor, int out) {
		boolean[] o = readDecodeDigitalOutputsState(sensor.gatewayaddress, sensor.address);
		return o != null && out >= 1 && out <= 6 && commandOutput(sensor, out, !o[out - 1]);
	}

	// n: blink period in 0.1 s (0-255)
	public static boolean commandOutputConfiguration(SensorCache sensor, int out, boolean nc, boolean blink, int n) {
		return out >= 1 && out <= 6 && n >= 0 && n <= 255
				&& Registers.write(sensor.gatewayaddress, sensor.address, OUTCONF + out - 1, n << 8 | (blink ? 2 : 0) | (nc ? 1 : 0));
	}

	public static boolean commandInputConfiguration(SensorCache sensor, int in, boolean activeHigh) {
		return in >= 1 && in <= 24 && Registers.write(sensor.gatewayaddress, sensor.address, INCONF + in - 1, activeHigh ? 1 : 0);
	}

	// outputs and inputs; throws when the module does not answer (readSensor: data:error)
	public static Hashtable<String,String> displayIOState(String gw, int addr) {
		Hashtable<String,String> h = displayPROGState(gw, addr);
		boolean[] in = readDecodeDigitalInputsState(gw, addr);
		if (in == null) throw new IllegalStateException("no answer");
		for (int i = 0; i < in.length; i++) h.put("din." + (i + 1), in[i] ? "1" : "0");
		return h;
	}

	public static Hashtable<String,String> displayPROGState(String gw, int addr) {
		boolean[] o = readDecodeDigitalOutputsState(gw, addr);
		if (o == null) throw new IllegalStateException("no answer");
		Hashtable<String,String> h = new Hashtable<String,String>();
		for (int i = 0; i < o.length; i++) h.put("dout." + (i + 1), o[i] ? "1" : "0");
		return h;
	}

	// inputs 1-24; null when the module does not answer
	public static boolean[] readDecodeDigitalInputsState(String gw, int addr) {
		byte[] d = Registers.readInput(gw, addr, 0x0000, 2);
		if (d == null) return null;
		boolean[] in = new boolean[24];
		for (int i = 0; i < 24; i++) in[i] = (Registers.value(d, i / 16, 1, false) >> (i % 16) & 1) != 0;
		return in;
	}

	// outputs 1-6; null when the module does not answer
	public static boolean[] readDecodeDigitalOutputsState(String gw, int addr) {
		int[] v = Registers.holdingValues(gw, addr, OUTPUTS, 6);
		if (v == null) return null;
		boolean[] o = new boolean[6];
		for (int i = 0; i < 6; i++) o[i] = v[i] == 1;
		return o;
	}
}
