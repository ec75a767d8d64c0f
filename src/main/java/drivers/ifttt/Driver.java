/*
 * Bridges the automation system and IFTTT webhooks in both directions. init registers the server
 * name and password with the HTTP server's IFTTT hook, and incoming data arrives as httpPostData
 * commands that are written to request datapoints. Outgoing event commands become Maker trigger
 * calls, but only when an event key is configured; end clears the hook.
 */
package drivers.ifttt;

import com.hsyco.HTTPServer;
import com.hsyco.driverBase;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;

public class Driver extends driverBase
{
public static final int DEFAULTSOCKETPORT=0;
public static final int COMMANDSQUEUESIZE=256;
public static final boolean SHUTDOWNWHENSLAVE=false;

private String password=null;
private String eventKey=null;

public boolean init(String name,HashMap<String,String> config)
{
super.init(name);

password=config.get("password");

// Without a password the hook is never registered and init fails.
if(password==null)
	{
	errorLog(name+": Initialization failed - password not set");
	end();
	return false;
	}

eventKey=config.get("eventkey");

HTTPServer.registerIFTTTHook(name,password);

return true;
}

public boolean loop()
{
sleep(20000);
return true;
}

public boolean end()
{
HTTPServer.registerIFTTTHook(null,null);
return true;
}

public void command(String command,String value)
{
int i;

if(command.startsWith("httpPostData"))
	{
	i=command.indexOf('.');
	// "httpPostData.temp" writes datapoint "request.temp"; a command with no dot, or with a dot at
	// index 0, writes plain "request".
	if(i>0) ioWriteForced("request."+command.substring(i+1),value);
	else ioWriteForced("request",value);
	}
else if(eventKey!=null && command.startsWith("event"))
	{
	i=command.indexOf('.');
	try
		{
		// "event.doorOpen" triggers event "doorOpen", and a bare "event" defaults to "hsyco"; the
		// value is URL-encoded as value1.
		urlGet("https://maker.ifttt.com/trigger/"+(i>0?command.substring(i+1):"hsyco")+"/with/key/"+eventKey+"?value1="+URLEncoder.encode(value,"UTF-8"),null,null);
		}
	catch(UnsupportedEncodingException e){}
	}
}

}
