package plugins.wsmeasure;

import java.util.HashMap;

public class NetSettings {
	public static void showConfiguration() {
		throw new UnsupportedOperationException("wsmeasure: Reports (PDF, e-mail, Telegram), NetSettings and ModbusGatewaySettings");
	}

	public static void init(boolean wifiSupport) {
		throw new UnsupportedOperationException("wsmeasure: Reports (PDF, e-mail, Telegram), NetSettings and ModbusGatewaySettings");
	}

	public static void userSubmit(String session, String userid, HashMap<String, String> fields) {
		throw new UnsupportedOperationException("wsmeasure: Reports (PDF, e-mail, Telegram), NetSettings and ModbusGatewaySettings");
	}

	public static void programTimerOffEvent() {
		throw new UnsupportedOperationException("wsmeasure: Reports (PDF, e-mail, Telegram), NetSettings and ModbusGatewaySettings");
	}

	public static void programTimerErrorTimeoutEvent() {
		throw new UnsupportedOperationException("wsmeasure: Reports (PDF, e-mail, Telegram), NetSettings and ModbusGatewaySettings");
	}
}
