/*
 * Starts a test host process from hsyco.ini and serves loopback HTTP requests to the loaded
 * plugins and drivers. start() runs these steps in order: it rereads hsyco.ini, copies the
 * system.* keys into system properties, starts the listed standIns classes, then the drivers, then
 * each plugin's StartupEvent, then the per-minute TimeEvent timer, and finally the HTTP server.
 * Each driver whose class is found gets two daemon threads. One re-runs init, loop and end with a
 * fresh instance after a 5 s pause. The other takes commands from a bounded queue that command()
 * offers to. Plugin events are called by reflection through call(), which logs a failure and
 * returns null. first() returns the first non-null plugin answer, and a null answer becomes a 404.
 */
package com.hsyco;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the host server itself (the start). The working directory is the server home.
 * Reads hsyco.ini: system.<key> properties, standIns, drivers (ioServers), plugins, and serves the
 * loopback HTTP routes (user = basic-auth name, no password check; session = query param
 * "session", default the user):
 * /raw/<query>, /command, /submit, /page, /webroot, /user/<driver>, /ioset, /ifttt[/<x>],
 * /datapoints, /ui.
 */
public class Host
{
private static final ThreadFactory DAEMON=r->{Thread t=new Thread(r);t.setDaemon(true);return t;};
private static final ScheduledExecutorService timers=Executors.newScheduledThreadPool(8,DAEMON);
private static final Map<String,ScheduledFuture<?>> tasks=new ConcurrentHashMap<>();
private static final Map<String,driverBase> drivers=new ConcurrentHashMap<>();
private static final Map<String,BlockingQueue<String[]>> queues=new ConcurrentHashMap<>();
private static final List<Class<?>> plugins=new ArrayList<>();
private static Properties ini=null;

static final Map<String,String> datapoints=new ConcurrentSkipListMap<>();

public static void main(String[] args) throws Exception
{
start();
Thread.currentThread().join(); // forever
}

// hsyco.ini of the home, values trimmed
static synchronized Properties ini()
{
if(ini==null)
	{
	ini=new Properties();
	try(InputStream in=new FileInputStream("hsyco.ini"))
		{
		ini.load(in);
		}
	catch(IOException e)
		{
		userBase.errorLog("hsyco.ini: "+e);
		}
	for(String k:ini.stringPropertyNames()) ini.setProperty(k,ini.getProperty(k).trim());
	}
return ini;
}

private static String[] list(String key)
{
String v=ini().getProperty(key,"");
return v.isEmpty()?new String[0]:v.split("\\s*,\\s*");
}

public static synchronized void start() throws Exception
{
ini=null;
Properties p=ini();
for(String k:p.stringPropertyNames()) if(k.startsWith("system.")) System.setProperty(k.substring(7),p.getProperty(k));
Configuration.load();
for(String s:list("standIns")) Class.forName(s).getMethod("start",Properties.class).invoke(null,p);
for(String n:list("ioServers")) startDriver(n);
for(String n:list("plugins"))
	{
	Class<?> u=Class.forName("plugins."+n+".user");
	plugins.add(u);
	if(method(u,"getMagic")!=null) userBase.messageLog("plugin "+n+" magic: "+call(u,"getMagic"));
	if(method(u,"getUserVersion")!=null) userBase.messageLog("plugin "+n+" version: "+call(u,"getUserVersion"));
	call(u,"StartupEvent");
	}
minute();
HttpServer s=HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(),Integer.parseInt(p.getProperty("httpPort","8088"))),0);
s.createContext("/",Host::handle);
s.setExecutor(Executors.newCachedThreadPool(DAEMON));
s.start();
userBase.messageLog("host started, http port "+s.getAddress().getPort());
}

private static void startDriver(String n) throws Exception
{
String type=ini().getProperty("ioServersType."+n,"");
Class<?> c;
try
	{
	c=Class.forName("drivers."+type.toLowerCase()+".Driver");
	}
catch(ClassNotFoundException e)
	{
	userBase.messageLog("io server "+n+": type "+type+" not available, skipped");
	return;
	}
HashMap<String,String> config=new HashMap<>();
for(String kv:list("ioServersOptions."+n))
	{
	int i=kv.indexOf('=');
	if(i>0) config.put(kv.substring(0,i).trim().toLowerCase(),kv.substring(i+1).trim());
	}
int size=256;
try
	{
	size=c.getField("COMMANDSQUEUESIZE").getInt(null);
	}
catch(NoSuchFieldException e){}
BlockingQueue<String[]> q=new ArrayBlockingQueue<>(size);
drivers.put(n,(driverBase)c.getDeclaredConstructor().newInstance());
queues.put(n,q);
// a new driver object for each init, like the host; commands reach the one running
thread(()->
	{
	for(;;)
		{
		try
			{
			driverBase d=drivers.get(n);
			if(d.init(n,new HashMap<>(config)))
				{
				while(d.loop());
				d.end();
				}
			}
		catch(RuntimeException e)
			{
			userBase.errorLog(n+": "+e);
			}
		userBase.sleep(5000);
		try
			{
			drivers.put(n,(driverBase)c.getDeclaredConstructor().newInstance());
			}
		catch(ReflectiveOperationException e)
			{
			userBase.errorLog(n+": "+e);
			}
		}
	});
thread(()->
	{
	for(;;)
		{
		try
			{
			String[] cmd=q.take();
			drivers.get(n).command(cmd[0],cmd[1]);
			}
		catch(InterruptedException e)
			{
			return;
			}
		catch(RuntimeException e)
			{
			userBase.errorLog(n+": command - "+e);
			}
		}
	});
}

private static void thread(Runnable r)
{
DAEMON.newThread(r).start();
}

// queues command(cmd,value) on driver drv
static void command(String drv,String cmd,String value)
{
BlockingQueue<String[]> q=queues.get(drv);
if(q==null) userBase.errorLog("command: no io server "+drv);
else if(!q.offer(new String[]{cmd,value})) userBase.errorLog("command: queue full on "+drv);
}

// sets datapoint name (null clears it); an event is a log line
static void ioWrite(String name,String value,boolean forced,boolean events)
{
String old=value==null?datapoints.remove(name):datapoints.put(name,value);
if(events && (forced || !Objects.equals(old,value))) userBase.messageLog("event "+name+"="+value);
}

// TimeEvent(now) of every plugin at the start of each wall-clock minute
private static void minute()
{
long d=60000-System.currentTimeMillis()%60000;
timers.schedule(()->
	{
	minute();
	for(Class<?> u:plugins) call(u,"TimeEvent",System.currentTimeMillis());
	},d<1000?d+60000:d,TimeUnit.MILLISECONDS);
}

static void schedule(String plugin,String group,String name,long period)
{
Class<?> u=pluginClass(plugin);
if(u==null) return;
ScheduledFuture<?> f=timers.scheduleAtFixedRate(()->call(u,"SchedulerEvent",group,name),period,period,TimeUnit.MILLISECONDS);
f=tasks.put(plugin+"/"+group+"/"+name,f);
if(f!=null) f.cancel(false);
}

static void timer(String plugin,String name,long millis)
{
Class<?> u=pluginClass(plugin);
if(u==null) return;
String key=plugin+"/timer/"+name;
ScheduledFuture<?> f=tasks.put(key,timers.schedule(()->
	{
	tasks.remove(key);
	call(u,"programTimerEvent",name);
	},millis,TimeUnit.MILLISECONDS));
if(f!=null) f.cancel(false);
}

private static Class<?> pluginClass(String plugin)
{
try
	{
	return Class.forName("plugins."+plugin+".user");
	}
catch(ClassNotFoundException e)
	{
	userBase.errorLog("no plugin class for "+plugin);
	return null;
	}
}

private static Method method(Class<?> u,String name)
{
for(Method m:u.getMethods()) if(m.getName().equals(name)) return m;
return null;
}

// calls a plugin event; null when not declared or on error
private static Object call(Class<?> u,String name,Object... args)
{
Method m=method(u,name);
if(m==null) return null;
try
	{
	return m.invoke(null,args);
	}
catch(InvocationTargetException e)
	{
	userBase.errorLog(u.getName()+"."+name+": "+e.getCause());
	}
catch(Exception e)
	{
	userBase.errorLog(u.getName()+"."+name+": "+e);
	}
return null;
}

// the first non-null answer of the plugins
private static Object first(String name,Object... args)
{
for(Class<?> u:plugins)
	{
	Object r=call(u,name,args);
	if(r!=null) return r;
	}
return null;
}

private static HashMap<String,String> params(String s)
{
HashMap<String,String> m=new HashMap<>();
if(s!=null) for(String kv:s.split("&"))
	{
	int i=kv.indexOf('=');
	if(!kv.isEmpty()) m.put(URLDecoder.decode(i<0?kv:kv.substring(0,i),StandardCharsets.UTF_8),i<0?"":URLDecoder.decode(kv.substring(i+1),StandardCharsets.UTF_8));
	}
return m;
}

private static void handle(HttpExchange x) throws IOException
{
try
	{
	String auth=x.getRequestHeaders().getFirst("Authorization");
	if(auth==null || !auth.startsWith("Basic "))
		{
		x.getResponseHeaders().add("WWW-Authenticate","Basic realm=\"hsyco\"");
		reply(x,401,"");
		return;
		}
	String user=new String(Base64.getDecoder().decode(auth.substring(6).trim()),StandardCharsets.UTF_8).split(":",2)[0];
	HashMap<String,String> q=params(x.getRequestURI().getRawQuery());
	String session=q.getOrDefault("session",user),path=x.getRequestURI().getPath();
	if(path.startsWith("/raw/")) raw(x,session,user);
	else if(path.equals("/command")) reply(x,first("userCommand",session,user,q.get("name"),q.get("param")));
	else if(path.equals("/submit")) reply(x,first("userSubmit",session,user,q.get("name"),params(new String(x.getRequestBody().readAllBytes(),StandardCharsets.UTF_8))));
	else if(path.equals("/page"))
		{
		for(Class<?> u:plugins) call(u,"pageEvent",x.getRemoteAddress().getAddress().getHostAddress(),session,user,q.get("project"),q.get("page"));
		reply(x,200,"");
		}
	else if(path.equals("/webroot")) reply(x,first("WebRootRequestEvent",x.getRemoteAddress().getAddress(),false,x.getRequestHeaders().getFirst("User-Agent")));
	else if(path.startsWith("/user/") && drivers.containsKey(path.substring(6)))
		{
		driverBase d=drivers.get(path.substring(6));
		reply(x,d.getClass().getMethod("user",String.class,String.class,String.class,HashMap.class).invoke(d,session,user,q.get("id"),q));
		}
	else if(path.equals("/ioset"))
		{
		userBase.ioSet(q.get("name"),q.get("value"));
		reply(x,200,"ok");
		}
	else if(path.matches("/ifttt(/[^/]+)?") && HTTPServer.iftttDriver!=null)
		{
		if(!Objects.equals(HTTPServer.iftttPassword,q.get("password"))) reply(x,403,"");
		else
			{
			command(HTTPServer.iftttDriver,"httpPostData"+(path.length()>6?"."+path.substring(7):""),new String(x.getRequestBody().readAllBytes(),StandardCharsets.UTF_8));
			reply(x,200,"ok");
			}
		}
	else if(path.equals("/datapoints")) reply(x,200,listing(datapoints));
	else if(path.equals("/ui")) reply(x,200,listing(userBase.ui));
	else reply(x,404,"");
	}
catch(Exception e)
	{
	userBase.errorLog("http "+x.getRequestURI()+": "+(e instanceof InvocationTargetException?e.getCause():e));
	reply(x,500,"");
	}
}

private static String listing(Map<String,String> m)
{
StringBuilder sb=new StringBuilder();
for(Map.Entry<String,String> e:m.entrySet()) sb.append(e.getKey()).append('=').append(e.getValue()).append('\n');
return sb.toString();
}

// the text of a handler's answer, 404 when none answered
private static void reply(HttpExchange x,Object answer) throws IOException
{
if(answer==null) reply(x,404,"");
else reply(x,200,answer.toString());
}

private static void reply(HttpExchange x,int code,String text) throws IOException
{
x.getResponseHeaders().set("Content-Type","text/plain; charset=utf-8");
send(x,code,text.getBytes(StandardCharsets.UTF_8));
}

private static void send(HttpExchange x,int code,byte[] body) throws IOException
{
x.sendResponseHeaders(code,body.length==0?-1:body.length);
try(OutputStream os=x.getResponseBody())
	{
	os.write(body);
	}
}

// httpRawEvent writes a whole HTTP response; its status line and headers are passed through
private static void raw(HttpExchange x,String session,String user) throws IOException
{
ByteArrayOutputStream bo=new ByteArrayOutputStream();
BufferedOutputStream os=new BufferedOutputStream(bo);
BufferedInputStream is=new BufferedInputStream(x.getRequestBody());
String ae=x.getRequestHeaders().getFirst("Accept-Encoding");
for(Class<?> u:plugins)
	{
	call(u,"httpRawEvent",x.getRequestHeaders().getFirst("Host"),false,x.getProtocol(),x.getRequestMethod(),ae!=null && ae.contains("gzip"),x.getRequestHeaders().getFirst("Content-Type"),x.getRequestURI().getRawPath().substring(5),session,user,os,is);
	os.flush();
	if(bo.size()>0) break;
	}
byte[] r=bo.toByteArray();
int h=0;
while(h+3<r.length && !(r[h]=='\r' && r[h+1]=='\n' && r[h+2]=='\r' && r[h+3]=='\n')) h++;
if(h+3>=r.length)
	{
	reply(x,r.length==0?404:500,"");
	return;
	}
String[] lines=new String(r,0,h,StandardCharsets.ISO_8859_1).split("\r\n");
for(int i=1;i<lines.length;i++)
	{
	String[] kv=lines[i].split(":",2);
	if(kv.length==2 && !kv[0].trim().toLowerCase().matches("content-length|transfer-encoding|connection|date")) x.getResponseHeaders().add(kv[0].trim(),kv[1].trim());
	}
byte[] body=new byte[r.length-h-4];
System.arraycopy(r,h+4,body,0,body.length);
send(x,Integer.parseInt(lines[0].split(" ")[1]),body);
}
}
