package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the IFTTT maker webhook receiver (https://maker.ifttt.com) on
 * 127.0.0.1:<iftttPort of hsyco.ini> (default 8093): records GET /trigger/<event>/with/key/<key>?value1=;
 * GET /stub/triggers lists them, one "event=<event> key=<key> value1=<value1>" a line.
 */
public class IftttServer
{
private static final Pattern TRIGGER=Pattern.compile("/trigger/([^/]+)/with/key/([^/]+)");
private static final StringBuffer triggers=new StringBuffer();

public static void start(Properties hsycoIni) throws Exception
{
HttpServer s=HttpServer.create(new InetSocketAddress("127.0.0.1",Integer.parseInt(hsycoIni.getProperty("iftttPort","8093").trim())),0);
s.createContext("/",IftttServer::handle);
s.start();
}

private static void handle(HttpExchange x) throws IOException
{
Matcher m=TRIGGER.matcher(x.getRequestURI().getPath());
String answer,raw=x.getRequestURI().getRawQuery(),value1="";
int code=200;
if(m.matches())
	{
	// Any key is accepted and only value1 is taken from the query, whereas the IFTTT webhook
	// rejects an unknown key and also reads value2, value3 and a JSON body.
	if(raw!=null) for(String kv:raw.split("&")) if(kv.startsWith("value1=")) value1=URLDecoder.decode(kv.substring(7),StandardCharsets.UTF_8);
	triggers.append("event="+m.group(1)+" key="+m.group(2)+" value1="+value1+"\n");
	answer="Congratulations! You've fired the "+m.group(1)+" event\n";
	}
else if(x.getRequestURI().getPath().equals("/stub/triggers")) answer=triggers.toString();
else
	{
	code=404;
	answer="Not found\n";
	}
byte[] b=answer.getBytes(StandardCharsets.UTF_8);
x.getResponseHeaders().set("Content-Type","text/plain; charset=utf-8");
x.sendResponseHeaders(code,b.length==0?-1:b.length);
try(OutputStream os=x.getResponseBody())
	{
	os.write(b);
	}
}
}
