/*
 * Wraps the JSON of a Bot API user object; getId throws when "id" is missing, while the name
 * getters give null instead.
 */
package drivers.telegram.types;

import org.json.JSONObject;

/**
 * A Telegram user or bot.
 */
public class User
{
private final JSONObject json;

public User(JSONObject json)
{
this.json=json;
}

public int getId()
{
return json.getInt("id");
}

public String getFirstName()
{
return json.optString("first_name",null);
}

public String getLastName()
{
return json.optString("last_name",null);
}

}
