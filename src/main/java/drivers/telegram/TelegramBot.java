package drivers.telegram;

import drivers.telegram.requests.SendMessageRequest;
import drivers.telegram.types.Message;
import drivers.telegram.types.Update;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Client of the Telegram Bot API (JSON over HTTPS); the API base URL is the system property
 * "telegram.api", by default the public API.
 */
public class TelegramBot
{
private final String baseUrl;

public TelegramBot(String token)
{
baseUrl=System.getProperty("telegram.api","https://api.telegram.org")+"/bot"+token+"/";
}

// the bot's user name, from getMe
public String getBotName(int readTimeoutMillis) throws Exception
{
return ((JSONObject)call("getMe",new JSONObject(),readTimeoutMillis)).getString("username");
}

// long poll of getUpdates: updates with id >= offset, waiting up to timeoutSeconds for the first
public List<Update> pollUpdates(Integer offset,Integer limit,int timeoutSeconds) throws Exception
{
JSONObject req=new JSONObject();
req.put("offset",offset);
req.put("limit",limit);
req.put("timeout",timeoutSeconds);

JSONArray result=(JSONArray)call("getUpdates",req,timeoutSeconds*1000+10000);
List<Update> updates=new ArrayList<Update>();

for(int i=0;i<result.length();i++) updates.add(new Update(result.getJSONObject(i)));

return updates;
}

// sendMessage; the answer is the message sent
public Message sendRequest(SendMessageRequest req,int readTimeoutMillis) throws Exception
{
return new Message((JSONObject)call("sendMessage",req.toJSON(),readTimeoutMillis));
}

// POSTs the parameters as JSON and returns the "result" of the answer; an answer that is not ok throws
private Object call(String method,JSONObject params,int readTimeoutMillis) throws Exception
{
HttpURLConnection uc=(HttpURLConnection)new URL(baseUrl+method).openConnection();
uc.setConnectTimeout(10000);
uc.setReadTimeout(readTimeoutMillis);
uc.setDoOutput(true);
uc.setRequestProperty("Content-Type","application/json; charset=utf-8");

try(OutputStream os=uc.getOutputStream())
	{
	os.write(params.toString().getBytes(StandardCharsets.UTF_8));
	}

int code=uc.getResponseCode();
InputStream is=(code<400)?uc.getInputStream():uc.getErrorStream();

if(is==null) throw new Exception(method+": response code "+code);

JSONObject json;

try(InputStream in=is)
	{
	json=new JSONObject(new String(in.readAllBytes(),StandardCharsets.UTF_8));
	}

if(!json.optBoolean("ok")) throw new Exception(method+": "+json.optInt("error_code",code)+" "+json.optString("description"));

return json.get("result");
}

}
