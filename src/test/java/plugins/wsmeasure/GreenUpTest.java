package plugins.wsmeasure;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.ResultSet;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import com.hsyco.Host;
import com.hsyco.userBase;

/**
 * Green Up: two stations (units 80, 81, both waiting with a new request) and the total meter
 * (unit 70, an IME 467x at 10 A a phase), driven by the controller the host runs every 10 s.
 * The commands run after the controller's steps (method names in order): they change a station's priority.
 */
@TestMethodOrder(MethodOrderer.MethodName.class)
class GreenUpTest {
	static String gw, a, b, meter, offline;

	@BeforeAll
	static void start() throws Exception {
		testutil.TestHome.reset("home-wsmeasure");
		Host.start();
		gw = find("\"newid\":\"(\\d+)\"", cmd("GreenUp", "new_gateway", "127.0.0.1,GW,g,on,-1,-1"));
		a = sensor("80,A,on", 22);
		b = sensor("81,B,on", 22);
		offline = sensor("99,C,off", 22);
		meter = sensor("70,Total,on", 4);
		// limits 55 A, 50 A while charging, hysteresis 10 %, reductions 75 % and 50 %, 1 Ah minimum
		assertTrue(cmd("GreenUp", "set_greenup_config", meter + ",true,55,50,10,75,50,1").contains("\"currentmaxavailable\":\"55\""));
		waitUntil(() -> ChargeController.chargeCache.size() == 2);
	}

	static String cmd(String uid, String request, String param) throws Exception {
		return user.userCommandInternal("s", uid, request, param);
	}

	static String sensor(String f, int model) throws Exception {
		String[] p = f.split(",");
		return find("\"sensor\":\\{\"(\\d+)\"", cmd("GreenUp", "new_sensor",
				p[0] + ",null," + p[1] + "," + gw + "," + p[2] + "," + model + ",-1,-1,-1,-1,-1,-1,false,false,"));
	}

	static String find(String regex, String s) {
		Matcher m = Pattern.compile(regex).matcher(s);
		assertTrue(m.find(), s);
		return m.group(1);
	}

	static int reg(int unit, int r) {
		byte[] d = userBase.modbusReadHoldingRegisters("127.0.0.1", unit, r, 1);
		return (d[2] & 0xFF) << 8 | (d[3] & 0xFF);
	}

	static void write(int unit, int r, int... v) {
		assertTrue(userBase.modbusWriteHoldingRegisters("127.0.0.1", unit, r, v));
	}

	static void waitUntil(BooleanSupplier c) throws Exception {
		for (int i = 0; i < 100 && !c.getAsBoolean(); i++) Thread.sleep(500);
		assertTrue(c.getAsBoolean());
	}

	static ResultSet row(String sql) throws Exception {
		ResultSet rs = user.databaseConnection.createStatement().executeQuery(sql);
		assertTrue(rs.next(), sql);
		return rs;
	}

	@Test
	void controllerAuthorisesThrottlesAndStopsAsTheLimitsSay() throws Exception {
		// one new request is answered (priority, reductions, both plugs denied), then the charge that fits is authorised
		waitUntil(() -> reg(80, 0x10) + reg(81, 0x10) == 1);
		int x = reg(80, 0x10) == 1 ? 80 : 81, y = 161 - x;
		for (int u : new int[] { 80, 81 }) {
			assertEquals(0, reg(u, 0x16));
			assertEquals(75, reg(u, 0x14));
			assertEquals(50, reg(u, 0x15));
		}
		assertEquals(0, reg(x, 0x12));

		// x charges with 32 A and the meter shows it: y fits at no level, so x is throttled down to the second reduction
		write(70, 0x010C, 0, 42000, 0, 42000, 0, 42000);
		write(x, 0x02, 3, 1, 32);
		waitUntil(() -> reg(x, 0x12) == 2);
		assertEquals(0, reg(y, 0x10));
		String sx = x == 80 ? a : b;
		assertTrue(cmd("GreenUp", "read_sensor", sx + ",gstate").contains("\"status\":\"charge\""));

		// the load goes above the limit: x is stopped
		write(70, 0x010C, 0, 60000, 0, 60000, 0, 60000);
		waitUntil(() -> reg(x, 0x10) == 0);
		assertEquals(0, reg(y, 0x10));

		// a finished charge in the station history goes to cscharges
		write(x, 0x20, 0, 42, 2, 0, 99, 25939, 61696, 25939, 65296, 12, 16, 1800, 60, 1, 1, 0x100);
		waitUntil(() -> {
			try {
				return user.databaseConnection.createStatement().executeQuery("select * from cscharges where chargeid = 42").next();
			} catch (Exception e) {
				return false;
			}
		});
		ResultSet rs = row("select sensorid, side, plug, userid, avgcurrent, chgtime, waittime, p3p, pmpf, poe, pevle from cscharges where chargeid = 42");
		assertEquals("[" + sx + ", 1, 1, 99, 12, 1800, 60, true, true, true, false]", "[" + rs.getInt(1) + ", " + rs.getInt(2) + ", " + rs.getInt(3) + ", " + rs.getString(4) + ", "
				+ rs.getInt(5) + ", " + rs.getInt(6) + ", " + rs.getInt(7) + ", " + rs.getBoolean(8) + ", " + rs.getBoolean(9) + ", " + rs.getBoolean(10) + ", " + rs.getBoolean(11) + "]");

		// the 15 minute logger: station totals and the state of the charge in progress
		write(x, 0x0C, 1, 0x002);
		user.SchedulerEvent("charge_controller", "logger");
		rs = row("select totnumcharges, totavgcurrent, totchgtime from csstat where sensorid = " + sx);
		assertEquals("41 15 135300", rs.getLong(1) + " " + rs.getInt(2) + " " + rs.getLong(3));
		rs = row("select plug, state, userid, \"CURRENT\", pmpf, pevde, pevle from csstate where sensorid = " + sx);
		assertEquals("0 3 1234 32 true true false", rs.getInt(1) + " " + rs.getInt(2) + " " + rs.getString(3) + " " + rs.getInt(4) + " "
				+ rs.getBoolean(5) + " " + rs.getBoolean(6) + " " + rs.getBoolean(7));
		String m = cmd("GreenUp", "read_sensor", sx + ",gmaintenance");
		assertTrue(m.contains("\"stationerrors\":[\"1\",\"0\",\"0\",\"0\",\"0\",\"0\"], \"chargeerrors\":[\"0\",\"1\",\"0\""), m);
	}

	@Test
	void maintenanceAndManagementCommandsActOnAStation() throws Exception {
		assertTrue(cmd("GreenUp", "command_gmaint", a + ",gevoff").contains("\"plugs\":[\"0\",\"1\"]"));
		assertEquals(1, reg(80, 0x17));
		assertTrue(cmd("GreenUp", "command_gmaint", a + ",gdomoff").contains("\"plugs\":[\"0\",\"0\"]"));
		assertTrue(cmd("GreenUp", "command_gmaint", a + ",gevon").contains("\"plugs\":[\"1\",\"0\"]"));
		cmd("GreenUp", "command_gmaint", a + ",greset");
		assertEquals(1, reg(80, 0x19));

		String s = cmd("GreenUp", "command_gmanagement", b + ",priority");
		assertTrue(s.contains("\"priority\":\"1\"") && ChargeController.chargeCache.get(Integer.parseInt(b)).priority, s);
		s = cmd("GreenUp", "command_gmanagement", b + ",chargewait");
		assertTrue(s.contains("\"chargewait\":\"1\"") && reg(81, 0x10) == 0, s);
		assertTrue(cmd("GreenUp", "read_sensor", b + ",gstate").contains("\"about\":{"));

		// refused: not a station, an unknown command, a station that does not answer, a user without the right
		assertEquals("data:error", cmd("GreenUp", "command_gmaint", meter + ",gevoff"));
		assertEquals("data:error", cmd("GreenUp", "command_gmaint", a + ",gfoo"));
		assertEquals("data:error", cmd("GreenUp", "read_sensor", offline + ",gstate"));
		assertEquals("data:noaccess", cmd("administrator", "command_gmanagement", a + ",chargestart"));
	}
}
