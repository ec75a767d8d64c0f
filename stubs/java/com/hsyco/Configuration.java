package com.hsyco;

import java.util.Properties;

/**
 * Stand-in for the host's configuration: the hsyco.ini settings the code reads (verboseLog,
 * ServerName, KeysInactivityHours).
 */
public class Configuration
{
public static boolean verboseLog=false;
public static String publicServerName="";
public static long keyInactivityMillis=0;

static
	{
	load();
	}

static void load()
{
Properties ini=Host.ini();
verboseLog=Boolean.parseBoolean(ini.getProperty("verboseLog","false"));
publicServerName=ini.getProperty("ServerName","");
try
	{
	keyInactivityMillis=(long)(Double.parseDouble(ini.getProperty("KeysInactivityHours","0"))*3600000);
	}
catch(NumberFormatException e)
	{
	hsyco.errorLog("hsyco.ini: bad KeysInactivityHours");
	}
}
}
