package plugins.wsmeasure;

import java.util.Hashtable;

/*
 * DX3 breakers with measuring (model 42): the DMX3 register map (table in DMX3), input registers (FC04):
 *
 * reg     regs  keys
 * 0x0000  11    I1 I2 I3 In (A), V1 V2 V3 U12 U23 U31 (0.1 V), F (0.01 Hz)
 * 0x0020  11    POWER layout: P+ P- Q+ Q- S PF
 * 0x0040   4    EPOS layout: Ea Er
 * 0x0044   4    ENEG layout: Es Ers
 * 0x0060   7    THD layout: thdV1 thdV2 thdV3 thdI1 thdI2 thdI3 thdIn
 */
public class DX3 {
	public static byte[] readVIF(String gw, int addr) {
		return DMX3.readVIF(gw, addr);
	}

	public static Hashtable<String,String> displayVIF(byte[] d) {
		return DMX3.displayVIF(d);
	}

	// currents in A
	public static Hashtable<String,Integer> decodeVIF(byte[] d) {
		return DMX3.decodeVIF(d);
	}

	public static byte[] readPower(String gw, int addr, boolean inverted) {
		return DMX3.readPower(gw, addr, inverted);
	}

	public static Hashtable<String,String> displayPower(byte[] d) {
		return DMX3.displayPower(d);
	}

	public static byte[] readTHD(String gw, int addr) {
		return DMX3.THD.read(gw, addr);
	}

	public static Hashtable<String,String> displayTHD(byte[] d) {
		return DMX3.THD.display(d);
	}

	public static byte[] readEnergyPos(String gw, int addr, boolean inverted) {
		return DMX3.readEnergyPos(gw, addr, inverted);
	}

	public static Hashtable<String,String> displayEnergyPos(byte[] d) {
		return DMX3.displayEnergyPos(d);
	}

	// "Ea" in Wh
	public static Hashtable<String,Long> decodeEnergyPos(byte[] d) {
		return DMX3.decodeEnergyPos(d);
	}

	public static byte[] readEnergyNeg(String gw, int addr, boolean inverted) {
		return DMX3.readEnergyNeg(gw, addr, inverted);
	}

	public static Hashtable<String,String> displayEnergyNeg(byte[] d) {
		return DMX3.displayEnergyNeg(d);
	}
}
