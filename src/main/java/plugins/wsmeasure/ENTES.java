package plugins.wsmeasure;

import java.util.Hashtable;

import plugins.wsmeasure.Registers.Block;

/*
 * ENTES meters MPR46S (models 48, 49); model 49 is an MPR47S, which adds the harmonics. Holding
 * registers (FC03); VIF, POWER, AVG, MAXEXT, THD, EPOS, ENEG, HARV and HARI are the layouts of
 * Registers.
 *
 * reg     regs  layout / fields
 * 0x0000  21    VIF
 * 0x0020  11    POWER
 * 0x0040  31    AVG
 * 0x0060  16    max base: 0 U32 mA (A) maxI1 maxI2 maxI3 maxIn, 8 U32 W (kW) maxP+ maxP-,
 *                         12 U32 var (kvar) maxQ+, 14 U32 VA (kVA) maxS
 * 0x0080  12    MAXEXT
 * 0x00A0   7    THD
 * 0x00B0   4    EPOS
 * 0x00B4   4    ENEG
 * 0x0100  24    HARV (MPR47S)
 * 0x0120  24    HARI (MPR47S)
 */
public class ENTES {
	private static final Block VIF = new Block(false, 0x0000, Registers.VIF);
	private static final Block POWER = new Block(false, 0x0020, Registers.POWER);
	private static final Block AVG = new Block(false, 0x0040, Registers.AVG);
	private static final Block MAXB = new Block(false, 0x0060, "maxI1/maxI2/maxI3/maxIn 0 U 1000 A, maxP+/maxP- 8 U 1000 kW, maxQ+ 12 U 1000 kvar, maxS 14 U 1000 kVA");
	private static final Block MAXEXT = new Block(false, 0x0080, Registers.MAXEXT);
	private static final Block THD = new Block(false, 0x00A0, Registers.THD);
	private static final Block EPOS = new Block(false, 0x00B0, Registers.EPOS);
	private static final Block ENEG = new Block(false, 0x00B4, Registers.ENEG);
	private static final Block HARV = new Block(false, 0x0100, Registers.HARV);
	private static final Block HARI = new Block(false, 0x0120, Registers.HARI);

	public static byte[] readVIFMPR46S(String gw, int addr) {
		return VIF.read(gw, addr);
	}

	public static Hashtable<String,String> displayVIFMPR46S(byte[] d) {
		return VIF.display(d);
	}

	// currents in mA
	public static Hashtable<String,Integer> decodeVIFMPR46S(byte[] d) {
		return VIF.decodeInt(d, Registers.VIF_KEYS);
	}

	public static byte[] readPowerMPR46S(String gw, int addr) {
		return POWER.read(gw, addr);
	}

	public static Hashtable<String,String> displayPowerMPR46S(byte[] d) {
		return POWER.display(d);
	}

	public static byte[] readAvgExtMPR46S(String gw, int addr) {
		return AVG.read(gw, addr);
	}

	public static Hashtable<String,String> displayAvgExtMPR46S(byte[] d) {
		return AVG.display(d);
	}

	public static byte[] readMaxBaseMPR46S(String gw, int addr) {
		return MAXB.read(gw, addr);
	}

	public static Hashtable<String,String> displayMaxBaseMPR46S(byte[] d) {
		return MAXB.display(d);
	}

	public static byte[] readMaxExtMPR46S(String gw, int addr) {
		return MAXEXT.read(gw, addr);
	}

	public static Hashtable<String,String> displayMaxExtMPR46S(byte[] d) {
		return MAXEXT.display(d);
	}

	public static byte[] readTHDMPR46S(String gw, int addr) {
		return THD.read(gw, addr);
	}

	public static Hashtable<String,String> displayTHDMPR46S(byte[] d) {
		return THD.display(d);
	}

	public static byte[] readEnergyPosMPR46S(String gw, int addr) {
		return EPOS.read(gw, addr);
	}

	public static Hashtable<String,String> displayEnergyPosMPR46S(byte[] d) {
		return EPOS.display(d);
	}

	// "Ea" in Wh
	public static Hashtable<String,Long> decodeEnergyPosMPR46S(byte[] d) {
		return EPOS.decodeLong(d, 1, "Ea");
	}

	public static byte[] readEnergyNegMPR46S(String gw, int addr) {
		return ENEG.read(gw, addr);
	}

	public static Hashtable<String,String> displayEnergyNegMPR46S(byte[] d) {
		return ENEG.display(d);
	}

	public static byte[] readHarmonicVMPR47S(String gw, int addr) {
		return HARV.read(gw, addr);
	}

	public static Hashtable<String,String> displayHarmonicVMPR47S(byte[] d) {
		return HARV.display(d);
	}

	public static byte[] readHarmonicIMPR47S(String gw, int addr) {
		return HARI.read(gw, addr);
	}

	public static Hashtable<String,String> displayHarmonicIMPR47S(byte[] d) {
		return HARI.display(d);
	}
}
