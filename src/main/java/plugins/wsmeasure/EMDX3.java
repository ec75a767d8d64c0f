package plugins.wsmeasure;

import java.util.Hashtable;

public class EMDX3 {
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

	public static byte[] readTHDStat(String gw, int addr) {
		throw new UnsupportedOperationException("wsmeasure: the meter readers EMDX3, IME, DMX3, DPX3, DX3, CONTREL, F4, ENTES, GENERIC");
	}

	public static Hashtable<String,String> displayTHDStat(byte[] a0) {
		throw new UnsupportedOperationException("wsmeasure: the meter readers EMDX3, IME, DMX3, DPX3, DX3, CONTREL, F4, ENTES, GENERIC");
	}

	public static byte[] readHarmonicV(String gw, int addr) {
		throw new UnsupportedOperationException("wsmeasure: the meter readers EMDX3, IME, DMX3, DPX3, DX3, CONTREL, F4, ENTES, GENERIC");
	}

	public static Hashtable<String,String> displayHarmonicV(byte[] a0) {
		throw new UnsupportedOperationException("wsmeasure: the meter readers EMDX3, IME, DMX3, DPX3, DX3, CONTREL, F4, ENTES, GENERIC");
	}

	public static byte[] readHarmonicU(String gw, int addr) {
		throw new UnsupportedOperationException("wsmeasure: the meter readers EMDX3, IME, DMX3, DPX3, DX3, CONTREL, F4, ENTES, GENERIC");
	}

	public static Hashtable<String,String> displayHarmonicU(byte[] a0) {
		throw new UnsupportedOperationException("wsmeasure: the meter readers EMDX3, IME, DMX3, DPX3, DX3, CONTREL, F4, ENTES, GENERIC");
	}

	public static byte[] readHarmonicI(String gw, int addr) {
		throw new UnsupportedOperationException("wsmeasure: the meter readers EMDX3, IME, DMX3, DPX3, DX3, CONTREL, F4, ENTES, GENERIC");
	}

	public static Hashtable<String,String> displayHarmonicI(byte[] a0) {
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

	public static Hashtable<String,Long> decodePartialEnergyNeg(byte[] a0) {
		throw new UnsupportedOperationException("wsmeasure: the meter readers EMDX3, IME, DMX3, DPX3, DX3, CONTREL, F4, ENTES, GENERIC");
	}

	public static byte[] readTotalEnergyCounter(String gw, int addr, String sub) {
		throw new UnsupportedOperationException("wsmeasure: the meter readers EMDX3, IME, DMX3, DPX3, DX3, CONTREL, F4, ENTES, GENERIC");
	}

	public static Hashtable<String,String> displayTotalEnergyCounter(byte[] a0) {
		throw new UnsupportedOperationException("wsmeasure: the meter readers EMDX3, IME, DMX3, DPX3, DX3, CONTREL, F4, ENTES, GENERIC");
	}

	public static Hashtable<String,Long> decodeTotalEnergyCounter(byte[] a0) {
		throw new UnsupportedOperationException("wsmeasure: the meter readers EMDX3, IME, DMX3, DPX3, DX3, CONTREL, F4, ENTES, GENERIC");
	}

	public static byte[] readTotalM3Counter(String gw, int addr, String sub) {
		throw new UnsupportedOperationException("wsmeasure: the meter readers EMDX3, IME, DMX3, DPX3, DX3, CONTREL, F4, ENTES, GENERIC");
	}

	public static Hashtable<String,String> displayTotalM3Counter(byte[] a0) {
		throw new UnsupportedOperationException("wsmeasure: the meter readers EMDX3, IME, DMX3, DPX3, DX3, CONTREL, F4, ENTES, GENERIC");
	}

	public static Hashtable<String,Long> decodeTotalM3Counter(byte[] a0) {
		throw new UnsupportedOperationException("wsmeasure: the meter readers EMDX3, IME, DMX3, DPX3, DX3, CONTREL, F4, ENTES, GENERIC");
	}
}
