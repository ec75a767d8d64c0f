package drivers.telegram.types;

import org.json.JSONObject;

/**
 * A message; toString() gives its JSON.
 */
public class Message
{
private final JSONObject json;

public Message(JSONObject json)
{
this.json=json;
}

// null when the message has no text
public String getText()
{
return json.optString("text",null);
}

public User getFrom()
{
JSONObject u=json.optJSONObject("from");
return (u!=null)?new User(u):null;
}

public String toString()
{
return json.toString();
}

}
