package plugins.wsmeasure;

import java.util.Hashtable;

public class M7TIC {
	public static Object commandOutput(SensorCache sensor, int out, boolean on) {
		throw new UnsupportedOperationException("wsmeasure: the EMS, M7TIC and CS devices — alarms, outputs, breakers and Green Up charge control");
	}

	public static boolean commandOutput(SensorCache sensor, int out) {
		throw new UnsupportedOperationException("wsmeasure: the EMS, M7TIC and CS devices — alarms, outputs, breakers and Green Up charge control");
	}

	public static boolean commandOutputConfiguration(SensorCache sensor, int out, boolean nc, boolean blink, int n) {
		throw new UnsupportedOperationException("wsmeasure: the EMS, M7TIC and CS devices — alarms, outputs, breakers and Green Up charge control");
	}

	public static boolean commandInputConfiguration(SensorCache sensor, int in, boolean activeHigh) {
		throw new UnsupportedOperationException("wsmeasure: the EMS, M7TIC and CS devices — alarms, outputs, breakers and Green Up charge control");
	}

	public static Hashtable<String,String> displayIOState(String gw, int addr) {
		throw new UnsupportedOperationException("wsmeasure: the EMS, M7TIC and CS devices — alarms, outputs, breakers and Green Up charge control");
	}

	public static Hashtable<String,String> displayPROGState(String gw, int addr) {
		throw new UnsupportedOperationException("wsmeasure: the EMS, M7TIC and CS devices — alarms, outputs, breakers and Green Up charge control");
	}

	public static Object readDecodeDigitalInputsState(String gw, int addr) {
		throw new UnsupportedOperationException("wsmeasure: the EMS, M7TIC and CS devices — alarms, outputs, breakers and Green Up charge control");
	}

	public static Object readDecodeDigitalOutputsState(String gw, int addr) {
		throw new UnsupportedOperationException("wsmeasure: the EMS, M7TIC and CS devices — alarms, outputs, breakers and Green Up charge control");
	}
}
