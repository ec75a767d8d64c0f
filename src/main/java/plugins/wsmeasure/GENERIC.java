package plugins.wsmeasure;

import java.util.Hashtable;

import plugins.wsmeasure.Registers.Block;

/*
 * Generic Modbus energy meter (model 43): one U32 counter in holding registers (FC03). The
 * subaddress is the register of the counter (decimal or 0x hex); none or an empty one means 0.
 *
 * reg         regs  type  value            key
 * subaddress  2     U32   Wh (shown kWh)   Ea
 */
public class GENERIC {
	private static final Block ENERGY = new Block(false, 0, Registers.COUNTER);

	public static byte[] readTotalEnergy(String gw, int addr, String sub) {
		try {
			return ENERGY.read(gw, addr, sub == null || sub.trim().isEmpty() ? 0 : Integer.decode(sub.trim()));
		} catch (NumberFormatException e) {
			return null;
		}
	}

	public static Hashtable<String,String> displayTotalEnergy(byte[] d) {
		return ENERGY.display(d);
	}

	// "Ea" in Wh; empty on a failed read
	public static Hashtable<String,Long> decodeTotalEnergy(byte[] d) {
		return ENERGY.decodeLong(d, 1, "Ea");
	}
}
