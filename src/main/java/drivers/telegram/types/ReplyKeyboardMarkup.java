package drivers.telegram.types;

import org.json.JSONObject;

/**
 * A custom reply keyboard: rows of button texts.
 */
public class ReplyKeyboardMarkup
{
private final JSONObject json=new JSONObject();

// a null keyboard leaves the field out, which the API rejects
public ReplyKeyboardMarkup(String[][] keyboard,boolean resizeKeyboard,boolean oneTimeKeyboard,boolean selective)
{
json.put("keyboard",keyboard);
json.put("resize_keyboard",resizeKeyboard);
json.put("one_time_keyboard",oneTimeKeyboard);
json.put("selective",selective);
}

public JSONObject toJSON()
{
return json;
}

}
