package plugins.wsmeasure;

import com.hsyco.Configuration;
import com.hsyco.userBase;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Properties;
import java.util.TimeZone;
import java.util.Vector;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Request handlers in this class answer the UI with "data:"-prefixed strings and keep settings in
 * static fields shared by all callers.
 */
public class user extends userBase {
	
	
	private static int VVVV = 0;
		
	
	public static Connection databaseConnection = null; //Database connection
	public static Vector<TimeZone> ZONES = new Vector<>(); //Global time zones vector
	public static Locale locale = null; //Current locale
	public static char csvFieldSep = ','; //CSV field separator
	public static char csvDecimalSep = '.'; //CSV decimal separator
	public static boolean autoTimeUpdate = false; //If true, time is updated from the network
	public static int trialCounter = -1; //If > -1, trial phase is active
	public static boolean greenUpEnabled = false;
	/**
	 * Only the report workers set this flag; the request handler reads it.
	 */
	public static int reportsStatus = -1; //Report generator status: -1=inactive(race states), 0=rdy, 1=busy
	public static boolean reportsKillSwitch = false; //Set by the cancel request
	public static Short dataConsolidationIntervalMinutes = null; //Master data consolidation interval

	/**
	 * An unbounded cached pool runs the report workers and the delayed exit.
	 */
	private static final Executor exec = Executors.newCachedThreadPool(); //Worker threads
	

	
	//"reports"
	//Health, rights checked
	//Given parameters, run report run set by the user - AdminsOnly
	//In: "data,run,type,fyear,fmon,fday,tyear,tmon,tday,cost,period,device1,device2,..."
	// "type" is "meters", "loads", "groups" or "charges" 
	//In: "data,cancel"
	//Out: "data:ok|busy|error"
	private static String reports(String userid, String param) throws Exception {
		try {
			if (!userAdministratorCheck(userid)) {
				return "data:error";
			}
			String[] parts = param.split(",");
			if (parts.length<=1) {
				return "data:error";
			}
			if (!"data".equals(parts[0])) {
				return "data:error";
			}
			if ("run".equals(parts[1])&&parts.length>11) {
				if (reportsStatus==1) { //Busy?
					return "data:busy"; //Generator busy
				}
				// Device ids start at index 11 and the length check above guarantees at least one.
				// For example, 13 fields give two devices.
				final int[] devices = new int[parts.length-11];
				for (int i=0;i<devices.length;i++) {
					devices[i] = Integer.parseInt(parts[11+i]);
				}
				final int fromyear = Integer.parseInt(parts[3]);
				final int frommonth = Integer.parseInt(parts[4]);
				final int fromday = Integer.parseInt(parts[5]);
				final int toyear = Integer.parseInt(parts[6]);
				final int tomonth = Integer.parseInt(parts[7]);
				final int today = Integer.parseInt(parts[8]);
				final boolean cost = Boolean.parseBoolean(parts[9]); 
				int p = Integer.parseInt(parts[10]);
				// A period of 15 means "use the configured consolidation interval", so the value
				// actually used may be 10. If that interval is still null, unboxing throws and the
				// request answers data:error.
				final int period = p==15?dataConsolidationIntervalMinutes:p;
				if ("meters".equals(parts[2])) {
					Runnable task = new Runnable() {
						public void run() { //In various steps
							final long maxfilesize = 100000000; //File size limit for meter data in bytes
							long remainingsize = maxfilesize;
							// The busy flag is set inside the worker, not before it is queued. The
							// kill switch is cleared here so that an earlier cancel does not abort
							// the new run.
							reportsKillSwitch = false;
							reportsStatus = 1;
							// This clears the old files and sets the UI to idle, so the step
							// indicator below must be written after it.
							reportsCancel(); //Remove old temporary data
							uiSet("xreport.status", "value", "1/3");
							// Steps 2, 3 and 4 share one 100000000-byte budget. Each step gets
							// what the earlier steps left, and the size returned by the last step
							// is not needed.
							remainingsize -= DataProcessor.reportEnergyDevices(2, cost, fromyear, frommonth, fromday, toyear, tomonth, today, period, remainingsize, devices);
							uiSet("xreport.status", "value", "2/3");
							remainingsize -= DataProcessor.reportEnergyDevices(3, cost, fromyear, frommonth, fromday, toyear, tomonth, today, period, remainingsize, devices);
							uiSet("xreport.status", "value", "3/3");
							DataProcessor.reportEnergyDevices(4, cost, fromyear, frommonth, fromday, toyear, tomonth, today, period, remainingsize, devices);
							// Cancel is only checked after every step has finished. The files
							// produced are then deleted and the UI is reset to idle.
							if (reportsKillSwitch) { //Cancel report
								reportsCancel();
								reportsKillSwitch = false;
								reportsStatus = -1;
							} else {
								uiSet("xreport.status", "value", "ready");
								reportsStatus = 0;
							}
						}
					};
					exec.execute(task);
				} else if ("loads".equals(parts[2])) {
					Runnable task = new Runnable() {
						public void run() { //In one step
							final long maxfilesize = 100000000; //File size limit for load data in bytes
							reportsKillSwitch = false;
							reportsStatus = 1;
							reportsCancel(); //Remove old temporary data
							uiSet("xreport.status", "value", "1/1");
							DataProcessor.reportEnergyLoads(cost, fromyear, frommonth, fromday, toyear, tomonth, today, period, maxfilesize, devices);
							if (reportsKillSwitch) { //Cancel report
								reportsCancel();
								uiSet("xreport.status", "value", "idle");
								reportsStatus = -1;
							} else {
								uiSet("xreport.status", "value", "ready");
								reportsStatus = 0;
							}
						}
					};
					exec.execute(task);
				} else if ("groups".equals(parts[2])) {
					Runnable task = new Runnable() {
						public void run() { //In various steps
							final long maxfilesize = 100000000; //File size limit for group data in bytes
							long remainingsize = maxfilesize;
							reportsKillSwitch = false;
							reportsStatus = 1;
							reportsCancel(); //Remove old temporary data
							uiSet("xreport.status", "value", "1/3");
							remainingsize -= DataProcessor.reportEnergyGroups(2, cost, fromyear, frommonth, fromday, toyear, tomonth, today, period, remainingsize, devices);
							uiSet("xreport.status", "value", "2/3");
							remainingsize -= DataProcessor.reportEnergyGroups(3, cost, fromyear, frommonth, fromday, toyear, tomonth, today, period, remainingsize, devices);
							uiSet("xreport.status", "value", "3/3");
							DataProcessor.reportEnergyGroups(4, cost, fromyear, frommonth, fromday, toyear, tomonth, today, period, remainingsize, devices);
							if (reportsKillSwitch) { //Cancel report
								reportsCancel();
								reportsKillSwitch = false;
								reportsStatus = -1;
							} else {
								uiSet("xreport.status", "value", "ready");
								reportsStatus = 0;
							}
						}
					};
					exec.execute(task);
				} else if ("charges".equals(parts[2])) {
					Runnable task = new Runnable() {
						public void run() { //In one step
							final long maxfilesize = 100000000; //File size limit for charges data in bytes
							reportsKillSwitch = false;
							reportsStatus = 1;
							reportsCancel(); //Remove old temporary data
							uiSet("xreport.status", "value", "1/1");
							DataProcessor.reportChargingDevices(fromyear, frommonth, fromday, toyear, tomonth, today, maxfilesize, devices);
							if (reportsKillSwitch) { //Cancel report
								reportsCancel();
								reportsKillSwitch = false;
								reportsStatus = -1;
							} else {
								uiSet("xreport.status", "value", "ready");
								reportsStatus = 0;
							}
						}
					};
					exec.execute(task);
				} else {
					return "data:error";
				}
				return "data:ok";
			} else if ("cancel".equals(parts[1])) {
				// While a report runs, cancel only raises the switch and the worker cleans up when
				// it ends. Otherwise the temporary files and UI state are reset at once.
				if (reportsStatus==1) {
					reportsKillSwitch = true;
				} else {
					reportsCancel();
					reportsKillSwitch = false;
				}
				return "data:ok";
			}
		} catch (Exception e) { }
		return "data:error";
	}
	
	
	//Cancels current report and restores ready/idles mode
	private static void reportsCancel() {
		try {
			File path = new File("reportdata");
			File[] files = path.listFiles();
			// If "reportdata" does not exist, listFiles returns null and the loop throws. The
			// exception is swallowed and the UI is still reset.
			for (int i=0;i<files.length;i++) {
				files[i].delete();
			}
		} catch (Exception e) { }
		uiSet("xreport.status", "value", "idle");
		uiSet("xreport.progress", "value", "0");
		uiSet("xreport.truncated", "flag", "false");
	}
	
	
	//Health, rights checked
	//Receives a backup | restore request from the UI
	//In: "data,backup" request
	//In: "data,restore" request
	//Out: "data:ok|error"
    public static String dbZip(String userid, String param) throws Exception {
    	boolean exit = false;
    	if (userAdministratorCheck(userid)) {
        	try {
	        	// The whole parameter must be exactly "backup" or "restore". Anything else writes
	        	// no marker, does not exit and answers data:error.
	        	if (param.equals("backup")) {
	    	        FileOutputStream outputStream = new FileOutputStream(".dbzipbackup");
	    	        outputStream.write('B');
	    	        outputStream.close();
	    	        exit = true;
				} else if (param.equals("restore")) {
		    	    FileOutputStream outputStream = new FileOutputStream(".dbziprestore");
		    	    outputStream.write('R');
	    	        outputStream.close();
		    	    exit = true;
	        	}
	        	final Runnable task = new Runnable() {
	        		public void run() {
	        			// The delay lets the data:ok reply reach the UI before the whole JVM
	        			// stops.
	        			try { Thread.sleep(5000); } catch (Exception e) { } //Wait 5 seconds before exiting
	        			System.exit(0);
	        		}
	        	};
        		if (exit) {
	            	exec.execute(task);
	        		return "data:ok";
        		}
        	} catch (Exception e) {
        	}
        	return "data:error";
    	}
    	return "data:error";
    }	
    
	
	//Health, rights checked
	//Receives a rights request from the user
	//In: "data,username" request for specific user
	//In: "data," request for current user
	//Out: "data:"rights"" response to User:read
	public static String reqAccess(String userid, String param) throws Exception {
    	String uid;
    	// An empty parameter reads the caller's own rights. Reading another user's rights requires
    	// administrator rights.
    	if (param.length()==0) {
    		uid = userid;
    	} else if (param.length()>0) {
    		if (userAdministratorCheck(userid)) {
        		uid = param;
    		} else {
    			return "data:error";
    		}
    	} else {
    		return "data:error";
    	}
    	if (uid.length()>16) { return "data:error"; } //Reject overlong user ids
    	PreparedStatement pstmt = databaseConnection.prepareStatement("select rights from access where userid = ?");
    	pstmt.setString(1, uid);
    	ResultSet rs = pstmt.executeQuery();
    	if (rs.next()) {
    		String rights = rs.getString(1);
    		// A row with empty rights is answered like a missing row, with every right set to 0.
    		if (rights.length()>0) {
	    		String usermenu = "";
	    		String multitype = "";
	    		String trial = "";
	    		String greenup = "";
	    		String modbusgate =  "";
	    		String eqsupport = "";
	    		try { //Custom user menu?
    				StringBuffer sb = new StringBuffer();
    				FileInputStream inputStream = new FileInputStream("www/text_user.txt");
    			    Properties p = new Properties();
    				p.load(inputStream);
    				inputStream.close();
    				for (Enumeration<?> e=p.propertyNames();e.hasMoreElements();) {
    					String k = (String) e.nextElement();
    					// A key "menuX" becomes "X":"value" in the JSON. For example, menu1=Tools
    					// gives "1":"Tools". The values are inserted unescaped.
    					if (k.startsWith("menu")) {
    						if (sb.length()>0) {
    							sb.append(',');
    						}
    						sb.append("\""+k.substring(4)+"\":\""+p.getProperty(k)+"\"");
    					}
    				}
	    			if (sb.length()>0) {
	    				usermenu = ",\"usermenu\":{"+sb.toString()+"}";
	    			}
	    		} catch (Exception e) { }
		    	pstmt.close();
		    	// Multitype is reported only when at least one sensor has a loadid below -1.
		    	pstmt = databaseConnection.prepareStatement("select count(*) from sensors where loadid < -1");
		    	rs = pstmt.executeQuery();
		    	if (rs.next()) {
		    		if (rs.getInt(1)>0) {
		    			multitype = ",\"multitype\":\"true\"";
		    		}
		    	}
		    	pstmt.close();
		    	// -1 means no trial, so the counter is sent only while a trial is active.
		    	if (trialCounter!=-1) {
		    		trial = ",\"trialcounter\":"+trialCounter;
		    	}
		    	greenup = ",\"greenup\":\""+greenUpEnabled+"\"";
		    	if (ModbusGatewaySettings.isEnabled()) {
		    		modbusgate = ",\"modbusgate\":\"true\"";
		    	}
		    	if (VVVV==10) {
		    		eqsupport = ",\"eq\":\"false\"";
		    	}
		    	// The admin flag describes the caller, not the user whose rights are returned.
		    	return "data:{\"access\":{"+(userAdministratorCheck(userid)?"admin:1,":"admin:0,")+rights+"},\"userid\":\""+userid+"\""+multitype+usermenu+trial+greenup+modbusgate+eqsupport+"}";
    		}
    	}
    	pstmt.close();
    	return "data:{\"access\":{"+(userAdministratorCheck(userid)?"admin:1,":"admin:0,")+"conf:0,maint:0,data:0,view:0,control:0},\"userid\":\""+userid+"\"}";
	}

	
	//Health, rights checked
	//Receives right settings from one user to an other
	//In: "data,targetuser,rights" request
	//Out: "data:"rights"|error" response
	public static String setAccess(String userid, String param) throws Exception {
		// The split is limited to two fields so the rights string may contain commas. A parameter
		// with no comma makes parts[1] throw.
		String[] parts = param.split(",", 2);
		if (userAdministratorCheck(userid)) {
			String rights = parts[1];
			String uid = parts[0];
			if (uid.length()<1||uid.length()>16||rights.length()>256) { //Reject invalid lengths, silently
				return "data:error";
			}
			PreparedStatement pstmt = databaseConnection.prepareStatement("select userid from access where userid = ?");
    		pstmt.setString(1, uid);
    		ResultSet rs = pstmt.executeQuery();
    		// An existing user id is updated and an unknown one is inserted, so each id keeps a
    		// single row.
    		if (rs.next()) { //Is it an existing one?
    			rs.close();
    	    	pstmt.close();
        		pstmt = databaseConnection.prepareStatement("update access set rights = ? where userid = ?");
        		pstmt.setString(1, rights);
        		pstmt.setString(2, uid);
        		pstmt.execute();
    		} else {//A new one?
    			rs.close();
    	    	pstmt.close();
            	pstmt = databaseConnection.prepareStatement("insert into access values (?, ?)");
            	pstmt.setString(1, uid);
            	pstmt.setString(2, rights);
	            pstmt.execute();        		
    		}
    		Polling.checkPoint(false);
        	// The reply shows the target user's stored rights as the calling administrator sees
        	// them.
        	return reqAccess(userid, uid);
		}
		return "data:error";
	}
	
	    
	//Health, rights checked
	//Receives a trial code from the user, registers the software to a full release
	//In: "data,code" request
	//Out: "data:ok|error"
	public static String setTrialCode(String userid, String param) throws Exception {
		if (userAdministratorCheck(userid)) {
			if (trialUnlock(param)) {
				return "data:ok";
			} else {
				return "data:error";
			}
		}
        return "data:error";
	}
	

	//Health, rights checked
	//Receives system settings request from the user
	//In: "data," request
	//Out: "data:"settings"" response to User:read
	private static String reqSystemSettings(String userid) throws Exception {
		StringBuffer sb = new StringBuffer("data:{\"systemsettings\":{language:\"");
		sb.append(localeToId().toLowerCase());
		sb.append("\",servername:\"");
		// URLEncoder turns spaces into '+', and this turns them back into spaces.
		sb.append(URLEncoder.encode(Configuration.publicServerName, "UTF-8").replace('+',  ' '));
		sb.append("\",csvdecimalsep:\"");
		sb.append(varGet("csvdecimalsep!"));
		sb.append("\",csvfieldsep:\"");
		sb.append(varGet("csvfieldsep!"));
		sb.append("\",sampleinterval:\"");
		sb.append(dataConsolidationIntervalMinutes);
		sb.append("\",timeout:\"");
		// The timeout is whole hours and is truncated. For example, 5400000 ms gives 1.
		sb.append(Configuration.keyInactivityMillis/(1000*60*60));
		sb.append("\"}}");
		return sb.toString();
	}
    	
	
	//Health, rights checked
	//Receives current local time request from the user
	//In: "data," request
	//Out: "data:"time"" response to User:read
	private static String reqCurrentLocalTime(String userid) throws Exception {
		StringBuffer sb = new StringBuffer("data:{\"currentlocaltime\":{\"year\":\"");
		Calendar cal = Calendar.getInstance(locale);
		sb.append(cal.get(Calendar.YEAR));
		sb.append("\",\"month\":\"");
		// MONTH is zero-based, so a value below 9 means a one-digit month. For example, 2 gives
		// "03".
		sb.append(cal.get(Calendar.MONTH)<9?"0"+(cal.get(Calendar.MONTH)+1):(cal.get(Calendar.MONTH)+1));
		sb.append("\",\"day\":\"");
		sb.append(cal.get(Calendar.DAY_OF_MONTH)<10?"0"+cal.get(Calendar.DAY_OF_MONTH):cal.get(Calendar.DAY_OF_MONTH));
		sb.append("\",\"hours\":\"");
		sb.append(cal.get(Calendar.HOUR_OF_DAY)<10?"0"+cal.get(Calendar.HOUR_OF_DAY):cal.get(Calendar.HOUR_OF_DAY));
		sb.append("\",\"minutes\":\"");
		sb.append(cal.get(Calendar.MINUTE)<10?"0"+cal.get(Calendar.MINUTE):cal.get(Calendar.MINUTE));
		sb.append("\",\"seconds\":\"");
		sb.append(cal.get(Calendar.SECOND)<10?"0"+cal.get(Calendar.SECOND):cal.get(Calendar.SECOND));
		sb.append("\",\"dst\":\"");
		// DST is judged with the default zone and not the zone stored in the locale.
		sb.append(TimeZone.getDefault().inDaylightTime(cal.getTime())?"on":"off");		
		sb.append("\",\"zone\":\"");
		// -1 is sent when the default zone is not in ZONES.
		sb.append(ZONES.indexOf(TimeZone.getDefault()));
		sb.append("\",\"auto\":\"");
		sb.append(autoTimeUpdate?"on":"off");
		sb.append("\"}}");
		return sb.toString();
	}
	
	
	//Health, rights checked
	//Receives system settings entered by the user, applies them to the OS and hsyco
	//In: "data,language,servername,inactivity,separator1,separator2,period,pw" request
	//In: "data,language,servername,inactivity,separator1,separator2,period" request
	//Out: "data:"settings"|error" response
	private static String setSystemSettings(String userid, String param) throws Exception {
		if (userAdministratorCheck(userid)) {
			String[] parts = param.split(",");
			// Six fields leave the password unchanged and a seventh field sets it.
			if (parts.length!=6&&parts.length!=7) {
				return "data:error";
			}
			try {
				// A non-numeric inactivity value also throws here and gives data:error.
				if (Integer.parseInt(parts[2])<=0) {
					throw new Exception();
				}
				if (parts[1].length()<1) {
					throw new Exception();
				}
				String servername = URLDecoder.decode(parts[1], "UTF-8");
				// The decoded server name may contain only ASCII letters, digits, '.' and '-'.
				// This is checked before any setting is changed.
				for (int i=0;i<servername.length();i++) {
					char c = servername.charAt(i);
					if (!((c>='a'&&c<='z')||(c>='A'&&c<='Z')||(c>='0'&&c<='9')||c=='.'||c=='-')) {
						throw new Exception();
					}
				}
				if (parts[0].equalsIgnoreCase("en")) {
					locale = new Locale("en", "GB");
				} else if (parts[0].equalsIgnoreCase("fr")) {
					locale = new Locale("fr", "FR");
				} else if (parts[0].equalsIgnoreCase("it")) {
					locale = new Locale("it", "IT");
				} else if (parts[0].equalsIgnoreCase("bf")) {
					locale = new Locale("fr", "BE");
				} else if (parts[0].equalsIgnoreCase("bn")) {
					locale = new Locale("nl", "BE");
				} else if (parts[0].equalsIgnoreCase("nl")) {
					locale = new Locale("nl", "NL");
				} else if (parts[0].equalsIgnoreCase("es")) {
					locale = new Locale("es", "ES");
				} else if (parts[0].equalsIgnoreCase("cn")) {
					locale = new Locale("zh", "CN");
				} else if (parts[0].equalsIgnoreCase("pt")) {
					locale = new Locale("pt", "PT");
				} else if (parts[0].equalsIgnoreCase("gr")) {
					locale = new Locale("el", "GR");
				} else if (parts[0].equalsIgnoreCase("pl")) {
					locale = new Locale("pl", "PL");
				} else if (parts[0].equalsIgnoreCase("ru")) {
					locale = new Locale("ru", "RU");
				} else {
					throw new Exception();
				}
				// From here on each setting is applied as soon as it is read. A field that fails
				// later leaves the earlier ones already applied.
				saveLocale();
				
				//Re-init reports and alarms to update language
				Reports.init();
				Alarms.init();
				
				//CSV settings
				if (parts[3].equals("point")) {
					csvDecimalSep = '.';
					varSet("csvdecimalsep!", "point");
				} else if (parts[3].equals("comma")) {
					csvDecimalSep = ',';
					varSet("csvdecimalsep!", "comma");
				} else {
					throw new Exception();
				}
				if (parts[4].equals("semicolon")) {
					csvFieldSep = ';';
					varSet("csvfieldsep!", "semicolon");
				} else if (parts[4].equals("comma")) {
					csvFieldSep = ',';
					varSet("csvfieldsep!", "comma");
				}
				else {
					throw new Exception();
				}
				
				//Sampling interval
				if (parts[5].equals("10")) {
					dataConsolidationIntervalMinutes = (short) 10;
					varSet("dataconsolidationintervalminutes!", "10");
				} else if (parts[5].equals("15")) {
					dataConsolidationIntervalMinutes = (short) 15;
					varSet("dataconsolidationintervalminutes!", "15");
				}
				else {
					throw new Exception();
				}
				
				//Password?
				if (parts.length==7) {
					if (!setSysPwd("wsmeasure", URLDecoder.decode(parts[6], "UTF-8"))) {
						throw new Exception();
					}
				}

				//Modify hsyco.ini
				Properties ini = new Properties();
				FileInputStream iniStream = new FileInputStream("hsyco.ini");
				ini.load(iniStream);
				iniStream.close();
				// hsyco.ini is rewritten only when the server name or inactivity hours differ. The
				// still-encoded server name is stored.
				if (!parts[1].equals(ini.getProperty("ServerName"))||!parts[2].equals(ini.getProperty("KeysInactivityHours"))) {
					ini.put("ServerName", parts[1]); 
					ini.put("KeysInactivityHours", parts[2]);
					safePropertiesStore(ini, "hsyco.ini");
				}
				
				hsycoCheckPoint();
				return reqSystemSettings(userid);
			} catch (Exception e) {
			}
			return "data:error";
		}
		// Non-administrators get null here, not data:error.
		return null;
	}
	
	
	//Health, rights checked
	//Receives supported time zones request from the user
	//In: "data," request
	//Out: "data:[index[localname,timezoneoffsetinhours]+]" response to administrators, error to other users
	private static String reqTimeZones(String userid) throws Exception {
    	StringBuffer sb = new StringBuffer("data:{\"timezones\":{");
    	if (userAdministratorCheck(userid)) {
	    	for (int i=0;i<ZONES.size();i++) {
	    		TimeZone tz = ZONES.elementAt(i);
	    		sb.append(i==0?"\"":",\"");
	    		// The index is the position in ZONES, and setTime expects this same index.
	    		sb.append(i);
	    		sb.append("\":[\"");
	    		sb.append(URLEncoder.encode(tz.getID(), "UTF-8").replace('+',  ' ')); //Let UTF-8 handle special chars
	    		sb.append("\",\"");
	    		// The raw offset excludes DST and is truncated to whole hours. For example, +5:30
	    		// gives 5.
	    		sb.append(tz.getRawOffset()/3600000);
	    		sb.append("\"]");
	    	}
	    	sb.append("}}");
			return sb.toString();
    	}
		return "data:error";
    }
	
	
	//Health, rights checked
	//Receives a timezone selection or date and local time from the user
	//In: "data,x" timezone request where x=index of time zone
	//In: "data,x,y,z,d,h,n" date request where x=timezone index, y=year, z=month, d=day, h=hours(0-23), n=minute(0-59)
	//Out: "data:"time"|error" to admins, null to other users
	private static String setTime(String userid, String param) throws Exception {
		if (userAdministratorCheck(userid)) {
			String[] parts = param.split(",");
			// A zone index alone switches to network time. The full date form turns network time
			// off.
			if (parts.length==1) {
				if (execTimeZone(Integer.parseInt(parts[0]))) {
					varSet("networktimeupdate!", "true");
					autoTimeUpdate = true;
					execNtpdate();
					return reqCurrentLocalTime(userid);
				} else {
					return "data:error";
				}
			} else if (parts.length==6) {
				// If the zone index is rejected, the date is not applied.
				if (execTimeZone(Integer.parseInt(parts[0]))&&execDate(Integer.parseInt(parts[1]), Integer.parseInt(parts[2]), Integer.parseInt(parts[3]), Integer.parseInt(parts[4]), Integer.parseInt(parts[5]))) {
					varSet("networktimeupdate!", "false");
					autoTimeUpdate = false;
					return reqCurrentLocalTime(userid);
				} else {
					return "data:error";
				}
			} else {
				return "data:error";
			}
		}
		// Non-administrators get null here, not data:error.
		return null;
	}
	

	//"reqRacks" (public)
	//AU
	//Returns the list of physical load racks
	//In: "data,"
	//Out: "data:{racks}|empty|error|noaccess"
	public static String reqRacks(String userid) throws Exception {
		if (checkUserRights(userid, "")) { //Authenticated at least
			String result = selectAllRacks();
			// null from selectAllRacks means the query failed and an empty string means there are
			// no racks.
			if (result==null) { return "data:error"; }
			if (result.length()==0) { return "data:empty"; }
			return "data:{\"racks\":{"+result+"}}";
		} else {
			return "data:noaccess"; //Not authenticated
		}
	}
	
    
	//"newRack" (public)
	//AC
	//In: data,name,description
	//Out: data:{newid,racks}|error|noaccess
	public static String newRack(String userid, String param) throws Exception {
		// The split is limited to two fields so the description may contain commas. Both fields
		// are URL-decoded.
		String[] parts = param.split(",", 2);
		if (parts.length!=2) { return "data:error"; }
		if (checkUserRights(userid, "conf")) {
			String name = URLDecoder.decode(parts[0], "UTF-8");
			// The name is checked after decoding, so an encoded empty name is also rejected.
			if (name.length()<=0) { return "data:error"; }
			PreparedStatement pstmt = databaseConnection.prepareStatement("insert into racks (name, description, enabled) values (?, ?, true)", Statement.RETURN_GENERATED_KEYS);
			pstmt.setString(1, name);
			pstmt.setString(2, URLDecoder.decode(parts[1], "UTF-8"));
			pstmt.execute();
			ResultSet rs = pstmt.getGeneratedKeys();
			if (rs.next()) {
				String id = rs.getString(1);
				rs.close();
				Polling.checkPoint(false);
				// The id of the new rack comes from the generated key. The full rack list is
				// returned so the UI can refresh in one call.
				return "data:{\"newid\":\""+id+"\",\"racks\":{"+selectAllRacks()+"}}";
			} else {
				return "data:error"; 
			}
		} else {
			return "data:noaccess";
		}
	}
	
    
}
