package com.hsyco;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Base64;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import testutil.TestHome;

/** Host's HTTP routes from the drivers' home. */
class HostTest
{
static String base;

@BeforeAll
static void start() throws Exception
{
TestHome.reset("home-drivers");
Host.start();
base="http://127.0.0.1:"+Host.ini().getProperty("httpPort");
}

static HttpResponse<String> send(String path,String user,String post) throws Exception
{
HttpRequest.Builder b=HttpRequest.newBuilder(URI.create(base+path));
if(user!=null) b.header("Authorization","Basic "+Base64.getEncoder().encodeToString((user+":").getBytes()));
if(post!=null) b.POST(HttpRequest.BodyPublishers.ofString(post));
return HttpClient.newHttpClient().send(b.build(),HttpResponse.BodyHandlers.ofString());
}

@Test
void listsUiValuesGlobalAndPerSession() throws Exception
{
userBase.uiSet("version","text","1.0");
userBase.uiSet("s1","big","lock","true");
HttpResponse<String> r=send("/ui","administrator",null);
assertEquals(200,r.statusCode());
assertTrue(r.body().contains("version.text=1.0\n"),r.body());
assertTrue(r.body().contains("s1:big.lock=true\n"),r.body());
assertEquals("true",userBase.uiGet("s1","big","lock"));
}

@Test
void iftttPostBecomesDatapointOnlyWithThePassword() throws Exception
{
for(int i=0;i<100 && HTTPServer.iftttPassword==null;i++) Thread.sleep(100);
assertEquals(403,send("/ifttt/t?password=wrong"+HTTPServer.iftttPassword,"administrator","x").statusCode());
assertEquals(200,send("/ifttt/t?password="+HTTPServer.iftttPassword,"administrator","posted").statusCode());
String body="";
for(int i=0;i<50 && !body.contains(HTTPServer.iftttDriver+".request.t=posted\n");i++)
	{
	Thread.sleep(100);
	body=send("/datapoints","administrator",null).body();
	}
assertTrue(body.contains(HTTPServer.iftttDriver+".request.t=posted\n"),body);
}

@Test
void requestWithoutBasicAuthIsRefused() throws Exception
{
assertEquals(401,send("/datapoints",null,null).statusCode());
}
}
