package plugins.wsmeasure;

import java.util.Hashtable;

import plugins.wsmeasure.Registers.Block;

/*
 * EMDX3 meters (models 0-3), the THD statistics of any model, and the EMDX3 pulse concentrator
 * (subaddress "0:port", ports 1-7). Input registers (FC04); layouts in Registers.
 *
 * reg     regs  layout / fields
 * 0x1000  21    VIF
 * 0x1100  11    POWER
 * 0x1200  31    AVG
 * 0x1300  18    MAXB
 * 0x1400   7    THD
 * 0x1410   6    U16 0.1 %: maxthdV1 maxthdV2 maxthdV3 maxthdI1 maxthdI2 maxthdI3 (THD statistics)
 * 0x1500  24    HARV
 * 0x1520  24    HARU
 * 0x1540  24    HARI
 * 0x1600   4    EPOS (partial counters)
 * 0x1604   4    ENEG (partial counters)
 * 0x2000  14    concentrator: COUNTER of port p at 0x2000 + 2*(p-1) (Wh, or litres for water/gas)
 */
public class EMDX3 {
	private static final Block VIF = new Block(true, 0x1000, Registers.VIF);
	private static final Block POWER = new Block(true, 0x1100, Registers.POWER);
	private static final Block AVG = new Block(true, 0x1200, Registers.AVG);
	private static final Block MAXB = new Block(true, 0x1300, Registers.MAXB);
	private static final Block THD = new Block(true, 0x1400, Registers.THD);
	private static final Block THDSTAT = new Block(true, 0x1410, "maxthdV1/maxthdV2/maxthdV3/maxthdI1/maxthdI2/maxthdI3 0 u 10 %");
	private static final Block HARV = new Block(true, 0x1500, Registers.HARV);
	private static final Block HARU = new Block(true, 0x1520, Registers.HARU);
	private static final Block HARI = new Block(true, 0x1540, Registers.HARI);
	private static final Block EPOS = new Block(true, 0x1600, Registers.EPOS);
	private static final Block ENEG = new Block(true, 0x1604, Registers.ENEG);
	private static final Block COUNTER = new Block(true, 0x2000, Registers.COUNTER);
	private static final Block M3 = new Block(true, 0x2000, Registers.M3);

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

	public static byte[] readTHDStat(String gw, int addr) {
		return THDSTAT.read(gw, addr);
	}

	public static Hashtable<String,String> displayTHDStat(byte[] d) {
		return THDSTAT.display(d);
	}

	public static byte[] readHarmonicV(String gw, int addr) {
		return HARV.read(gw, addr);
	}

	public static Hashtable<String,String> displayHarmonicV(byte[] d) {
		return HARV.display(d);
	}

	public static byte[] readHarmonicU(String gw, int addr) {
		return HARU.read(gw, addr);
	}

	public static Hashtable<String,String> displayHarmonicU(byte[] d) {
		return HARU.display(d);
	}

	public static byte[] readHarmonicI(String gw, int addr) {
		return HARI.read(gw, addr);
	}

	public static Hashtable<String,String> displayHarmonicI(byte[] d) {
		return HARI.display(d);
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

	// "Es" in Wh
	public static Hashtable<String,Long> decodePartialEnergyNeg(byte[] d) {
		return ENEG.decodeLong(d, 1, "Es");
	}

	// the port of sub "0:port"; an invalid port reads nothing
	public static byte[] readTotalEnergyCounter(String gw, int addr, String sub) {
		int p = Registers.port(sub, 7);
		return p < 0 ? null : COUNTER.read(gw, addr, 2 * (p - 1));
	}

	public static Hashtable<String,String> displayTotalEnergyCounter(byte[] d) {
		return COUNTER.display(d);
	}

	// "Ea" in Wh
	public static Hashtable<String,Long> decodeTotalEnergyCounter(byte[] d) {
		return COUNTER.decodeLong(d, 1, "Ea");
	}

	public static byte[] readTotalM3Counter(String gw, int addr, String sub) {
		return readTotalEnergyCounter(gw, addr, sub);
	}

	public static Hashtable<String,String> displayTotalM3Counter(byte[] d) {
		return M3.display(d);
	}

	// "Ea" in litres
	public static Hashtable<String,Long> decodeTotalM3Counter(byte[] d) {
		return COUNTER.decodeLong(d, 1, "Ea");
	}
}
