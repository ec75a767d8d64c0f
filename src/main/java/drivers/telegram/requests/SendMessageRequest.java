package drivers.telegram.requests;

import drivers.telegram.types.ReplyKeyboardMarkup;

import org.json.JSONObject;

/**
 * Parameters of the Bot API sendMessage method.
 */
public class SendMessageRequest
{
private final JSONObject json=new JSONObject();

// parseMode null for plain text; replyToMessageId 0 for none; replyMarkup null for none
public SendMessageRequest(int chatId,String text,String parseMode,boolean disableWebPagePreview,int replyToMessageId,ReplyKeyboardMarkup replyMarkup)
{
json.put("chat_id",chatId);
json.put("text",text);
json.put("parse_mode",parseMode);
json.put("disable_web_page_preview",disableWebPagePreview);
if(replyToMessageId!=0) json.put("reply_to_message_id",replyToMessageId);
if(replyMarkup!=null) json.put("reply_markup",replyMarkup.toJSON());
}

public JSONObject toJSON()
{
return json;
}

}
