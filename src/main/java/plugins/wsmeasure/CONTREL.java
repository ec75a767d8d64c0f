package plugins.wsmeasure;

import java.util.Hashtable;

public class CONTREL {
	public static byte[] readVIF(String gw, int addr) {
		throw new UnsupportedOperationException("wsmeasure: the meter readers EMDX3, IME, DMX3, DPX3, DX3, CONTREL, F4, ENTES, GENERIC");
	}

	public static Hashtable<String,String> displayVIF(byte[] a0) {
		throw new UnsupportedOperationException("wsmeasure: the meter readers EMDX3, IME, DMX3, DPX3, DX3, CONTREL, F4, ENTES, GENERIC");
	}

	public static Hashtable<String,Integer> decodeVIF(byte[] a0) {
		throw new UnsupportedOperationException("wsmeasure: the meter readers EMDX3, IME, DMX3, DPX3, DX3, CONTREL, F4, ENTES, GENERIC");
	}

	public static byte[] readAvgExt(String gw, int addr) {
		throw new UnsupportedOperationException("wsmeasure: the meter readers EMDX3, IME, DMX3, DPX3, DX3, CONTREL, F4, ENTES, GENERIC");
	}

	public static Hashtable<String,String> displayAvgExt(byte[] a0) {
		throw new UnsupportedOperationException("wsmeasure: the meter readers EMDX3, IME, DMX3, DPX3, DX3, CONTREL, F4, ENTES, GENERIC");
	}

	public static byte[] readMaxBase(String gw, int addr) {
		throw new UnsupportedOperationException("wsmeasure: the meter readers EMDX3, IME, DMX3, DPX3, DX3, CONTREL, F4, ENTES, GENERIC");
	}

	public static Hashtable<String,String> displayMaxBase(byte[] a0) {
		throw new UnsupportedOperationException("wsmeasure: the meter readers EMDX3, IME, DMX3, DPX3, DX3, CONTREL, F4, ENTES, GENERIC");
	}

	public static byte[] readPower(String gw, int addr) {
		throw new UnsupportedOperationException("wsmeasure: the meter readers EMDX3, IME, DMX3, DPX3, DX3, CONTREL, F4, ENTES, GENERIC");
	}

	public static Hashtable<String,String> displayPower(byte[] a0) {
		throw new UnsupportedOperationException("wsmeasure: the meter readers EMDX3, IME, DMX3, DPX3, DX3, CONTREL, F4, ENTES, GENERIC");
	}

	public static byte[] readTHD(String gw, int addr) {
		throw new UnsupportedOperationException("wsmeasure: the meter readers EMDX3, IME, DMX3, DPX3, DX3, CONTREL, F4, ENTES, GENERIC");
	}

	public static Hashtable<String,String> displayTHD(byte[] a0) {
		throw new UnsupportedOperationException("wsmeasure: the meter readers EMDX3, IME, DMX3, DPX3, DX3, CONTREL, F4, ENTES, GENERIC");
	}

	public static byte[] readPartialEnergyPos(String gw, int addr) {
		throw new UnsupportedOperationException("wsmeasure: the meter readers EMDX3, IME, DMX3, DPX3, DX3, CONTREL, F4, ENTES, GENERIC");
	}

	public static Hashtable<String,String> displayPartialEnergyPos(byte[] a0) {
		throw new UnsupportedOperationException("wsmeasure: the meter readers EMDX3, IME, DMX3, DPX3, DX3, CONTREL, F4, ENTES, GENERIC");
	}

	public static byte[] readPartialEnergyNeg(String gw, int addr) {
		throw new UnsupportedOperationException("wsmeasure: the meter readers EMDX3, IME, DMX3, DPX3, DX3, CONTREL, F4, ENTES, GENERIC");
	}

	public static Hashtable<String,String> displayPartialEnergyNeg(byte[] a0) {
		throw new UnsupportedOperationException("wsmeasure: the meter readers EMDX3, IME, DMX3, DPX3, DX3, CONTREL, F4, ENTES, GENERIC");
	}
}
