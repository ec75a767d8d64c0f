package plugins.wsmeasure;
import com.hsyco.userBase;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Vector;

public class user extends userBase {
    public static Connection databaseConnection = null;

    public static int trialCounter = -1;

    public static String editRack(String userid, String param) throws Exception {

        String par[] = param.split(",", 3);
        if (par.length != 3) return "data:error";

        if (!checkUserRights(userid, "conf")) return "data:noaccess";

        String name = URLDecoder.decode(par[1], "UTF-8");
        if (name.length() <= 0) return "data:error";
        PreparedStatement query = databaseConnection.prepareStatement("update racks set name = ?, description = ? where rackid = ?");
        query.setString(1, name);
        query.setString(2, URLDecoder.decode(par[2], "UTF-8"));
        query.setInt(3, Integer.parseInt(par[0]));
        query.execute();

        Polling.checkPoint(false);

        String ret = selectAllRacks();
        if (ret == null) return "data:error";
        if (ret.length() == 0) return "data:empty";

        return "data:{\"racks\":{" + ret + "}}";
    }

    public static String commandRack(String userid, String param) throws Exception {

        String par[] = param.split(",");
        if (par.length != 2) return "data:error";

        if (!checkUserRights(userid, "conf")) return "data:noaccess";

        if (par[1].equals("disable")) {
            PreparedStatement query = databaseConnection.prepareStatement("update racks set enabled = false where rackid = ?");
            query.setInt(1, Integer.parseInt(par[0]));
            query.execute();
        } else if (par[1].equals("enable")) {
            PreparedStatement query = databaseConnection.prepareStatement("update racks set enabled = true where rackid = ?");
            query.setInt(1, Integer.parseInt(par[0]));
            query.execute();
        } else if (par[1].equals("purge")) {
            PreparedStatement query = databaseConnection.prepareStatement("delete from racks where rackid = ?");
            query.setInt(1, Integer.parseInt(par[0]));
            query.execute();
        } else
            return "data:error";

        String ret = selectAllRacks();
        if (ret == null) return "data:error";
        if (ret.length() == 0) return "data:empty";
        return "data:{\"racks\":{" + ret + "}}";
    }

    private static String selectAllRacks() {
        StringBuffer ret = new StringBuffer();
        try {
            PreparedStatement query = databaseConnection.prepareStatement("select rackid, name, description, enabled from racks");
            ResultSet rs = query.executeQuery();
            while (rs.next()) {
                if (ret.length() > 0) ret.append(',');
                ret.append('"');
                ret.append(rs.getString(1));
                ret.append("\":[\"");
                ret.append(URLEncoder.encode(rs.getString(2), "UTF-8").replace('+', ' '));
                ret.append("\",\"");
                ret.append(URLEncoder.encode(rs.getString(3), "UTF-8").replace('+', ' '));
                ret.append("\",\"");
                ret.append(rs.getBoolean(4) ? "enabled\"]" : "disabled\"]");
            }
            rs.close();
            return ret.toString();
        } catch (Exception ex) { }
        return null;
    }

    public static String reqLoads(String userid) throws Exception {

        if (!checkUserRights(userid, "")) return "data:noaccess";

        String ret = selectAllLoads();
        if (ret == null) return "data:error";
        if (ret.length() == 0) return "data:empty";

        return "data:{\"loads\":{" + ret + "}}";
    }

    public static String newLoad(String userid, String param) throws Exception {

        if (!checkUserRights(userid, "conf")) return "data:noaccess";

        String name = URLDecoder.decode(param, "UTF-8");
        if (name.length() <= 0) return "data:error";

        PreparedStatement query = databaseConnection.prepareStatement("insert into loads (name, locked, enabled) values (?, false, true)", Statement.RETURN_GENERATED_KEYS);
        query.setString(1, name);
        query.execute();

        ResultSet rs = query.getGeneratedKeys();
        if (rs.next()) {
            String newid = rs.getString(1);
            rs.close();

            Polling.checkPoint(false);

            return "data:{\"newid\":\"" + newid + "\",\"loads\":{" + selectAllLoads() + "}}";
        }

        return "data:error";
    }

    public static String editLoad(String userid, String param) throws Exception {

        String par[] = param.split(",");
        if (par.length != 2) return "data:error";

        if (!checkUserRights(userid, "conf")) return "data:noaccess";

        String name = URLDecoder.decode(par[1], "UTF-8");
        if (name.length() <= 0) return "data:error";
        PreparedStatement query = databaseConnection.prepareStatement("update loads set name = ? where loadid = ? and locked = false");
        query.setString(1, name);
        query.setInt(2, Integer.parseInt(par[0]));
        query.execute();

        Polling.checkPoint(false);

        String ret = selectAllLoads();
        if (ret == null) return "data:error";
        if (ret.length() == 0) return "data:empty";

        return "data:{\"loads\":{" + ret + "}}";
    }

    public static String commandLoad(String userid, String param) throws Exception {

        String par[] = param.split(",");
        if (par.length != 2) return "data:error";

        if (!checkUserRights(userid, "conf")) return "data:noaccess";

        if (par[1].equals("disable")) {
            PreparedStatement query = databaseConnection.prepareStatement("update loads set enabled = false where loadid = ?");
            query.setInt(1, Integer.parseInt(par[0]));
            query.execute();
        } else if (par[1].equals("enable")) {
            PreparedStatement query = databaseConnection.prepareStatement("update loads set enabled = true where loadid = ?");
            query.setInt(1, Integer.parseInt(par[0]));
            query.execute();
        } else if (par[1].equals("purge")) {
            PreparedStatement query = databaseConnection.prepareStatement("delete from loads where loadid = ? and locked = false");
            query.setInt(1, Integer.parseInt(par[0]));
            query.execute();
        } else
            return "data:error";

        String ret = selectAllLoads();
        if (ret == null) return "data:error";
        if (ret.length() == 0) return "data:empty";
        return "data:{\"loads\":{" + ret + "}}";
    }

    private static String selectAllLoads() {
        StringBuffer ret = new StringBuffer();
        try {
            PreparedStatement query = databaseConnection.prepareStatement("select loadid, name, locked, enabled from loads");
            ResultSet rs = query.executeQuery();
            while (rs.next()) {
                if (ret.length() > 0) ret.append(',');
                ret.append('"');
                ret.append(rs.getString(1));
                ret.append("\":[\"");
                ret.append(URLEncoder.encode(rs.getString(2), "UTF-8").replace('+', ' '));
                ret.append("\",\"");
                if (rs.getBoolean(4))
                    if (rs.getBoolean(3))
                        ret.append("locked\"]");
                    else
                        ret.append("enabled\"]");
                else
                    ret.append("disabled\"]");
            }
            rs.close();
            return ret.toString();
        } catch (Exception ex) { }
        return null;
    }

    public static String reqGroups(String userid) throws Exception {

        if (!checkUserRights(userid, "")) return "data:noaccess";

        String ret = selectAllGroups();
        if (ret == null) return "data:error";
        if (ret.length() == 0) return "data:empty";

        return "data:{\"groups\":{" + ret + "}}";
    }

    public static String newGroup(String userid, String param) throws Exception {

        String par[] = param.split(",", 2);
        if (par.length != 2) return "data:error";

        if (!checkUserRights(userid, "conf")) return "data:noaccess";

        String name = URLDecoder.decode(par[0], "UTF-8");
        if (name.length() <= 0) return "data:error";
        PreparedStatement query = databaseConnection.prepareStatement("insert into groups (name, description, enabled) values (?, ?, true)", Statement.RETURN_GENERATED_KEYS);
        query.setString(1, name);
        query.setString(2, URLDecoder.decode(par[1], "UTF-8"));
        query.execute();

        ResultSet rs = query.getGeneratedKeys();
        if (rs.next()) {
            String newid = rs.getString(1);
            rs.close();

            Polling.checkPoint(false);

            return "data:{\"newid\":\"" + newid + "\",\"groups\":{" + selectAllGroups() + "}}";
        }

        return "data:error";
    }

    public static String editGroup(String userid, String param) throws Exception {

        String par[] = param.split(",", 3);
        if (par.length != 3) return "data:error";

        if (!checkUserRights(userid, "conf")) return "data:noaccess";

        String name = URLDecoder.decode(par[1], "UTF-8");
        if (name.length() <= 0) return "data:error";
        PreparedStatement query = databaseConnection.prepareStatement("update groups set name = ?, description = ? where groupid = ?");
        query.setString(1, name);
        query.setString(2, URLDecoder.decode(par[2], "UTF-8"));
        query.setInt(3, Integer.parseInt(par[0]));
        query.execute();

        Polling.checkPoint(false);

        String ret = selectAllGroups();
        if (ret == null) return "data:error";
        if (ret.length() == 0) return "data:empty";

        return "data:{\"groups\":{" + ret + "}}";
    }

    public static String commandGroup(String userid, String param) throws Exception {

        String par[] = param.split(",");
        if (par.length != 2) return "data:error";

        if (!checkUserRights(userid, "conf")) return "data:noaccess";

        if (par[1].equals("disable")) {
            PreparedStatement query = databaseConnection.prepareStatement("update groups set enabled = false where groupid = ?");
            query.setInt(1, Integer.parseInt(par[0]));
            query.execute();
        } else if (par[1].equals("enable")) {
            PreparedStatement query = databaseConnection.prepareStatement("update groups set enabled = true where groupid = ?");
            query.setInt(1, Integer.parseInt(par[0]));
            query.execute();
        } else if (par[1].equals("purge")) {
            PreparedStatement query = databaseConnection.prepareStatement("delete from groups where groupid = ?");
            query.setInt(1, Integer.parseInt(par[0]));
            query.execute();
        } else
            return "data:error";

        String ret = selectAllGroups();
        if (ret == null) return "data:error";
        if (ret.length() == 0) return "data:empty";
        return "data:{\"groups\":{" + ret + "}}";
    }

    private static String selectAllGroups() {
        StringBuffer ret = new StringBuffer();
        try {
            PreparedStatement query = databaseConnection.prepareStatement("select groupid, name, description, enabled from groups");
            ResultSet rs = query.executeQuery();
            while (rs.next()) {
                if (ret.length() > 0) ret.append(',');
                ret.append('"');
                ret.append(rs.getString(1));
                ret.append("\":[\"");
                ret.append(URLEncoder.encode(rs.getString(2), "UTF-8").replace('+', ' '));
                ret.append("\",\"");
                ret.append(URLEncoder.encode(rs.getString(3), "UTF-8").replace('+', ' '));
                ret.append("\",\"");
                ret.append(rs.getBoolean(4) ? "enabled\"]" : "disabled\"]");
            }
            rs.close();
            return ret.toString();
        } catch (Exception ex) { }
        return null;
    }

    public static String reqGateways(String userid) throws Exception {

        if (!checkUserRights(userid, "")) return "data:noaccess";

        String ret = selectAllGateways();
        if (ret == null) return "data:error";
        if (ret.length() == 0) return "data:empty";

        return "data:{\"gateways\":{" + ret + "}}";
    }

    public static String newGateway(String userid, String param) throws Exception {

        String par[] = param.split(",", 6);
        if (par.length != 6) return "data:error";

        if (userid != null && !checkUserRights(userid, "conf")) return "data:noaccess";

        String address = isValidIpV4Address(URLDecoder.decode(par[0], "UTF-8"));
        if (address == null) return "data:error/ip";
        switch (checkGatewaysLimits(address, -1, !par[5].equals("-1"))) {
            case -1:
            case 2: return "data:error";
            case 1: return "data:error/license";
            case 0: default: ;
        }

        String name = URLDecoder.decode(par[1], "UTF-8");
        if (name.length() <= 0) return "data:error";
        PreparedStatement query = databaseConnection.prepareStatement("insert into gateways (address, name, description, enabled, rackid, eqsensorid, error) values (?, ?, ?, ?, ?, ?, 0)", Statement.RETURN_GENERATED_KEYS);
        query.setString(1, address);
        query.setString(2, name);
        query.setString(3, URLDecoder.decode(par[2], "UTF-8"));
       	query.setBoolean(4, par[3].equalsIgnoreCase("on"));
        int rackid = Integer.parseInt(par[4]);
        query.setInt(5, rackid);
        int sensorid = Integer.parseInt(par[5]);
        query.setInt(6, sensorid);
        query.execute();

        ResultSet rs = query.getGeneratedKeys();
        if (rs.next()) {
            String newid = rs.getString(1);
            rs.close();

            Polling.checkPoint(false);
            Polling.gatewayStart(Integer.parseInt(newid), name, address, rackid, sensorid, par[3].equalsIgnoreCase("on"));

            return "data:{\"newid\":\"" + newid + "\",\"gateways\":{" + selectAllGateways() + "}}";
        }

        return "data:error";
    }

    public static String editGateway(String userid, String param) throws Exception {

        String par[] = param.split(",", 6);
        if (par.length != 6) return "data:error";

        if (!checkUserRights(userid, "conf")) return "data:noaccess";

        String address = isValidIpV4Address(URLDecoder.decode(par[1], "UTF-8"));
        if (address == null) return "data:error/ip";
        int gatewayid = Integer.parseInt(par[0]);
        switch (checkGatewaysLimits(address, gatewayid, !par[5].equals("-1"))) {
            case -1:
            case 2: return "data:error";
            case 1: return "data:error/license";
            case 0: default: ;
        }

        String name = URLDecoder.decode(par[2], "UTF-8");
        if (name.length() <= 0) return "data:error";

		if (ModbusGatewaySettings.isEnabled()) {
			PreparedStatement query = databaseConnection.prepareStatement("select address from gateways where gatewayid = ?");
			query.setInt(1, gatewayid);
			ResultSet rs = query.executeQuery();
			if (rs.next() && rs.getString(1).equals("127.0.0.1") && !address.equals("127.0.0.1")) {
				rs.close();
				return "data:error";
			}
			rs.close();
		}
		
        PreparedStatement query = databaseConnection.prepareStatement("update gateways set address = ?, name = ?, description = ?, rackid = ?, eqsensorid = ? where gatewayid = ?");
        query.setString(1, address);
        query.setString(2, name);
        query.setString(3, URLDecoder.decode(par[3], "UTF-8"));
        int rackid = Integer.parseInt(par[4]);
        query.setInt(4, rackid);
        int sensorid = Integer.parseInt(par[5]);
        query.setInt(5, sensorid);
        query.setInt(6, gatewayid);
        query.execute();

        Polling.checkPoint(false);
        Polling.gatewayStart(gatewayid, name, address, rackid, sensorid, Polling.gatewayCache.get(gatewayid).enabled);

        String ret = selectAllGateways();
        if (ret == null) return "data:error";
        if (ret.length() == 0) return "data:empty";

        return "data:{\"gateways\":{" + ret + "}}";
    }

    public static String commandGateway(String userid, String param) throws Exception {

        String par[] = param.split(",");
        if (par.length != 2) return "data:error";

        if (!checkUserRights(userid, "conf")) return "data:noaccess";

        if (par[1].equals("off")) {
            PreparedStatement query = databaseConnection.prepareStatement("update gateways set enabled = false where gatewayid = ?");
            int id = Integer.parseInt(par[0]);
            query.setInt(1, id);
            query.execute();

            Polling.gatewayStop(id);
        } else if (par[1].equals("on")) {
            if (trialCounter == 0) return "data:error";

            PreparedStatement query = databaseConnection.prepareStatement("update gateways set enabled = true where gatewayid = ?");
            int id = Integer.parseInt(par[0]);
            query.setInt(1, id);
            query.execute();

            Polling.gatewayStart(id);
        } else if (par[1].equals("purge")) {
            PreparedStatement query = databaseConnection.prepareStatement("select count(*) from sensors where gatewayid = ?");
            int id = Integer.parseInt(par[0]);
            query.setInt(1, id);
            ResultSet rs = query.executeQuery();
            if (!rs.next())
                return "data:error";
            if (rs.getInt(1) != 0) {
                rs.close();
                return "data:notempty";
            }
            rs.close();

			if (ModbusGatewaySettings.isEnabled()) {
				query = databaseConnection.prepareStatement("select address from gateways where gatewayid = ?");
				query.setInt(1, id);
				rs = query.executeQuery();
				if (rs.next() && rs.getString(1).equals("127.0.0.1")) {
					rs.close();
					return "data:error";
				}
				rs.close();
			}
			
            query = databaseConnection.prepareStatement("delete from gateways where gatewayid = ?");
            query.setInt(1, id);
            query.execute();

            Polling.gatewayDelete(id);
        } else
            return "data:error";

        String ret = selectAllGateways();
        if (ret == null) return "data:error";
        if (ret.length() == 0) return "data:empty";
        return "data:{\"gateways\":{" + ret + "}}";
    }

    public static String testGateway(String userid, String param) throws Exception {

        if (!checkUserRights(userid, "conf")) return "data:noaccess";

        try {
            Socket gwsock = new Socket();
            gwsock.connect(new InetSocketAddress(URLDecoder.decode(param, "UTF-8"), 502), 3000);
            if (gwsock.isBound()) {
                gwsock.close();
                return "data:{\"test\":{\"status\":\"ok\"}}";
            } else
               	return "data:{\"test\":{\"status\":\"error\"}}";
        } catch (Exception ex) {
        }

        return "data:{\"test\":{\"status\":\"error\"}}";
    }

    public static String selectAllGateways() {
        StringBuffer ret = new StringBuffer();
        try {
            PreparedStatement query = databaseConnection.prepareStatement("select gatewayid, address, name, description, enabled, eqsensorid, rackid, error from gateways");
            ResultSet rs = query.executeQuery();
            while (rs.next()) {
                if (ret.length() > 0) ret.append(',');
                ret.append('"');
                ret.append(rs.getString(1));
                ret.append("\":[\"");
                ret.append(URLEncoder.encode(rs.getString(2), "UTF-8").replace('+', ' '));
                ret.append("\",\"");
                ret.append(URLEncoder.encode(rs.getString(3), "UTF-8").replace('+', ' '));
                ret.append("\",\"");
                ret.append(URLEncoder.encode(rs.getString(4), "UTF-8").replace('+', ' '));
                ret.append("\",\"");
                ret.append(rs.getBoolean(5) ? "on" : "off");
                ret.append("\",\"");
                ret.append(rs.getString(6));
                ret.append("\",\"");
                ret.append(rs.getString(7));
                ret.append("\",\"");
                switch (rs.getInt(8)) {
                    case 1:
						ret.append("offline\"]");
                        break;
                    case 2:
						ret.append("errors\"]");
                        break;
                    case 0: default:
						ret.append("online\"]");
						break;
                }
            }
            rs.close();
            return ret.toString();
        } catch (Exception ex) { }
        return null;
    }

    private static void disableAllGateways() {
		Vector<Integer> gateways = new Vector<Integer>();
		
       	try {
			PreparedStatement query = databaseConnection.prepareStatement("select gatewayid from gateways where enabled = true");
			ResultSet rs = query.executeQuery();
	        while (rs.next())
	        	gateways.add(rs.getInt(1));
	        rs.close();
        
			query = databaseConnection.prepareStatement("update gateways set enabled = false");
            query.execute();
			
			for (int i = 0; i < gateways.size(); i++)
				Polling.gatewayStop(gateways.elementAt(i));
        } catch (Exception ex) { }
    }

    public static String reqLinks(String userid) throws Exception {

        if (!checkUserRights(userid, "")) return "data:noaccess";

        String ret = EMS.selectAllLinks();
        if (ret == null) return "data:error";
        if (ret.length() == 0) return "data:empty";

        return "data:{\"links\":" + ret + "}";
    }

    public static String reqSensors(String userid) throws Exception {

        if (!checkUserRights(userid, "")) return "data:noaccess";

        String ret = selectAllSensors();
        if (ret == null) return "data:error";
        if (ret.length() == 0) return "data:empty";

        return "data:{\"sensors\":{" + ret + "}}";
    }

}
