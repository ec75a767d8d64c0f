package stubs;

import com.ghgande.j2mod.modbus.procimg.IllegalAddressException;
import com.ghgande.j2mod.modbus.procimg.InputRegister;
import com.ghgande.j2mod.modbus.procimg.Register;
import com.ghgande.j2mod.modbus.procimg.SimpleProcessImage;
import com.ghgande.j2mod.modbus.procimg.SimpleRegister;
import com.ghgande.j2mod.modbus.slave.ModbusSlave;
import com.ghgande.j2mod.modbus.slave.ModbusSlaveFactory;
import com.hsyco.userBase;

import java.io.File;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

/**
 * Stand-in for the Modbus TCP devices behind the plant's gateways: a j2mod slave on
 * 127.0.0.1:<modbusPort> (hsyco.ini, default 502) serving the units of the home file
 * modbus-devices.txt, reloaded when it changes. Line format (# starts a comment):
 * <unit> <input|holding> <register> <v1> [v2 ...]  (decimal or 0x-hex, consecutive registers).
 * A unit not in the file answers every request with Modbus exception 2 (illegal data address);
 * writes land in holding registers until the next reload.
 */
public class ModbusDevices
{
private static final File FILE=new File("modbus-devices.txt");
private static ModbusSlave slave;
private static long mtime=-1;
private static final Map<Integer,Unit> units=new HashMap<>();

// the registers of one unit; a register not in the file is an illegal address
static class Unit extends SimpleProcessImage
{
final TreeMap<Integer,SimpleRegister> input=new TreeMap<>(),holding=new TreeMap<>();

private static SimpleRegister[] range(TreeMap<Integer,SimpleRegister> m,int offset,int count)
{
SimpleRegister[] r=new SimpleRegister[count];
for(int i=0;i<count;i++) if((r[i]=m.get(offset+i))==null) throw new IllegalAddressException();
return r;
}

@Override
public InputRegister[] getInputRegisterRange(int offset,int count)
{
return range(input,offset,count);
}

@Override
public Register[] getRegisterRange(int offset,int count)
{
return range(holding,offset,count);
}
}

public static void start(Properties hsycoIni) throws Exception
{
slave=ModbusSlaveFactory.createTCPSlave(InetAddress.getLoopbackAddress(),Integer.parseInt(hsycoIni.getProperty("modbusPort","502").trim()),5,false);
load();
slave.open();
Thread t=new Thread(()->
	{
	for(;;)
		{
		userBase.sleep(1000);
		if(FILE.lastModified()!=mtime) load();
		}
	});
t.setDaemon(true);
t.start();
}

private static synchronized void load()
{
mtime=FILE.lastModified();
Map<Integer,Unit> m=new HashMap<>();
try
	{
	if(FILE.exists()) for(String line:Files.readAllLines(FILE.toPath()))
		{
		int c=line.indexOf('#');
		String[] f=(c<0?line:line.substring(0,c)).trim().split("\\s+");
		if(f.length<4) continue;
		Unit u=m.computeIfAbsent(Integer.decode(f[0]),k->new Unit());
		TreeMap<Integer,SimpleRegister> regs=f[1].equalsIgnoreCase("input")?u.input:u.holding;
		int reg=Integer.decode(f[2]);
		for(int i=3;i<f.length;i++) regs.put(reg+i-3,new SimpleRegister(Integer.decode(f[i])&0xffff));
		}
	}
catch(Exception e)
	{
	userBase.errorLog("ModbusDevices: "+FILE+" - "+e);
	return;
	}
for(Integer id:units.keySet()) slave.removeProcessImage(id);
units.clear();
units.putAll(m);
for(Map.Entry<Integer,Unit> e:m.entrySet()) slave.addProcessImage(e.getKey(),e.getValue());
userBase.messageLog("ModbusDevices: units "+m.keySet());
}
}
