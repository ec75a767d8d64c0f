package drivers.telegram.types;

import org.json.JSONObject;

/**
 * An incoming update from getUpdates.
 */
public class Update
{
private final JSONObject json;

public Update(JSONObject json)
{
this.json=json;
}

public int getUpdateId()
{
return json.getInt("update_id");
}

// null when the update is not a message
public Message getMessage()
{
JSONObject m=json.optJSONObject("message");
return (m!=null)?new Message(m):null;
}

}
