/*
 * IME series meters each place their blocks at their own holding registers, so every block here is
 * a static Block built with the holding-register flag, a base register and a field layout. Each
 * block backs a read method, which fetches raw bytes from unit addr behind gateway gw, and a
 * display method, which turns those bytes into labelled strings. VIF and energy blocks also get a
 * decode method that returns numbers. The bytes passed to display or decode must come from the
 * matching read, because field offsets count from that block's start. Some series share a layout,
 * and so share one display or decode method.
 */
package plugins.wsmeasure;

import java.util.Hashtable;

import plugins.wsmeasure.Registers.Block;

/*
 * IME meters: 467x (models 4, 5), 4680 (6, 7), 4684 (8), 4686 (9, 18, 19), 412068 (63) and
 * 412074 (94). Holding registers (FC03); each series has its blocks at its own registers.
 * VIF, POWER and EPOS are the layouts of Registers; AVGP / MAXP are, at offsets 0, 2, 4:
 * U32 W, var, VA (shown in kW, kvar, kVA) avgP+ avgQ+ avgS / maxP+ maxQ+ maxS.
 *
 * reg     regs  layout  series
 * 0x0100  21    VIF     467x
 * 0x0120  11    POWER   467x
 * 0x0140   4    EPOS    467x
 * 0x0200  21    VIF     468x (4680, 4684, 412074)
 * 0x0220  11    POWER   4680
 * 0x0240   4    EPOS    4680
 * 0x0250   6    AVGP    4680 (and 412074)
 * 0x0258   6    MAXP    4680 (and 412074)
 * 0x0260   4    EPOS    4684
 * 0x0300  21    VIF     4686
 * 0x0320  11    POWER   4686 (and 4684)
 * 0x0340   4    EPOS    4686
 * 0x0350   6    AVGP    4686 (and 4684)
 * 0x0358   6    MAXP    4686 (and 4684)
 * 0x0400  21    VIF     412068
 * 0x0420  11    POWER   412068
 * 0x0440   4    EPOS    412068
 * 0x0520  11    POWER   412074
 * 0x0540   4    EPOS    412074
 */
public class IME {
	/**
	 * Each field reads as key, word offset, type, divisor and unit; avgP+ is the unsigned 32-bit
	 * value at offset 0, so a raw 12345 W is shown as 12.345 kW.
	 */
	private static final String AVGP = "avgP+ 0 U 1000 kW, avgQ+ 2 U 1000 kvar, avgS 4 U 1000 kVA";
	/**
	 * Same offsets and scaling as AVGP; only the keys differ, so a maximum and an average block of
	 * one series can be told apart in the display table.
	 */
	private static final String MAXP = "maxP+ 0 U 1000 kW, maxQ+ 2 U 1000 kvar, maxS 4 U 1000 kVA";
	private static final Block VIF467X = new Block(false, 0x0100, Registers.VIF);
	/**
	 * One VIF block at 0x0200 serves 4680, 4684 and 412074, so readVIF468x and decodeVIF468x cover
	 * all three.
	 */
	private static final Block VIF468X = new Block(false, 0x0200, Registers.VIF);
	private static final Block VIF4686 = new Block(false, 0x0300, Registers.VIF);
	private static final Block VIF412068 = new Block(false, 0x0400, Registers.VIF);
	private static final Block POWER467X = new Block(false, 0x0120, Registers.POWER);
	private static final Block POWER4680 = new Block(false, 0x0220, Registers.POWER);
	private static final Block POWER4686 = new Block(false, 0x0320, Registers.POWER);
	private static final Block POWER412068 = new Block(false, 0x0420, Registers.POWER);
	/**
	 * The 412074 takes its power block from the 0x05xx range, though its VIF is read at 0x0200.
	 */
	private static final Block POWER412074 = new Block(false, 0x0520, Registers.POWER);
	/**
	 * Also used for the 412074, which keeps its averages at the 4680 registers.
	 */
	private static final Block AVGEXT4680 = new Block(false, 0x0250, AVGP);
	private static final Block MAXBASE4680 = new Block(false, 0x0258, MAXP);
	/**
	 * Also used for the 4684, which has no average or maximum block of its own.
	 */
	private static final Block AVGEXT4686 = new Block(false, 0x0350, AVGP);
	private static final Block MAXBASE4686 = new Block(false, 0x0358, MAXP);
	private static final Block ENERGYPOS467X = new Block(false, 0x0140, Registers.EPOS);
	private static final Block ENERGYPOS4680 = new Block(false, 0x0240, Registers.EPOS);
	/**
	 * The 4684 energy block sits in the 0x02xx range at 0x0260, not with the 4686 blocks in
	 * 0x03xx.
	 */
	private static final Block ENERGYPOS4684 = new Block(false, 0x0260, Registers.EPOS);
	private static final Block ENERGYPOS4686 = new Block(false, 0x0340, Registers.EPOS);
	private static final Block ENERGYPOS412068 = new Block(false, 0x0440, Registers.EPOS);
	private static final Block ENERGYPOS412074 = new Block(false, 0x0540, Registers.EPOS);

	public static byte[] readVIF467x(String gw, int addr) {
		return VIF467X.read(gw, addr);
	}

	public static Hashtable<String,String> displayVIF467x(byte[] d) {
		return VIF467X.display(d);
	}

	// currents in mA
	public static Hashtable<String,Integer> decodeVIF467x(byte[] d) {
		return VIF467X.decodeInt(d, Registers.VIF_KEYS);
	}

	public static byte[] readVIF468x(String gw, int addr) {
		return VIF468X.read(gw, addr);
	}

	public static Hashtable<String,String> displayVIF468x(byte[] d) {
		return VIF468X.display(d);
	}

	// currents in mA
	public static Hashtable<String,Integer> decodeVIF468x(byte[] d) {
		return VIF468X.decodeInt(d, Registers.VIF_KEYS);
	}

	public static byte[] readVIF4686(String gw, int addr) {
		return VIF4686.read(gw, addr);
	}

	public static Hashtable<String,String> displayVIF4686(byte[] d) {
		return VIF4686.display(d);
	}

	// currents in mA
	public static Hashtable<String,Integer> decodeVIF4686(byte[] d) {
		return VIF4686.decodeInt(d, Registers.VIF_KEYS);
	}

	public static byte[] readVIF412068(String gw, int addr) {
		return VIF412068.read(gw, addr);
	}

	public static Hashtable<String,String> displayVIF412068(byte[] d) {
		return VIF412068.display(d);
	}

	// currents in mA
	public static Hashtable<String,Integer> decodeVIF412068(byte[] d) {
		return VIF412068.decodeInt(d, Registers.VIF_KEYS);
	}

	/**
	 * For 467x power the base is 0x0120, twenty registers after the VIF block.
	 */
	public static byte[] readPower467x(String gw, int addr) {
		return POWER467X.read(gw, addr);
	}

	public static Hashtable<String,String> displayPower467x(byte[] d) {
		return POWER467X.display(d);
	}

	public static byte[] readPower4680(String gw, int addr) {
		return POWER4680.read(gw, addr);
	}

	public static Hashtable<String,String> displayPower4680(byte[] d) {
		return POWER4680.display(d);
	}

	public static byte[] readPower4686(String gw, int addr) {
		return POWER4686.read(gw, addr);
	}

	public static Hashtable<String,String> displayPower4686(byte[] d) {
		return POWER4686.display(d);
	}

	public static byte[] readPower412068(String gw, int addr) {
		return POWER412068.read(gw, addr);
	}

	public static Hashtable<String,String> displayPower412068(byte[] d) {
		return POWER412068.display(d);
	}

	public static byte[] readPower412074(String gw, int addr) {
		return POWER412074.read(gw, addr);
	}

	public static Hashtable<String,String> displayPower412074(byte[] d) {
		return POWER412074.display(d);
	}

	public static byte[] readAvgExt4680(String gw, int addr) {
		return AVGEXT4680.read(gw, addr);
	}

	public static Hashtable<String,String> displayAvgExt4680(byte[] d) {
		return AVGEXT4680.display(d);
	}

	public static byte[] readMaxBase4680(String gw, int addr) {
		return MAXBASE4680.read(gw, addr);
	}

	public static Hashtable<String,String> displayMaxBase4680(byte[] d) {
		return MAXBASE4680.display(d);
	}

	public static byte[] readAvgExt4686(String gw, int addr) {
		return AVGEXT4686.read(gw, addr);
	}

	public static Hashtable<String,String> displayAvgExt4686(byte[] d) {
		return AVGEXT4686.display(d);
	}

	public static byte[] readMaxBase4686(String gw, int addr) {
		return MAXBASE4686.read(gw, addr);
	}

	public static Hashtable<String,String> displayMaxBase4686(byte[] d) {
		return MAXBASE4686.display(d);
	}

	public static byte[] readEnergyPos467x(String gw, int addr) {
		return ENERGYPOS467X.read(gw, addr);
	}

	public static Hashtable<String,String> displayEnergyPos467x(byte[] d) {
		return ENERGYPOS467X.display(d);
	}

	// "Ea" in Wh
	public static Hashtable<String,Long> decodeEnergyPos467x(byte[] d) {
		// A factor of 1 keeps the raw count in Wh; a raw 5000 gives Ea 5000, which is 5 kWh.
		return ENERGYPOS467X.decodeLong(d, 1, "Ea");
	}

	public static byte[] readEnergyPos4680(String gw, int addr) {
		return ENERGYPOS4680.read(gw, addr);
	}

	public static Hashtable<String,String> displayEnergyPos4680(byte[] d) {
		return ENERGYPOS4680.display(d);
	}

	// "Ea" in Wh
	public static Hashtable<String,Long> decodeEnergyPos4680(byte[] d) {
		return ENERGYPOS4680.decodeLong(d, 1, "Ea");
	}

	public static byte[] readEnergyPos4684(String gw, int addr) {
		return ENERGYPOS4684.read(gw, addr);
	}

	/**
	 * Bytes from this read and from readEnergyPos4684 are both shown and decoded through the 4686
	 * block.
	 */
	public static byte[] readEnergyPos4686(String gw, int addr) {
		return ENERGYPOS4686.read(gw, addr);
	}

	// reads of 4684 and 4686
	public static Hashtable<String,String> displayEnergyPos468x(byte[] d) {
		// This works for 4684 bytes because both blocks use the Registers.EPOS layout and differ
		// only in base register, which display does not use.
		return ENERGYPOS4686.display(d);
	}

	// "Ea" in Wh
	public static Hashtable<String,Long> decodeEnergyPos468x(byte[] d) {
		// Decodes 4684 reads too, as both blocks share the same field offsets.
		return ENERGYPOS4686.decodeLong(d, 1, "Ea");
	}

	public static byte[] readEnergyPos412068(String gw, int addr) {
		return ENERGYPOS412068.read(gw, addr);
	}

	public static Hashtable<String,String> displayEnergyPos412068(byte[] d) {
		return ENERGYPOS412068.display(d);
	}

	// "Ea" in Wh
	public static Hashtable<String,Long> decodeEnergyPos412068(byte[] d) {
		return ENERGYPOS412068.decodeLong(d, 1, "Ea");
	}

	public static byte[] readEnergyPos412074(String gw, int addr) {
		return ENERGYPOS412074.read(gw, addr);
	}

	public static Hashtable<String,String> displayEnergyPos412074(byte[] d) {
		return ENERGYPOS412074.display(d);
	}

	// "Ea" in Wh
	public static Hashtable<String,Long> decodeEnergyPos412074(byte[] d) {
		// Same Wh scaling as the other series; only the base register, 0x0540, differs.
		return ENERGYPOS412074.decodeLong(d, 1, "Ea");
	}
}
