package plugins.wsmeasure;

import java.util.Hashtable;

import plugins.wsmeasure.Registers.Block;

/*
 * DMX3 air circuit breakers with measuring (model 20). DPX3 (21) and DX3 (42) have the same map
 * and read through these blocks; only they read the THD block. Input registers (FC04).
 *
 * reg     regs  type  value                        keys
 * 0x0000   4    U16   A                            I1 I2 I3 In
 * 0x0004   6    U16   0.1 V                        V1 V2 V3 U12 U23 U31
 * 0x000A   1    U16   0.01 Hz                      F
 * 0x0020  11    POWER layout (Registers)           P+ P- Q+ Q- S PF
 * 0x0040   4    EPOS layout: imported energy       Ea Er
 * 0x0044   4    ENEG layout: exported energy       Es Ers
 * 0x0060   7    THD layout (DPX3, DX3)             thdV1 .. thdIn
 *
 * Inverted (subaddress "#inv", current transformers mounted the other way): power shows P+/P-
 * and Q+/Q- swapped, the imported energy is read at 0x0044 and the exported at 0x0040.
 */
public class DMX3 {
	static final Block VIF = new Block(true, 0x0000, "I1/I2/I3/In 0 u 1 A, V1/V2/V3/U12/U23/U31 4 u 10 V, F 10 u 100 Hz");
	static final Block POWER = new Block(true, 0x0020, Registers.POWER);
	static final Block EPOS = new Block(true, 0x0040, Registers.EPOS);
	static final Block ENEG = new Block(true, 0x0044, Registers.ENEG);
	static final Block THD = new Block(true, 0x0060, Registers.THD);

	public static byte[] readVIF(String gw, int addr) {
		return VIF.read(gw, addr);
	}

	public static Hashtable<String,String> displayVIF(byte[] d) {
		return VIF.display(d);
	}

	// currents in A
	public static Hashtable<String,Integer> decodeVIF(byte[] d) {
		return VIF.decodeInt(d, Registers.VIF_KEYS);
	}

	public static byte[] readPower(String gw, int addr, boolean inverted) {
		return POWER.read(gw, addr, inverted);
	}

	public static Hashtable<String,String> displayPower(byte[] d) {
		return POWER.display(d);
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
}
