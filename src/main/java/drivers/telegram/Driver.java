/*
 * Runs a Telegram bot that receives messages by long polling and sends messages, optionally with a
 * reply keyboard. loop creates the bot client on its first pass with a token, then fetches updates
 * from offset and writes each accepted message to datapoints. With a password set, only senders
 * listed in a per-server properties file are accepted, and sending the password adds the sender to
 * that file. The file is reloaded whenever its modification time changes. Commands send messages,
 * replace the password or token, and enable or disable users; users is shared with loop and
 * guarded by synchronizing on it.
 */
package drivers.telegram;

import com.hsyco.Configuration;
import com.hsyco.driverBase;
import com.hsyco.hsyco;

import drivers.telegram.requests.SendMessageRequest;
import drivers.telegram.types.Message;
import drivers.telegram.types.ReplyKeyboardMarkup;
import drivers.telegram.types.Update;
import drivers.telegram.types.User;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

public class Driver extends driverBase
{
public static final int DEFAULTSOCKETPORT=0;
public static final int COMMANDSQUEUESIZE=256;
public static final boolean SHUTDOWNWHENSLAVE=true;

/**
 * Seconds that each update poll may wait, passed to pollUpdates.
 */
private static final int POLLING_TIMEOUT_SECONDS=30;
private static final int READ_TIMEOUT_MILLIS=10000;
// check for Windows: prefix _ (instead of .~) for temporary files creation 
public static final boolean isWindows=System.getProperty("os.name").toLowerCase().indexOf("windows")!=-1;

// passwords and tokens set by command, keyed by server name; they take precedence over the configuration on init()
private static Properties passwords=new Properties();
/**
 * Being static, values set by command survive a re-init of the same server name within the
 * process.
 */
private static Properties tokens=new Properties();

private String serverName=null;
private Boolean online=null;
private String token=null;
private String password=null;

private TelegramBot telegram=null;
/**
 * Next update id to request; null until the first update is seen.
 */
private Integer offset=null;

/**
 * Maps each user id to a full name; a key prefixed with "-" is a disabled user.
 */
private Properties users=new Properties();
private File usersFile=null;
/**
 * Modification time seen at the last load or save; the starting -1 makes the first check always
 * read the file.
 */
private long usersFileLastModified=-1;

public boolean init(String serverName,HashMap<String,String> config)
{
super.init(serverName);

this.serverName=serverName;

// load passwords and tokens

token=config.get("token");

// A token or password set earlier by command wins over the configuration.
if(tokens.containsKey(this.serverName)) this.token=tokens.getProperty(this.serverName);
else this.token=config.get("token");

if(passwords.containsKey(this.serverName)) this.password=passwords.getProperty(this.serverName);
else this.password=config.get("password");

// Server "Bot1", for example, uses "telegram-bot1.ini", resolved against the working directory.
usersFile=new File("telegram-"+this.serverName.toLowerCase()+".ini");

if(password!=null) usersFileCheckLoad();

return true;
}

public boolean loop()
{
try
	{
	if(token!=null)
		{
		if(telegram!=null)
			{
			// Asking from offset, which is moved past each received update, stops updates that
			// were already handled from being delivered again.
			List<Update> updates=telegram.pollUpdates(offset,null,POLLING_TIMEOUT_SECONDS);
			Update update;
			Message message;
			String text;
			User sender;
			int id,updateId;
			
			for(int i=0;i<updates.size();i++)
				{
				update=updates.get(i);
				message=update.getMessage();
				text=message.getText();
				sender=message.getFrom();
				id=sender.getId();
				updateId=update.getUpdateId();

				// Update 41 sets offset to 42, and an older id never lowers it.
				if(offset==null || updateId>=offset) offset=updateId+1;
				
				if(Configuration.verboseLog) messageLog(serverName+": Message: "+message.toString().replaceAll("[\\t\\n\\r]+"," "));

				// Reloading on each update lets edits to the file, such as a removed user, take
				// effect without a restart.
				if(password!=null) usersFileCheckLoad();
				
				// if password is not configured the system is open

				if(password!=null && text!=null && password.equals(text.trim()))
					{
					if(users.containsKey(Integer.toString(id))) messageLog(serverName+": User id: "+id+" already authenticated");
					else if(!users.containsKey("-"+id)) // a "-" prefixed id marks a disabled user: it will be rejected
						{
						synchronized(users)
							{
							users.put(Integer.toString(id),getUserFullName(sender));
							usersFileSave();
							}
						
						messageLog(serverName+": User id: "+id+" authenticated");
						}
					else errorLog(serverName+": Authentication message rejected from disabled sender id: "+id+" ("+getUserFullName(sender)+")");
					}
				else
					{
					// Without a password every sender passes; with one, only enabled listed ids
					// do. An accepted message is written whole to message.json, and its text to
					// message.<sender id>.
					if(password!=null && !users.containsKey(Integer.toString(id)))
						{
						if(Configuration.verboseLog) errorLog(serverName+": Message rejected from unauthorized sender id: "+id+" ("+getUserFullName(sender)+")");
						}
					else
						{
						ioWriteForced("message.json",message.toString());
						if(text!=null) ioWriteForced("message."+id,message.getText());
						}
					}
				}
			}
		else
			{
			// Runs on the first pass with a token, and again after end() or a token change clears
			// telegram; updates are polled from the next pass on.
			telegram=new TelegramBot(token);
			String botName=telegram.getBotName(READ_TIMEOUT_MILLIS);
			ioWrite("connection","online");
			ioWrite("bot",botName);
			}
		}
	else
		{
		if(online!=null && online==true)
			{
			online=false;
			ioWrite("connection","offline");
			}
		// With no token the loop only waits, until a token command supplies one.
		sleep(5000);
		}
	
	return true;
	}
catch(Exception e)
	{
	errorLog(serverName+": Polling exception: "+e);
	// Pauses after any error before the next loop call retries.
	sleep(5000);
	}

return false;
}

public boolean end()
{
telegram=null;
ioWrite("connection","offline");
ioWrite("bot","");
return true;
}

public void command(String command,String value)
{
final String commandLowerCase=command.toLowerCase();
final String valueTrimmed=value.trim();

try
	{
	if(commandLowerCase.startsWith("message."))
		{
		// The command is lower-cased first, so "message.HTML.12345.7" sends HTML to chat 12345 as
		// a reply to message 7, and "message.12345" sends plain text.
		String[] to=commandLowerCase.substring("message.".length()).split("[.]");
		String parseMode,chatIdString;
		int replyToMessageId;
		
		if(to[0].equals("html"))
			{
			parseMode=to[0];
			chatIdString=to[1];
			replyToMessageId=(to.length==3)?Integer.parseInt(to[2]):0;
			}
		else
			{
			parseMode=null;
			chatIdString=to[0];
			replyToMessageId=(to.length==2)?Integer.parseInt(to[1]):0;
			}
		
		int i=valueTrimmed.indexOf('[');
		String text;
		ReplyKeyboardMarkup replyKeyboard;
		
		// Given "Choose [[Yes,No],[Cancel]]", the text is "Choose" and the keyboard rows are
		// {Yes,No} and {Cancel}.
		if(i>=0 && valueTrimmed.endsWith("]"))
			{
			text=valueTrimmed.substring(0,i).trim();
			String[][] keyboard=matrixParser(valueTrimmed.substring(i+1,valueTrimmed.length()-1));
			replyKeyboard=new ReplyKeyboardMarkup(keyboard,false,true,false);
			}
		else
			{
			text=valueTrimmed;
			replyKeyboard=null;
			}
		
		if(chatIdString.equalsIgnoreCase("all"))
			{
			Object r;
			String u;
			
			if(password!=null) usersFileCheckLoad();
			
			// "all" sends to each enabled user in the table, skips "-" keys and ignores any
			// reply-to id.
			for(Enumeration<Object> e=users.keys();e.hasMoreElements();)
				{
				u=(String)e.nextElement();
				if(u.startsWith("-")) continue;
				r=telegram.sendRequest(new SendMessageRequest(Integer.parseInt(u),text,parseMode,false,0,replyKeyboard),READ_TIMEOUT_MILLIS);
				if(Configuration.verboseLog) messageLog(serverName+": Message sent: "+r.toString().replaceAll("[\\t\\n\\r]+"," "));
				}
			}
		else
			{
			Object r=telegram.sendRequest(new SendMessageRequest(Integer.parseInt(chatIdString),text,parseMode,false,replyToMessageId,replyKeyboard),READ_TIMEOUT_MILLIS);
			if(Configuration.verboseLog) messageLog(serverName+": Message sent: "+r.toString().replaceAll("[\\t\\n\\r]+"," "));
			}
		}
	else if(command.equalsIgnoreCase("password"))
		{
		// The new password is used by loop at once and is kept in passwords for later inits.
		if(value.length()>0)
			{
			// keep both system-wide properties and current object updated
			password=value.trim();
			passwords.put(serverName,password);
			}
		}
	else if(command.equalsIgnoreCase("token"))
		{
		if(value.length()>0)
			{
			// terminate the activities by changing the token
			end();
			
			// keep both system-wide properties and current object updated
			token=value.trim();
			tokens.put(serverName,token);
			}
		}
	// disable=<user id> (already present in the users file)
	else if(command.equalsIgnoreCase("disable"))
		{
		// guards users against concurrent access from loop() and other commands
		synchronized(users)
			{
			// Moves id "123" to key "-123", keeps its name and saves; an id that is not present is
			// ignored, and enable below reverses the move.
			if(users.containsKey(value))
				{
				String userName=users.getProperty(value);
				users.remove(value);
				users.put("-"+value,userName);
				usersFileSave();
				messageLog(serverName+": User id: "+value+" disabled");
				}
			}
		}
	// enable=<user id>
	else if(command.equalsIgnoreCase("enable"))
		{
		// guards users against concurrent access from loop() and other commands
		synchronized(users)
			{
			if(users.containsKey("-"+value))
				{
				String userName=users.getProperty("-"+value);
				users.remove("-"+value);
				users.put(value,userName);
				usersFileSave();
				messageLog(serverName+": User id: "+value+" enabled");
				}
			}
		}
	}
catch(Exception e)
	{
	errorLog(serverName+": Error executing command: "+e);
	}
}

private String getUserFullName(User user)
{
StringBuffer sb=new StringBuffer();

try
	{
	// Joins first and last names with a space only when both exist; if one is missing the other is
	// used alone, and any error gives "".
	String first=user.getFirstName(),last=user.getLastName();
	if(first!=null) sb.append(first);
	if(first!=null && last!=null) sb.append(" ");
	if(last!=null) sb.append(last);
	}
catch(Exception e){}

return sb.toString();
}

private void usersFileCheckLoad()
{
try
	{
	// guards users against concurrent access
	synchronized(users)
		{
		// A missing file reports time 0, which empties the table; an unchanged time skips the
		// read.
		long t=usersFile.lastModified();
		if(t==usersFileLastModified) return;
		usersFileLastModified=t;
		if(t==0)
			{
			users.clear();
			hsyco.messageLog(serverName+": "+usersFile.getName()+" users file cleared");
			}
		else
			{
			FileInputStream fis=new FileInputStream(usersFile);
			// the file replaces the table, so a user removed from it is no longer authorised
			users.clear();
			users.load(fis);
			fis.close();
			hsyco.messageLog(serverName+": "+usersFile.getName()+" users file reloaded");
			}
		}
	}
catch(Exception e){}
}

private void usersFileSave() throws Exception
{
// The table is written under a temporary name and then renamed over the users file, instead of the
// users file being rewritten in place.
File tempFile=new File((isWindows?"_":".~")+usersFile.getName());
FileOutputStream fos=new FileOutputStream(tempFile);

// ensures that no concurrent "users" object access occurs from the previous methods
synchronized(users)
	{
	users.store(fos,"Generated by HSYCO 3.7.0 BETA Build 0126 DEV 86");
	fos.flush();
	fos.close();
	// On Windows renameTo fails when the target exists, so the old file is deleted first.
	if(isWindows) usersFile.delete();
	tempFile.renameTo(usersFile);
	usersFile.setWritable(true,false);
	// Recording the new time stops the next usersFileCheckLoad from reloading the file that was
	// just written.
	usersFileLastModified=usersFile.lastModified();
	}
}

// parses "[a,b],[c]" into rows of keyboard buttons; null on syntax error
private static String[][] matrixParser(String s)
{
// state 0 means between rows and state 1 means inside a row, so a nested "[[" returns null.
int i,j,state=0;
Vector<Vector<String>> vs=new Vector<Vector<String>>();
Vector<String> vsr=null;
StringBuffer item=null;
char c;
String[][] ret;
String[] retr;

try
	{
	for(i=0;i<s.length();i++)
		{
		c=s.charAt(i);
		
		switch(c)
			{
			case '[':
			switch(state)
				{
				case 0: state=1; vsr=new Vector<String>(); item=new StringBuffer(); break;
				
				default: return(null); // incorrect state for [
				}
			break;
			
			case ']':
			switch(state)
				{
				// ']' closes the last item of a row, so "[a,]" gives the items "a" and "".
				case 1: state=0; vsr.add(item.toString().trim()); vs.add(vsr); break;
				
				default: return(null); // incorrect state for ]
				}
			break;
			
			case ',':
			switch(state)
				{
				// Commas and spaces between rows are skipped.
				case 0: // among expressions or blanks
				{}
				break;
				
				case 1: // char
				vsr.add(item.toString().trim()); item=new StringBuffer();
				break;
				
				default: return(null); // incorrect state for ,
				}
			break;
			
			case ' ':
			switch(state)
				{
				case 0: // among expressions or blanks
				{}
				break;
				
				case 1: // char
				item.append(c);
				break;
				
				default: return(null); // incorrect state for ' '
				}
			break;
			
			// Text before the first '[' meets a null item and raises an exception, which makes the
			// result null.
			default:
			item.append(c);
			}
		}
	
	// An empty input gives an empty array.
	ret=new String[vs.size()][];
	
	for(i=0;i<ret.length;i++)
		{
		vsr=vs.get(i);
		retr=new String[vsr.size()];
		
		for(j=0;j<retr.length;j++) retr[j]=vsr.get(j);
		
		ret[i]=retr;
		}
	
	return(ret);
	}
catch(Exception e){}

return(null);
}

}
