package plugins.wsmeasure;
import com.hsyco.userBase;
import java.net.URLDecoder;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

/**
 * Browser request handlers for the sensors table. Every reply is a string starting with "data:".
 * Every method here uses databaseConnection without a null check, so it must be assigned before
 * the first call.
 */
public class user extends userBase {

	// Database connection
	public static Connection databaseConnection = null;

	/**
	 * Create a new captor
	 * 
	 * @param userid Informations about the user logged
	 * @param param  Fifteen comma separated parameters from the browser
	 * @return String "data:"
	 * @throws Exception
	 */
	public static String newSensor(String userid, String param) throws Exception {

		int address, interfaceaddress, gatewayid, modelid;
		int sensorid = -1;
		// The limit of 15 keeps any commas of the last field (description) inside paramTab[14].
		// Fewer than 15 fields is rejected.
		String[] paramTab = param.split(",", 15);
		if (paramTab.length != 15)
			return "data:error";
		if (!checkUserRights(userid, "conf"))
			return "data:noaccess";
		// Decode address for RF
		String[] Addr = paramTab[0].split("[-]");
		// "12-3" gives address 12 and interfaceaddress 3. A plain "12" gives interfaceaddress 0.
		// Any other form throws NumberFormatException to the caller.
		if (Addr.length == 2) {
			address = Integer.parseInt(Addr[0]);
			interfaceaddress = Integer.parseInt(Addr[1]);
		} else {
			address = Integer.parseInt(Addr[0]);
			interfaceaddress = 0;
		}
		// The literal "null" stores an empty subaddress. It still passes the length check below,
		// which only rejects an empty raw field.
		String subAddr = paramTab[1].equals("null") ? "" : URLDecoder.decode(paramTab[1], "UTF-8");
		// Input check A: Dialog parameter
		gatewayid = Integer.parseInt(paramTab[3]);
		modelid = Integer.parseInt(paramTab[5]);
		// The address must be 1 to 247. Negative gateway or model ids are rejected.
		if (gatewayid < 0 || modelid < 0 || address < 1 || address > 247 || paramTab[1].length() < 1)
			return "data:error";
		// Checking limits, licenses, uniqueness
		switch (checkSensorsLimits(gatewayid, address, subAddr, -1)) {
		// Other results of checkSensorsLimits let the insert go ahead. -1 is passed as the id
		// here, where editSensor passes the sensor's own id.
		case -1:
		case 2:
			return "data:error";
		case 1:
			return "data:error/license";
		}
		// Input check B: name of the meter is mandatory
		String name = URLDecoder.decode(paramTab[2], "UTF-8");
		// The name is checked after the limits, so a limit or licence error is reported even when
		// the name is empty.
		if (name.length() <= 0)
			return "data:error";
		// Inserting a record in the sensors table
		PreparedStatement pstmt = databaseConnection.prepareStatement(
				"insert into sensors (address, interfaceaddress, subaddress, scale, unit, name, gatewayid, enabled, modelid, loadid, "
				+ "group1id, group2id, group3id, group4id, group5id, qualityerror, qualitymessage, error, nototals, noalerts, priority, description) values "
				+ "(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, 0, '', 0, ?, ?, false, ?)", Statement.RETURN_GENERATED_KEYS);
		// Placeholder order: 1-15 map to the columns up to group5id. 16 and 17 are nototals and
		// noalerts, and 18 is description. qualityerror, qualitymessage, error and priority are
		// fixed literals.
		pstmt.setInt(1, address);
		pstmt.setInt(2, interfaceaddress);
		pstmt.setString(3, subAddr);
		pstmt.setDouble(4, 1);
		pstmt.setString(5, "");
		pstmt.setString(6, name);
		pstmt.setInt(7, gatewayid);
		// "enabled" is true only for "on", while the later flags expect "true".
		pstmt.setBoolean(8, paramTab[4].equalsIgnoreCase("on"));
		pstmt.setInt(9, modelid);
		pstmt.setInt(10, Integer.parseInt(paramTab[6]));
		pstmt.setInt(11, Integer.parseInt(paramTab[7]));
		pstmt.setInt(12, Integer.parseInt(paramTab[8]));
		pstmt.setInt(13, Integer.parseInt(paramTab[9]));
		pstmt.setInt(14, Integer.parseInt(paramTab[10]));
		pstmt.setInt(15, Integer.parseInt(paramTab[11]));
		pstmt.setBoolean(16, paramTab[12].equalsIgnoreCase("true"));
		pstmt.setBoolean(17, paramTab[13].equalsIgnoreCase("true"));
		pstmt.setString(18, URLDecoder.decode(paramTab[14], "UTF-8"));
		pstmt.execute();
		// Retrieving the id in the database
		ResultSet rs = pstmt.getGeneratedKeys();
		// The generated key is needed to read the new record back for the reply.
		if (rs.next()) {
			sensorid = rs.getInt(1);
			rs.close();
		} else
			return "data:error";
		// Memory cache updates
		Polling.checkPoint(false);
		// The caches are refreshed before discoveryReset, which reads the gateway address from
		// gatewayCache.
		Polling.gatewaySensorsUpdate(gatewayid);
		// We give new information to the discovery function
		EMS.discoveryReset(Polling.gatewayCache.get(gatewayid).address, address);
		return new StringBuilder("data:{\"sensor\":{").append(selectSensor(sensorid)).append("}}").toString();
	}

	/**
	 * Modify a captor
	 * 
	 * @param userid Informations about the user logged
	 * @param param  Fourteen comma separated parameters from the browser
	 * @return String "data:"
	 * @throws Exception
	 */
	public static String editSensor(String userid, String param) throws Exception {

		// Declaring information
		int address, interfaceaddress, gatewayid, modelid;
		// This request has no gateway field, so indices shift against newSensor. [0] is the sensor
		// id, [1] the address, [2] the subaddress, [3] the name, [4] the model, [5..10] the load
		// and groups, [11..12] the flags and [13] the description.
		String[] paramTab = param.split(",", 14);
		if (paramTab.length != 14)
			return "data:error";
		if (!checkUserRights(userid, "conf"))
			return "data:noaccess";
		// Checking the id
		int sensorid = Integer.parseInt(paramTab[0]);
		PreparedStatement pstmt = databaseConnection
				.prepareStatement("select gatewayid from sensors where sensorid = ?");
		pstmt.setInt(1, sensorid);
		ResultSet rs = pstmt.executeQuery();
		if (rs.next()) {
			// The gateway is taken from the stored record, not from the browser. An edit never
			// moves a sensor to another gateway or changes "enabled".
			gatewayid = Integer.parseInt(rs.getString(1));
			// Decode address for RF
			String[] Addr = paramTab[1].split("[-]");
			if (Addr.length == 2) {
				address = Integer.parseInt(Addr[0]);
				interfaceaddress = Integer.parseInt(Addr[1]);
			} else {
				address = Integer.parseInt(Addr[0]);
				interfaceaddress = 0;
			}
			String subAddr = paramTab[2].equals("null") ? "" : URLDecoder.decode(paramTab[2], "UTF-8");
			// Input check A: Dialog parameter
			modelid = Integer.parseInt(paramTab[4]);
			if (gatewayid < 0 || modelid < 0 || address < 1 || address > 247 || paramTab[2].length() < 1)
				return "data:error";
			// Checking limits, licenses, uniqueness
			switch (checkSensorsLimits(gatewayid, address, subAddr, sensorid)) {
			case -1:
			case 2:
				return "data:error";
			case 1:
				return "data:error/license";
			}
			// Input check B: name of the meter is mandatory
			String name = URLDecoder.decode(paramTab[3], "UTF-8");
			if (name.length() <= 0)
				return "data:error";
			// Update the database
			pstmt = databaseConnection.prepareStatement("update sensors set address = ?, interfaceaddress = ?, subaddress = ?, scale = 1.0, unit = '', name = ?, "
					+ "modelid = ?, loadid = ?, group1id = ?, group2id = ?, group3id = ?, group4id = ?, group5id = ?, nototals = ?, noalerts = ?, "
					+ "description = ? where sensorid = ?");
			pstmt.setInt(1, address);
			pstmt.setInt(2, interfaceaddress);
			pstmt.setString(3, subAddr);
			pstmt.setString(4, name);
			pstmt.setInt(5, modelid);
			pstmt.setInt(6, Integer.parseInt(paramTab[5]));
			pstmt.setInt(7, Integer.parseInt(paramTab[6]));
			pstmt.setInt(8, Integer.parseInt(paramTab[7]));
			pstmt.setInt(9, Integer.parseInt(paramTab[8]));
			pstmt.setInt(10, Integer.parseInt(paramTab[9]));
			pstmt.setInt(11, Integer.parseInt(paramTab[10]));
			pstmt.setBoolean(12, paramTab[11].equalsIgnoreCase("true"));
			pstmt.setBoolean(13, paramTab[12].equalsIgnoreCase("true"));
			pstmt.setString(14, URLDecoder.decode(paramTab[13], "UTF-8"));
			pstmt.setInt(15, sensorid);
			pstmt.execute();
			// Memory cache updates
			Polling.checkPoint(false);
			Polling.gatewaySensorsUpdate(gatewayid);
			// We give new information to the discovery function
			EMS.discoveryReset(Polling.gatewayCache.get(gatewayid).address, address);
			// Display result
			String buffer = selectSensor(sensorid);
			// A null record gives "data:error" and an empty one gives "data:empty".
			if (buffer == null)
				return "data:error";
			if (buffer.length() == 0)
				return "data:empty";
			return new StringBuilder("data:{\"sensor\":{").append(buffer).append("}}").toString();
		} else
			return "data:error";
	}

	/**
	 * Command a sensor
	 * 
	 * @param userid Informations about the user logged
	 * @param param  Sensor id, command and optional arguments from the browser
	 * @return String "data:[sensorsBuffer]"
	 * @throws Exception
	 */
	public static String commandSensor(String userid, String param) throws Exception {

		// Reading the id and carrying out different tests
		String[] param_list = param.split(",");
		if (param_list.length < 2)
			return "data:error";
		int sensorid = Integer.parseInt(param_list[0]);
		PreparedStatement pstmt = databaseConnection
				.prepareStatement("select gatewayid from sensors where sensorid = ?");
		pstmt.setInt(1, sensorid);
		ResultSet rs = pstmt.executeQuery();
		if (rs.next()) {
			int gatewayid = Integer.parseInt(rs.getString(1));
			String buffer;
			// Enable, disable, purge and priority need "conf" rights. Breaker, contactor, output
			// and input commands need "control". Rights are checked only after the id is found, so
			// an unknown id gives "data:error" for any user.
			if (param_list[1].equals("off")) {
				if (!checkUserRights(userid, "conf"))
					return "data:noaccess";
				// Update the record in the database
				pstmt = databaseConnection
						.prepareStatement("update sensors set enabled = false where sensorid = ?");
				pstmt.setInt(1, sensorid);
				pstmt.execute();
				// Update the memory cache for sensors
				Polling.gatewaySensorsUpdate(gatewayid);
				buffer = selectSensor(sensorid);
			} else if (param_list[1].equals("on")) {
				if (!checkUserRights(userid, "conf"))
					return "data:noaccess";
				// Update the record in the database
				pstmt = databaseConnection
						.prepareStatement("update sensors set enabled = true where sensorid = ?");
				pstmt.setInt(1, sensorid);
				pstmt.execute();
				// Update the memory cache for sensors
				Polling.gatewaySensorsUpdate(gatewayid);
				buffer = selectSensor(sensorid);
			} else if (param_list[1].equals("purge")) {
				if (!checkUserRights(userid, "conf"))
					return "data:noaccess";
				// Delete one record in the database
				pstmt = databaseConnection.prepareStatement("delete from sensors where sensorid = ?");
				pstmt.setInt(1, sensorid);
				pstmt.execute();
				// The cache entry is removed before the gateway sensor list is rebuilt.
				Polling.sensorCache.remove(Integer.valueOf(sensorid));
				// Update the memory cache for sensors
				Polling.gatewaySensorsUpdate(gatewayid);
				buffer = selectSensor(sensorid);
			} else if (param_list[1].equals("gnormal")) {
				if (!checkUserRights(userid, "conf"))
					return "data:noaccess";
				// The in-memory caches change before the database row is updated.
				ChargeController.chargeCache.get(sensorid).setPriority(false);
				Polling.sensorCache.get(sensorid).priority = false;
				// Update the record in the database
				pstmt = databaseConnection.prepareStatement("update sensors set priority = false where sensorid = ?");
				pstmt.setInt(1, sensorid);
				pstmt.execute();
				// Update the memory cache for sensors
				Polling.gatewaySensorsUpdate(gatewayid);
				buffer = selectSensor(sensorid);
			} else if (param_list[1].equals("gpriority")) {
				if (!checkUserRights(userid, "conf"))
					return "data:noaccess";
				ChargeController.chargeCache.get(sensorid).setPriority(true);
				Polling.sensorCache.get(sensorid).priority = true;
				// Update the record in the database
				pstmt = databaseConnection.prepareStatement("update sensors set priority = true where sensorid = ?");
				pstmt.setInt(1, sensorid);
				pstmt.execute();
				// Update the memory cache for sensors
				Polling.gatewaySensorsUpdate(gatewayid);
				buffer = selectSensor(sensorid);
			} else if (param_list[1].equals("breakeropen")) {
				if (!checkUserRights(userid, "control"))
					return "data:noaccess";
				// Opening the breaker
				StringBuffer buf = new StringBuffer();
				displayHash(buf, EMS.commandBreaker(Polling.sensorCache.get(sensorid), true));
				buffer = buf.toString();
			} else if (param_list[1].equals("breakerclose")) {
				if (!checkUserRights(userid, "control"))
					return "data:noaccess";
				// Closing the breaker
				StringBuffer buf = new StringBuffer();
				displayHash(buf, EMS.commandBreaker(Polling.sensorCache.get(sensorid), false));
				buffer = buf.toString();
			} else if (param_list[1].equals("contactor")) {
				if (!checkUserRights(userid, "control"))
					return "data:noaccess";
				StringBuffer buf = new StringBuffer();
				displayHash(buf, EMS.commandContactor(Polling.sensorCache.get(sensorid)));
				buffer = buf.toString();
			} else if (param_list[1].startsWith("output")) {
				if (!checkUserRights(userid, "control"))
					return "data:noaccess";
				SensorCache sensor = Polling.sensorCache.get(sensorid);
				switch (sensor.modelid) {
				case 90:
				case 91:
					// "output3" gives 3. Models 90 and 91 accept outputs 1 to 6. A success reply
					// is "data:ok", not the sensor record.
					int outputID = Integer.parseInt(param_list[1].substring(6));
					if (outputID < 1 || outputID > 6)
						return "data:error";
					// Three fields allow only "flip". Five fields carry the configuration: [2]
					// equals "nc", [3] equals "blink", and [4] is an integer.
					if (param_list.length == 3) {
						// Simple commands
						if (param_list[2].equals("flip")) {
							if (M7TIC.commandOutput(sensor, outputID))
								return "data:ok";
						}
					} else if (param_list.length == 5) {
						// Configurations
						if (M7TIC.commandOutputConfiguration(sensor, outputID, param_list[2].equals("nc"),
								param_list[3].equals("blink"), Integer.parseInt(param_list[4])))
							return "data:ok";
					}
					return "data:error";
				case 62:
					// Model 62 accepts only output1 or output2. Its reply falls through to the
					// common record handling below.
					int voltageID = Integer.parseInt(param_list[1].substring(6));
					if (voltageID != 1 && voltageID != 2)
						return "data:error";
					// Generic command on output 1 or 2
					StringBuffer buf = new StringBuffer();
					displayHash(buf, EMS.commandGeneric(sensor, voltageID));
					buffer = buf.toString();
					break;
				default:
					return "data:error";
				}
			} else if (param_list[1].startsWith("input")) {
				if (!checkUserRights(userid, "control"))
					return "data:noaccess";
				SensorCache sensor = Polling.sensorCache.get(sensorid);
				switch (sensor.modelid) {
				case 90:
					// "input12" gives 12. Only model 90 is handled, with inputs 1 to 24 and
					// exactly three fields.
					int inputID = Integer.parseInt(param_list[1].substring(5));
					if (inputID < 1 || inputID > 24 || param_list.length != 3)
						return "data:error";
					if (param_list[2].equals("acth")) {
						if (M7TIC.commandInputConfiguration(sensor, inputID, true))
							return "data:ok";
					} else if (param_list[2].equals("actl")) {
						if (M7TIC.commandInputConfiguration(sensor, inputID, false))
							return "data:ok";
					}
					return "data:error";
				default:
					return "data:error";
				}
			} else
				return "data:error";
			if (buffer == null)
				return "data:error";
			if (buffer.length() == 0)
				return "data:empty";
			return new StringBuilder("data:{\"sensor\":{").append(buffer).append("}}").toString();
		} else
			return "data:error";
	}

	/**
	 * Command a gateway in maintenance mode
	 * 
	 * @param userid Informations about the user logged
	 * @param param  Sensor id and command from the browser
	 * @return String "data:[sensorsBuffer]"
	 * @throws Exception
	 */
	public static String commandGmaint(String userid, String param) throws Exception {

		// Reading the id and carrying out different tests
		String[] param_list = param.split(",");
		if (param_list.length != 2)
			return "data:error";
		// Rights are checked before the id is parsed. Any exception in the try, including an
		// unknown sensor, becomes "data:error".
		if (!checkUserRights(userid, "gmaint"))
			return "data:noaccess";
		try {
			int sensorid = Integer.parseInt(param_list[0]);
			SensorCache sensorCache = Polling.sensorCache.get(sensorid);
			// This model list matches the two lists in commandGmanagement. Change them together.
			switch (sensorCache.modelid) {
			case 98:
			case 99:
			case 96:
			case 22:
			case 23:
			case 105:
			case 24:
			case 25:
			case 26:
			case 27:
			case 28:
			case 29:
			case 30:
			case 31:
			case 32:
			case 33:
			case 34:
			case 35:
			case 36:
			case 37:
			case 38:
			case 50:
			case 51:
			case 52:
			case 53:
			case 54:
			case 55:
			case 56:
			case 57:
			case 58:
			case 59:
			case 60:
				// The second argument is true for the "gev" commands and false for the "gdom"
				// ones. The third is false for "on" and true for "off".
				if (param_list[1].equals("greset")) {
					CS.writeHardwareReset(sensorCache);
				} else if (param_list[1].equals("gevon")) {
					CS.writePlugsDisabled(sensorCache, true, false);
				} else if (param_list[1].equals("gevoff")) {
					CS.writePlugsDisabled(sensorCache, true, true);
				} else if (param_list[1].equals("gdomon")) {
					CS.writePlugsDisabled(sensorCache, false, false);
				} else if (param_list[1].equals("gdomoff")) {
					CS.writePlugsDisabled(sensorCache, false, true);
				} else
					return "data:error";
				break;
			default:
				return "data:error";
			}
			// The reply re-reads the maintenance state after the write.
			return readSensor(userid, new StringBuilder().append(sensorid).append(",gmaintenance").toString());
		} catch (Exception e) {
			return "data:error";
		}
	}

	/**
	 * Command a gateway in management mode
	 * 
	 * @param userid Informations about the user logged
	 * @param param  Sensor id and command from the browser
	 * @return String "data:[sensorsBuffer]"
	 * @throws Exception
	 */
	public static String commandGmanagement(String userid, String param) throws Exception {

		// Reading the id and carrying out different tests
		String[] param_list = param.split(",");
		if (param_list.length != 2)
			return "data:error";
		if (!checkUserRights(userid, "gcontrol"))
			return "data:noaccess";
		try {
			int sensorid = Integer.parseInt(param_list[0]);
			SensorCache sensorCache = Polling.sensorCache.get(sensorid);
			if (param_list[1].equals("chargestart")) {
				switch (sensorCache.modelid) {
				case 98:
				case 99:
				case 96:
				case 22:
				case 23:
				case 105:
				case 24:
				case 25:
				case 26:
				case 27:
				case 28:
				case 29:
				case 30:
				case 31:
				case 32:
				case 33:
				case 34:
				case 35:
				case 36:
				case 37:
				case 38:
				case 50:
				case 51:
				case 52:
				case 53:
				case 54:
				case 55:
				case 56:
				case 57:
				case 58:
				case 59:
				case 60:
					// The current plug decides which authorization is written. Values other than
					// "ev" and "dom" write nothing, but the state is still returned. A null plug
					// makes the String switch throw, which the outer catch turns into
					// "data:error".
					switch ((String) CS.readStationCharge(sensorCache, false).get("plug")) {
					case "ev":
						CS.writeChargeAuthorization(sensorCache, true, true);
						break;
					case "dom":
						CS.writeChargeAuthorization(sensorCache, false, true);
						break;
					}
					break;
				default:
					return "data:error";
				}
			} else if (param_list[1].equals("chargewait")) {
				switch (sensorCache.modelid) {
				case 98:
				case 99:
				case 96:
				case 22:
				case 23:
				case 105:
				case 24:
				case 25:
				case 26:
				case 27:
				case 28:
				case 29:
				case 30:
				case 31:
				case 32:
				case 33:
				case 34:
				case 35:
				case 36:
				case 37:
				case 38:
				case 50:
				case 51:
				case 52:
				case 53:
				case 54:
				case 55:
				case 56:
				case 57:
				case 58:
				case 59:
				case 60:
					switch ((String) CS.readStationCharge(sensorCache, false).get("plug")) {
					case "ev":
						CS.writeChargeAuthorization(sensorCache, true, false);
						break;
					case "dom":
						CS.writeChargeAuthorization(sensorCache, false, false);
						break;
					}
					break;
				default:
					return "data:error";
				}
			} else if (param_list[1].equals("nopriority")) {
				try {
					// Unlike gpriority in commandSensor, this changes only the charge controller.
					// The priority column and sensorCache are left as they are.
					ChargeController.chargeCache.get(sensorCache.sensorid).setPriority(false);
				} catch (Exception e) {
					return "data:error";
				}
			} else if (param_list[1].equals("priority")) {
				try {
					ChargeController.chargeCache.get(sensorCache.sensorid).setPriority(true);
				} catch (Exception e) {
					return "data:error";
				}
			} else
				return "data:error";
			return readSensor(userid, new StringBuilder().append(sensorid).append(",gstationcommandstate").toString());
		} catch (Exception e) {
			return "data:error";
		}
	}

}
