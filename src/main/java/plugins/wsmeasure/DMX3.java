package plugins.wsmeasure;

import java.util.Hashtable;

public class DMX3 {
	public static byte[] readVIF(String gw, int addr) {
		throw new UnsupportedOperationException("wsmeasure: the meter readers EMDX3, IME, DMX3, DPX3, DX3, CONTREL, F4, ENTES, GENERIC");
	}

	public static Hashtable<String,String> displayVIF(byte[] a0) {
		throw new UnsupportedOperationException("wsmeasure: the meter readers EMDX3, IME, DMX3, DPX3, DX3, CONTREL, F4, ENTES, GENERIC");
	}

	public static Hashtable<String,Integer> decodeVIF(byte[] a0) {
		throw new UnsupportedOperationException("wsmeasure: the meter readers EMDX3, IME, DMX3, DPX3, DX3, CONTREL, F4, ENTES, GENERIC");
	}

	public static byte[] readPower(String gw, int addr, boolean inverted) {
		throw new UnsupportedOperationException("wsmeasure: the meter readers EMDX3, IME, DMX3, DPX3, DX3, CONTREL, F4, ENTES, GENERIC");
	}

	public static Hashtable<String,String> displayPower(byte[] a0) {
		throw new UnsupportedOperationException("wsmeasure: the meter readers EMDX3, IME, DMX3, DPX3, DX3, CONTREL, F4, ENTES, GENERIC");
	}

	public static byte[] readEnergyPos(String gw, int addr, boolean inverted) {
		throw new UnsupportedOperationException("wsmeasure: the meter readers EMDX3, IME, DMX3, DPX3, DX3, CONTREL, F4, ENTES, GENERIC");
	}

	public static Hashtable<String,String> displayEnergyPos(byte[] a0) {
		throw new UnsupportedOperationException("wsmeasure: the meter readers EMDX3, IME, DMX3, DPX3, DX3, CONTREL, F4, ENTES, GENERIC");
	}

	public static byte[] readEnergyNeg(String gw, int addr, boolean inverted) {
		throw new UnsupportedOperationException("wsmeasure: the meter readers EMDX3, IME, DMX3, DPX3, DX3, CONTREL, F4, ENTES, GENERIC");
	}

	public static Hashtable<String,String> displayEnergyNeg(byte[] a0) {
		throw new UnsupportedOperationException("wsmeasure: the meter readers EMDX3, IME, DMX3, DPX3, DX3, CONTREL, F4, ENTES, GENERIC");
	}
}
