package plugins.wsmeasure;

import java.util.Hashtable;

public class F4 {
	public static byte[] readVIFN200(String gw, int addr) {
		throw new UnsupportedOperationException("wsmeasure: the meter readers EMDX3, IME, DMX3, DPX3, DX3, CONTREL, F4, ENTES, GENERIC");
	}

	public static Hashtable<String,String> displayVIFN200(byte[] a0) {
		throw new UnsupportedOperationException("wsmeasure: the meter readers EMDX3, IME, DMX3, DPX3, DX3, CONTREL, F4, ENTES, GENERIC");
	}

	public static Hashtable<String,Integer> decodeVIFN200(byte[] a0) {
		throw new UnsupportedOperationException("wsmeasure: the meter readers EMDX3, IME, DMX3, DPX3, DX3, CONTREL, F4, ENTES, GENERIC");
	}

	public static byte[] readPowerN200(String gw, int addr) {
		throw new UnsupportedOperationException("wsmeasure: the meter readers EMDX3, IME, DMX3, DPX3, DX3, CONTREL, F4, ENTES, GENERIC");
	}

	public static Hashtable<String,String> displayPowerN200(byte[] a0, int scale) {
		throw new UnsupportedOperationException("wsmeasure: the meter readers EMDX3, IME, DMX3, DPX3, DX3, CONTREL, F4, ENTES, GENERIC");
	}

	public static byte[] readAvgExtN200(String gw, int addr) {
		throw new UnsupportedOperationException("wsmeasure: the meter readers EMDX3, IME, DMX3, DPX3, DX3, CONTREL, F4, ENTES, GENERIC");
	}

	public static Hashtable<String,String> displayAvgExtN200(byte[] a0, int scale) {
		throw new UnsupportedOperationException("wsmeasure: the meter readers EMDX3, IME, DMX3, DPX3, DX3, CONTREL, F4, ENTES, GENERIC");
	}

	public static byte[] readMaxBaseN200(String gw, int addr) {
		throw new UnsupportedOperationException("wsmeasure: the meter readers EMDX3, IME, DMX3, DPX3, DX3, CONTREL, F4, ENTES, GENERIC");
	}

	public static Hashtable<String,String> displayMaxBaseN200(byte[] a0, int scale) {
		throw new UnsupportedOperationException("wsmeasure: the meter readers EMDX3, IME, DMX3, DPX3, DX3, CONTREL, F4, ENTES, GENERIC");
	}

	public static byte[] readMaxExtN200(String gw, int addr) {
		throw new UnsupportedOperationException("wsmeasure: the meter readers EMDX3, IME, DMX3, DPX3, DX3, CONTREL, F4, ENTES, GENERIC");
	}

	public static byte[] readMaxExtN300(String gw, int addr) {
		throw new UnsupportedOperationException("wsmeasure: the meter readers EMDX3, IME, DMX3, DPX3, DX3, CONTREL, F4, ENTES, GENERIC");
	}

	public static Hashtable<String,String> displayMaxExtN200(byte[] a0) {
		throw new UnsupportedOperationException("wsmeasure: the meter readers EMDX3, IME, DMX3, DPX3, DX3, CONTREL, F4, ENTES, GENERIC");
	}

	public static byte[] readTHDN200(String gw, int addr) {
		throw new UnsupportedOperationException("wsmeasure: the meter readers EMDX3, IME, DMX3, DPX3, DX3, CONTREL, F4, ENTES, GENERIC");
	}

	public static byte[] readTHDN300(String gw, int addr) {
		throw new UnsupportedOperationException("wsmeasure: the meter readers EMDX3, IME, DMX3, DPX3, DX3, CONTREL, F4, ENTES, GENERIC");
	}

	public static Hashtable<String,String> displayTHDN200(byte[] a0) {
		throw new UnsupportedOperationException("wsmeasure: the meter readers EMDX3, IME, DMX3, DPX3, DX3, CONTREL, F4, ENTES, GENERIC");
	}

	public static byte[] readHarmonicVN200(String gw, int addr) {
		throw new UnsupportedOperationException("wsmeasure: the meter readers EMDX3, IME, DMX3, DPX3, DX3, CONTREL, F4, ENTES, GENERIC");
	}

	public static Hashtable<String,String> displayHarmonicVN200(byte[] a0) {
		throw new UnsupportedOperationException("wsmeasure: the meter readers EMDX3, IME, DMX3, DPX3, DX3, CONTREL, F4, ENTES, GENERIC");
	}

	public static byte[] readHarmonicUN200(String gw, int addr) {
		throw new UnsupportedOperationException("wsmeasure: the meter readers EMDX3, IME, DMX3, DPX3, DX3, CONTREL, F4, ENTES, GENERIC");
	}

	public static Hashtable<String,String> displayHarmonicUN200(byte[] a0) {
		throw new UnsupportedOperationException("wsmeasure: the meter readers EMDX3, IME, DMX3, DPX3, DX3, CONTREL, F4, ENTES, GENERIC");
	}

	public static byte[] readHarmonicIN200(String gw, int addr) {
		throw new UnsupportedOperationException("wsmeasure: the meter readers EMDX3, IME, DMX3, DPX3, DX3, CONTREL, F4, ENTES, GENERIC");
	}

	public static byte[] readHarmonicIN400(String gw, int addr) {
		throw new UnsupportedOperationException("wsmeasure: the meter readers EMDX3, IME, DMX3, DPX3, DX3, CONTREL, F4, ENTES, GENERIC");
	}

	public static Hashtable<String,String> displayHarmonicIN200(byte[] a0) {
		throw new UnsupportedOperationException("wsmeasure: the meter readers EMDX3, IME, DMX3, DPX3, DX3, CONTREL, F4, ENTES, GENERIC");
	}

	public static byte[] readHarmonicVN300(String gw, int addr) {
		throw new UnsupportedOperationException("wsmeasure: the meter readers EMDX3, IME, DMX3, DPX3, DX3, CONTREL, F4, ENTES, GENERIC");
	}

	public static byte[] readHarmonicVN400(String gw, int addr) {
		throw new UnsupportedOperationException("wsmeasure: the meter readers EMDX3, IME, DMX3, DPX3, DX3, CONTREL, F4, ENTES, GENERIC");
	}

	public static Hashtable<String,String> displayHarmonicVN300(byte[] a0) {
		throw new UnsupportedOperationException("wsmeasure: the meter readers EMDX3, IME, DMX3, DPX3, DX3, CONTREL, F4, ENTES, GENERIC");
	}

	public static byte[] readHarmonicUN300(String gw, int addr) {
		throw new UnsupportedOperationException("wsmeasure: the meter readers EMDX3, IME, DMX3, DPX3, DX3, CONTREL, F4, ENTES, GENERIC");
	}

	public static byte[] readHarmonicUN400(String gw, int addr) {
		throw new UnsupportedOperationException("wsmeasure: the meter readers EMDX3, IME, DMX3, DPX3, DX3, CONTREL, F4, ENTES, GENERIC");
	}

	public static Hashtable<String,String> displayHarmonicUN300(byte[] a0) {
		throw new UnsupportedOperationException("wsmeasure: the meter readers EMDX3, IME, DMX3, DPX3, DX3, CONTREL, F4, ENTES, GENERIC");
	}

	public static byte[] readEnergyPosN200(String gw, int addr) {
		throw new UnsupportedOperationException("wsmeasure: the meter readers EMDX3, IME, DMX3, DPX3, DX3, CONTREL, F4, ENTES, GENERIC");
	}

	public static Hashtable<String,String> displayEnergyPosN200(byte[] a0, int scale) {
		throw new UnsupportedOperationException("wsmeasure: the meter readers EMDX3, IME, DMX3, DPX3, DX3, CONTREL, F4, ENTES, GENERIC");
	}

	public static byte[] readEnergyNegN200(String gw, int addr) {
		throw new UnsupportedOperationException("wsmeasure: the meter readers EMDX3, IME, DMX3, DPX3, DX3, CONTREL, F4, ENTES, GENERIC");
	}

	public static Hashtable<String,String> displayEnergyNegN200(byte[] a0, int scale) {
		throw new UnsupportedOperationException("wsmeasure: the meter readers EMDX3, IME, DMX3, DPX3, DX3, CONTREL, F4, ENTES, GENERIC");
	}

	public static byte[] readTotalCounter(String gw, int addr, String sub) {
		throw new UnsupportedOperationException("wsmeasure: the meter readers EMDX3, IME, DMX3, DPX3, DX3, CONTREL, F4, ENTES, GENERIC");
	}

	public static Hashtable<String,String> displayTotalEnergyCounter(byte[] a0) {
		throw new UnsupportedOperationException("wsmeasure: the meter readers EMDX3, IME, DMX3, DPX3, DX3, CONTREL, F4, ENTES, GENERIC");
	}

	public static Hashtable<String,String> displayTotalM3Counter(byte[] a0) {
		throw new UnsupportedOperationException("wsmeasure: the meter readers EMDX3, IME, DMX3, DPX3, DX3, CONTREL, F4, ENTES, GENERIC");
	}

	public static Hashtable<String,Long> decodeTotalEnergyCounter(byte[] a0) {
		throw new UnsupportedOperationException("wsmeasure: the meter readers EMDX3, IME, DMX3, DPX3, DX3, CONTREL, F4, ENTES, GENERIC");
	}

	public static Hashtable<String,Long> decodeTotalM3Counter(byte[] a0) {
		throw new UnsupportedOperationException("wsmeasure: the meter readers EMDX3, IME, DMX3, DPX3, DX3, CONTREL, F4, ENTES, GENERIC");
	}

	public static byte[] readTotalCounter12(String gw, int addr, String sub) {
		throw new UnsupportedOperationException("wsmeasure: the meter readers EMDX3, IME, DMX3, DPX3, DX3, CONTREL, F4, ENTES, GENERIC");
	}

	public static Hashtable<String,String> displayTotalEnergyCounter12(byte[] a0) {
		throw new UnsupportedOperationException("wsmeasure: the meter readers EMDX3, IME, DMX3, DPX3, DX3, CONTREL, F4, ENTES, GENERIC");
	}

	public static Hashtable<String,String> displayTotalM3Counter12(byte[] a0) {
		throw new UnsupportedOperationException("wsmeasure: the meter readers EMDX3, IME, DMX3, DPX3, DX3, CONTREL, F4, ENTES, GENERIC");
	}

	public static Hashtable<String,Long> decodeTotalEnergyCounter12(byte[] a0) {
		throw new UnsupportedOperationException("wsmeasure: the meter readers EMDX3, IME, DMX3, DPX3, DX3, CONTREL, F4, ENTES, GENERIC");
	}

	public static Hashtable<String,Long> decodeTotalM3Counter12(byte[] a0) {
		throw new UnsupportedOperationException("wsmeasure: the meter readers EMDX3, IME, DMX3, DPX3, DX3, CONTREL, F4, ENTES, GENERIC");
	}
}
