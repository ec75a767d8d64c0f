package plugins.wsmeasure;

/**
 * The Green Up state of one charging station, kept by ChargeController.
 */
public class Charge {
	public int sensorid;
	public long chargeid;
	public int phase;
	public boolean managed = false;
	public int[] ichg = new int[3];
	public String state = null;
	// "0" or "1", as the station reports it
	public String errors = null;
	public long statetime = 0;
	public int chargesteps = 0;
	public long chargeq = 0;
	public long chargeqtime = 0;
	public int plug = 0;
	public int throttle = 0;
	public long throttletime = 0;
	public boolean priority = false;

	public Charge(int sensorid) {
		this.sensorid = sensorid;
	}

	public void setPriority(boolean priority) {
		this.priority = priority;
	}

	// A charge step is each entry into the charge state; a free station starts a new count.
	public void setState(String state) {
		this.state = state;
		statetime = System.currentTimeMillis();
		if ("charge".equals(state)) chargesteps++;
		else if ("available".equals(state) || "idle".equals(state)) chargesteps = 0;
	}

	public void setStateErrors(boolean errors) {
		this.errors = errors ? "1" : "0";
	}
}
