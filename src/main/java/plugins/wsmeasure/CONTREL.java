package plugins.wsmeasure;

import java.util.Hashtable;

import plugins.wsmeasure.Registers.Block;

/*
 * CONTREL meters (model 41). Holding registers (FC03); VIF, POWER, MAXB, THD, EPOS and ENEG are
 * the layouts of Registers.
 *
 * reg     regs  layout / fields
 * 0x1000  21    VIF (decodeVIF gives its 11 values)
 * 0x1020  11    POWER
 * 0x1040  14    averages: 0 U32 W (kW) avgP+, 2 U32 var (kvar) avgQ+ avgQ-,
 *                         6 U32 mA (A) avgI1 avgI2 avgI3 avgIn
 * 0x1060  18    MAXB
 * 0x1080   7    THD
 * 0x10A0   4    EPOS (partial counters)
 * 0x10A4   4    ENEG (partial counters)
 */
public class CONTREL {
	private static final Block VIF = new Block(false, 0x1000, Registers.VIF);
	private static final Block POWER = new Block(false, 0x1020, Registers.POWER);
	private static final Block AVG = new Block(false, 0x1040, "avgP+ 0 U 1000 kW, avgQ+/avgQ- 2 U 1000 kvar, avgI1/avgI2/avgI3/avgIn 6 U 1000 A");
	private static final Block MAXB = new Block(false, 0x1060, Registers.MAXB);
	private static final Block THD = new Block(false, 0x1080, Registers.THD);
	private static final Block EPOS = new Block(false, 0x10A0, Registers.EPOS);
	private static final Block ENEG = new Block(false, 0x10A4, Registers.ENEG);

	public static byte[] readVIF(String gw, int addr) {
		return VIF.read(gw, addr);
	}

	public static Hashtable<String,String> displayVIF(byte[] d) {
		return VIF.display(d);
	}

	// currents in mA
	public static Hashtable<String,Integer> decodeVIF(byte[] d) {
		return VIF.decodeInt(d, Registers.VIF_KEYS);
	}

	public static byte[] readAvgExt(String gw, int addr) {
		return AVG.read(gw, addr);
	}

	public static Hashtable<String,String> displayAvgExt(byte[] d) {
		return AVG.display(d);
	}

	public static byte[] readMaxBase(String gw, int addr) {
		return MAXB.read(gw, addr);
	}

	public static Hashtable<String,String> displayMaxBase(byte[] d) {
		return MAXB.display(d);
	}

	public static byte[] readPower(String gw, int addr) {
		return POWER.read(gw, addr);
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

	public static byte[] readPartialEnergyPos(String gw, int addr) {
		return EPOS.read(gw, addr);
	}

	public static Hashtable<String,String> displayPartialEnergyPos(byte[] d) {
		return EPOS.display(d);
	}

	// "Ea" in Wh
	public static Hashtable<String,Long> decodePartialEnergyPos(byte[] d) {
		return EPOS.decodeLong(d, 1, "Ea");
	}

	public static byte[] readPartialEnergyNeg(String gw, int addr) {
		return ENEG.read(gw, addr);
	}

	public static Hashtable<String,String> displayPartialEnergyNeg(byte[] d) {
		return ENEG.display(d);
	}
}
