/*
 * Connects to a device's HTTP API, mirrors its state into datapoints and forwards output commands.
 * init logs in to get a session cookie, opens a connection id and subscribes to the nodes in
 * subscribe; authCookie and connectionId are then sent on every later request. loop long-polls
 * /api/state and passes ackCounter so the server knows which batch arrived, then writes each
 * returned state. command, and user for web objects, build script-like calls that are sent to
 * /api/command. Any init failure logs the error, sets the connection datapoint offline and returns
 * false.
 */
package drivers.ionopi;

import com.hsyco.driverBase;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

public class Driver extends driverBase
{
public static final int DEFAULTSOCKETPORT=80;
public static final int COMMANDSQUEUESIZE=256;
public static final boolean SHUTDOWNWHENSLAVE=false;

public static final String[] WEBOBJECTS={"button","buttonicon","buttonimage"};

private String serverName=null;

private String host=null; // IonoPi server
private int port=0; // IonoPi port
private boolean https=true;
private String user=null; // IonoPi server user
private String password=null; // IonoPi server password
/**
 * Node pattern sent to /api/subscribe; ioWrite later keeps only keys with the "ionopi." prefix.
 */
private String subscribe="ionopi.*"; // IonoPi state subscription
private boolean startupevents=false; // updates and sends initial events at startup

/**
 * Taken from the first Set-Cookie header of the login reply and sent as the Cookie header on each
 * later request.
 */
private String authCookie=null; // IonoPi authentication cookie
private String connectionId=null; // IonoPi connection id
/**
 * Sent as ack on each poll and advanced after every successful one; zero marks the first poll.
 */
private int ackCounter=0; // IonoPi message ack counter

public boolean init(String serverName,HashMap<String,String> config)
{
super.init(serverName);

this.serverName=serverName;

try
	{
	host=config.get("host");
	if(host==null) host="127.0.0.1";
	try
		{
		port=Integer.parseInt(config.get("port"));
		}
	catch(Exception e){port=DEFAULTSOCKETPORT;}
	user=config.get("user");
	if(user==null) user="admin";
	password=config.get("password");
	if(password==null) password="admin";
	
	try
		{
		startupevents=Boolean.parseBoolean(config.get("startupevents"));
		}
	catch(Exception e){}
	
	try
		{
		// parseBoolean returns false for null, so an absent "https" option selects plain HTTP even
		// though the field starts true.
		https=Boolean.parseBoolean(config.get("https"));
		}
	catch(Exception e){}
	
	// Every failure in these steps, whether a non-200 code, a missing cookie or a result other
	// than "ok", is rethrown as "connection error".
	try
		{
		// connection
		
		URL url=new URL((https?"HTTPS":"HTTP"),host,port,"/api/login?user="+URLEncoder.encode(user,"UTF-8")+"&"+"password="+URLEncoder.encode(password,"UTF-8"));
		URLConnection uc=httpOpenConnection(url);
		int code=httpResponseCode(uc);
		authCookie=uc.getHeaderFields().get("Set-Cookie").get(0);
		JSONObject json=new JSONObject(httpResponseBody(uc));
		
		if(code!=200 || authCookie==null || !json.getString("result").equals("ok")) throw new Exception();
		
		url=new URL((https?"HTTPS":"HTTP"),host,port,"/api/connect");
		uc=httpOpenConnection(url);
		uc.setRequestProperty("Cookie",authCookie);
		code=httpResponseCode(uc);
		json=new JSONObject(httpResponseBody(uc));
		
		if(code!=200 || !json.has("cid")) throw new Exception();
		
		connectionId=json.getString("cid");
		
		url=new URL((https?"HTTPS":"HTTP"),host,port,"/api/subscribe?cid="+connectionId+"&nodes="+URLEncoder.encode(subscribe,"UTF-8"));
		uc=httpOpenConnection(url);
		uc.setRequestProperty("Cookie",authCookie);
		code=httpResponseCode(uc);
		json=new JSONObject(httpResponseBody(uc));
		
		if(code!=200 || !json.getString("result").equals("ok")) throw new Exception();
		
		enableSystemtopoDiscovery();
		
		// One poll runs here so the first batch of states, polled with ack 0, is written before
		// the connection goes online; a failed poll does not fail init, because loop catches its
		// own errors.
		loop();
		}
	catch(Exception e){throw new Exception("connection error");}
	
	ioWrite("connection","online");
	}
catch(Exception e)
	{
	errorLog(serverName+": Initialization failed - "+e.getLocalizedMessage());
	end();
	return false;
	}

return true;
}

public boolean loop()
{
try
	{
	// long-polling
	
	URL url=new URL((https?"HTTPS":"HTTP"),host,port,"/api/state?cid="+connectionId+"&"+"ack="+ackCounter+"&timeout=15");
	URLConnection uc=httpOpenConnection(url);
	uc.setRequestProperty("Cookie",authCookie);
	int code=httpResponseCode(uc);
	JSONObject json=new JSONObject(httpResponseBody(uc));
	
	if(code!=200) throw new Exception("response code: "+code);
	if(!json.has("result")) throw new Exception("response format error");
	
	json=json.getJSONObject("result");
	
	ioWrite(json,ackCounter!=0||startupevents); // the first set of states (ackCounter==0) is written without events unless configured otherwise
	
	// Wraps to 1 rather than 0, so overflow never brings back the first-poll rule that suppresses
	// events.
	if(ackCounter<Integer.MAX_VALUE) ++ackCounter;
	else ackCounter=1;
	
	return true;
	}
catch(Exception e)
	{
	// The pause stops a failing server from being polled in a tight loop.
	sleep(1000);
	if(isVerboseLog()) errorLog(serverName+": Loop exception - "+e.getLocalizedMessage());
	}

return false;
}

public boolean end()
{
ioWrite("connection","offline");
return true;
}

public void command(String command,String value)
{
String cmd=null,val=value;

try
	{
	// Accepts true/false/1/0 in any case and normalises them to "true"/"false"; accesscontrol.conf
	// sends its value as given.
	if(value.equalsIgnoreCase("true") || value.equalsIgnoreCase("1")) val="true";
	else if(value.equalsIgnoreCase("false") || value.equalsIgnoreCase("0")) val="false";
	
	// "O1"="1" becomes ionopi.setO1(true), while "led"="on" is rejected here because only true,
	// false, 1 and 0 pass; accesscontrol.conf skips this check.
	if(!command.equalsIgnoreCase("accesscontrol.conf") && !val.equals("true") && !val.equals("false")) throw new Exception("command format error: "+serverName+"."+command+"="+value);
	
	if(command.equalsIgnoreCase("led")) cmd="ionopi.setLed("+val+")";
	else if(command.equalsIgnoreCase("o1")) cmd="ionopi.setO1("+val+")";
	else if(command.equalsIgnoreCase("o2")) cmd="ionopi.setO2("+val+")";
	else if(command.equalsIgnoreCase("o3")) cmd="ionopi.setO3("+val+")";
	else if(command.equalsIgnoreCase("o4")) cmd="ionopi.setO4("+val+")";
	else if(command.equalsIgnoreCase("oc1")) cmd="ionopi.setOc1("+val+")";
	else if(command.equalsIgnoreCase("oc2")) cmd="ionopi.setOc2("+val+")";
	else if(command.equalsIgnoreCase("oc3")) cmd="ionopi.setOc3("+val+")";
	else if(command.equalsIgnoreCase("accesscontrol.conf")) cmd="accessControl.setConfig('"+quoteString(value)+"')";
	else throw new Exception("command format error: "+serverName+"."+command+"="+value);
	
	URL url=new URL((https?"HTTPS":"HTTP"),host,port,"/api/command?cid="+connectionId+"&"+"cmd="+URLEncoder.encode(cmd,"UTF-8"));
	URLConnection uc=httpOpenConnection(url);
	uc.setRequestProperty("Cookie",authCookie);
	int code=httpResponseCode(uc);
	
	if(code!=200)
		{
		// httpResponseCode returns -1 when no status line could be read, and that case is reported
		// as a connection error.
		if(code==-1) throw new Exception("command error [connection error]: "+serverName+"."+command+"="+value);
		else throw new Exception("command error [response code: "+code+"]: "+serverName+"."+command+"="+value);
		}
	
	JSONObject json=new JSONObject(httpResponseBody(uc));
	
	// A reply without a "result" key counts as a failure; any result value is accepted.
	if(!json.has("result")) throw new Exception("command error: "+serverName+"."+command+"="+value);
	}
catch(Exception e)
	{
	errorLog(serverName+": Error executing command: "+e.getLocalizedMessage());
	}
}

// escapes a value for use inside a single-quoted string literal
private static String quoteString(String s)
{
StringBuilder sb=new StringBuilder();

for(int i=0;i<s.length();i++)
	{
	char c=s.charAt(i);
	if(c=='\\' || c=='\'' || c=='"') sb.append('\\').append(c);
	else if(c=='\n') sb.append("\\n");
	else if(c=='\r') sb.append("\\r");
	else if(c<0x20) sb.append(String.format("\\u%04x",(int)c));
	else sb.append(c);
	}

return sb.toString();
}

// web object events: the id is <command>.<value>
public String user(String session,String user,String id,HashMap<String,String> fields)
{
// The id is split at its last dot, so "o1.true" gives command "o1" with value "true", and
// "accesscontrol.conf.x" gives "accesscontrol.conf" with "x".
int sep=id.lastIndexOf('.');
String command=id.substring(0,sep),value=id.substring(sep+1);

command(command,value);

return "";
}

private void ioWrite(JSONObject json,boolean update) throws Exception
{
String dp,key,val;
Iterator<?> it=json.keys();
Object obj;

while(it.hasNext())
	{
	key=(String)it.next();
	if(!key.startsWith("ionopi.")) continue; // ignore other datapoints
	
	// The seven-character "ionopi." prefix is dropped and the rest is lower-cased, so "ionopi.O1"
	// becomes "o1".
	dp=key.substring(7).toLowerCase(Locale.ENGLISH);
	obj=json.get(key);
	// A JSON null becomes a Java null, which is still written to the datapoint.
	val=(obj!=null && !obj.equals(JSONObject.NULL))?obj.toString():null;
	
	if(val!=null)
		{
		if(dp.startsWith("wiegand."))
			{
			// Wiegand names lose the "i" after a dot, so "wiegand.i1.data" becomes
			// "wiegand.1.data", and the decimal value is written in hex, so "255" becomes "ff".
			dp=dp.replaceAll("\\.i","\\.");
			val=Long.toHexString(Long.parseLong(val));
			}
		else
			{
			if(val.equals("true")) val="1";
			else if(val.equals("false")) val="0";
			// Booleans are stored as "1" or "0"; names starting with "o", or equal to "led", are
			// also passed to deviceSet.
			if(dp.startsWith("o") || dp.equals("led")) deviceSet(1,dp,val,"Iono Pi - "+dp);
			}
		}
	
	// update chooses between a write with events and a silent write, following loop's first-poll
	// rule.
	if(update) ioWriteForced(dp,val);
	else ioWriteNoEvents(dp,val);
	}
}

// socket connection timeout 10 seconds, read timeout 30 seconds
private URLConnection httpOpenConnection(URL url)
{
try
	{
	URLConnection uc=url.openConnection();
	uc.setConnectTimeout(10000);
	uc.setReadTimeout(30000);
	return uc;
	}
catch(IOException e){}

return null; // error
}

// response body as text
private String httpResponseBody(URLConnection uc)
{
// read first 1000000 length; the stream is closed on a failed read too
try(InputStream instream=uc.getInputStream())
	{
	StringBuffer sb=new StringBuffer();
	int c;
	
	// Each byte becomes one char, and reading stops at end of stream or after 1,000,000 bytes.
	for(int i=0;i<1000000;i++)
		{
		if((c=instream.read())!=-1) sb.append((char)c);
		else break;
		}
	
	return sb.toString();
	}
catch(IOException e){}

return null; // error
}

private int httpResponseCode(URLConnection uc)
{
try
	{
	// Field 0 is the status line, such as "HTTP/1.1 200 OK", and the text between its first two
	// spaces ("200") is parsed; a missing line, or one with no second space, gives -1.
	String header=uc.getHeaderField(0);
	
	int bx=header.indexOf(' ')+1;
	int ex=header.indexOf(' ',bx);
	
	return Integer.parseInt(header.substring(bx,ex));
	}
catch(Exception e){} // exception if error

return -1; // error
}

}
