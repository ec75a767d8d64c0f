package plugins.wsmeasure;

/**
 * An EMS interface: the Modbus unit that holds the alarm stack of the EMS devices behind it.
 */
public class EMSInterface {
	public int address;
	public String gatewayname;
	public String gatewayaddress;

	public EMSInterface(int address, String gatewayname, String gatewayaddress) {
		this.address = address;
		this.gatewayname = gatewayname;
		this.gatewayaddress = gatewayaddress;
	}
}
