package plugins.wsmeasure;

import java.util.Hashtable;

import plugins.wsmeasure.Registers.Block;

/*
 * F4 meters N200 (models 44, 92), N300 (45, 93), N400 (46) and the F4 pulse concentrators
 * (subaddress "1:port", 11 ports, and "2:port", 12 ports). Input registers (FC04). The power,
 * average, maximum and energy values are in units of 1/scale kW (kvar, kVA, kWh, kvarh), scale
 * being what the caller passes: 100 for N200, 10 for N300 and N400. VIF, MAXEXT, THD, HARV,
 * HARU, HARI and COUNTER are the layouts of Registers.
 *
 * reg     regs  layout / fields
 * 0x0000  21    VIF
 * 0x0020  11    power: 0 U32 P+ P-, 4 U32 Q+ Q-, 8 U32 S (1/scale k...), 10 S16 0.001 PF
 * 0x0040  16    averages: 0 U32 avgP+ avgP-, 4 U32 avgQ+ avgQ-, 8 U32 avgS (1/scale k...),
 *                         10 U32 mA (A) avgI1 avgI2 avgI3
 * 0x0060  12    max base: 0 U32 maxP+, 2 U32 maxQ+, 4 U32 maxS (1/scale k...),
 *                         6 U32 mA (A) maxI1 maxI2 maxI3
 * 0x0080  12    MAXEXT N200
 * 0x0090  12    MAXEXT N300, N400
 * 0x00A0   7    THD N200
 * 0x00A8   7    THD N300, N400
 * 0x0100  24    HARV N200
 * 0x0118  24    HARU N200
 * 0x0130  24    HARI N200 (also read for N300)
 * 0x0200  24    HARV N300
 * 0x0218  24    HARU N300
 * 0x0300  24    HARV N400
 * 0x0318  24    HARU N400
 * 0x0330  24    HARI N400
 * 0x0400   4    energy imported: 0 U32 Ea, 2 U32 Er (1/scale kWh, kvarh)
 * 0x0404   4    energy exported: 0 U32 Es, 2 U32 Ers
 * 0x1000  22    concentrator "1:": COUNTER of port p (1-11) at 0x1000 + 2*(p-1), Wh / litres
 * 0x1100  24    concentrator "2:": port p (1-12) at 0x1100 + 2*(p-1), U32 in 10 Wh / 10 litres
 *               (shown as kWh / m3 with 2 decimals)
 */
public class F4 {
	private static final Block VIF = new Block(true, 0x0000, Registers.VIF);
	private static final Block POWER = new Block(true, 0x0020, "P+/P- 0 U k kW, Q+/Q- 4 U k kvar, S 8 U k kVA, PF 10 s 1000 -");
	private static final Block AVG = new Block(true, 0x0040, "avgP+/avgP- 0 U k kW, avgQ+/avgQ- 4 U k kvar, avgS 8 U k kVA, avgI1/avgI2/avgI3 10 U 1000 A");
	private static final Block MAXB = new Block(true, 0x0060, "maxP+ 0 U k kW, maxQ+ 2 U k kvar, maxS 4 U k kVA, maxI1/maxI2/maxI3 6 U 1000 A");
	private static final Block MAXEXT200 = new Block(true, 0x0080, Registers.MAXEXT);
	private static final Block MAXEXT300 = new Block(true, 0x0090, Registers.MAXEXT);
	private static final Block THD200 = new Block(true, 0x00A0, Registers.THD);
	private static final Block THD300 = new Block(true, 0x00A8, Registers.THD);
	private static final Block HARV200 = new Block(true, 0x0100, Registers.HARV);
	private static final Block HARU200 = new Block(true, 0x0118, Registers.HARU);
	private static final Block HARI200 = new Block(true, 0x0130, Registers.HARI);
	private static final Block HARV300 = new Block(true, 0x0200, Registers.HARV);
	private static final Block HARU300 = new Block(true, 0x0218, Registers.HARU);
	private static final Block HARV400 = new Block(true, 0x0300, Registers.HARV);
	private static final Block HARU400 = new Block(true, 0x0318, Registers.HARU);
	private static final Block HARI400 = new Block(true, 0x0330, Registers.HARI);
	private static final Block EPOS = new Block(true, 0x0400, "Ea 0 U k kWh, Er 2 U k kvarh");
	private static final Block ENEG = new Block(true, 0x0404, "Es 0 U k kWh, Ers 2 U k kvarh");
	private static final Block COUNTER = new Block(true, 0x1000, Registers.COUNTER);
	private static final Block M3 = new Block(true, 0x1000, Registers.M3);
	private static final Block COUNTER12 = new Block(true, 0x1100, "Ea 0 U 100 kWh");
	private static final Block M312 = new Block(true, 0x1100, "Vol 0 U 100 m3");

	public static byte[] readVIFN200(String gw, int addr) {
		return VIF.read(gw, addr);
	}

	public static Hashtable<String,String> displayVIFN200(byte[] d) {
		return VIF.display(d);
	}

	// currents in mA
	public static Hashtable<String,Integer> decodeVIFN200(byte[] d) {
		return VIF.decodeInt(d, Registers.VIF_KEYS);
	}

	public static byte[] readPowerN200(String gw, int addr) {
		return POWER.read(gw, addr);
	}

	public static Hashtable<String,String> displayPowerN200(byte[] d, int scale) {
		return POWER.display(d, scale);
	}

	public static byte[] readAvgExtN200(String gw, int addr) {
		return AVG.read(gw, addr);
	}

	public static Hashtable<String,String> displayAvgExtN200(byte[] d, int scale) {
		return AVG.display(d, scale);
	}

	public static byte[] readMaxBaseN200(String gw, int addr) {
		return MAXB.read(gw, addr);
	}

	public static Hashtable<String,String> displayMaxBaseN200(byte[] d, int scale) {
		return MAXB.display(d, scale);
	}

	public static byte[] readMaxExtN200(String gw, int addr) {
		return MAXEXT200.read(gw, addr);
	}

	public static byte[] readMaxExtN300(String gw, int addr) {
		return MAXEXT300.read(gw, addr);
	}

	// reads of N200 and N300
	public static Hashtable<String,String> displayMaxExtN200(byte[] d) {
		return MAXEXT200.display(d);
	}

	public static byte[] readTHDN200(String gw, int addr) {
		return THD200.read(gw, addr);
	}

	public static byte[] readTHDN300(String gw, int addr) {
		return THD300.read(gw, addr);
	}

	// reads of N200 and N300
	public static Hashtable<String,String> displayTHDN200(byte[] d) {
		return THD200.display(d);
	}

	public static byte[] readHarmonicVN200(String gw, int addr) {
		return HARV200.read(gw, addr);
	}

	public static Hashtable<String,String> displayHarmonicVN200(byte[] d) {
		return HARV200.display(d);
	}

	public static byte[] readHarmonicUN200(String gw, int addr) {
		return HARU200.read(gw, addr);
	}

	public static Hashtable<String,String> displayHarmonicUN200(byte[] d) {
		return HARU200.display(d);
	}

	public static byte[] readHarmonicIN200(String gw, int addr) {
		return HARI200.read(gw, addr);
	}

	public static byte[] readHarmonicIN400(String gw, int addr) {
		return HARI400.read(gw, addr);
	}

	// reads of IN200 and IN400
	public static Hashtable<String,String> displayHarmonicIN200(byte[] d) {
		return HARI200.display(d);
	}

	public static byte[] readHarmonicVN300(String gw, int addr) {
		return HARV300.read(gw, addr);
	}

	public static byte[] readHarmonicVN400(String gw, int addr) {
		return HARV400.read(gw, addr);
	}

	// reads of VN300 and VN400
	public static Hashtable<String,String> displayHarmonicVN300(byte[] d) {
		return HARV300.display(d);
	}

	public static byte[] readHarmonicUN300(String gw, int addr) {
		return HARU300.read(gw, addr);
	}

	public static byte[] readHarmonicUN400(String gw, int addr) {
		return HARU400.read(gw, addr);
	}

	// reads of UN300 and UN400
	public static Hashtable<String,String> displayHarmonicUN300(byte[] d) {
		return HARU300.display(d);
	}

	public static byte[] readEnergyPosN200(String gw, int addr) {
		return EPOS.read(gw, addr);
	}

	public static Hashtable<String,String> displayEnergyPosN200(byte[] d, int scale) {
		return EPOS.display(d, scale);
	}

	// "Ea" in Wh
	public static Hashtable<String,Long> decodeEnergyPosN200(byte[] d, int scale) {
		return EPOS.decodeLong(d, 1000 / scale, "Ea");
	}

	public static byte[] readEnergyNegN200(String gw, int addr) {
		return ENEG.read(gw, addr);
	}

	public static Hashtable<String,String> displayEnergyNegN200(byte[] d, int scale) {
		return ENEG.display(d, scale);
	}

	// the port of sub "1:port"; an invalid port reads nothing
	public static byte[] readTotalCounter(String gw, int addr, String sub) {
		int p = Registers.port(sub, 11);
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

	// the port of sub "2:port"; an invalid port reads nothing
	public static byte[] readTotalCounter12(String gw, int addr, String sub) {
		int p = Registers.port(sub, 12);
		return p < 0 ? null : COUNTER12.read(gw, addr, 2 * (p - 1));
	}

	public static Hashtable<String,String> displayTotalEnergyCounter12(byte[] d) {
		return COUNTER12.display(d);
	}

	public static Hashtable<String,String> displayTotalM3Counter12(byte[] d) {
		return M312.display(d);
	}

	// "Ea" in Wh
	public static Hashtable<String,Long> decodeTotalEnergyCounter12(byte[] d) {
		return COUNTER12.decodeLong(d, 10, "Ea");
	}

	// "Ea" in litres
	public static Hashtable<String,Long> decodeTotalM3Counter12(byte[] d) {
		return COUNTER12.decodeLong(d, 10, "Ea");
	}
}
