package plugins.wsmeasure;

/**
 * One row of the gateways table with its sensors, as Polling keeps it in memory.
 */
public class GatewayCache {
	public int gatewayid;
	public String name;
	public String address;
	public int rackid;
	public int eqsensorid;
	public boolean enabled;
	public int error;
	public SensorCache[] sensors = new SensorCache[0];
}
