package plugins.wsmeasure;

import java.util.Hashtable;

public class EMS {
	public static byte[] readVIF(String gw, int addr) {
		throw new UnsupportedOperationException("wsmeasure: the EMS, M7TIC and CS devices — alarms, outputs, breakers and Green Up charge control");
	}

	public static Hashtable<String,String> displayVIF(byte[] a0) {
		throw new UnsupportedOperationException("wsmeasure: the EMS, M7TIC and CS devices — alarms, outputs, breakers and Green Up charge control");
	}

	public static byte[] readPower(String gw, int addr, boolean inverted) {
		throw new UnsupportedOperationException("wsmeasure: the EMS, M7TIC and CS devices — alarms, outputs, breakers and Green Up charge control");
	}

	public static Hashtable<String,String> displayPower(byte[] a0) {
		throw new UnsupportedOperationException("wsmeasure: the EMS, M7TIC and CS devices — alarms, outputs, breakers and Green Up charge control");
	}

	public static byte[] readTHD(String gw, int addr) {
		throw new UnsupportedOperationException("wsmeasure: the EMS, M7TIC and CS devices — alarms, outputs, breakers and Green Up charge control");
	}

	public static Hashtable<String,String> displayTHD(byte[] a0) {
		throw new UnsupportedOperationException("wsmeasure: the EMS, M7TIC and CS devices — alarms, outputs, breakers and Green Up charge control");
	}

	public static byte[] readHarmonicV(String gw, int addr) {
		throw new UnsupportedOperationException("wsmeasure: the EMS, M7TIC and CS devices — alarms, outputs, breakers and Green Up charge control");
	}

	public static Hashtable<String,String> displayHarmonicV(byte[] a0) {
		throw new UnsupportedOperationException("wsmeasure: the EMS, M7TIC and CS devices — alarms, outputs, breakers and Green Up charge control");
	}

	public static byte[] readHarmonicI(String gw, int addr) {
		throw new UnsupportedOperationException("wsmeasure: the EMS, M7TIC and CS devices — alarms, outputs, breakers and Green Up charge control");
	}

	public static Hashtable<String,String> displayHarmonicI(byte[] a0) {
		throw new UnsupportedOperationException("wsmeasure: the EMS, M7TIC and CS devices — alarms, outputs, breakers and Green Up charge control");
	}

	public static byte[] readEnergyPos(String gw, int addr, boolean inverted) {
		throw new UnsupportedOperationException("wsmeasure: the EMS, M7TIC and CS devices — alarms, outputs, breakers and Green Up charge control");
	}

	public static Hashtable<String,String> displayEnergyPos(byte[] a0) {
		throw new UnsupportedOperationException("wsmeasure: the EMS, M7TIC and CS devices — alarms, outputs, breakers and Green Up charge control");
	}

	public static byte[] readEnergyNeg(String gw, int addr, boolean inverted) {
		throw new UnsupportedOperationException("wsmeasure: the EMS, M7TIC and CS devices — alarms, outputs, breakers and Green Up charge control");
	}

	public static Hashtable<String,String> displayEnergyNeg(byte[] a0) {
		throw new UnsupportedOperationException("wsmeasure: the EMS, M7TIC and CS devices — alarms, outputs, breakers and Green Up charge control");
	}

	public static byte[] readTotalCounter(String gw, int addr, String sub) {
		throw new UnsupportedOperationException("wsmeasure: the EMS, M7TIC and CS devices — alarms, outputs, breakers and Green Up charge control");
	}

	public static Hashtable<String,String> displayTotalEnergyCounter(byte[] a0) {
		throw new UnsupportedOperationException("wsmeasure: the EMS, M7TIC and CS devices — alarms, outputs, breakers and Green Up charge control");
	}

	public static Hashtable<String,String> displayTotalM3Counter(byte[] a0) {
		throw new UnsupportedOperationException("wsmeasure: the EMS, M7TIC and CS devices — alarms, outputs, breakers and Green Up charge control");
	}

	public static Hashtable<String,Long> decodeTotalEnergyCounter(byte[] a0) {
		throw new UnsupportedOperationException("wsmeasure: the EMS, M7TIC and CS devices — alarms, outputs, breakers and Green Up charge control");
	}

	public static Hashtable<String,Long> decodeTotalM3Counter(byte[] a0) {
		throw new UnsupportedOperationException("wsmeasure: the EMS, M7TIC and CS devices — alarms, outputs, breakers and Green Up charge control");
	}

	public static boolean discovery(String gw, int addr, int n, boolean b) {
		throw new UnsupportedOperationException("wsmeasure: the EMS, M7TIC and CS devices — alarms, outputs, breakers and Green Up charge control");
	}

	public static boolean discovery(String gw, int addr, int ifaceAddr, int n, boolean b) {
		throw new UnsupportedOperationException("wsmeasure: the EMS, M7TIC and CS devices — alarms, outputs, breakers and Green Up charge control");
	}

	public static void discoveryReset(String gw, int addr) {
		throw new UnsupportedOperationException("wsmeasure: the EMS, M7TIC and CS devices — alarms, outputs, breakers and Green Up charge control");
	}

	public static String discoveryGet(String gw, int addr) {
		throw new UnsupportedOperationException("wsmeasure: the EMS, M7TIC and CS devices — alarms, outputs, breakers and Green Up charge control");
	}

	public static String selectAllLinks() {
		throw new UnsupportedOperationException("wsmeasure: the EMS, M7TIC and CS devices — alarms, outputs, breakers and Green Up charge control");
	}

	public static int getInterfaceAddress(SensorCache sensor) {
		throw new UnsupportedOperationException("wsmeasure: the EMS, M7TIC and CS devices — alarms, outputs, breakers and Green Up charge control");
	}

	public static Hashtable<String,String> getBreaker(SensorCache sensor) {
		throw new UnsupportedOperationException("wsmeasure: the EMS, M7TIC and CS devices — alarms, outputs, breakers and Green Up charge control");
	}

	public static Hashtable<String,String> getContactor(SensorCache sensor) {
		throw new UnsupportedOperationException("wsmeasure: the EMS, M7TIC and CS devices — alarms, outputs, breakers and Green Up charge control");
	}

	public static Hashtable<String,String> getGeneric(SensorCache sensor) {
		throw new UnsupportedOperationException("wsmeasure: the EMS, M7TIC and CS devices — alarms, outputs, breakers and Green Up charge control");
	}

	public static Hashtable<String,String> commandBreaker(SensorCache sensor, boolean open) {
		throw new UnsupportedOperationException("wsmeasure: the EMS, M7TIC and CS devices — alarms, outputs, breakers and Green Up charge control");
	}

	public static Hashtable<String,String> commandContactor(SensorCache sensor) {
		throw new UnsupportedOperationException("wsmeasure: the EMS, M7TIC and CS devices — alarms, outputs, breakers and Green Up charge control");
	}

	public static Object commandGeneric(SensorCache sensor, int out, boolean on) {
		throw new UnsupportedOperationException("wsmeasure: the EMS, M7TIC and CS devices — alarms, outputs, breakers and Green Up charge control");
	}

	public static Hashtable<String,String> commandGeneric(SensorCache sensor, int out) {
		throw new UnsupportedOperationException("wsmeasure: the EMS, M7TIC and CS devices — alarms, outputs, breakers and Green Up charge control");
	}
}
