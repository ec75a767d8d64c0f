package plugins.wsmeasure;

/**
 * One row of the sensors table, as Polling keeps it in memory.
 */
public class SensorCache {
	public int sensorid;
	public int address;
	public int interfaceaddress;
	public String subaddress;
	public String name;
	public int modelid;
	public int gatewayid;
	public String gatewayaddress;
	public String gatewayname;
	public int loadid;
	public boolean enabled;
	public boolean priority;
	public boolean noalerts;
	public boolean nototals;
	public int error;
}
