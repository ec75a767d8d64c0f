package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the Telegram Bot API server on 127.0.0.1:<telegramPort of hsyco.ini> (default 8092),
 * any token, bot @StandInBot: /bot<token>/getMe, getUpdates (offset, timeout), sendMessage
 * (recorded), parameters as JSON or form. GET /stub/incoming?id=&first=[&last=]&text= queues a
 * message from that user; GET /stub/sent lists the sendMessage parameters, one JSON object a line.
 */
public class TelegramServer
{
private static final JSONObject BOT=new JSONObject().put("id",777000111).put("is_bot",true).put("first_name","Stand-in bot").put("username","StandInBot");
private static final List<JSONObject> updates=new ArrayList<>();
private static final List<JSONObject> sent=new ArrayList<>();
private static int lastUpdateId=100,lastMessageId=0;

public static void start(Properties hsycoIni) throws Exception
{
HttpServer s=HttpServer.create(new InetSocketAddress("127.0.0.1",Integer.parseInt(hsycoIni.getProperty("telegramPort","8092").trim())),0);
s.createContext("/",TelegramServer::handle);
s.setExecutor(Executors.newCachedThreadPool());
s.start();
}

private static void handle(HttpExchange x) throws IOException
{
// The method is matched case-sensitively and the token is never checked, while the Bot API treats
// method names case-insensitively and answers a wrong token with 401.
String path=x.getRequestURI().getPath(),method=path.substring(path.lastIndexOf('/')+1);
try
	{
	JSONObject p=params(x);
	if(path.equals("/stub/incoming")) reply(x,200,incoming(p));
	else if(path.equals("/stub/sent"))
		{
		StringBuilder sb=new StringBuilder();
		synchronized(TelegramServer.class)
			{
			for(JSONObject m:sent) sb.append(m).append('\n');
			}
		reply(x,200,sb);
		}
	else if(!path.startsWith("/bot")) reply(x,404,error(404,"Not Found"));
	else if(method.equals("getMe")) reply(x,200,ok(BOT));
	else if(method.equals("getUpdates")) reply(x,200,ok(poll(p.optInt("offset",0),p.optInt("timeout",0))));
	else if(method.equals("sendMessage")) reply(x,200,ok(send(p)));
	else reply(x,404,error(404,"Not Found: method not found"));
	}
catch(Exception e)
	{
	reply(x,400,error(400,"Bad Request: "+e.getMessage()));
	}
}

private static synchronized JSONObject incoming(JSONObject p)
{
JSONObject from=new JSONObject().put("id",p.getLong("id")).put("is_bot",false).put("first_name",p.getString("first")).put("last_name",p.opt("last"));
JSONObject chat=new JSONObject(from.toMap()).put("type","private").put("is_bot",(Object)null);
JSONObject message=new JSONObject().put("message_id",++lastMessageId).put("from",from).put("chat",chat).put("date",System.currentTimeMillis()/1000).put("text",p.getString("text"));
JSONObject update=new JSONObject().put("update_id",++lastUpdateId).put("message",message);
updates.add(update);
TelegramServer.class.notifyAll();
return update;
}

// the updates from offset on (earlier ones are confirmed and dropped), waiting up to timeout seconds for one
private static synchronized JSONArray poll(int offset,int timeout) throws InterruptedException
{
updates.removeIf(u->u.getInt("update_id")<offset);
long end=System.currentTimeMillis()+timeout*1000L;
while(updates.isEmpty() && System.currentTimeMillis()<end) TelegramServer.class.wait(Math.max(1,end-System.currentTimeMillis()));
// Every remaining update is returned, ignoring limit (Telegram gives at most 100 by default), and
// a negative offset drops nothing instead of counting from the end.
return new JSONArray(updates);
}

private static synchronized JSONObject send(JSONObject p)
{
if(p.optString("text").isEmpty()) throw new IllegalArgumentException("message text is empty");
JSONObject markup=p.optJSONObject("reply_markup");
// A reply_markup without a keyboard array gives 400 here, though Telegram accepts inline
// keyboards, keyboard removal and forced replies.
if(markup!=null && markup.optJSONArray("keyboard")==null) throw new IllegalArgumentException("field \"keyboard\" must be an Array");
sent.add(p);
JSONObject chat=new JSONObject().put("id",p.getLong("chat_id")).put("type","private");
return new JSONObject().put("message_id",++lastMessageId).put("from",BOT).put("chat",chat).put("date",System.currentTimeMillis()/1000).put("text",p.getString("text"));
}

// a JSON body, else the query and form fields
private static JSONObject params(HttpExchange x) throws IOException
{
String body=new String(x.getRequestBody().readAllBytes(),StandardCharsets.UTF_8).trim();
if(body.startsWith("{")) return new JSONObject(body);
JSONObject p=new JSONObject();
for(String kv:(x.getRequestURI().getRawQuery()+"&"+body).split("&"))
	{
	int i=kv.indexOf('=');
	if(i>0) p.put(kv.substring(0,i),URLDecoder.decode(kv.substring(i+1),StandardCharsets.UTF_8));
	}
return p;
}

private static JSONObject ok(Object result)
{
return new JSONObject().put("ok",true).put("result",result);
}

private static JSONObject error(int code,String description)
{
return new JSONObject().put("ok",false).put("error_code",code).put("description",description);
}

private static void reply(HttpExchange x,int code,Object body) throws IOException
{
byte[] b=(body instanceof JSONObject?body+"\n":body.toString()).getBytes(StandardCharsets.UTF_8);
x.getResponseHeaders().set("Content-Type",body instanceof JSONObject?"application/json":"text/plain; charset=utf-8");
x.sendResponseHeaders(code,b.length==0?-1:b.length);
try(OutputStream os=x.getResponseBody())
	{
	os.write(b);
	}
}
}
