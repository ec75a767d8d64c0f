package plugins.wsmeasure;

import java.util.Hashtable;

public class CS {
	public static boolean testSensor(String gw, int addr, int model) {
		throw new UnsupportedOperationException("wsmeasure: the EMS, M7TIC and CS devices — alarms, outputs, breakers and Green Up charge control");
	}

	public static Hashtable<String,String> readStationCharge(SensorCache sensor, boolean b) {
		throw new UnsupportedOperationException("wsmeasure: the EMS, M7TIC and CS devices — alarms, outputs, breakers and Green Up charge control");
	}

	public static Hashtable<String,String> readStationState(SensorCache sensor) {
		throw new UnsupportedOperationException("wsmeasure: the EMS, M7TIC and CS devices — alarms, outputs, breakers and Green Up charge control");
	}

	public static Hashtable<String,String> readStationInfo(SensorCache sensor) {
		throw new UnsupportedOperationException("wsmeasure: the EMS, M7TIC and CS devices — alarms, outputs, breakers and Green Up charge control");
	}

	public static Hashtable<String,String> readStationCommandState(SensorCache sensor) {
		throw new UnsupportedOperationException("wsmeasure: the EMS, M7TIC and CS devices — alarms, outputs, breakers and Green Up charge control");
	}

	public static Hashtable<String,String> readStationErrors(SensorCache sensor) {
		throw new UnsupportedOperationException("wsmeasure: the EMS, M7TIC and CS devices — alarms, outputs, breakers and Green Up charge control");
	}

	public static Hashtable<String,String> readChargeErrors(SensorCache sensor) {
		throw new UnsupportedOperationException("wsmeasure: the EMS, M7TIC and CS devices — alarms, outputs, breakers and Green Up charge control");
	}

	public static Hashtable<String,String> readPlugsStatus(SensorCache sensor) {
		throw new UnsupportedOperationException("wsmeasure: the EMS, M7TIC and CS devices — alarms, outputs, breakers and Green Up charge control");
	}

	public static long readChargeHistId(SensorCache sensor) {
		throw new UnsupportedOperationException("wsmeasure: the EMS, M7TIC and CS devices — alarms, outputs, breakers and Green Up charge control");
	}

	public static Hashtable<String,String> readChargeHistData(SensorCache sensor) {
		throw new UnsupportedOperationException("wsmeasure: the EMS, M7TIC and CS devices — alarms, outputs, breakers and Green Up charge control");
	}

	public static Hashtable<String,String> readChargeStat(SensorCache sensor) {
		throw new UnsupportedOperationException("wsmeasure: the EMS, M7TIC and CS devices — alarms, outputs, breakers and Green Up charge control");
	}

	public static Hashtable<String,String> readChargeProperties(SensorCache sensor) {
		throw new UnsupportedOperationException("wsmeasure: the EMS, M7TIC and CS devices — alarms, outputs, breakers and Green Up charge control");
	}

	public static int readRatedCurrent(SensorCache sensor) {
		throw new UnsupportedOperationException("wsmeasure: the EMS, M7TIC and CS devices — alarms, outputs, breakers and Green Up charge control");
	}

	public static int readChargeLevel(SensorCache sensor) {
		throw new UnsupportedOperationException("wsmeasure: the EMS, M7TIC and CS devices — alarms, outputs, breakers and Green Up charge control");
	}

	public static boolean writeChargeLevel(SensorCache sensor, int level) {
		throw new UnsupportedOperationException("wsmeasure: the EMS, M7TIC and CS devices — alarms, outputs, breakers and Green Up charge control");
	}

	public static boolean writeChargeAuthorization(SensorCache sensor, boolean evPlug, boolean authorize) {
		throw new UnsupportedOperationException("wsmeasure: the EMS, M7TIC and CS devices — alarms, outputs, breakers and Green Up charge control");
	}

	public static boolean writeMode(SensorCache sensor, boolean priority) {
		throw new UnsupportedOperationException("wsmeasure: the EMS, M7TIC and CS devices — alarms, outputs, breakers and Green Up charge control");
	}

	public static boolean writeCurrentLevels(SensorCache sensor, int reduction1, int reduction2) {
		throw new UnsupportedOperationException("wsmeasure: the EMS, M7TIC and CS devices — alarms, outputs, breakers and Green Up charge control");
	}

	public static Object writeHardwareReset(SensorCache sensor) {
		throw new UnsupportedOperationException("wsmeasure: the EMS, M7TIC and CS devices — alarms, outputs, breakers and Green Up charge control");
	}

	public static Object writePlugsDisabled(SensorCache sensor, boolean evPlug, boolean disabled) {
		throw new UnsupportedOperationException("wsmeasure: the EMS, M7TIC and CS devices — alarms, outputs, breakers and Green Up charge control");
	}

	public static Object syncClock(SensorCache sensor) {
		throw new UnsupportedOperationException("wsmeasure: the EMS, M7TIC and CS devices — alarms, outputs, breakers and Green Up charge control");
	}

	public static int sensorToSideNumber(SensorCache sensor) {
		throw new UnsupportedOperationException("wsmeasure: the EMS, M7TIC and CS devices — alarms, outputs, breakers and Green Up charge control");
	}
}
