package com.hsyco;

/**
 * Stand-in for the host's HTTP server: the IFTTT hook slot. Host's /ifttt route delivers POSTs
 * carrying the registered password to the driver named here.
 */
public class HTTPServer
{
static volatile String iftttDriver=null;
static volatile String iftttPassword=null;

// null,null unregisters
public static void registerIFTTTHook(String name,String password)
{
iftttDriver=name;
iftttPassword=password;
}
}
