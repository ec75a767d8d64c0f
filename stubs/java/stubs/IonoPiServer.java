package stubs;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * Stand-in for the Iono Pi server (its HTTP API) on 127.0.0.1:<ionopiPort of hsyco.ini> (default
 * 8091); user admin, password admin. Besides /api/login, connect, subscribe, state (long poll of
 * changes) and command: GET /stub/set?name=ionopi.di1&value=1 changes a state (e.g. an input) while
 * it runs, GET /stub/state lists the states and the access control configuration, and
 * GET /stub/pause?seconds=N leaves the /api requests without an answer for N seconds (a long poll
 * waiting then ends at once).
 * Plain sockets, not com.sun.net.httpserver: that one sends "Set-cookie", and the driver looks the
 * header up as "Set-Cookie".
 */
public class IonoPiServer
{
private static final Pattern SET=Pattern.compile("ionopi\\.set(Led|O[1-4]|Oc[1-3])\\((true|false)\\)");
private static final Pattern CONFIG=Pattern.compile("accessControl\\.setConfig\\('((?:[^'\\\\]|\\\\.)*)'\\)");
private static final JSONObject state=new JSONObject();
private static final Map<String,JSONObject> pending=new ConcurrentHashMap<>(); // cid -> changes not yet polled
private static final Map<String,String> subscriptions=new ConcurrentHashMap<>(); // cid -> name prefix
private static final Map<String,String> cookies=new ConcurrentHashMap<>(); // cookie -> user
private static String accessControlConfig="";
private static int lastCid=0;
private static long pausedUntil=0;

public static void start(Properties hsycoIni) throws Exception
{
for(String k:new String[]{"o1","o2","o3","o4","oc1","oc2","oc3","led","di1","di2","di3","di4","di5","di6"}) state.put("ionopi."+k,false);
for(String k:new String[]{"ai1","ai2","ai3","ai4"}) state.put("ionopi."+k,0.0);
state.put("ionopi.wiegand.i1.data",0);
state.put("ionopi.wiegand.i2.data",0);
ServerSocket ss=new ServerSocket(Integer.parseInt(hsycoIni.getProperty("ionopiPort","8091").trim()),50,InetAddress.getLoopbackAddress());
ExecutorService pool=Executors.newCachedThreadPool(r->{Thread t=new Thread(r);t.setDaemon(true);return t;});
pool.execute(()->
	{
	for(;;)
		{
		try
			{
			Socket c=ss.accept();
			pool.execute(()->handle(c));
			}
		catch(IOException e){}
		}
	});
}

// one request a connection: "GET <path>?<query> HTTP/1.x", headers, then the answer and close
private static void handle(Socket c)
{
try(c)
	{
	BufferedReader in=new BufferedReader(new InputStreamReader(c.getInputStream(),StandardCharsets.ISO_8859_1));
	String[] line=in.readLine().split(" ");
	String h,cookie="";
	while((h=in.readLine())!=null && !h.isEmpty()) if(h.toLowerCase().startsWith("cookie:")) cookie=h.substring(7).trim();
	int i=line[1].indexOf('?');
	if(line[1].startsWith("/api/") && paused()) return;
	String[] answer=answer(i<0?line[1]:line[1].substring(0,i),query(i<0?null:line[1].substring(i+1)),cookie);
	byte[] b=(answer[1]+"\n").getBytes(StandardCharsets.UTF_8);
	OutputStream os=c.getOutputStream();
	os.write((line[2]+" "+answer[0]+"\r\nContent-Type: application/json\r\nContent-Length: "+b.length+"\r\n"+(answer.length>2?"Set-Cookie: "+answer[2]+"\r\n":"")+"Connection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
	os.write(b);
	os.flush();
	}
catch(Exception e){}
}

// {status, JSON body[, cookie]}
private static String[] answer(String path,Map<String,String> q,String cookie)
{
try
	{
	if(path.equals("/stub/set"))
		{
		set(q.get("name"),q.get("value"));
		return ok("result","ok");
		}
	if(path.equals("/stub/pause"))
		{
		synchronized(IonoPiServer.class)
			{
			pausedUntil=System.currentTimeMillis()+1000L*Integer.parseInt(q.get("seconds"));
			IonoPiServer.class.notifyAll();
			}
		return ok("result","ok");
		}
	if(path.equals("/stub/state"))
		{
		synchronized(IonoPiServer.class)
			{
			return new String[]{"200 OK",new JSONObject(state.toMap()).put("accessControl.config",accessControlConfig).toString()};
			}
		}
	if(path.equals("/api/login"))
		{
		if(!"admin".equals(q.get("user")) || !"admin".equals(q.get("password"))) return new String[]{"401 Unauthorized","{\"result\":\"error\"}"};
		cookie="session="+UUID.randomUUID();
		cookies.put(cookie,q.get("user"));
		return new String[]{"200 OK","{\"result\":\"ok\"}",cookie};
		}
	if(!cookies.containsKey(cookie)) return new String[]{"401 Unauthorized","{\"error\":\"not logged in\"}"};
	if(path.equals("/api/connect"))
		{
		synchronized(IonoPiServer.class)
			{
			pending.put(Integer.toString(++lastCid),new JSONObject());
			return ok("cid",Integer.toString(lastCid));
			}
		}
	if(!pending.containsKey(q.getOrDefault("cid",""))) return new String[]{"400 Bad Request","{\"error\":\"unknown cid\"}"};
	if(path.equals("/api/subscribe"))
		{
		subscriptions.put(q.get("cid"),q.get("nodes").replace("*",""));
		return ok("result","ok");
		}
	if(path.equals("/api/state")) return ok("result",poll(q.get("cid"),"0".equals(q.get("ack")),Integer.parseInt(q.getOrDefault("timeout","15"))));
	if(path.equals("/api/command"))
		{
		command(q.get("cmd"));
		return ok("result","ok");
		}
	return new String[]{"404 Not Found","{\"error\":\"not found\"}"};
	}
catch(Exception e)
	{
	return new String[]{"400 Bad Request",new JSONObject().put("error",String.valueOf(e.getMessage())).toString()};
	}
}

private static String[] ok(String key,Object value)
{
return new String[]{"200 OK",new JSONObject().put(key,value).toString()};
}

// every subscribed state at the first poll (ack 0), then the changes, waiting up to timeout seconds for one
private static synchronized JSONObject poll(String cid,boolean first,int timeout) throws InterruptedException
{
String prefix=subscriptions.getOrDefault(cid,"\u0000");
JSONObject changes=pending.get(cid),result=new JSONObject();
if(first) for(String k:state.keySet()) changes.put(k,state.get(k));
long end=System.currentTimeMillis()+timeout*1000L;
while(changes.isEmpty() && System.currentTimeMillis()<end && !paused()) IonoPiServer.class.wait(Math.max(1,end-System.currentTimeMillis()));
for(String k:changes.keySet()) if(k.startsWith(prefix)) result.put(k,changes.get(k));
pending.put(cid,new JSONObject());
return result;
}

// ionopi.set<Output>(true|false) or accessControl.setConfig('<escaped text>')
private static synchronized void command(String cmd)
{
Matcher m=SET.matcher(cmd);
if(m.matches()) change("ionopi."+m.group(1).toLowerCase(),Boolean.parseBoolean(m.group(2)));
else if((m=CONFIG.matcher(cmd)).matches()) accessControlConfig=m.group(1).replaceAll("\\\\(.)","$1");
else throw new IllegalArgumentException("unknown command: "+cmd);
}

// the new value takes the type of the old one: boolean (true or 1), number or text
private static synchronized void set(String name,String value)
{
Object old=state.opt(name);
if(old==null) throw new IllegalArgumentException("unknown state: "+name);
if(old instanceof Boolean) change(name,value.equals("1") || value.equalsIgnoreCase("true"));
else if(old instanceof Number) change(name,value.contains(".")?(Object)Double.valueOf(value):(Object)Long.valueOf(value));
else change(name,value);
}

private static void change(String name,Object value)
{
state.put(name,value);
for(JSONObject changes:pending.values()) changes.put(name,value);
IonoPiServer.class.notifyAll();
}

private static synchronized boolean paused()
{
return System.currentTimeMillis()<pausedUntil;
}

private static Map<String,String> query(String raw)
{
Map<String,String> q=new HashMap<>();
if(raw!=null) for(String kv:raw.split("&"))
	{
	int i=kv.indexOf('=');
	if(i>0) q.put(kv.substring(0,i),URLDecoder.decode(kv.substring(i+1),StandardCharsets.UTF_8));
	}
return q;
}
}
