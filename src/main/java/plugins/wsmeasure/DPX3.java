package plugins.wsmeasure;

import java.util.Hashtable;

/*
 * DPX3 breakers with measuring (model 21): the DMX3 register map (table in DMX3) and members, with THD, input registers (FC04):
 *
 * reg     regs  keys
 * 0x0000  11    I1 I2 I3 In (A), V1 V2 V3 U12 U23 U31 (0.1 V), F (0.01 Hz)
 * 0x0020  11    POWER layout: P+ P- Q+ Q- S PF
 * 0x0040   4    EPOS layout: Ea Er
 * 0x0044   4    ENEG layout: Es Ers
 * 0x0060   7    THD layout: thdV1 thdV2 thdV3 thdI1 thdI2 thdI3 thdIn
 */
public class DPX3 extends DMX3 {
	public static byte[] readTHD(String gw, int addr) {
		return THD.read(gw, addr);
	}

	public static Hashtable<String,String> displayTHD(byte[] d) {
		return THD.display(d);
	}
}
