package plugins.wsmeasure;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.hsyco.Host;

// The meter readers through read_sensor / test_sensor, against the units of modbus-devices.txt
class MetersTest {
	/**
	 * Id of the gateway made in start, kept as text; every new_sensor and test_sensor call passes
	 * it as the gateway field.
	 */
	static String gw;

	@BeforeAll
	static void start() throws Exception {
		testutil.TestHome.reset("home-wsmeasure");
		Host.start();
		// new_gateway fields: address, name, empty description, enabled, rack 0 and eq sensor -1.
		// The new id is taken from the "newid" field of the answer.
		gw = find("\"newid\":\"(\\d+)\"", cmd("new_gateway", "127.0.0.1,meters,,on,0,-1"));
	}

	static String cmd(String request, String param) throws Exception {
		// Returns the raw answer string, for example data:{...}, data:error or data:empty, which
		// the tests compare as text.
		return user.userCommandInternal("administrator", "administrator", request, param);
	}

	static String find(String re, String s) {
		Matcher m = Pattern.compile(re).matcher(s);
		// Only the first match and its first group count; the whole answer goes into the
		// AssertionError, so a failure shows what the host replied.
		if (!m.find()) throw new AssertionError(s);
		return m.group(1);
	}

	// new_sensor: address, subaddress ("null" = none), name, gateway, enabled, model, load, 5 groups, nototals, noalerts, description
	static String sensor(int model, int unit, String sub, int load) throws Exception {
		// For example, sensor(3, 1, "null", -1) sends
		// "1,null,m3u1,<gw>,on,3,-1,0,0,0,0,0,false,false,": load -1, all five groups 0, and an
		// empty description after the last comma.
		String r = cmd("new_sensor", unit + "," + sub + ",m" + model + "u" + unit + "," + gw + ",on," + model + "," + load + ",0,0,0,0,0,false,false,");
		// The new sensor's id is the first key inside the "sensor" object of the answer.
		return find("\\{\"sensor\":\\{\"(\\d+)\"", r);
	}

	// the section of a read_sensor answer
	static JSONObject read(String sensor, String section) throws Exception {
		String r = cmd("read_sensor", sensor + "," + section);
		// data:error and data:empty fail here with the section named, so tests that expect those
		// answers call cmd directly.
		if (!r.startsWith("data:{")) throw new AssertionError(section + ": " + r);
		// substring(5) drops "data:" and leaves the JSON object; the section is then picked out of
		// the "sensor" object.
		return new JSONObject(r.substring(5)).getJSONObject("sensor").getJSONObject(section);
	}

	static void has(JSONObject o, String... kv) {
		// kv holds key/value pairs, so an odd count runs past the end of the array. optString with
		// a null default turns a missing key into a null, which fails against the expected text.
		for (int i = 0; i < kv.length; i += 2)
			assertEquals(kv[i + 1], o.optString(kv[i], null), kv[i] + " in " + o);
	}

	static void hasNot(JSONObject o, String... keys) {
		// Checks that a key was routed to another section, for example that a power average does
		// not show up under vif.
		for (String k : keys)
			assertFalse(o.has(k), k + " in " + o);
	}

	static String test(String param) throws Exception {
		// Parameters after the gateway are model, unit and an optional subaddress; the answer
		// carries status ok or error.
		return cmd("test_sensor", gw + "," + param);
	}

	@Test
	void emdx3() throws Exception {
		// Model 3 at unit 1 fills all five sections: vif, pow, thd, har and enrt.
		String s = sensor(3, 1, "null", -1);
		JSONObject vif = read(s, "vif");
		has(vif, "V1", "230.1 V", "U31", "400.1 V", "I1", "15.400 A", "In", "1.200 A", "F", "50.00 Hz", "avgV2", "229.0 V",
				"avgI3", "9.200 A", "avgF", "49.98 Hz", "maxI1", "31.500 A", "maxIn", "3.300 A");
		hasNot(vif, "avgP+", "avgS", "maxP+", "maxS");
		JSONObject pow = read(s, "pow");
		has(pow, "P+", "8.250 kW", "P-", "0.000 kW", "Q-", "0.350 kvar", "S", "8.420 kVA", "PF", "0.980", "avgP-", "0.150 kW",
				"avgS", "8.050 kVA", "maxP+", "16.400 kW", "maxQ-", "0.900 kvar");
		hasNot(pow, "avgV1", "avgI1", "avgF", "maxI1", "maxIn");
		has(read(s, "thd"), "thdV1", "2.1 %", "thdIn", "12.0 %", "maxthdI2", "15.1 %");
		JSONObject har = read(s, "har");
		// Each harmonic key holds an array of numbers. harV1 has 8 entries, and getDouble(1) reads
		// the second one.
		assertEquals(8, har.getJSONArray("harV1").length());
		assertEquals(2.5, har.getJSONArray("harV1").getDouble(1));
		assertEquals(5.2, har.getJSONArray("harU31").getDouble(0));
		assertEquals(0.9, har.getJSONArray("harI1").getDouble(7));
		has(read(s, "enrt"), "Ea", "1234.567 kWh", "Er", "45.678 kvarh", "Es", "89.012 kWh", "Ers", "3.456 kvarh");
	}

	@Test
	void ime() throws Exception {
		String s = sensor(9, 2, "null", -1);
		has(read(s, "vif"), "V3", "231.0 V", "I2", "12.250 A");
		has(read(s, "pow"), "P+", "8.250 kW", "avgP+", "7.900 kW", "avgQ+", "1.100 kvar", "maxS", "17.200 kVA");
		has(read(s, "enrt"), "Ea", "1234.567 kWh", "Er", "45.678 kvarh");
		// Model 9 has no THD section, so read_sensor answers data:empty rather than a JSON object.
		assertEquals("data:empty", cmd("read_sensor", s + ",thd"));
	}

	@Test
	void dpx3() throws Exception {
		String s = sensor(21, 4, "null", -1);
		// Model 21 shows currents without decimals ("630 A"), while model 3 shows three decimals
		// ("15.400 A").
		has(read(s, "vif"), "I1", "630 A", "In", "42 A", "V1", "230.1 V", "U12", "399.0 V", "F", "50.00 Hz");
		has(read(s, "pow"), "P+", "8.250 kW", "P-", "0.000 kW", "Q+", "1.200 kvar", "PF", "0.980");
		has(read(s, "thd"), "thdV2", "1.9 %", "thdI1", "8.5 %");
		has(read(s, "enrt"), "Ea", "1234.567 kWh", "Es", "89.012 kWh");
	}

	@Test
	void invertedSwapsImportAndExport() throws Exception {
		// The percent-encoded "inv" subaddress sets the inverted option. P+ and P-, Q+ and Q-, Ea
		// and Es, and Er and Ers swap places: 8.250 kW reads as P- and 1234.567 kWh as Es, while S
		// stays 8.420 kVA.
		String s = sensor(42, 5, "%23inv", -1);
		has(read(s, "pow"), "P+", "0.000 kW", "P-", "8.250 kW", "Q+", "0.350 kvar", "Q-", "1.200 kvar", "S", "8.420 kVA");
		has(read(s, "enrt"), "Ea", "89.012 kWh", "Er", "3.456 kvarh", "Es", "1234.567 kWh", "Ers", "45.678 kvarh");
	}

	@Test
	void contrel() throws Exception {
		String s = sensor(41, 6, "null", -1);
		JSONObject vif = read(s, "vif");
		has(vif, "V1", "230.1 V", "I3", "9.875 A", "avgI1", "14.100 A", "avgIn", "1.100 A", "maxI2", "28.400 A");
		hasNot(vif, "avgP+", "avgQ-", "maxP+");
		JSONObject pow = read(s, "pow");
		has(pow, "P+", "8.250 kW", "avgP+", "7.900 kW", "avgQ-", "0.300 kvar", "avgI1", "14.100 A", "maxP-", "2.100 kW");
		hasNot(pow, "maxI1");
		has(read(s, "thd"), "thdI3", "7.8 %");
		has(read(s, "enrt"), "Ea", "1234.567 kWh", "Es", "89.012 kWh");
	}

	@Test
	void f4() throws Exception {
		String s = sensor(44, 7, "null", -1);
		JSONObject vif = read(s, "vif");
		has(vif, "V1", "230.1 V", "I1", "15.400 A", "avgI2", "11.800 A", "maxI3", "25.100 A", "maxV1", "241.2 V", "maxU31", "419.0 V");
		hasNot(vif, "avgP+", "maxP+", "maxS");
		JSONObject pow = read(s, "pow");
		// Model 44 prints power and energy with two decimals (8.25 kW, 1234.56 kWh), unlike the
		// three decimals of model 3.
		has(pow, "P+", "8.25 kW", "Q-", "0.35 kvar", "avgP-", "0.15 kW", "maxP+", "16.40 kW", "maxS", "17.20 kVA");
		hasNot(pow, "maxI1", "avgI1");
		has(read(s, "thd"), "thdV1", "2.1 %");
		JSONObject har = read(s, "har");
		assertEquals(3.0, har.getJSONArray("harV1").getDouble(0));
		assertEquals(5.2, har.getJSONArray("harU31").getDouble(0));
		assertEquals(12.2, har.getJSONArray("harI3").getDouble(0));
		has(read(s, "enrt"), "Ea", "1234.56 kWh", "Es", "89.01 kWh");
		// N400 with scale 10: its own maxext, THD and harmonic registers
		String n400 = sensor(46, 17, "null", -1);
		has(read(n400, "vif"), "maxV1", "243.2 V");
		// With one decimal here, the power reads 82.5 kW, ten times the 8.25 kW of model 44.
		has(read(n400, "pow"), "P+", "82.5 kW", "maxP+", "164.0 kW");
		has(read(n400, "thd"), "thdV1", "3.1 %");
		har = read(n400, "har");
		assertEquals(9.0, har.getJSONArray("harV1").getDouble(0));
		assertEquals(36.0, har.getJSONArray("harI1").getDouble(0));
		has(read(n400, "enrt"), "Ea", "12345.6 kWh", "Es", "890.1 kWh");
	}

	@Test
	void entes() throws Exception {
		String s = sensor(49, 8, "null", -1);
		JSONObject vif = read(s, "vif");
		// Model 49 also carries voltage maxima such as maxV3 in vif, while power maxima stay in
		// pow.
		has(vif, "V2", "229.8 V", "avgV1", "229.5 V", "avgIn", "1.100 A", "maxI1", "31.500 A", "maxV3", "242.0 V");
		hasNot(vif, "avgP+", "maxP+", "maxQ-");
		JSONObject pow = read(s, "pow");
		has(pow, "P+", "8.250 kW", "avgQ+", "1.100 kvar", "maxP-", "2.100 kW", "maxS", "17.200 kVA");
		hasNot(pow, "avgU12", "maxIn");
		has(read(s, "thd"), "thdI2", "9.2 %");
		JSONObject har = read(s, "har");
		assertEquals(3.2, har.getJSONArray("harV3").getDouble(0));
		assertEquals(12.0, har.getJSONArray("harI1").getDouble(0));
		has(read(s, "enrt"), "Ea", "1234.567 kWh", "Ers", "3.456 kvarh");
	}

	@Test
	void genericAndCounters() throws Exception {
		// Counter models read only an Ea or Vol energy value. Several sensors share unit 10 and
		// differ only by subaddress.
		has(read(sensor(43, 9, "16", -1), "enrt"), "Ea", "2000.500 kWh");
		has(read(sensor(10, 10, "0%3A1", -1), "enrt"), "Ea", "523.400 kWh");
		has(read(sensor(11, 10, "1%3A1", -1), "enrt"), "Ea", "88.800 kWh");
		has(read(sensor(12, 10, "2%3A1", -1), "enrt"), "Ea", "456.00 kWh");
		// Water models 39 and 40 are given loads -3 and -4 and report Vol in m3 instead of Ea in
		// kWh.
		has(read(sensor(39, 10, "0%3A2", -3), "enrt"), "Vol", "45.230 m3");
		has(read(sensor(40, 10, "1%3A3", -4), "enrt"), "Vol", "3.210 m3");
		// The same model 39 gives two decimals on this subaddress (12.34 m3), against three on
		// 0%3A2.
		has(read(sensor(39, 10, "2%3A2", -3), "enrt"), "Vol", "12.34 m3");
	}

	@Test
	void unitNotAnsweringIsAnError() throws Exception {
		String s = sensor(0, 49, "null", -1);
		// Unit 49 does not answer: read_sensor gives data:error, not data:empty, and test_sensor
		// gives status error.
		assertEquals("data:error", cmd("read_sensor", s + ",vif"));
		assertEquals("data:{\"test\":{\"status\":\"error\"}}", test("0,49"));
		// a port the concentrator does not have
		assertEquals("data:{\"test\":{\"status\":\"error\"}}", test("10,10,0%3A8"));
	}

	/**
	 * Each parameter is model,unit[,subaddress]; p is the assertion message, so a failure names
	 * the case.
	 */
	@Test
	void testSensorOkForEachFamily() throws Exception {
		// one model for each branch of user.testSensor's routing
		for (String p : new String[] { "0,1", "3,1", "4,2", "6,2", "9,2", "63,2", "20,3", "21,4", "42,5", "41,6", "44,7",
				"49,8", "43,9", "10,10,0%3A1", "11,10,1%3A2", "61,10,2%3A1", "39,10,0%3A2", "40,10,2%3A3" })
			assertEquals("data:{\"test\":{\"status\":\"ok\"}}", test(p), p);
	}
}
