package plugins.wsmeasure;

public class Reports {
	public static void init() {
		throw new UnsupportedOperationException("wsmeasure: Reports (PDF, e-mail, Telegram), NetSettings and ModbusGatewaySettings");
	}

	public static void emailReporter() {
		throw new UnsupportedOperationException("wsmeasure: Reports (PDF, e-mail, Telegram), NetSettings and ModbusGatewaySettings");
	}

	public static byte[] annualReportPDF(int year) {
		throw new UnsupportedOperationException("wsmeasure: Reports (PDF, e-mail, Telegram), NetSettings and ModbusGatewaySettings");
	}

	public static byte[] montlyReportPDF(int year, int month) {
		throw new UnsupportedOperationException("wsmeasure: Reports (PDF, e-mail, Telegram), NetSettings and ModbusGatewaySettings");
	}

	public static byte[] annualSensorsReportPDF(int year, int[] sensorids) {
		throw new UnsupportedOperationException("wsmeasure: Reports (PDF, e-mail, Telegram), NetSettings and ModbusGatewaySettings");
	}

	public static byte[] montlySensorsReportPDF(int year, int month, int[] sensorids) {
		throw new UnsupportedOperationException("wsmeasure: Reports (PDF, e-mail, Telegram), NetSettings and ModbusGatewaySettings");
	}

	public static int sendMail(String fromAddress, String subject, String body, String smtpHost, Integer smtpPort, String smtpSsl, String smtpUser, String smtpPassword, String toAddress) {
		throw new UnsupportedOperationException("wsmeasure: Reports (PDF, e-mail, Telegram), NetSettings and ModbusGatewaySettings");
	}

	public static int sendMail(String to, String subject, String body) {
		throw new UnsupportedOperationException("wsmeasure: Reports (PDF, e-mail, Telegram), NetSettings and ModbusGatewaySettings");
	}

	public static int sendTelegram(String message) {
		throw new UnsupportedOperationException("wsmeasure: Reports (PDF, e-mail, Telegram), NetSettings and ModbusGatewaySettings");
	}
}
