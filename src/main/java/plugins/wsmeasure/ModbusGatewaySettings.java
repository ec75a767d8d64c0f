package plugins.wsmeasure;

import java.util.HashMap;

public class ModbusGatewaySettings {
	public static void showConfiguration() {
		throw new UnsupportedOperationException("wsmeasure: Reports (PDF, e-mail, Telegram), NetSettings and ModbusGatewaySettings");
	}

	public static void userSubmit(String session, String userid, HashMap<String, String> fields) {
		throw new UnsupportedOperationException("wsmeasure: Reports (PDF, e-mail, Telegram), NetSettings and ModbusGatewaySettings");
	}

	public static boolean isEnabled() {
		throw new UnsupportedOperationException("wsmeasure: Reports (PDF, e-mail, Telegram), NetSettings and ModbusGatewaySettings");
	}
}
