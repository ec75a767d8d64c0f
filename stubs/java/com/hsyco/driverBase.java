package com.hsyco;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the host's driver base class. Datapoints are kept in Host.datapoints as
 * <driver>.<name>; an event is a log line. Host runs init/loop/end on the driver's thread and
 * command on another one.
 */
public abstract class driverBase
{
// registered topology devices, <driver>.<id> -> type|value|description
static final Map<String,String> devices=new ConcurrentHashMap<>();

private String name="";
volatile boolean discovery=false;

public abstract boolean init(String name,HashMap<String,String> config);

public abstract boolean loop();

public abstract boolean end();

public abstract void command(String command,String value);

public boolean init(String name)
{
this.name=name;
return true;
}

// event only when the value changes
public void ioWrite(String name,String value)
{
Host.ioWrite(this.name+"."+name,value,false,true);
}

// always an event
public void ioWriteForced(String name,String value)
{
Host.ioWrite(this.name+"."+name,value,true,true);
}

public void ioWriteNoEvents(String name,String value)
{
Host.ioWrite(this.name+"."+name,value,false,false);
}

public void errorLog(String s)
{
userBase.errorLog(s);
}

public void messageLog(String s)
{
userBase.messageLog(s);
}

public void sleep(long ms)
{
userBase.sleep(ms);
}

// HTTP GET; hsyco.ini "urlGetRewrite = <prefix>|<replacement>" maps a URL prefix (e.g. to a
// loopback stand-in). The two other arguments are not used: the only caller passes null,null.
// Returns the body, null on error.
public String urlGet(String url,String a,String b)
{
String rw=Host.ini().getProperty("urlGetRewrite","");
int i=rw.indexOf('|');
if(i>0 && url.startsWith(rw.substring(0,i))) url=rw.substring(i+1)+url.substring(i);
try
	{
	HttpURLConnection uc=(HttpURLConnection)new URL(url).openConnection();
	uc.setConnectTimeout(10000);
	uc.setReadTimeout(30000);
	ByteArrayOutputStream bo=new ByteArrayOutputStream();
	try(InputStream in=uc.getResponseCode()<400?uc.getInputStream():uc.getErrorStream())
		{
		if(in!=null) in.transferTo(bo);
		}
	return bo.toString("UTF-8");
	}
catch(Exception e)
	{
	errorLog(name+": urlGet error - "+url+" - "+e);
	return null;
	}
}

public void deviceSet(int type,String id,String value,String description)
{
devices.put(name+"."+id,type+"|"+value+"|"+description);
}

public void enableSystemtopoDiscovery()
{
discovery=true;
}

public boolean isVerboseLog()
{
return Configuration.verboseLog;
}
}
