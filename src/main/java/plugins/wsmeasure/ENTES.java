package plugins.wsmeasure;

import java.util.Hashtable;

public class ENTES {
	public static byte[] readVIFMPR46S(String gw, int addr) {
		throw new UnsupportedOperationException("wsmeasure: the meter readers EMDX3, IME, DMX3, DPX3, DX3, CONTREL, F4, ENTES, GENERIC");
	}

	public static Hashtable<String,String> displayVIFMPR46S(byte[] a0) {
		throw new UnsupportedOperationException("wsmeasure: the meter readers EMDX3, IME, DMX3, DPX3, DX3, CONTREL, F4, ENTES, GENERIC");
	}

	public static Hashtable<String,Integer> decodeVIFMPR46S(byte[] a0) {
		throw new UnsupportedOperationException("wsmeasure: the meter readers EMDX3, IME, DMX3, DPX3, DX3, CONTREL, F4, ENTES, GENERIC");
	}

	public static byte[] readPowerMPR46S(String gw, int addr) {
		throw new UnsupportedOperationException("wsmeasure: the meter readers EMDX3, IME, DMX3, DPX3, DX3, CONTREL, F4, ENTES, GENERIC");
	}

	public static Hashtable<String,String> displayPowerMPR46S(byte[] a0) {
		throw new UnsupportedOperationException("wsmeasure: the meter readers EMDX3, IME, DMX3, DPX3, DX3, CONTREL, F4, ENTES, GENERIC");
	}

	public static byte[] readAvgExtMPR46S(String gw, int addr) {
		throw new UnsupportedOperationException("wsmeasure: the meter readers EMDX3, IME, DMX3, DPX3, DX3, CONTREL, F4, ENTES, GENERIC");
	}

	public static Hashtable<String,String> displayAvgExtMPR46S(byte[] a0) {
		throw new UnsupportedOperationException("wsmeasure: the meter readers EMDX3, IME, DMX3, DPX3, DX3, CONTREL, F4, ENTES, GENERIC");
	}

	public static byte[] readMaxBaseMPR46S(String gw, int addr) {
		throw new UnsupportedOperationException("wsmeasure: the meter readers EMDX3, IME, DMX3, DPX3, DX3, CONTREL, F4, ENTES, GENERIC");
	}

	public static Hashtable<String,String> displayMaxBaseMPR46S(byte[] a0) {
		throw new UnsupportedOperationException("wsmeasure: the meter readers EMDX3, IME, DMX3, DPX3, DX3, CONTREL, F4, ENTES, GENERIC");
	}

	public static byte[] readMaxExtMPR46S(String gw, int addr) {
		throw new UnsupportedOperationException("wsmeasure: the meter readers EMDX3, IME, DMX3, DPX3, DX3, CONTREL, F4, ENTES, GENERIC");
	}

	public static Hashtable<String,String> displayMaxExtMPR46S(byte[] a0) {
		throw new UnsupportedOperationException("wsmeasure: the meter readers EMDX3, IME, DMX3, DPX3, DX3, CONTREL, F4, ENTES, GENERIC");
	}

	public static byte[] readTHDMPR46S(String gw, int addr) {
		throw new UnsupportedOperationException("wsmeasure: the meter readers EMDX3, IME, DMX3, DPX3, DX3, CONTREL, F4, ENTES, GENERIC");
	}

	public static Hashtable<String,String> displayTHDMPR46S(byte[] a0) {
		throw new UnsupportedOperationException("wsmeasure: the meter readers EMDX3, IME, DMX3, DPX3, DX3, CONTREL, F4, ENTES, GENERIC");
	}

	public static byte[] readEnergyPosMPR46S(String gw, int addr) {
		throw new UnsupportedOperationException("wsmeasure: the meter readers EMDX3, IME, DMX3, DPX3, DX3, CONTREL, F4, ENTES, GENERIC");
	}

	public static Hashtable<String,String> displayEnergyPosMPR46S(byte[] a0) {
		throw new UnsupportedOperationException("wsmeasure: the meter readers EMDX3, IME, DMX3, DPX3, DX3, CONTREL, F4, ENTES, GENERIC");
	}

	public static byte[] readEnergyNegMPR46S(String gw, int addr) {
		throw new UnsupportedOperationException("wsmeasure: the meter readers EMDX3, IME, DMX3, DPX3, DX3, CONTREL, F4, ENTES, GENERIC");
	}

	public static Hashtable<String,String> displayEnergyNegMPR46S(byte[] a0) {
		throw new UnsupportedOperationException("wsmeasure: the meter readers EMDX3, IME, DMX3, DPX3, DX3, CONTREL, F4, ENTES, GENERIC");
	}

	public static byte[] readHarmonicVMPR47S(String gw, int addr) {
		throw new UnsupportedOperationException("wsmeasure: the meter readers EMDX3, IME, DMX3, DPX3, DX3, CONTREL, F4, ENTES, GENERIC");
	}

	public static Hashtable<String,String> displayHarmonicVMPR47S(byte[] a0) {
		throw new UnsupportedOperationException("wsmeasure: the meter readers EMDX3, IME, DMX3, DPX3, DX3, CONTREL, F4, ENTES, GENERIC");
	}

	public static byte[] readHarmonicIMPR47S(String gw, int addr) {
		throw new UnsupportedOperationException("wsmeasure: the meter readers EMDX3, IME, DMX3, DPX3, DX3, CONTREL, F4, ENTES, GENERIC");
	}

	public static Hashtable<String,String> displayHarmonicIMPR47S(byte[] a0) {
		throw new UnsupportedOperationException("wsmeasure: the meter readers EMDX3, IME, DMX3, DPX3, DX3, CONTREL, F4, ENTES, GENERIC");
	}
}
