/*
 * Keeps plugin variables, UI values, logs, scheduling and Modbus access in static state for a
 * local run. Persistent variables live in a Properties object loaded on first use and written back
 * to disk on every set, under a lock on VARSFILE; other variables and UI values sit in maps where
 * a null value removes the key. uiGet prefers the session key over the global one. Scheduler and
 * timer calls take the caller's plugin name from the stack and pass it to Host. Each Modbus call
 * opens its own connection, and a read returns function code, byte count and big-endian registers,
 * or null on failure.
 */
package com.hsyco;

import com.ghgande.j2mod.modbus.facade.ModbusTCPMaster;
import com.ghgande.j2mod.modbus.procimg.InputRegister;
import com.ghgande.j2mod.modbus.procimg.Register;
import com.ghgande.j2mod.modbus.procimg.SimpleRegister;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;

/**
 * Stand-in for the host's plugin base class (all static). Variables ending in '!' persist in
 * vars.properties in the server home; UI values are kept in memory and listed by Host's /ui;
 * Modbus calls go to <gateway>:<modbusPort> (hsyco.ini, default 502) with a 1 s timeout.
 */
public class userBase
{
private static final String VARSFILE="vars.properties";
private static final Map<String,String> vars=new ConcurrentHashMap<>();
private static Properties persistent=null;
private static Connection db=null;

// "<id>.<attr>" global, "<session>:<id>.<attr>" per session
static final Map<String,String> ui=new ConcurrentSkipListMap<>();

public static String varGet(String name)
{
if(!name.endsWith("!")) return vars.get(name);
synchronized(VARSFILE)
	{
	return persistent().getProperty(name);
	}
}

public static void varSet(String name,String value)
{
if(!name.endsWith("!"))
	{
	if(value==null) vars.remove(name);
	else vars.put(name,value);
	return;
	}
synchronized(VARSFILE)
	{
	if(value==null) persistent().remove(name);
	else persistent().setProperty(name,value);
	try(OutputStream out=new FileOutputStream(VARSFILE))
		{
		persistent.store(out,null);
		}
	catch(IOException e)
		{
		errorLog("varSet: "+VARSFILE+" - "+e);
		}
	}
}

private static Properties persistent()
{
if(persistent==null)
	{
	persistent=new Properties();
	try(InputStream in=new FileInputStream(VARSFILE))
		{
		persistent.load(in);
		}
	catch(IOException e){} // none yet
	}
return persistent;
}

public static void uiSet(String id,String attr,String value)
{
uiPut(id+"."+attr,value);
}

public static void uiSet(String session,String id,String attr,String value)
{
uiPut(session+":"+id+"."+attr,value);
}

// the session value, else the global one
public static String uiGet(String session,String id,String attr)
{
String v=ui.get(session+":"+id+"."+attr);
return v!=null?v:ui.get(id+"."+attr);
}

private static void uiPut(String key,String value)
{
if(value==null) ui.remove(key);
else ui.put(key,value);
}

// "<driver>.<command>" -> command(<command>,value) on that driver
public static void ioSet(String name,String value)
{
int i=name.indexOf('.');
if(i<=0) errorLog("ioSet: bad name "+name);
else Host.command(name.substring(0,i),name.substring(i+1),value);
}

public static void messageLog(String s)
{
System.out.println(now()+" "+s);
}

public static void errorLog(String s)
{
System.err.println(now()+" ERROR "+s);
}

private static String now()
{
return new SimpleDateFormat("yyyy.MM.dd HH:mm:ss.SSS").format(new Date());
}

// true when access.ini holds the key *<userid>
public static boolean userAdministratorCheck(String userid)
{
Properties p=new Properties();
try(InputStream in=new FileInputStream("access.ini"))
	{
	p.load(in);
	}
catch(IOException e)
	{
	return false;
	}
return userid!=null && p.containsKey("*"+userid);
}

// the host's own database, shared and never closed
public static synchronized Connection getHsycoDBConnection()
{
try
	{
	if(db==null || db.isClosed()) db=DriverManager.getConnection("jdbc:hsqldb:file:hsyco-db/db","SA","");
	}
catch(Exception e)
	{
	errorLog("getHsycoDBConnection: "+e);
	}
return db;
}

// the calling plugin's SchedulerEvent(group,name) runs every periodMillis
public static void schedulerRegister(String group,String name,int periodMillis)
{
Host.schedule(callerPlugin(),group,name,periodMillis);
}

// the calling plugin's programTimerEvent(name) runs once after millis
public static void programTimerStart(String name,long millis)
{
Host.timer(callerPlugin(),name,millis);
}

// the package plugins.<name> of the first caller outside com.hsyco
private static String callerPlugin()
{
String p=StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE).walk(s->s.map(f->f.getDeclaringClass().getPackageName()).filter(n->!n.equals("com.hsyco")).findFirst().orElse(""));
String[] a=p.split("\\.");
return a.length>1 && a[0].equals("plugins")?a[1]:p;
}

public static void sleep(long ms)
{
try
	{
	Thread.sleep(ms);
	}
catch(InterruptedException e)
	{
	Thread.currentThread().interrupt();
	}
}

public static byte[] modbusReadInputRegisters(String gateway,int unit,int startReg,int count)
{
return modbusRead(gateway,unit,startReg,count,true);
}

public static byte[] modbusReadHoldingRegisters(String gateway,int unit,int startReg,int count)
{
return modbusRead(gateway,unit,startReg,count,false);
}

// byte 0 function code, byte 1 byte count, then the registers big-endian; null when no answer
private static byte[] modbusRead(String gateway,int unit,int startReg,int count,boolean input)
{
ModbusTCPMaster m=master(gateway);
try
	{
	m.connect();
	InputRegister[] r=input?m.readInputRegisters(unit,startReg,count):m.readMultipleRegisters(unit,startReg,count);
	byte[] b=new byte[2+2*r.length];
	b[0]=(byte)(input?4:3);
	b[1]=(byte)(2*r.length);
	for(int i=0;i<r.length;i++)
		{
		b[2+2*i]=(byte)(r[i].getValue()>>8);
		b[3+2*i]=(byte)r[i].getValue();
		}
	return b;
	}
catch(Exception e)
	{
	if(Configuration.verboseLog) errorLog("modbus read "+gateway+"/"+unit+"/"+startReg+": "+e);
	return null;
	}
finally
	{
	m.disconnect();
	}
}

public static boolean modbusWriteHoldingRegisters(String gateway,int unit,int startReg,int[] values)
{
ModbusTCPMaster m=master(gateway);
try
	{
	m.connect();
	Register[] r=new Register[values.length];
	for(int i=0;i<values.length;i++) r[i]=new SimpleRegister(values[i]&0xffff);
	m.writeMultipleRegisters(unit,startReg,r);
	return true;
	}
catch(Exception e)
	{
	if(Configuration.verboseLog) errorLog("modbus write "+gateway+"/"+unit+"/"+startReg+": "+e);
	return false;
	}
finally
	{
	m.disconnect();
	}
}

private static ModbusTCPMaster master(String gateway)
{
ModbusTCPMaster m=new ModbusTCPMaster(gateway,Integer.parseInt(Host.ini().getProperty("modbusPort","502")),1000,false);
m.setRetries(0);
return m;
}
}
