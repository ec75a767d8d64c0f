/*
 * Acts as the plugin's event and request hub. Startup checks the license, acts on backup or
 * restore flag files, and loads settings, the model table and the database schema. It then starts
 * polling, reports and alarms, while TimeEvent and SchedulerEvent drive periodic work. Browser
 * requests arrive in httpRawEvent as "params@command"; userCommandInternal routes them to handlers
 * that answer with "data:..." strings holding JSON-like text. All state is static and shared by
 * request threads and the report tasks on exec. StartupEvent reads URLKey, version and PRODUCTID,
 * which only getMagic assigns, so getMagic must run before it.
 */
package plugins.wsmeasure;
import com.hsyco.HsycoFile;
import com.hsyco.userBase;
import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.net.InetAddress;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.Locale;
import java.util.Properties;
import java.util.TimeZone;
import java.util.Vector;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.sql.SQLException;
import java.sql.Statement;
import com.hsyco.Configuration;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.zip.GZIPOutputStream;
import java.io.FileOutputStream;
import java.net.URLEncoder;
import java.sql.ResultSet;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;
import java.sql.Timestamp;
import java.io.BufferedReader;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import com.hsyco.hsyco;
import com.hsyco.util;
import java.nio.channels.FileChannel;
import java.sql.DriverManager;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;

/**
 * Every member is static and used without an instance. varGet, varSet, uiSet, uiGet, ioSet,
 * errorLog, messageLog, userAdministratorCheck and getHsycoDBConnection are called unqualified and
 * are not declared here, so they come from userBase. The methods named like events (StartupEvent,
 * TimeEvent, SchedulerEvent, programTimerEvent, pageEvent, httpRawEvent, userCommand, userSubmit,
 * WebRootRequestEvent) are the entry points. Most other methods are reached from them.
 */
public class user extends userBase {
    /**
     * Appears only in the startup log line, after the product id and VERSION.
     */
    private static final String BUILD       = "0108";
    
    /**
     * HSQLDB file database whose files sit in the data directory with the name prefix "data". This
     * is why the recovery code in dbConnect moves and copies files named data.* and why dbZip zips
     * the whole data directory. The options set a 100 ms write delay and turn the lock file off.
     */
    private static final String DATABASE_URL      = "jdbc:hsqldb:file:data/data"
                                                    + ";hsqldb.write_delay_millis=100"
                                                    + ";hsqldb.lock_file=false";
    /**
     * Used together with DATABASE_URL by both connection attempts in dbConnect.
     */
    private static final String DATABASE_USER     = "data";
    private static final String DATABASE_PASSWORD = "<database-password>";

    
    /**
     * Cache for the manifest version, filled by getUserVersion; null means the manifest has not
     * been read yet. The same value goes into the startup labels and into the header line that
     * safePropertiesStore writes at the top of every properties file it saves.
     */
    private static String VERSION    = null;
    /**
     * Set only by getMagic. It comes from the manifest license when hsyco.ini has no license key,
     * and is otherwise copied from the ini productid key. StartupEvent shows it in both version
     * labels and in the startup log line.
     */
    private static String PRODUCTID  = null;
    /**
     * License level set by getMagic; only 10, 32 and 255 get past getMagic. checkSensorsLimits
     * uses it as the sensor count limit. The value 10 also turns eq features off: reqAccess adds
     * "eq":"false" and checkGatewaysLimits refuses any gateway that names an eq sensor.
     */
    private static int    VVVV       = 0;
    /**
     * Checkpoint of the running build, read from the manifest by getUserVersion and left at 1 when
     * that key cannot be read. validateJarUpload accepts an uploaded jar only when its own
     * manifest checkpoint is at least this value, so a jar with a lower checkpoint is refused.
     */
    private static int    CHECKPOINT = 1;
    /**
     * Properties file holding the trial counter and the unlock code. When the file is missing,
     * trialCounter returns -1 (no trial) and trialUnlock returns true.
     */
    private static String TRIAL_FILE = "trial.ini";
    /**
     * The row index is the sensor's modelid. In each String array row, a non-empty column enables
     * a section: 2 VIF, 3 power, 4 THD, 5 THD statistics, 6 positive energy, 7 negative energy, 8
     * max base, 9 max ext, 10 avg ext, 11 harmonics. A modelid at or beyond size(), or a row
     * shorter than the column read, throws and the reply is "data:error".
     * Models, ModelsOptions and ModelsConcentrators are parallel by index, and reqModels uses that
     * index as the model's JSON key. Entries must therefore stay aligned and keep their positions.
     * One String[] per model, indexed by model number. Element 15 holds an alias target index or
     * is empty.
     */
    public static  Vector<String[]>  Models             = new Vector<String[]>();
    /**
     * One entry per model, parallel to Models: null, or the single shared array {"inv"} when the
     * spreadsheet's options column holds MOINV. Alias rows reuse the entry of the row they point
     * to. reqModels sends each non-null entry as the model's options list.
     */
    public static  Vector<String[]>  ModelsOptions      = new Vector<String[]>();
    /**
     * One entry per model, parallel to Models: null, or the brand's shared MCALL array of
     * Concentrators indexes when the spreadsheet column holds Y. Alias rows copy the target row's
     * entry. Since the array is shared, changing it would change every model that refers to it.
     */
    public static  Vector<Integer[]> ModelsConcentrators   = new Vector<Integer[]>();
    /**
     * Indexed by concentrator number. Each entry is a two-element array split from a
     * comma-separated literal, or null for a slot the brand or the ENTES option leaves empty.
     * reqConcentrators skips the nulls but keeps each index as the JSON key, so keys can have
     * gaps.
     */
    public static  Vector<String[]>  Concentrators = new Vector<String[]>();
    /**
     * Database connection. Must be assigned before either view method runs. While it is null,
     * preparing the statement throws inside the try, so the view returns null.
     */
    public static Connection databaseConnection = null;
    
    /**
     * Path prefix read from hsyco.ini by getMagic. WebRootRequestEvent puts it in front of the
     * page it redirects to, and StartupEvent stops the process with status 1 when it is missing.
     */
    public static String URLKey;
    /**
     * Brand key from hsyco.ini. StartupEvent accepts only lg, bt and ime. readModelsXls uses it to
     * choose the spreadsheet name column and the concentrator list, getMagic picks the product id
     * from it, and StartupEvent bases the fallback locale and the default of GreenUpEnabled on it.
     */
    public static String version;
    // list of time zones offered by the system
    public static Vector<TimeZone> ZONES  = new Vector<TimeZone>();
    // Language, Country couple for localization
    public static Locale  locale = null;
    // decimal and field separators for exported CSV files
    public static char    csvFieldSep = ',';
    //CSV decimal separator
    public static char    csvDecimalSep = '.';
    //If true, time is updated from the network
    public static boolean autoTimeUpdate = false;
    /**
     * A non-zero value marks a data error time in milliseconds. TimeEvent resets it to 0 and calls
     * Polling.dataErrorAlert(false) on the first tick where currenttime is more than 3,600,000 ms
     * (one hour) past it.
     */
    public static long    dataErrorTimestamp = 0l;
    public static int     dbOldDataLifetimeCoefficient = 1;
    /**
     * Result of the hourly diskSpaceTestFlag check. It is true when the usable share of the data
     * volume is at or below 5 percent on a small disk or 10 percent otherwise.
     */
    public static boolean lowDiskSpace = false;
    
    /**
     * TimeEvent calls DataProcessor.settings() on the first tick that passes its clock check and
     * then clears this flag. The call therefore happens once per process unless something sets the
     * flag again.
     */
    public static boolean printSettings = true;
    //If > -1, trial phase is active
    // trial counter

    public static int trialCounter = -1;
    // Green Up total meter ID

    public static int greenUpTotalMeterId      = -1;
    // Green Up flags
    public static boolean greenUpEnabled       = false;
    /**
     * Read from the greenupcontrol! variable at startup and changed by setGreenUpConfiguration,
     * which also stores it back as "true" or "false".
     */
    public static boolean greenUpControl       = false;
    // Green Up current control related parameters
    public static int  greenUpCurrentMaxAvailable         = Integer.MAX_VALUE;
    /**
     * Integer.MAX_VALUE means no limit is set. reqGreenUpConfiguration sends it as an empty
     * string, and setGreenUpConfiguration turns an empty field back into MAX_VALUE. The value is
     * stored as its decimal text, which StartupEvent parses back to the same number on the next
     * start.
     */
    public static int  greenUpCurrentMaxAvailableCharging = Integer.MAX_VALUE;
    public static int  greenUpCurrentHysteresis  = 0;
    public static int  greenUpCurrentFirstReduction = 75;
    public static int  greenUpCurrentSecondReduction = 50;
    public static int  greenUpChargeQuantityMinimum = 32;
    /**
     * The only greenUp value read from hsyco.ini instead of a variable; setGreenUpConfiguration
     * never changes it.
     */
    public static int  greenUpHoldTimeMinimum  = 60;
    // status polling time
    public static int  statusPollTime   = 3;
    /**
     * Report generator status: -1=inactive(race states), 0=rdy, 1=busy. Only the report workers
     * set this flag; the request handler reads it.
     */
    public static int reportsStatus = -1;
    //Set by the cancel request
    public static boolean reportsKillSwitch = false;
    // free disk space, small disk flag (less than 10 GB) and data consolidation interval
    
    public static long availableDiskSpace = availableSpace();
    /**
     * This is evaluated once at class initialisation. Below 10,000,000,000 bytes the low-space
     * threshold drops from 10% to 5%.
     * Static fields initialize in textual order, so availableDiskSpace is already set here. The
     * threshold is decimal: 1E10 bytes is 10,000,000,000.
     */
    public static boolean smallDisk       = availableDiskSpace < 1E10;
    
    /**
     * Read from hsyco.ini by getMagic. When it is on, TimeEvent calls dbBackup in the 03:00 hour.
     * When hsycoDatabaseRecovery is on as well, dbConnect restores the last backup if the first
     * connection attempt fails.
     */
    public static boolean hsycoDatabaseBackup = false;
    /**
     * Has an effect only together with hsycoDatabaseBackup, in the recovery branch of dbConnect.
     */
    public static boolean hsycoDatabaseRecovery = false;
    /**
     * Master data consolidation interval. Stays null until getMagic reads dataConsolidationInterval
     * from hsyco.ini (default 15); dataconsolidationintervalminutes! overrides it when set.
     */
    public static Short dataConsolidationIntervalMinutes = null;
    /**
     * Cached pool: each submitted task reuses an idle thread or gets a new one. Report runs and
     * the delayed exit of dbZip(userid, param) therefore never queue behind each other and never
     * block the request thread that submitted them.
     */
    private static final Executor exec = Executors.newCachedThreadPool();
    // UTF-8 byte order mark
    public static final byte[] BOM = {-17, -69, -65};
    
    /**
     * Reads hsyco.ini and settles the license level. With no license key, the level comes from the
     * manifest (255 for "unlimited", 32 otherwise) and the product id follows the brand. Both are
     * then written back to hsyco.ini, so the next call takes the else branch. It also sets the
     * backup flags, version, URLKey and the consolidation interval that StartupEvent and the
     * handlers rely on.
     */
    public static Object getMagic() throws Exception {
	Properties ini      = new Properties();
	Properties manifest = new Properties();
	
	FileInputStream inifis = new FileInputStream("hsyco.ini");

	ini.load(inifis);
	inifis.close();
	
	// Boolean.valueOf accepts only "true" in any letter case, so "yes" or "1" leave the flag off.
	hsycoDatabaseBackup = Boolean.valueOf(ini.getProperty("DatabaseBackup", "false").trim());
	hsycoDatabaseRecovery = Boolean.valueOf(ini.getProperty("DatabaseRecovery", "false").trim());
	
	version = ini.getProperty("version");
	
	URLKey                               = ini.getProperty("URLKey");
	String iniproductid                  = ini.getProperty("productid");
	String inilicense                    = ini.getProperty("license");
	// Defaults to 15 minutes. A value that is not a number, or lies outside the short range,
	// throws NumberFormatException out of getMagic. StartupEvent may later replace it with the
	// dataconsolidationintervalminutes! variable.
	dataConsolidationIntervalMinutes = Short.parseShort(ini.getProperty("dataConsolidationInterval", "15"));

	// First run without a stored license: the level is derived once from the manifest and then
	// persisted.
	if (inilicense == null) {
		manifest.load(new ByteArrayInputStream(new HsycoFile("wsmeasure.manifest", null).getBytes()));

		String manifestlicense = manifest.getProperty("license");
		
		// Example: manifest license "unlimited" with version lg gives VVVV 255 and the lg product
		// id; any other manifest value, including a missing one, gives 32.
		if ("unlimited".equals(manifestlicense)) {
			VVVV = 255;
			PRODUCTID    = version.equals("lg") ? "0 261 79" : "PM1WS1";
		}
		else {
			VVVV = 32;
			PRODUCTID    = version.equals("lg") ? "0 261 78" : "PM1WS";
		}
		
		ini.put("license",  Integer.toString(VVVV));
		ini.put("productid",  PRODUCTID);
		
		// safePropertiesStore writes a temporary file and renames it over hsyco.ini, so the ini is
		// replaced by one rename and not rewritten in place.
		safePropertiesStore(ini, "hsyco.ini");		
	}
	else {
		// Existing installations keep the level and product id already stored in hsyco.ini, and
		// the manifest is not consulted.
		VVVV = Integer.parseInt(inilicense);
		PRODUCTID    = new String(iniproductid);
	}

	// Only these three levels are accepted, and each returns its own fixed number to the caller.
	switch (VVVV) {
		case  10: return 6703;
		case  32: return 4517;
		case 255: return 3463;
	}
	
	// Any other level, such as a hand-edited 100, logs the error and ends the process with status
	// 1 after 60,000 ms. The return below is reached only if System.exit throws.
	errorLog("STARTUP FATAL ERROR: WSMEASURE LICENSE ERROR - SYSTEM RESTARTING IN 60 SECONDS");
		Thread.sleep(60000);
		System.exit(1);
		
    return 0;
    }


    /**
     * Returns "WSMEASURE " followed by the manifest version. The manifest is read only on the
     * first call, and CHECKPOINT is set in the same pass.
     */
    public static String getUserVersion () {
        try {
            if (VERSION == null) {
               Properties p = new Properties();
               p.load(new ByteArrayInputStream(new HsycoFile("wsmeasure.manifest", null).getBytes()));
               VERSION = p.getProperty("version", "--");
               // If "checkpoint" is missing, parseInt throws and the catch keeps the version that
               // was already read. Since VERSION is then no longer null, the manifest is not read
               // again.
               CHECKPOINT = Integer.parseInt(p.getProperty("checkpoint"));
            }
        } catch (Exception e) {
             // When the manifest cannot be read at all, "--" is cached, so every later call
             // returns "WSMEASURE --" without trying the file again.
             if (VERSION == null) VERSION ="--";
        }

        return "WSMEASURE "+VERSION;
    }
    /**
     * Runs a CHECKPOINT on the HSYCO database, ignoring any error.
     */
    private static void hsycoCheckPoint () {

        try {
            // Works on the connection from getHsycoDBConnection, not on databaseConnection.
            // Handlers call it after storing settings with varSet, while their own table changes
            // are followed by Polling.checkPoint. Errors, including a missing connection, are
            // ignored.
            Connection c = getHsycoDBConnection();
            PreparedStatement stmt = c.prepareStatement("checkpoint");
            stmt.execute();
            stmt.close();
        } catch(Exception e) {};
    }




    /**
     * Chooses the start page for a browser request. User agents containing "ipod;" or "iphone;"
     * get the small project and all others the big one, each with the language id from localeToId.
     * Example: with locale it_IT, an agent "Mozilla/5.0 (iPhone; ...)" yields URLKey +
     * "/small?language=it". A null user agent throws inside the try, and the method returns null.
     */
    public static String WebRootRequestEvent(InetAddress addr, boolean secure, String useragent) throws Exception {

        try {
            String ul = useragent.toLowerCase();
            // The test is > 0, not >= 0, so the token must appear after the first character; an
            // agent string that begins with "iphone;" gets the big page.
            if (ul.indexOf("ipod;") > 0 || ul.indexOf("iphone;") > 0) {
                return URLKey+"/"+"small?language="+localeToId().toLowerCase();
            }
            return URLKey+"/"+ "big?language="+localeToId().toLowerCase();
        } catch (Exception e) {
            return null;
        }
    }



    /**
     * Management projects are left alone. On the big project, the netsettings and modbussettings
     * pages refresh their configuration display. Any project other than big, small, biguser and
     * smalluser gets lock set to "true" through uiSet for this session. Opening one of those four
     * projects clears a lock that reads "true".
     */
    public static void pageEvent(String address, String session, String userid, String project, String page) throws Exception {
	if (project.equals("manager") || project.equals("manager_settings") || project.equals("admin")) {
		// management projects are left untouched
	}
	else if (project.equals("big") && page.equals("netsettings")) {
	    NetSettings.showConfiguration();
	}
	else if (project.equals("big") && page.equals("modbussettings")) {
	    ModbusGatewaySettings.showConfiguration();
	}
	else if (!project.equals("big") && !project.equals("small") && !project.equals("biguser") && !project.equals("smalluser")) {
 	    uiSet(session, project, "lock", "true");
	}
	else {
		if ("true".equals(uiGet(session, project, "lock"))) {
			uiSet(session, project, "lock", "false");
		}
	}
    }

    /**
     * Runs startup in a fixed order: license, backup or restore flags, hsyco.ini entries, disk
     * report, version labels and zones, default variables, optional ini values, model table,
     * database, schema creation and upgrades, then the polling, UI, charge, report, alarm and
     * network services, and last the trial check. Several steps end the process (license, ini
     * format, database connection, and dbZip when a flag file exists), and nothing after them runs
     * then.
     */
    public static void StartupEvent() {

        Properties ini;
        FileInputStream inifis;

        // Shared by every schema step below and closed once after the upgrades. It stays null when
        // createStatement fails.
        Statement stmtcreatetable = null;
        boolean optionsContrelSupport = false;
        boolean optionsGenericModbusSupport = false;
        boolean optionsEntesSupport = false;
        boolean managerEnabled = false;
        boolean WiFiSupport = false;

        // check the license
        if (!checkLicense()) {
            errorLog("STARTUP FATAL ERROR: LICENSE LIMITS ERROR - SYSTEM RESTARTING NOW");
            // This is the only exit with status 9; the ini format and database failures below use
            // status 1.
            System.exit(9); // if license is not ok, restart the system
        }

        // Runs before the rest of startup because, when a .dbzipbackup or .dbziprestore flag file
        // exists, it compacts and zips the database or unzips a saved one and then exits the
        // process.
        dbZip();

        // Makes sure hsyco.ini lists both jar names in AutoKillFiles and has the telegram and
        // system io servers. It runs after checkLicense, so entries it adds are first checked on
        // the next start; their types pass that check.
        fixHsycoIni();

        // Long.MAX_VALUE is what availableSpace returns when the size could not be read. Other
        // values are shown in decimal megabytes: 25,000,000,000 bytes prints as 25000 MBytes, with
        // "(S)" added when smallDisk is set.
        if (Long.MAX_VALUE == availableDiskSpace) {
            errorLog("WSMEASURE Free Space: UNKNOWN");
        } else {
            if (smallDisk)
                messageLog("WSMEASURE Free Space: " + (long) (availableDiskSpace / 1E06) + " MBytes. (S)");
            else
                messageLog("WSMEASURE Free Space: " + (long) (availableDiskSpace / 1E06) + " MBytes.");
        }

        // check version and URL key, then set version labels, time zones and locale
        try {
            // URLKey and version come from getMagic. A missing key, or a brand other than lg, bt
            // or ime, stops the process with status 1.
            if (URLKey == null || version == null || (!version.equals("lg") && !version.equals("bt") && !version.equals("ime"))) {
                errorLog("STARTUP FATAL ERROR: INI FILE FORMAT ERROR - SYSTEM RESTARTING NOW");
                System.exit(1); // restart the system
            }
            // The full label, with VERSION, goes to the version object and the shorter one,
            // without it, to version.product.
            uiSet("version", "text", "Energy Web Server - " + PRODUCTID + " - " + VERSION);
            uiSet("version.product", "text", "Energy Web Server - " + PRODUCTID);
            messageLog("Energy Web Server - " + PRODUCTID + " - " + VERSION + " (Build " + BUILD + ")");

            // Each zone's position in ZONES is its id on the wire. reqTimeZones sends the index,
            // setTime passes it back to execTimeZone, and reqCurrentLocalTime reports
            // ZONES.indexOf of the default zone, which is -1 when that zone is not listed.
            // Inserting or reordering entries changes which zone every stored or sent index refers
            // to.
            ZONES.add(TimeZone.getTimeZone("Europe/Paris"));
            ZONES.add(TimeZone.getTimeZone("Europe/Rome"));
            ZONES.add(TimeZone.getTimeZone("Europe/London"));
            ZONES.add(TimeZone.getTimeZone("Europe/Moscow"));
            // GMT-12 to GMT+12 are fixed-offset custom ids. reqTimeZones therefore reports
            // whole-hour offsets from -12 to 12 for them; GMT-5, for example, gives -5.
            ZONES.add(TimeZone.getTimeZone("GMT-12"));
            ZONES.add(TimeZone.getTimeZone("GMT-11"));
            ZONES.add(TimeZone.getTimeZone("GMT-10"));
            ZONES.add(TimeZone.getTimeZone("GMT-9"));
            ZONES.add(TimeZone.getTimeZone("GMT-8"));
            ZONES.add(TimeZone.getTimeZone("GMT-7"));
            ZONES.add(TimeZone.getTimeZone("GMT-6"));
            ZONES.add(TimeZone.getTimeZone("GMT-5"));
            ZONES.add(TimeZone.getTimeZone("GMT-4"));
            ZONES.add(TimeZone.getTimeZone("GMT-3"));
            ZONES.add(TimeZone.getTimeZone("GMT-2"));
            ZONES.add(TimeZone.getTimeZone("GMT-1"));
            ZONES.add(TimeZone.getTimeZone("GMT"));
            ZONES.add(TimeZone.getTimeZone("GMT+1"));
            ZONES.add(TimeZone.getTimeZone("GMT+2"));
            ZONES.add(TimeZone.getTimeZone("GMT+3"));
            ZONES.add(TimeZone.getTimeZone("GMT+4"));
            ZONES.add(TimeZone.getTimeZone("GMT+5"));
            ZONES.add(TimeZone.getTimeZone("GMT+6"));
            ZONES.add(TimeZone.getTimeZone("GMT+7"));
            ZONES.add(TimeZone.getTimeZone("GMT+8"));
            ZONES.add(TimeZone.getTimeZone("GMT+9"));
            ZONES.add(TimeZone.getTimeZone("GMT+10"));
            ZONES.add(TimeZone.getTimeZone("GMT+11"));
            ZONES.add(TimeZone.getTimeZone("GMT+12"));

            // parseBoolean of an unset variable (null) gives false, so automatic time update stays
            // off until setTime turns it on.
            autoTimeUpdate = Boolean.parseBoolean(varGet("networktimeupdate!"));

            // A null language or country makes the Locale constructor throw. Control then goes to
            // the fallback below, which skips nothing else, because the locale is the last step of
            // this try.
            locale = new Locale(varGet("language!"), varGet("country!"));
        } catch (Exception e) {
            // Reached when any step of the try throws, typically when language or country is unset
            // and the Locale constructor rejects null. "lg" falls back to French; every other
            // version falls back to Italian.
            if (version.equals("lg"))
                locale = new Locale("fr", "FR");
            else
                locale = new Locale("it", "IT");
            // Stores the fallback so that the next start finds language and country set and builds
            // the locale directly.
            saveLocale();
        }

        // Each missing cost variable is created as "0" so that energyView and the total views can
        // parse it. A value that already exists is never overwritten here.
        if (varGet("energycost!") == null)
            varSet("energycost!", "0");

        if (varGet("gascost!") == null)
            varSet("gascost!", "0");

        // gaskwhm3! also drives the xgaskwhm3 field, which is set either from the stored value or
        // from the new "0".
        String s = varGet("gaskwhm3!");
        if (s == null) {
            varSet("gaskwhm3!", "0");
            uiSet("xgaskwhm3", "value", "0");
        } else
            uiSet("xgaskwhm3", "value", s);

        if (varGet("watercost!") == null)
            varSet("watercost!", "0");

        // energycurrency! starts empty. setEnergyCost later stores the chosen currency symbol in
        // it, not the currency id.
        if (varGet("energycurrency!") == null)
            varSet("energycurrency!", "");

        // When the variable is unset, the decimal separator becomes ',' and "comma" is stored,
        // replacing the '.' the field had at class load. Any stored text other than "point" also
        // gives ','.
        s = varGet("csvdecimalsep!");
        if (s == null) {
            csvDecimalSep = ',';
            varSet("csvdecimalsep!", "comma");
        } else {
            if (s.equals("point"))
                csvDecimalSep = '.';
            else
                csvDecimalSep = ',';
        }

        // When the variable is unset, the field separator becomes ';' and "semicolon" is stored.
        // Any stored text other than "semicolon" gives ','.
        s = varGet("csvfieldsep!");
        if (s == null) {
            csvFieldSep = ';';
            varSet("csvfieldsep!", "semicolon");
        } else {
            if (s.equals("semicolon"))
                csvFieldSep = ';';
            else
                csvFieldSep = ',';
        }

        s = varGet("dataconsolidationintervalminutes!");
        // Short.parseShort accepts only -32768..32767. A non-numeric or larger value, such as
        // "40000", is ignored and the interval of hsyco.ini stays.
        if (s != null)
            try {
                dataConsolidationIntervalMinutes = Short.parseShort(s);
            } catch (NumberFormatException e) {
                errorLog("STARTUP ERROR: DATA CONSOLIDATION INTERVAL ERROR - IGNORED");
            }

        // e-mail internal variables defaults
        if (varGet("emailaccountaddress!") == null)
            varSet("emailaccountaddress!", "");
        // These defaults, with the telegram, autoreport and alert ones below, give
        // reqEmailSettings, reqTelegramSettings, reqAutoReportSettings and reqAlertSettings a
        // non-null value for every variable they read. URLEncoder.encode throws on null, and those
        // handlers encode several of these values. A value already set is kept.
        if (varGet("emailaccountuser!") == null)
            varSet("emailaccountuser!", "");
        if (varGet("emailaccountpassword!") == null)
            varSet("emailaccountpassword!", "");
        if (varGet("emailaccountserver!") == null)
            varSet("emailaccountserver!", "");
        if (varGet("emailaccountport!") == null)
            varSet("emailaccountport!", "");
        if (varGet("emailaccountssl!") == null)
            varSet("emailaccountssl!", "false");

        // telegram internal variables defaults
        if (varGet("telegrambot!") == null)
            varSet("telegrambot!", "");
        if (varGet("telegrampassword!") == null)
            varSet("telegrampassword!", "");
        if (varGet("telegramtoken!") == null)
            varSet("telegramtoken!", "");

        // autoreport internal variables
        if (varGet("autoreportsummary!") == null)
            varSet("autoreportsummary!", "false");
        if (varGet("autoreportdetailed!") == null)
            varSet("autoreportdetailed!", "false");
        if (varGet("autoreportmonthly!") == null)
            varSet("autoreportmonthly!", "false");
        if (varGet("autoreportyearly!") == null)
            varSet("autoreportyearly!", "false");
        if (varGet("autoreportpdf!") == null)
            varSet("autoreportpdf!", "false");
        if (varGet("autoreportcsv!") == null)
            varSet("autoreportcsv!", "false");
        if (varGet("autoreportaddress!") == null)
            varSet("autoreportaddress!", "");
        // autoreportsensors! starts as "none". setAutoReportSettings stores its last field there,
        // which may contain commas.
        if (varGet("autoreportsensors!") == null)
            varSet("autoreportsensors!", "none");

        // alerts internal variables
        if (varGet("alertsstatechanges!") == null)
            varSet("alertsstatechanges!", "false");
        if (varGet("alertsthreshold!") == null)
            varSet("alertsthreshold!", "false");
        if (varGet("alertsconferrors!") == null)
            varSet("alertsconferrors!", "false");
        if (varGet("alertscomerrors!") == null)
            varSet("alertscomerrors!", "false");
        if (varGet("alertsemailalert!") == null)
            varSet("alertsemailalert!", "false");
        if (varGet("alertstelegramalert!") == null)
            varSet("alertstelegramalert!", "false");
        if (varGet("alertsemailaddress!") == null)
            varSet("alertsemailaddress!", "");
        if (varGet("alertsemailsubject!") == null)
            varSet("alertsemailsubject!", "");

        // All optional ini values and greenUp variables are read in one try. The first value that
        // fails to parse, such as statusPollTime=abc, logs one error and skips every later line.
        // Those settings keep their field defaults, WiFiSupport stays false without the UI change,
        // and managerEnabled stays false.
        try {
            // reads some optional configuration data from the hsyco.ini file
            ini = new Properties();
            // hsyco.ini is loaded again here because the Properties object in getMagic is local to
            // that method.
            inifis = new FileInputStream("hsyco.ini");
            ini.load(inifis);
            inifis.close();

            optionsContrelSupport = Boolean.parseBoolean(ini.getProperty("ContrelSupport", "false").trim());
            optionsGenericModbusSupport = Boolean.parseBoolean(ini.getProperty("GenericModbusSupport", "false").trim());
            optionsEntesSupport = Boolean.parseBoolean(ini.getProperty("EntesSupport", "false").trim());
            // trim lets values with trailing spaces parse. When the key is missing, the current
            // field value is used as the default.
            statusPollTime = Integer.parseInt(ini.getProperty("statusPollTime", Integer.toString(statusPollTime)).trim());
            // Defaults to true for the lg and bt brands and to false for ime, unless the ini sets
            // it.
            greenUpEnabled = Boolean.parseBoolean(ini.getProperty("GreenUpEnabled", ("lg".equals(version) || "bt".equals(version)) ? "true" : "false").trim());
            greenUpHoldTimeMinimum = Integer.parseInt(ini.getProperty("greenUpHoldTimeMinimum", Integer.toString(greenUpHoldTimeMinimum)).trim());
            managerEnabled = Boolean.parseBoolean(ini.getProperty("ManagerEnabled", "false").trim());

            // Without WiFi support the wifi panel is hidden and the LAN panel is moved to x0y120.
            if (!Boolean.parseBoolean(ini.getProperty("WiFiSupport", "false").trim())) {
                WiFiSupport = false;
                uiSet("netsettings.wifi", "visible", "false");
                uiSet("netsettings.lan", "pos", "x0y120");
            } else
                WiFiSupport = true;

            // s is used to read the Green Up variables contained in this section

            s = varGet("greenuptotalmeterid!");
            // Each greenUp variable written by setGreenUpConfiguration overrides its field default
            // only when present. The text is parsed, so a corrupt value aborts the rest of this
            // block.
            if (s != null)
                greenUpTotalMeterId = Integer.parseInt(s);

            s = varGet("greenupcontrol!");
            if (s != null)
                greenUpControl = Boolean.parseBoolean(s);

            s = varGet("greenupcurrentmaxavailable!");
            if (s != null)
                greenUpCurrentMaxAvailable = Integer.parseInt(s);

            s = varGet("greenupcurrentmaxavailablecharging!");
            if (s != null)
                greenUpCurrentMaxAvailableCharging = Integer.parseInt(s);

            s = varGet("greenupcurrenthysteresis!");
            if (s != null)
                greenUpCurrentHysteresis = Integer.parseInt(s);

            s = varGet("greenupcurrentfirstreduction!");
            if (s != null)
                greenUpCurrentFirstReduction = Integer.parseInt(s);

            s = varGet("greenupcurrentsecondreduction!");
            if (s != null)
                greenUpCurrentSecondReduction = Integer.parseInt(s);

            s = varGet("greenupchargequantityminimum!");
            if (s != null)
                greenUpChargeQuantityMinimum = Integer.parseInt(s);

        } catch (Exception e) {
            errorLog("STARTUP ERROR: ERROR READING OPTIONAL WSMEASURE CONFIGURATION PARAMETERS - IGNORED");
        }
        // Without ManagerEnabled, the manager, manager_settings and admin pages are locked, also
        // when the configuration could not be read.
        if (!managerEnabled) {
            uiSet("manager", "lock", "true");
            uiSet("manager_settings", "lock", "true");
            uiSet("admin", "lock", "true");
        }

        // reads the models file for the given version and optional supports
        readModelsXls(version, optionsContrelSupport, optionsEntesSupport, optionsGenericModbusSupport);

        // connects to the database
        dbConnect();

        // procedure #1 - create and initialize any table or index in WSMEASURE database

        // creates a statement to start checking all tables and indexes in the database
        try {
            // If the statement cannot be created, the error is logged and stmtcreatetable stays
            // null. Every execute below then throws, and each empty catch swallows the error, so
            // the whole schema section is skipped.
            stmtcreatetable = databaseConnection.createStatement();
        } catch (SQLException e) {
            errorLog("STARTUP ERROR: CANNOT CREATE DATABASE STATEMENT - TABLES AND INDEXES NOT CHECKED: " + e.getMessage());
        }

        // checks table ACCESS, if not present creates it adding the default
        // user rights
        try {

            // Every schema step relies on the same rule. A CREATE or ALTER for an object that
            // already exists throws, the empty catch absorbs it, and the rest of that block
            // (inserts and messages) is skipped. The default rows below are therefore inserted
            // only on the run that creates the table. Rights strings use the "name:digit" form
            // that checkUserRights reads.
            stmtcreatetable.execute(
                    "create cached table access (userid varchar(16) primary key, rights varchar(256))");
            messageLog("STARTUP WARNING: TABLE NOT FOUND [ACCESS], CREATED");

            stmtcreatetable.execute(
                    "insert into access (userid, rights) values ('administrator', 'conf:1,maint:1,data:0,view:1,control:1')");
            stmtcreatetable.execute(
                    "insert into access (userid, rights) values ('installer', 'conf:1,maint:1,data:0,view:1,control:0')");
            stmtcreatetable.execute(
                    "insert into access (userid, rights) values ('user', 'conf:0,maint:1,data:0,view:1,control:0')");
            // The GreenUp row is added only when greenUpEnabled was true on the run that created
            // the table; turning the option on later does not add it here.
            if (greenUpEnabled)
                stmtcreatetable.execute(
                        "insert into access (userid, rights) values ('GreenUp', 'conf:1,maint:1,data:0,view:1,control:1,gmaint:1,gcontrol:1,gview:1')");

            // accessIniInitialize returns true only when access.ini exists and was empty, and in
            // that case it has just written the factory accounts.
            if (accessIniInitialize())
                messageLog("STARTUP WARNING: FILE NOT FOUND [ACCESS.INI], CREATED");
            messageLog("STARTUP WARNING: TABLE NOT FOUND [ACCESS], LOADED");
        } catch (Exception e) {
        }

        // checks table TASKS, if not present creates it
        try {

            // One row per task id. csvRegen deletes rows here by task id pattern when CSV files
            // must be generated again.
            stmtcreatetable
                    .execute("create cached table tasks (taskid varchar(256) primary key, pointer varchar(256), phase integer)");
            messageLog("STARTUP WARNING: TABLE NOT FOUND [TASKS], CREATED");

        } catch (Exception e) {
        }

        // WSMEASURE database section and tables

        // checks table RACKS, if not present creates it
        try {

            // Rack names are unique, and so are load and group names. New or edit handlers that
            // reuse a name fail with an SQLException, which the dispatcher turns into
            // "data:error".
            stmtcreatetable
                    .execute("create cached table racks (rackid integer generated by default as identity primary key,"
                            + "name varchar(256) unique,"
                            + "description varchar(256),"
                            + "enabled boolean)");
            messageLog("STARTUP WARNING: TABLE NOT FOUND [RACKS], CREATED");

        } catch (Exception e) {
        }

        // checks table LOADS, if not present creates it with the default locked loads
        try {

            stmtcreatetable
                    .execute("create cached table loads (loadid integer generated by default as identity primary key,"
                            + "name varchar(256) unique,"
                            + "locked boolean,"
                            + "enabled boolean)");
            messageLog("STARTUP WARNING: TABLE NOT FOUND [LOADS], CREATED");

            // A new LOADS table gets six locked loads. editLoad and the purge command both filter
            // on locked = false, so these rows can be enabled or disabled but never renamed or
            // deleted through the handlers.
            stmtcreatetable.execute("insert into loads (name, locked, enabled) values ('RT 2012 [1]', true, true)");
            stmtcreatetable.execute("insert into loads (name, locked, enabled) values ('RT 2012 [2]', true, true)");
            stmtcreatetable.execute("insert into loads (name, locked, enabled) values ('RT 2012 [3]', true, true)");
            stmtcreatetable.execute("insert into loads (name, locked, enabled) values ('RT 2012 [4]', true, true)");
            stmtcreatetable.execute("insert into loads (name, locked, enabled) values ('RT 2012 [5]', true, true)");
            stmtcreatetable.execute("insert into loads (name, locked, enabled) values ('RT 2012 [6]', true, true)");

            messageLog("STARTUP WARNING: TABLE NOT FOUND [LOADS], LOADED");

        } catch (Exception e) {
        }

        // checks table GROUPS, if not present creates it
        try {

            stmtcreatetable
                    .execute("create cached table groups (groupid integer generated by default as identity primary key,"
                            + "name varchar(256) unique,"
                            + "description varchar(256),"
                            + "enabled boolean)");
            messageLog("STARTUP WARNING: TABLE NOT FOUND [GROUPS], CREATED");

        } catch (Exception e) {
        }

        // checks table CURRENCIES, if not present creates it with the default currencies
        try {

            // symbol is unique. This is what lets the later single-currency inserts run on every
            // start: on a database that already holds the symbol they throw, and nothing is
            // logged.
            stmtcreatetable
                    .execute("create cached table currencies (currencyid integer generated by default as identity primary key,"
                            + "symbol varchar(256) unique)");
            messageLog("STARTUP WARNING: TABLE NOT FOUND [CURRENCIES], CREATED");

            // default currency table
            stmtcreatetable.execute("insert into currencies (symbol) values ('EUR')");
            stmtcreatetable.execute("insert into currencies (symbol) values ('USD')");
            stmtcreatetable.execute("insert into currencies (symbol) values ('CHF')");
            stmtcreatetable.execute("insert into currencies (symbol) values ('RUB')");
            stmtcreatetable.execute("insert into currencies (symbol) values ('CNY')");

            messageLog("STARTUP WARNING: TABLE NOT FOUND [CURRENCIES], LOADED");

        } catch (Exception e) {
        }

        // checks table GATEWAYS, if not present creates it
        try {

            // error holds the status code that selectAllGateways reports (1 offline, 2 errors,
            // anything else online). An eqsensorid of -1 means no eq sensor, as newGateway and
            // editGateway test.
            stmtcreatetable
                    .execute("create cached table gateways (gatewayid integer generated by default as identity primary key,"
                            + "address varchar(256),"
                            + "name varchar(256) unique,"
                            + "description varchar(256),"
                            + "rackid integer,"
                            + "eqsensorid integer,"
                            + "enabled boolean,"
                            + "error integer)");
            messageLog("STARTUP WARNING: TABLE NOT FOUND [GATEWAYS], CREATED");

        } catch (Exception e) {
        }

        // checks table SENSORS, if not present creates it
        try {

            // Created with the base columns only. nototals, priority, noalerts, interfaceaddress
            // and description are added by the ALTER steps further down, which bring older tables
            // to the same shape.
            stmtcreatetable
                    .execute("create cached table sensors (sensorid integer generated by default as identity primary key,"
                            + "address integer,"
                            + "subaddress varchar(32),"
                            + "scale real,"
                            + "unit varchar(16),"
                            + "name varchar(256),"
                            + "modelid integer,"
                            + "gatewayid integer,"
                            + "loadid integer,"
                            + "group1id integer,"
                            + "group2id integer,"
                            + "group3id integer,"
                            + "group4id integer,"
                            + "group5id integer,"
                            + "enabled boolean,"
                            + "qualityerror integer,"
                            + "qualitymessage varchar(256),"
                            + "error integer)");
            messageLog("STARTUP WARNING: TABLE NOT FOUND [SENSORS], CREATED");

        } catch (Exception e) {
        }

        // checks table STDATA, if not present creates it
        try {

            // Raw samples per sensor and time, indexed by STIDX below for lookups by sensor and
            // time.
            stmtcreatetable.execute("create cached table stdata (seq integer generated by default as identity "
                    + "primary key,sensorid integer,ltime timestamp(0),"
                    + "meter integer,raw varbinary(4096))");
            messageLog("STARTUP WARNING: TABLE NOT FOUND [STDATA], CREATED");

        } catch (Exception e) {
        }

        // checks the STIDX index, if not present creates it
        try {

            stmtcreatetable.execute("create index stidx on stdata (sensorid, ltime)");
            messageLog("STARTUP WARNING: INDEX NOT FOUND [STIDX], CREATED");

        } catch (Exception e) {
        }

        // checks table THDATA, if not present creates it
        try {

            // Same raw-sample layout as STDATA without the meter column. THIDX and THIDX2 index it
            // by sensor and time and by sensor and sequence.
            stmtcreatetable.execute("create cached table thdata (seq integer generated by default as identity "
                    + "primary key,sensorid integer,ltime timestamp(0),"
                    + "raw varbinary(4096))");
            messageLog("STARTUP WARNING: TABLE NOT FOUND [THDATA], CREATED");

        } catch (Exception e) {
        }

        // checks the THIDX index (sensorid, ltime), if not present creates it
        try {

            stmtcreatetable.execute("create index thidx on thdata (sensorid, ltime)");
            messageLog("STARTUP WARNING: INDEX NOT FOUND [THIDX], CREATED");

        } catch (Exception e) {
        }

        // checks the THIDX2 index (sensorid, seq), if not present creates it
        try {

            stmtcreatetable.execute("create index thidx2 on thdata (sensorid, seq);");
            messageLog("STARTUP WARNING: INDEX NOT FOUND [THIDX2], CREATED");

        } catch (Exception e) {
        }

        // checks table EQDATA, if not present creates it
        try {

            // eq samples carry thderror and herror flags beside the raw bytes. Three indexes
            // follow: by sensor and time, by time alone, and by sensor and sequence.
            stmtcreatetable
                    .execute("create cached table eqdata (seq integer generated by default as identity "
                            + "primary key,"
                            + "sensorid integer,"
                            + "ltime timestamp(0),"
                            + "raw varbinary(4096),"
                            + "thderror boolean,"
                            + "herror boolean)");
            messageLog("STARTUP WARNING: TABLE NOT FOUND [EQDATA], CREATED");
        } catch (Exception e) {
        }

        // checks the EQIDX index (sensorid, ltime), if not present creates it
        try {

            stmtcreatetable.execute("create index eqidx on eqdata (sensorid, ltime)");
            messageLog("STARTUP WARNING: INDEX NOT FOUND [EQIDX], CREATED");

        } catch (Exception e) {
        }

        // checks the EQIDX2 index (ltime), if not present creates it
        try {

            stmtcreatetable.execute("create index eqidx2 on eqdata (ltime);");
            messageLog("STARTUP WARNING: INDEX NOT FOUND [EQIDX2], CREATED");

        } catch (Exception e) {
        }

        // checks the EQIDX3 index (sensorid, seq), if not present creates it
        try {
            stmtcreatetable.execute("create index eqidx3 on eqdata (sensorid, seq);");
            messageLog("STARTUP WARNING: INDEX NOT FOUND [EQIDX3], CREATED");

        } catch (Exception e) {

        }

        // checks table ENDATA, if not present creates it
        try {
            // One row per group, load and minute-level time key. The total views read fixed group
            // ids from it: energyTotalView uses -2, waterTotalView -3 and gasTotalView -4.
            stmtcreatetable
                    .execute("create cached table endata (groupid integer,"
                            + "loadid integer,"
                            + "lyear smallint,"
                            + "lmonth smallint,"
                            + "lday smallint,"
                            + "lhour smallint,"
                            + "lmin smallint,"
                            + "ltime timestamp(0),"
                            + "meter bigint,"
                            + "constraint enkey primary key "
                            + "(groupid, loadid, lyear, lmonth, lday, lhour, lmin))");
            messageLog("STARTUP WARNING: TABLE NOT FOUND [ENDATA], CREATED");

        } catch (Exception e) {
        }

        // checks the ENIDX index (ltime), if not present creates it
        try {
            stmtcreatetable.execute("create index enidx on endata (ltime)");
            messageLog("STARTUP WARNING: INDEX NOT FOUND [ENIDX], CREATED");
        } catch (Exception e) {
        }

        // checks the ENIDX2 index (loadid), if not present creates it
        try {
            stmtcreatetable.execute("create index enidx2 on endata (loadid)");
            messageLog("STARTUP WARNING: INDEX NOT FOUND [ENIDX2], CREATED");
        } catch (Exception e) {
        }

        // checks the ENIDX3 index (groupid), if not present creates it
        try {
            stmtcreatetable.execute("create index enidx3 on endata (groupid)");
            messageLog("STARTUP WARNING: INDEX NOT FOUND [ENIDX3], CREATED");
        } catch (Exception e) {
        }

        // checks table ENSDATA, if not present creates it
        try {
            // Per-sensor summary rows keyed down to the minute. energyView reads it for
            // electricity sensors, summing meterhr after the upgrade below.
            stmtcreatetable
                    .execute("create cached table ensdata (sensorid integer,"
                            + "lyear smallint,"
                            + "lmonth smallint,"
                            + "lday smallint,"
                            + "lhour smallint,"
                            + "lmin smallint,"
                            + "ltime timestamp(0),"
                            + "meter bigint,"
                            + "constraint enskey primary key "
                            + "(sensorid, lyear, lmonth, lday, lhour, lmin))");
            messageLog("STARTUP WARNING: TABLE NOT FOUND [ENSDATA], CREATED");

        } catch (Exception e) {
        }

        // checks the ENSIDX index (ltime), if not present creates it
        try {
            stmtcreatetable.execute("create index ensidx on ensdata (ltime)");
            messageLog("STARTUP WARNING: INDEX NOT FOUND [ENSIDX], CREATED");
        } catch (Exception e) {
        }

        // adds the NOTOTALS field to table SENSORS if it is missing
        try {
            // ALTER ... ADD fails when the column exists, so each column is added at most once.
            // selectAllSensors and selectSensor read these columns and fail without them.
            stmtcreatetable.execute("alter table sensors add nototals boolean");
            messageLog("STARTUP WARNING: TABLE [SENSORS], NOTOTALS COLUMN ADDED");
        } catch (Exception e) {
        }

        // adds the PRIORITY field to table SENSORS if it is missing
        try {
            stmtcreatetable.execute("alter table sensors add priority boolean");
            messageLog("STARTUP WARNING: TABLE [SENSORS], PRIORITY COLUMN ADDED");
        } catch (Exception e) {
        }

        // checks table CSCHARGES, if not present creates it
        try {
            // Per-charge rows with times, currents and boolean flags. csvRegen("all") also
            // restarts tasks named cscharges.*.
            stmtcreatetable
                    .execute("create cached table cscharges (seq integer generated by default as identity "
                            + "primary key,"
                            + "time timestamp(0),"
                            + "sensorid integer,"
                            + "side smallint,"
                            + "plug smallint,"
                            + "chargeid bigint,"
                            + "userid varchar(24),"
                            + "intime timestamp(0),"
                            + "outtime timestamp(0),"
                            + "avgcurrent integer,"
                            + "peakcurrent integer,"
                            + "chgtime integer,"
                            + "waittime integer,"
                            + "p3p boolean,"
                            + "pmpf boolean,"
                            + "phwer boolean,"
                            + "phwenr boolean,"
                            + "pevle boolean,"
                            + "pevde boolean,"
                            + "pevce boolean,"
                            + "pevcpe boolean,"
                            + "pevo boolean,"
                            + "pdle boolean,"
                            + "pdce boolean,"
                            + "pdo boolean,"
                            + "poe boolean)");
            messageLog("STARTUP WARNING: TABLE NOT FOUND [CSCHARGES], CREATED");
        } catch (Exception e) {
        }

        // checks the CSCHARGESSENSORIDIDX index (sensorid), if not present creates it
        try {
            stmtcreatetable.execute("create index cschargessensorididx on cscharges (sensorid)");
            messageLog("STARTUP WARNING: INDEX NOT FOUND [CSCHARGESSENSORIDIDX], CREATED");

        } catch (Exception e) {

        }

        // checks the CSCHARGESINTIMEIDX index (intime), if not present creates it
        try {
            stmtcreatetable.execute("create index cschargesintimeidx on cscharges (intime)");
            messageLog("STARTUP WARNING: INDEX NOT FOUND [CSCHARGESINTIMEIDX], CREATED");

        } catch (Exception e) {

        }

        // checks table CSSTAT, if not present creates it
        try {
            stmtcreatetable
                    .execute("create cached table csstat (seq integer generated by default as identity "
                            + "primary key,"
                            + "time timestamp(0),"
                            + "sensorid integer,"
                            + "totnumcharges bigint,"
                            + "totavgcurrent integer,"
                            + "totpeakcurrent integer,"
                            + "totchgtime bigint,"
                            + "totwaittime bigint)");
            messageLog("STARTUP WARNING: TABLE NOT FOUND [CSSTAT], CREATED");
        } catch (Exception e) {
        }

        // checks the CCSSTATSENSORIDIDX index (sensorid), if not present creates it
        try {
            stmtcreatetable.execute("create index ccsstatsensorididx on csstat (sensorid)");
            messageLog("STARTUP WARNING: INDEX NOT FOUND [CCSSTATSENSORIDIDX], CREATED");

        } catch (Exception e) {

        }

        // checks the CSSTATTIMEIDX index (time), if not present creates it
        try {
            stmtcreatetable.execute("create index csstattimeidx on csstat (time)");
            messageLog("STARTUP WARNING: INDEX NOT FOUND [CSSTATTIMEIDX], CREATED");

        } catch (Exception e) {

        }

        // checks table CSSTATE, if not present creates it
        try {
            // "CURRENT" is quoted because CURRENT is an SQL reserved word; every query on this
            // column must quote it the same way.
            stmtcreatetable
                    .execute("create cached table csstate (seq integer generated by default as identity "
                            + "primary key,"
                            + "time timestamp(0),"
                            + "sensorid integer,"
                            + "plug smallint,"
                            + "state smallint,"
                            + "userid varchar(24),"
                            + "\"CURRENT\" integer,"
                            + "avgcurrent integer,"
                            + "peakcurrent integer,"
                            + "chgtime integer,"
                            + "waittime integer,"
                            + "p3p boolean,"
                            + "pmpf boolean,"
                            + "phwer boolean,"
                            + "phwenr boolean,"
                            + "pevle boolean,"
                            + "pevde boolean,"
                            + "pevce boolean,"
                            + "pevcpe boolean,"
                            + "pevo boolean,"
                            + "pdle boolean,"
                            + "pdce boolean,"
                            + "pdo boolean,"
                            + "poe boolean)");
            messageLog("STARTUP WARNING: TABLE NOT FOUND [CSSTATE], CREATED");
        } catch (Exception e) {
        }

        // checks the CCSSTATESENSORIDIDX index (sensorid), if not present creates it
        try {
            stmtcreatetable.execute("create index ccsstatesensorididx on csstate (sensorid)");
            messageLog("STARTUP WARNING: INDEX NOT FOUND [CCSSTATESENSORIDIDX], CREATED");
        } catch (Exception e) {
        }

        // checks the CSSTATETIMEIDX index (time), if not present creates it
        try {
            stmtcreatetable.execute("create index csstatetimeidx on csstate (time)");
            messageLog("STARTUP WARNING: INDEX NOT FOUND [CSSTATETIMEIDX], CREATED");

        } catch (Exception e) {

        }

        // checks table ENSDATAWATER, if not present creates it and recreates
        // the ENSIDX index
        try {
            // The ENSIDX rebuild sits inside this try, so it happens only on the start that
            // creates ENSDATAWATER.
            stmtcreatetable
                    .execute("create cached table ensdatawater (sensorid integer,"
                            + "lyear smallint,"
                            + "lmonth smallint,"
                            + "lday smallint,"
                            + "lhour smallint,"
                            + "lmin smallint,"
                            + "ltime timestamp(0),"
                            + "meter bigint,"
                            + "constraint enswkey primary key "
                            + "(sensorid, lyear, lmonth, lday, lhour, lmin))");
            messageLog("STARTUP WARNING: TABLE NOT FOUND [ENSDATAWATER], CREATED");
            // recreates the ENSIDX index
            stmtcreatetable.execute("drop index ensidx");
            stmtcreatetable.execute("create index ensidx on ensdata (ltime)");
            messageLog("STARTUP WARNING: TABLE INDEX ENSIDX, FIXED");

        } catch (Exception e) {
        }

        // checks the ENSWATERIDX index (ltime), if not present creates it
        try {
            stmtcreatetable.execute("create index enswateridx on ensdatawater (ltime)");
            messageLog("STARTUP WARNING: INDEX NOT FOUND [ENSWATERIDX], CREATED");
        } catch (Exception e) {
        }

        // checks table ENSDATAGAS, if not present creates it
        try {
            stmtcreatetable
                    .execute("create cached table ensdatagas (sensorid integer,"
                            + "lyear smallint,"
                            + "lmonth smallint,"
                            + "lday smallint,"
                            + "lhour smallint,"
                            + "lmin smallint,"
                            + "ltime timestamp(0),"
                            + "meter bigint,"
                            + "constraint ensgkey primary key "
                            + "(sensorid, lyear, lmonth, lday, lhour, lmin))");
            messageLog("STARTUP WARNING: TABLE NOT FOUND [ENSDATAGAS], CREATED");

        } catch (Exception e) {
        }

        // checks the ENSGASIDX index (ltime), if not present creates it
        try {
            stmtcreatetable.execute("create index ensgasidx on ensdatagas (ltime)");
            messageLog("STARTUP WARNING: INDEX NOT FOUND [ENSGASIDX], CREATED");

        } catch (Exception e) {
        }

        // insert the CNY currency in the table CURRENCIES, if it is not present
        try {
            // Runs on every start. The unique symbol makes it fail silently once CNY exists, so
            // the message appears only when the row is new. On a fresh database CNY was already
            // inserted with the default currencies above.
            stmtcreatetable.execute("insert into currencies (symbol) values ('CNY')");
            messageLog("STARTUP WARNING: NEW CURRENCY [CURRENCIES], CNY");
        } catch (Exception e) {
        }

        // insert the INR currency in the table CURRENCIES, if it is not present
        try {
            stmtcreatetable.execute("insert into currencies (symbol) values ('INR')");
            messageLog("STARTUP WARNING: NEW CURRENCY [CURRENCIES], INR");
        } catch (Exception e) {
        }

        // adds the NOALERTS field to table SENSORS if it is missing
        try {
            // Added like NOTOTALS; newSensor and editSensor write it from their noalerts field.
            stmtcreatetable.execute("alter table sensors add noalerts boolean");
            messageLog("STARTUP WARNING: TABLE [SENSORS], NOALERTS COLUMN ADDED");
        } catch (Exception e) {
        }

        // adds the INTERFACEADDRESS field to table SENSORS if it is missing
        try {
            // newSensor and editSensor fill it from an address written as "A-I"; 0 means no
            // interface address.
            stmtcreatetable.execute("alter table sensors add interfaceaddress integer");
            messageLog("STARTUP WARNING: TABLE [SENSORS], INTERFACEADDRESS COLUMN ADDED");
        } catch (Exception e) {
        }

        // checks table ALARMS, if not present creates it
        try {
            // data is the primary key, so one row exists per alarm text, and ts is a separate
            // indexed number.
            stmtcreatetable
                    .execute("create cached table alarms (ts bigint,"
                            + "data varchar(256),"
                            + "acknowledged boolean,"
                            + "constraint alarmskey primary key (data))");
            messageLog("STARTUP WARNING: TABLE NOT FOUND [ALARMS], CREATED");

        } catch (Exception e) {
        }

        // checks the ALARMSIDX index (ts), if not present creates it
        try {
            stmtcreatetable.execute("create index alarmsidx on alarms (ts)");
            messageLog("STARTUP WARNING: INDEX NOT FOUND [ALARMSIDX], CREATED");

        } catch (Exception e) {
        }

        // insert the AUD currency in the table CURRENCIES, if it is not present
        try {
            stmtcreatetable.execute("insert into currencies (symbol) values ('AUD')");
            messageLog("STARTUP WARNING: NEW CURRENCY [CURRENCIES], AUD");
        } catch (Exception e) {
        }

        // procedure #2 - upgrades tables created by older versions

        // replaces the METER column of ENDATA with METERHR (meter * 1000)
        try {
            // Adds meterhr, fills it with meter * 1000 (meter 5 becomes 5000), then drops meter.
            // When meterhr already exists, the ADD throws and the copy and drop are skipped, so
            // the conversion happens once. A new ENDATA is created with meter above and converted
            // here on the same start.
            stmtcreatetable.execute("alter table endata add meterhr bigint");
            messageLog("STARTUP WARNING: TABLE [ENDATA], METERHR COLUMN ADDED");
            stmtcreatetable.execute("update endata set meterhr = meter * 1000");
            stmtcreatetable.execute("alter table endata drop meter");
            messageLog("STARTUP WARNING: TABLE [ENDATA], METER COLUMN DROPPED");


        } catch (Exception e) {
        }

        // replaces the METER column of ENSDATA with METERHR (meter * 1000)
        try {

            // Same one-time conversion for ENSDATA. energyView and the other views read only
            // meterhr.
            stmtcreatetable.execute("alter table ensdata add meterhr bigint");
            messageLog("STARTUP WARNING: TABLE [ENSDATA], METERHR COLUMN ADDED");
            stmtcreatetable.execute("update ensdata set meterhr = meter * 1000");
            stmtcreatetable.execute("alter table ensdata drop meter");
            messageLog("STARTUP WARNING: TABLE [ENSDATA], METER COLUMN DROPPED");

        } catch (Exception e) {
        }

        // replaces the METER column of ENSDATAWATER with METERHR (meter * 1000)
        try {

            // Water and gas tables get the same conversion, and the views for loadid -3 and -4
            // read their meterhr.
            stmtcreatetable.execute("alter table ensdatawater add meterhr bigint");
            messageLog("STARTUP WARNING: TABLE [ENSDATAWATER], METERHR COLUMN ADDED");
            stmtcreatetable.execute("update ensdatawater set meterhr = meter * 1000");
            stmtcreatetable.execute("alter table ensdatawater drop meter");
            messageLog("STARTUP WARNING: TABLE [ENSDATAWATER], METER COLUMN DROPPED");

        } catch (Exception e) {
        }

        // replaces the METER column of ENSDATAGAS with METERHR (meter * 1000)
        try {

            stmtcreatetable.execute("alter table ensdatagas add meterhr bigint");
            messageLog("STARTUP WARNING: TABLE [ENSDATAGAS], METERHR COLUMN ADDED");
            stmtcreatetable.execute("update ensdatagas set meterhr = meter * 1000");
            stmtcreatetable.execute("alter table ensdatagas drop meter");
            messageLog("STARTUP WARNING: TABLE [ENSDATAGAS], METER COLUMN DROPPED");

        } catch (Exception e) {
        }

        // adds the DESCRIPTION field to table SENSORS if it is missing
        try {
            // Sensors created before this column have a null description, which selectAllSensors
            // and selectSensor send as "".
            stmtcreatetable.execute("alter table sensors add description varchar(4096)");
            messageLog("STARTUP WARNING: TABLE [SENSORS], DESCRIPTION COLUMN ADDED");
        } catch (Exception e) {
        }

        // converts alarm entries from the DD-MM-YYYY date format to YYYY-MM-DD
        try {
            // Rewrites alarm texts that start with a DD-MM-YYYY date into YYYY-MM-DD order and
            // keeps the rest from character 12 on. The WHERE clause needs a '-' at position 3,
            // which a converted value (four-digit year first) does not have, so each row is
            // changed at most once.
            stmtcreatetable.execute("update alarms set data = concat(substring(data from 7 for 4), '-', substring(data from 4 for 2), '-', substring(data from 1 for 2), ' ', substring(data from 12)) where substring(data from 3 for 1) = '-'");
            // getUpdateCount gives the number of rows the UPDATE changed, and the message is
            // logged only when at least one row was converted.
            if (stmtcreatetable.getUpdateCount() > 0)
                messageLog("STARTUP WARNING: TABLE [ALARMS], DATE FORMAT UPDATED");
        } catch (Exception e) {
        }

        // closes the statement used by procedures #1 and #2
        try {
            // Closed only here, after the last schema step; stmtcreatetable is null when it could
            // not be created.
            if (stmtcreatetable != null)
                stmtcreatetable.close();
        } catch (SQLException e) {
        }

        // procedure #3 - sets up all services as well as the remaining parts of the WSMEASURE system

        // initialize data-related variables
        DataProcessor.init();

        // starts polling of all gateways
        Polling.gatewayStartAll();

        // initializes the eq UI
        DataProcessor.eqInitUI();

        // starts the services relating to Green Up, if enabled
        if (greenUpEnabled)
            ChargeController.init();

        // initializes reports and alarms
        Reports.init();
        Alarms.init();

        // set up network settings
        NetSettings.init(WiFiSupport);
        ModbusGatewaySettings.isEnabled();

        // update trial counter and if expired disable all gateways
        trialCounter = trialCounter(false);
        // trialCounter(false) reads without decrementing: -1 means no trial file, and 0 means an
        // expired or unreadable counter, which disables every enabled gateway at once.
        if (trialCounter == 0)
            disableAllGateways();
    }

	//#################################################################################################
	//############# TimerEvent

	public static void TimeEvent(long currenttime) {
		// Works from the wall-clock fields of currenttime, so each job fires on the call whose
		// minute, hour or day matches. Inside the hourly block the order is fixed: the midnight eq
		// run comes before energy, consolidation and devices. Old data and files are deleted only
		// in the midnight hour.
		Calendar now = Calendar.getInstance();
		now.setTimeInMillis(currenttime);
		
		// A clock before 2010 counts as unset. Only the trial counter is re-read (without
		// decrementing), and all scheduled work, including the one-time settings call, is skipped.
		if (now.get(Calendar.YEAR)<2010) { //internal clock is not ok
			trialCounter = trialCounter(false);
			if (trialCounter==0) disableAllGateways();
			return;
		} 

		// On a large disk the checkpoint runs on every call. With smallDisk it runs only when the
		// minute is a multiple of 5, such as 0, 5 and 10.
		if (! smallDisk || now.get(Calendar.MINUTE)%5==0) Polling.checkPoint(false);
		
		// The alert is cleared only after a full hour past the stored timestamp.
		if (dataErrorTimestamp != 0  && currenttime > dataErrorTimestamp + 3600000) { //1 hour (3600000 ms)
			dataErrorTimestamp = 0;
			Polling.dataErrorAlert(false);
		}

		if (printSettings) {
			// Runs once, on the first tick after the clock check.
			DataProcessor.settings();
			printSettings = false;
		}
		
		// Monthly mail report, on day 1 of the month at 03:00.
		if (now.get(Calendar.DAY_OF_MONTH)==1 && now.get(Calendar.HOUR_OF_DAY)==3 && now.get(Calendar.MINUTE)==0) {
			Reports.emailReporter();
		}

		// Everything below runs at minute 0 of each hour.
		if (now.get(Calendar.MINUTE)==0) { // 1 hour events

			if (now.get(Calendar.HOUR_OF_DAY)==0) {
				// At 00:00 DataProcessor.eq runs before the hourly energy steps.
				DataProcessor.eq();
			}

			// Hourly order: energy, consolidate, devices, then the alarm consolidation.
			DataProcessor.energy();

			DataProcessor.consolidate();

			DataProcessor.devices();

			Alarms.consolidate();

			if (autoTimeUpdate) {
				// Clock sync runs each hour only when automatic time update is on; setTime
				// switches that setting.
				execNtpdate();
			}

			// Disk space is checked every hour, and the result drives lowDiskSpace and the
			// xerr.disk flag.
			diskSpaceTestFlag();

			if (now.get(Calendar.HOUR_OF_DAY)==0) {

				// Old data is deleted only in the midnight hour.
				DataProcessor.deleteOldData();
				if (smallDisk) {
					// 10 * 24 * 3600 * 1000 is 864,000,000 ms (ten days) and still fits in an int.
					// The userdata limit of 889,032,704 ms is about 10.3 days. Both deletions run
					// only at midnight and only on a small disk.
					filesDelete(new File("logs"), 10 * 24 * 3600 * 1000 );
					filesDelete(new File("userdata"), 889032704L );
				}
			}
			// The database backup runs in the 03:00 hour when DatabaseBackup is on.
			if (hsycoDatabaseBackup && now.get(Calendar.HOUR_OF_DAY)==3) dbBackup();
			// The trial counter drops by one each hour, so a counter of 720 lasts 720 hours (30
			// days). The call that writes 0 also returns 0 and disables the gateways in the same
			// hour.
			trialCounter = trialCounter(true);
			if (trialCounter==0) disableAllGateways();
		}

		if (now.get(Calendar.MINUTE)%15==0) {
			// Runs at minutes 0, 15, 30 and 45, apart from the hourly block.
			DataProcessor.breakers();
		}


	}

	//#################################################################################################
	//############# SchedulerEvent

	public static void SchedulerEvent(String groupname, String schedulename) {
		// Scheduler callbacks are ignored while the clock reads a year before 2010, as in
		// TimeEvent.
		if (Calendar.getInstance().get(Calendar.YEAR)<2010) return; //internal clock is not ok
		try {
			// Groups named poll_* go to Polling. charge_controller and alarms choose their action
			// by schedule name, and other names are ignored.
			if (groupname.startsWith("poll_")) 
				Polling.pollingEvent(groupname, schedulename);

			else if (groupname.equals("charge_controller")) {
				if (schedulename.equals("eqlogger")) ChargeController.logger(true);
				else if (schedulename.equals("controller")) ChargeController.controller();
				else if (schedulename.equals("logger")) ChargeController.logger(false);					
			}

			else if (groupname.equals("alarms") && schedulename.equals("polling")) Alarms.polling();	

		}  catch (Exception e) {
			// Exceptions are logged only in verbose mode and never reach the caller.
			if (Configuration.verboseLog) errorLog("SchedulerEvent(\"" + groupname + "\", \""+ schedulename+") Exception: " + e.getLocalizedMessage());						
		}
	}


	//#################################################################################################
	//############# ProgramTimerEvent

	public static void programTimerEvent(String name) {
		// Names are compared ignoring case, and any other timer name is ignored.
		if (name.equalsIgnoreCase("netsettings.ap.off")) 
			NetSettings.programTimerOffEvent();
		else if (name.equalsIgnoreCase("netsettings.errors.off")) 
			NetSettings.programTimerErrorTimeoutEvent();
	}


	//#################################################################################################
	//############### Hashtable print

	public static void printHash(String header, Hashtable<String, Integer> values) {
		// Debug output to standard out. Hashtable enumeration gives no fixed key order.
		System.out.println("---- "+header+" ----");
		String k;
		for (Enumeration<String> e = values.keys(); e.hasMoreElements();) {
			k = e.nextElement();
			System.out.println(k + "=" + values.get(k));
		}
		System.out.println();
	}

	/**
	 * Appends the table's entries as JSON members so that several calls fill one object. A comma
	 * goes first unless the buffer is empty or ends with '{', which lets callers open an object
	 * and append into it directly. Values starting with '[' go in unquoted as arrays, others
	 * quoted, and neither keys nor values are escaped. Example: {V1=230} appended to
	 * "{\"a\":\"1\"" gives "a":"1","V1":"230". An empty table appends nothing.
	 */
	private static void displayHash(StringBuffer buffer, Hashtable<String, String> values) {
		String k;
		boolean first = true;
		if (! values.isEmpty()) {

			// Only the opening comma depends on the buffer; later entries are separated by the
			// first flag.
			if (buffer.length() >0 && buffer.charAt(buffer.length()-1) != '{')
				buffer.append(',');

			// Hashtable enumeration order is not defined, so the member order in a reply can
			// differ between calls.
			for (Enumeration<String> e = values.keys(); e.hasMoreElements();) {
				k = e.nextElement();
				String value = values.get(k);
				if (first) first = false;
				else buffer.append(',');
				buffer.append('"');
				buffer.append(k);	
				if (value.startsWith("[")) { //array
					buffer.append("\":");
					buffer.append(value);
				} else {
					buffer.append("\":\"");
					buffer.append(value);
					buffer.append('"');
				}
			}
		}
	}


	//####################################################
	//####### raw HTTP requests
	//###########################################

	public static void httpRawEvent(String host, boolean secure, String version, String httpmethod, boolean gzip, String contenttype, String query, String session, String userid, BufferedOutputStream os, BufferedInputStream is) throws Exception {
		/*
		 * query = <parameters>@<command>, anything after the first '.' is ignored
		 */
		SimpleDateFormat dateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz");	
		// In this method version is the HTTP version parameter. It hides the static brand field of
		// the same name and starts every status line.
		int i;

		if ((i = query.indexOf('.'))>0) query = query.substring(0, i);

		// lastIndexOf makes the final '@' the separator, so an unencoded '@' inside the
		// parameters, as in an e-mail address, stays in param.
		if ((i = query.lastIndexOf('@'))>=0) {

			// Both halves are decoded separately after the split, so an encoded %40 in the
			// parameters never acts as the separator.
			String param = URLDecoder.decode(query.substring(0,i),"UTF-8");
			String request = URLDecoder.decode(query.substring(i+1),"UTF-8");

			// PDF reports write their own headers and binary body, and pdfReports parses the raw
			// query again.
			if (request.equals("pdf_reports")) {
				Writer os2 = new OutputStreamWriter(os, "UTF-8");
				pdfReports(os, os2, secure, userid, version, gzip, query);
			} else {
				// Every command reply is prefixed with "ack". A handler that returns null produces
				// the text "acknull".
				String ret = "ack" + userCommandInternal(session, userid, request, param);

				Writer os2 = new OutputStreamWriter(os, "UTF-8");
				os2.write(version);
				os2.write(" 200 OK\r\n");
				os2.write("Date: "+dateFormat.format(new Date())+"\r\n");
				os2.write("Server: HSYCO/3.7.0 BETA Build 0126 DEV 80\r\n");
				// The length is counted in UTF-8 bytes to match the writer's encoding;
				// ret.length() would be too small for any non-ASCII text.
				os2.write("Content-length: "+ret.getBytes("UTF-8").length+"\r\n");
				os2.write("Content-type: text/plain\r\n");
				os2.write("Cache-Control: no-store, no-cache\r\n\r\n");
				os2.write(ret);
				os2.flush();
			}
		} else {
			// An upload is a query without '@' equal to "upload". The whole body is buffered in
			// memory before anything is checked.
			if (query.equals("upload")) {
				Writer os2 = new OutputStreamWriter(os, "UTF-8");		

				ByteArrayOutputStream bytesOut = new ByteArrayOutputStream();
				BufferedOutputStream outs = new BufferedOutputStream(bytesOut);
				byte[] buff = new byte[4096];
				int n = 0;
				while((n = is.read(buff)) >= 0) outs.write(buff, 0, n);
				outs.close();

				// userAdministratorCheck runs first, so upload is never reached for other users.
				// Both outcomes are sent with status 200, and the body ok or error, with a
				// Content-length of 2 or 5 to match, carries the result.
				if (userAdministratorCheck(userid) && upload(".", bytesOut.toByteArray()) != -1) {
					os2.write(version);
					os2.write(" 200 OK\r\n");
					os2.write("Date: "+dateFormat.format(new Date())+"\r\n");
					os2.write("Server: HSYCO/3.7.0 BETA Build 0126 DEV 80\r\n");

					os2.write("Content-length: 2\r\n");
					os2.write("Content-type: text/plain");
					os2.write("\r\nCache-Control: no-store, no-cache\r\n\r\n");
					os2.write("ok");
					os2.flush();

				} else {
					os2.write(version);
					os2.write(" 200 OK\r\n");
					os2.write("Date: "+dateFormat.format(new Date())+"\r\n");
					os2.write("Server: HSYCO/3.7.0 BETA Build 0126 DEV 80\r\n");

					os2.write("Content-length: 5\r\n");
					os2.write("Content-type: text/plain");
					os2.write("\r\nCache-Control: no-store, no-cache\r\n\r\n");
					os2.write("error");
					os2.flush();
				}

			} else {
				// Any other query without '@' gets an empty 200 reply.
				Writer os2 = new OutputStreamWriter(os, "UTF-8");

				os2.write(version);
				os2.write(" 200 OK\r\n");
				os2.write("Date: "+dateFormat.format(new Date())+"\r\n");
				os2.write("Server: HSYCO/3.7.0 BETA Build 0126 DEV 80\r\n");
				os2.write("Content-length: 0\r\n");
				os2.write("Content-type: text/plain\r\n");
				os2.write("Cache-Control: no-store, no-cache\r\n\r\n");
				os2.flush();
			}
		}
	}

	/******
	 * Used for gateway output control
	 */
	public static String userCommand(String session, String userid, String name, String param) {
		// Handles names of the form state.s.<sensorid>.<out|dout>.<n> with param on or 1, off or
		// 0. Example: "state.s.17.out.2" with "on" calls EMS.commandGeneric for output 2 of sensor
		// 17 when its model is 62, and returns "!". Any other combination, a sensor missing from
		// the cache or a parse error returns null.
		if (name.toLowerCase().startsWith("state.s.")) {
			try {
				String[] sa = name.split("[.]");
				SensorCache sensor = Polling.sensorCache.get(Integer.parseInt(sa[2]));
				// Model 62 accepts "out" 1 to 2 through EMS; models 90 and 91 accept "dout" 1 to 6
				// through M7TIC. The word is compared ignoring case.
				if (sensor.modelid==62) {
					int outid = Integer.parseInt(sa[4]);
					if (sa[3].equalsIgnoreCase("out") && outid >= 1 && outid <= 2) {
						if (param.equalsIgnoreCase("on") || param.equals("1")) {
							EMS.commandGeneric(sensor, outid, true);
							return "!";
						} else if (param.equalsIgnoreCase("off") || param.equals("0")) {
							EMS.commandGeneric(sensor, outid, false);
							return "!";
						} 
					}
				} else if ((sensor.modelid==90 || sensor.modelid==91)) { //M7 TIC
					int outid = Integer.parseInt(sa[4]);
					if (sa[3].equalsIgnoreCase("dout") && outid >= 1 && outid <= 6) {
						if (param.equalsIgnoreCase("on") || param.equals("1")) {
							M7TIC.commandOutput(sensor, outid, true);
							return "!";
						} else if (param.equalsIgnoreCase("off") || param.equals("0")) {
							M7TIC.commandOutput(sensor, outid, false);
							return "!";
						}
					}
				} 
			} catch (Exception e) { }
		}
		return null;
	}

	/**
	 * Forms named netsettings and modbussettings are handed to their settings classes and answered
	 * with "!". Other forms return null.
	 */
	public static String userSubmit(String session, String uid, String name, HashMap<String,String> fields) {
		if (name.equals("netsettings")) {
			NetSettings.userSubmit(session, uid, fields);
			return "!";
		} else if (name.equals("modbussettings")) {
			ModbusGatewaySettings.userSubmit(session, uid, fields);
			return "!";
		}
		return null;
	}
	
	/**
	 * Maps request names to handlers, each of which returns a "data:..." string and does its own
	 * rights check. Any exception a handler throws, such as a parse error or SQLException, becomes
	 * "data:error". An unknown request returns null, which httpRawEvent sends as "acknull".
	 */
	public static String userCommandInternal(String session, String userid, String request, String param) throws Exception {
		try {
			if (request.equals("read_sensor")) return readSensor(userid, param);
			else if (request.equals("read_energy")) return readEnergy(userid, param);

			// settings
			else if (request.equals("req_access")) return reqAccess(userid, param);
			else if (request.equals("set_access")) return setAccess(userid, param);
			else if (request.equals("set_trialcode")) return setTrialCode(userid, param);

			else if (request.equals("req_currentlocaltime")) return reqCurrentLocalTime(userid); 
			else if (request.equals("req_systemsettings")) return reqSystemSettings(userid); 
			else if (request.equals("set_systemsettings")) return setSystemSettings(userid,param); 
			else if (request.equals("req_timezones")) return reqTimeZones(userid); 
			else if (request.equals("set_timeauto") || request.equals("set_timemanual")) return setTime(userid, param);

			//racks
			else if (request.equals("req_racks")) return reqRacks(userid); 
			else if (request.equals("new_rack")) return newRack(userid,param);
			else if (request.equals("edit_rack")) return editRack(userid,param);
			else if (request.equals("command_rack")) return commandRack(userid, param);

			//loads
			else if (request.equals("req_loads")) return reqLoads(userid); 
			else if (request.equals("new_load")) return newLoad(userid,param);
			else if (request.equals("edit_load")) return editLoad(userid,param);
			else if (request.equals("command_load")) return commandLoad(userid, param);

			//groups
			else if (request.equals("req_groups")) return reqGroups(userid); 
			else if (request.equals("new_group")) return newGroup(userid,param);
			else if (request.equals("edit_group")) return editGroup(userid,param);
			else if (request.equals("command_group")) return commandGroup(userid, param);

			//gateways 
			else if (request.equals("req_gateways")) return reqGateways(userid);
			else if (request.equals("new_gateway")) return newGateway(userid, param);
			else if (request.equals("edit_gateway")) return editGateway(userid, param);
			else if (request.equals("command_gateway")) return commandGateway(userid, param);
			else if (request.equals("test_gateway")) return testGateway(userid, param);

			//links
			else if (request.equals("req_links")) return reqLinks(userid);

			//sensors	
			else if (request.equals("req_sensors")) return reqSensors(userid);
			else if (request.equals("new_sensor")) return newSensor(userid, param);
			else if (request.equals("edit_sensor")) return editSensor(userid, param);
			else if (request.equals("command_sensor")) return commandSensor(userid, param);
			else if (request.equals("test_sensor")) return testSensor(userid, param);

			//alarms
			else if (request.equals("req_alarms")) return reqAlarms(userid);
			else if (request.equals("set_alarm")) return setAlarm(userid, param);
			
			else if (request.equals("req_models")) return reqModels(userid);
			else if (request.equals("req_concentrators")) return reqConcentrators(userid);

			else if (request.equals("req_energycost")) return reqEnergyCost(userid);
			else if (request.equals("set_energycost")) return setEnergyCost(userid, param);

			else if (request.equals("req_emailsettings")) return reqEmailSettings(userid); 
			else if (request.equals("set_emailsettings")) return setEmailSettings(userid, param);
			else if (request.equals("test_emailsettings")) return testEmailSettings(userid, param);

			else if (request.equals("req_telegramsettings")) return reqTelegramSettings(userid); 
			else if (request.equals("set_telegramsettings")) return setTelegramSettings(userid, param);
			else if (request.equals("test_telegramsettings")) return testTelegramSettings(userid, param);

			else if (request.equals("req_autoreportsettings")) return reqAutoReportSettings(userid); 
			else if (request.equals("set_autoreportsettings")) return setAutoReportSettings(userid, param);

			else if (request.equals("req_alertsettings")) return reqAlertSettings(userid); 
			else if (request.equals("set_alertsettings")) return setAlertSettings(userid, param);

			else if (request.equals("dbzip")) return dbZip(userid, param);

			else if (request.equals("req_greenup_config")) return reqGreenUpConfiguration(userid);
			else if (request.equals("set_greenup_config")) return setGreenUpConfiguration(userid, param);

			else if (request.equals("command_gmaint")) return commandGmaint(userid, param);
			else if (request.equals("command_gmanagement")) return commandGmanagement(userid, param);

			else if (request.equals("csv_regen")) return csvRegen(userid, param);
			else if (request.equals("reports")) return reports(userid, param);

		} catch (Exception e) {
			return "data:error";
		}
		return null;
	}

	/**
	 * Admin only. Deletes TASKS rows for the chosen data family so that generation for those tasks
	 * starts again. The SQL condition is built only from fixed strings, and param just selects
	 * one. 'ensdata%' has no dot, so it also matches task ids that start with ensdatawater and
	 * ensdatagas.
	 */
	private static String csvRegen(String userid, String param) throws Exception {	
		if (userAdministratorCheck(userid)) {
			String condition;
			// Each family matches its task ids by prefix; endata is the only exact name.
			if ("stdata".equals(param))
				condition = "taskid like 'stdata.%'";
			else if ("eqdata".equals(param))
				condition = "taskid like 'eqdata.%'";
			else if ("thdata".equals(param))
				condition = "taskid like 'thdata.%'";
			else if ("ensdata".equals(param))
				condition = "taskid like 'ensdata%'";
			else if ("endata".equals(param))
				condition = "taskid = 'endata'";
			else if ("all".equals(param)) {
				// "all" also runs the timestamp step and deletes userdata/devices and
				// userdata/energy before clearing every family, including the three charge-table
				// families.
				DataProcessor.fixTablesTimestamp();
				delete (new File("userdata/devices"));
				delete (new File("userdata/energy"));	
				condition = "taskid like 'stdata.%' OR taskid like 'eqdata.%' OR taskid like 'thdata.%' OR TASKID like 'ensdata%' OR TASKID = 'endata' OR taskid like 'cscharges.%' OR taskid like 'csstat.%' OR taskid like 'csstate.%'";
			}
			else return "data:error";
			messageLog("WARNING: CSV FILES REGENERATION REQUEST [" + param.toUpperCase()+"]");
			try {
				// A failed delete is swallowed and answered with data:error below.
				PreparedStatement pstmt = user.databaseConnection.prepareStatement("delete from tasks where "+ condition);
				pstmt.execute();
				pstmt.close();
				return "data:ok";	
			} catch (Exception e) { }
		}
		return "data:error";
	}

	/**
	 * Expects "type,args@pdf_reports": yearly,Y; monthly,Y,M; yearlysensors,Y,ids;
	 * monthlysensors,Y,M,ids. Example: "monthlysensors,Y,M,5,9" gives ids {5,9}. The PDF is built
	 * in memory, gzipped when asked, and sent as an attachment. An unknown type gets an "error"
	 * body. Fewer than two fields, or a non-numeric argument, write nothing at all. The return
	 * value is always false.
	 */
	static boolean pdfReports(OutputStream raw, Writer out, boolean secure, String userid, String version, boolean gzip, String query) {
		if (user.checkUserRights(userid, "view")) {
			try {
				int separator;
				separator = query.lastIndexOf('@');
				String request = URLDecoder.decode(query.substring(separator+1),"UTF-8");
				if ("pdf_reports".equalsIgnoreCase(request)) {
					String[] sa = URLDecoder.decode(query.substring(0,separator),"UTF-8").split(",");
					byte[] responseBytes = null;
					if (sa.length >= 2) {
						String filename = null;
						if ("yearly".equalsIgnoreCase(sa[0])) {
							responseBytes = Reports.annualReportPDF(Integer.parseInt(sa[1]));
							filename = "yearly-report_"+sa[1]+".pdf";
						} else if ("monthly".equalsIgnoreCase(sa[0])) {
							responseBytes = Reports.monthlyReportPDF(Integer.parseInt(sa[1]),Integer.parseInt(sa[2]));
							filename = "monthly-report_"+sa[1]+"-"+sa[2]+".pdf";
						} else if ("yearlysensors".equalsIgnoreCase(sa[0])) {
							// Sensor ids start at field 2 for yearly sensor reports and at field 3
							// for monthly ones.
							int[] ids = new int[sa.length-2];
							for(int i=0; i<ids.length; i++) {
								ids[i] = Integer.parseInt(sa[i+2]);
							}
							responseBytes = Reports.annualSensorsReportPDF(Integer.parseInt(sa[1]), ids);
							filename = "detailed-yearly-report_"+sa[1]+".pdf";
						} else if ("monthlysensors".equalsIgnoreCase(sa[0])) {
							int[] ids = new int[sa.length-3];
							for(int i=0; i<ids.length; i++) {
								ids[i] = Integer.parseInt(sa[i+3]);
							}
							responseBytes = Reports.monthlySensorsReportPDF(Integer.parseInt(sa[1]),Integer.parseInt(sa[2]), ids);
							filename = "detailed-monthly-report_"+sa[1]+"-"+sa[2]+".pdf";
						}
						// With gzip the compressed size becomes Content-length and a
						// Content-Encoding header is added.
						if (responseBytes != null) {
							if (gzip) {
								ByteArrayOutputStream baos = new ByteArrayOutputStream();
								GZIPOutputStream gzos = new GZIPOutputStream(baos);
								gzos.write(responseBytes, 0, responseBytes.length);
								gzos.close();
								responseBytes = baos.toByteArray();
							}
							
							out.write(version);
							out.write(" 200 OK\r\n");
							// The Date header here uses Date.toString, not the formatter
							// httpRawEvent uses.
							out.write("Date: "+new Date()+"\r\n");
							out.write("Server: HSYCO/3.7.0 BETA Build 0126 DEV 80\r\n");

							out.write("Content-length: "+responseBytes.length+"\r\n");
							if (gzip) out.write("Content-Encoding: gzip\r\n");
							out.write("Content-disposition: attachment; filename="+filename+"\r\n");
							out.write("Content-type: application/octet-stream\r\n");

							out.write("Cache-Control: no-store, no-cache\r\n\r\n");
							out.flush();
							// The headers went through the Writer and were flushed first; both
							// wrap the same stream, so without that flush the buffered header text
							// would follow the body bytes.
							raw.write(responseBytes);
							raw.flush();
						} else {
							out.write(version);
							out.write(" 200 OK\r\n");
							out.write("Date: "+new Date()+"\r\n");
							out.write("Server: HSYCO/3.7.0 BETA Build 0126 DEV 80\r\n");
							out.write("Content-length: 5\r\n");
							out.write("Content-type: text/plain");
							out.write("\r\nCache-Control: no-store, no-cache\r\n\r\n");
							out.write("error");
							out.flush();
						}
					}
				}
			} catch (Exception e) { }
		}
		return false;
	}

	

	
	//"reports"
	//Health, rights checked
	//Given parameters, run report run set by the user - AdminsOnly
	//In: "data,run,type,fyear,fmon,fday,tyear,tmon,tday,cost,period,device1,device2,..."
	// "type" is "meters", "loads", "groups" or "charges" 
	//In: "data,cancel"
	//Out: "data:ok|busy|error"
	private static String reports(String userid, String param) throws Exception {
		// Admin only. "run" needs at least one device id (more than 11 fields) and starts one
		// background task on exec; "cancel" stops a run or cleans up. The handler answers data:ok
		// at once, and the task reports progress through xreport.status.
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
			// Fields for run: data, run, type, from year, month, day, to year, month, day, cost
			// flag, period, then device ids.
			if ("run".equals(parts[1])&&parts.length>11) {
				// reportsStatus is set to 1 inside the task, so this busy test sees only runs that
				// have already started.
				if (reportsStatus==1) { //Busy?
					return "data:busy"; //Generator busy
				}
				// Device ids start at field 11; 13 fields give two ids.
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
				// A period of 15 means the configured consolidation interval: with the interval
				// set to 10, a request for 15 uses 10. Any other value is used as given.
				final int period = p==15?dataConsolidationIntervalMinutes:p;
				if ("meters".equals(parts[2])) {
					Runnable task = new Runnable() {
						public void run() { //In various steps
							// Size budget of 100,000,000 bytes shared by the three steps. Each
							// step's returned size is subtracted, so when step 2 returns
							// 30,000,000 the next step may use 70,000,000.
							final long maxfilesize = 100000000; //File size limit for meter data in bytes
							long remainingsize = maxfilesize;
							reportsKillSwitch = false;
							reportsStatus = 1;
							// Clears files from a previous report before the new one is written.
							// It also resets the status indicators, which the next line overwrites
							// with 1/3.
							reportsCancel(); //Remove old temporary data
							uiSet("xreport.status", "value", "1/3");
							remainingsize -= DataProcessor.reportEnergyDevices(2, cost, fromyear, frommonth, fromday, toyear, tomonth, today, period, remainingsize, devices);
							uiSet("xreport.status", "value", "2/3");
							remainingsize -= DataProcessor.reportEnergyDevices(3, cost, fromyear, frommonth, fromday, toyear, tomonth, today, period, remainingsize, devices);
							uiSet("xreport.status", "value", "3/3");
							DataProcessor.reportEnergyDevices(4, cost, fromyear, frommonth, fromday, toyear, tomonth, today, period, remainingsize, devices);
							// The kill switch is checked only after the last step. A cancel during
							// a step lets the remaining steps finish; then the output is deleted
							// and the status returns to -1.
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
							// Loads run in one step with the full 100,000,000-byte limit.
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
					// Groups follow the same three-step pattern and shared budget as meters.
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
					// Charges run in one step and take no cost or period argument.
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
				// While a run is busy, cancel only raises the kill switch, and the task cleans up
				// when it ends. Otherwise the report files are deleted at once.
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
		// Deletes the plain files in reportdata. A missing directory makes listFiles return null,
		// and the exception is swallowed. The status, progress and truncated indicators are reset
		// in every case.
		try {
			File path = new File("reportdata");
			File[] files = path.listFiles();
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
    	// Admin only. Writes the .dbzipbackup or .dbziprestore flag file that the startup dbZip()
    	// acts on. It then schedules exit(0) after 5,000 ms on exec, so this reply is returned
    	// before the process stops. Any other param writes nothing and returns data:error.
    	boolean exit = false;
    	if (userAdministratorCheck(userid)) {
        	try {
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
    	// An empty param asks for the caller's own rights. A non-empty param names another user
    	// and needs an administrator. The final else is never reached, because a length is never
    	// negative.
    	String uid;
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
    	// 16 matches the varchar(16) of access.userid.
    	if (uid.length()>16) { return "data:error"; } //Reject overlong user ids
    	PreparedStatement pstmt = databaseConnection.prepareStatement("select rights from access where userid = ?");
    	pstmt.setString(1, uid);
    	ResultSet rs = pstmt.executeQuery();
    	if (rs.next()) {
    		String rights = rs.getString(1);
    		// The stored rights text is inserted unquoted. For example, rights "conf:1,view:1"
    		// give {"access":{admin:1,conf:1,view:1}, so these keys are not JSON strings. The
    		// optional members usermenu, multitype, trialcounter, greenup, modbusgate and eq
    		// follow userid.
    		if (rights.length()>0) {
	    		String usermenu = "";
	    		String multitype = "";
	    		String trial = "";
	    		String greenup = "";
	    		String modbusgate =  "";
	    		String eqsupport = "";
	    		// Every property in www/text_user.txt whose key starts with "menu" becomes a
	    		// usermenu member named by the rest of the key: menu3=Reports gives "3":"Reports".
	    		// A missing file leaves usermenu out.
	    		try { //Custom user menu?
    				StringBuffer sb = new StringBuffer();
    				FileInputStream inputStream = new FileInputStream("www/text_user.txt");
    			    Properties p = new Properties();
    				p.load(inputStream);
    				inputStream.close();
    				for (Enumeration<?> e=p.propertyNames();e.hasMoreElements();) {
    					String k = (String) e.nextElement();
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
		    	// multitype is sent when any sensor has a loadid below -1; -3 and -4 are the water
		    	// and gas load ids that energyView checks.
		    	pstmt = databaseConnection.prepareStatement("select count(*) from sensors where loadid < -1");
		    	rs = pstmt.executeQuery();
		    	if (rs.next()) {
		    		if (rs.getInt(1)>0) {
		    			multitype = ",\"multitype\":\"true\"";
		    		}
		    	}
		    	pstmt.close();
		    	// trialcounter is sent only while a trial file exists, that is, while the counter
		    	// is not -1.
		    	if (trialCounter!=-1) {
		    		trial = ",\"trialcounter\":"+trialCounter;
		    	}
		    	// greenup is always sent, as the text true or false.
		    	greenup = ",\"greenup\":\""+greenUpEnabled+"\"";
		    	if (ModbusGatewaySettings.isEnabled()) {
		    		modbusgate = ",\"modbusgate\":\"true\"";
		    	}
		    	// License level 10 adds "eq":"false".
		    	if (VVVV==10) {
		    		eqsupport = ",\"eq\":\"false\"";
		    	}
		    	return "data:{\"access\":{"+(userAdministratorCheck(userid)?"admin:1,":"admin:0,")+rights+"},\"userid\":\""+userid+"\""+multitype+usermenu+trial+greenup+modbusgate+eqsupport+"}";
    		}
    	}
    	pstmt.close();
    	// A missing user or an empty rights string gets every right at 0, while admin still
    	// follows userAdministratorCheck.
    	return "data:{\"access\":{"+(userAdministratorCheck(userid)?"admin:1,":"admin:0,")+"conf:0,maint:0,data:0,view:0,control:0},\"userid\":\""+userid+"\"}";
	}

	
	//Health, rights checked
	//Receives right settings from one user to an other
	//In: "data,targetuser,rights" request
	//Out: "data:"rights"|error" response
	public static String setAccess(String userid, String param) throws Exception {
		// Splits once, so the rights part keeps its commas: "installer,conf:1,maint:0" targets
		// installer with "conf:1,maint:0". Without any comma parts[1] throws, and the dispatcher
		// answers data:error. An existing user is updated and a new one inserted; the reply is the
		// target's rights as reqAccess builds them.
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
    		pstmt.close();
    		Polling.checkPoint(false);
        	return reqAccess(userid, uid);
		}
		return "data:error";
	}
	
	    
	//Health, rights checked
	//Receives a trial code from the user, registers the software to a full release
	//In: "data,code" request
	//Out: "data:ok|error"
	public static String setTrialCode(String userid, String param) throws Exception {
		// Admin only. A code that trialUnlock accepts ends the trial.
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
		// Keys are unquoted, as in reqAccess. The server name is URL-encoded with '+' turned back
		// into spaces.
		StringBuffer sb = new StringBuffer("data:{\"systemsettings\":{language:\"");
		sb.append(localeToId().toLowerCase());
		sb.append("\",servername:\"");
		sb.append(URLEncoder.encode(Configuration.publicServerName, "UTF-8").replace('+',  ' '));
		sb.append("\",csvdecimalsep:\"");
		sb.append(varGet("csvdecimalsep!"));
		sb.append("\",csvfieldsep:\"");
		sb.append(varGet("csvfieldsep!"));
		sb.append("\",sampleinterval:\"");
		sb.append(dataConsolidationIntervalMinutes);
		sb.append("\",timeout:\"");
		// keyInactivityMillis in whole hours: 7,200,000 ms gives 2.
		sb.append(Configuration.keyInactivityMillis/(1000*60*60));
		sb.append("\"}}");
		return sb.toString();
	}
    	
	
	//Health, rights checked
	//Receives current local time request from the user
	//In: "data," request
	//Out: "data:"time"" response to User:read
	private static String reqCurrentLocalTime(String userid) throws Exception {
		// Uses the JVM default time zone with the stored locale.
		StringBuffer sb = new StringBuffer("data:{\"currentlocaltime\":{\"year\":\"");
		Calendar cal = Calendar.getInstance(locale);
		sb.append(cal.get(Calendar.YEAR));
		sb.append("\",\"month\":\"");
		// Calendar months are 0-based, so month 8 becomes "09" and month 9 becomes "10". The other
		// fields are padded to two digits.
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
		sb.append(TimeZone.getDefault().inDaylightTime(cal.getTime())?"on":"off");		
		sb.append("\",\"zone\":\"");
		// The index in ZONES, or -1 when the default zone is not in the list.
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
		// Admin only. Expects language id, encoded server name, inactivity hours, decimal
		// separator (point or comma), field separator (semicolon or comma), interval (10 or 15)
		// and an optional password. Checks and changes run in order and are not undone, so when a
		// later field is invalid, the locale, reinit and separators already applied stay. A
		// non-admin gets null.
		if (userAdministratorCheck(userid)) {
			String[] parts = param.split(",");
			if (parts.length!=6&&parts.length!=7) {
				return "data:error";
			}
			try {
				// The hours must be a positive whole number, and non-numeric text throws as well.
				if (Integer.parseInt(parts[2])<=0) {
					throw new Exception();
				}
				if (parts[1].length()<1) {
					throw new Exception();
				}
				String servername = URLDecoder.decode(parts[1], "UTF-8");
				for (int i=0;i<servername.length();i++) {
					char c = servername.charAt(i);
					// After decoding, server names may hold only ASCII letters, digits, '.' and
					// '-'.
					if (!((c>='a'&&c<='z')||(c>='A'&&c<='Z')||(c>='0'&&c<='9')||c=='.'||c=='-')) {
						throw new Exception();
					}
				}
				// Language ids mirror localeToId: bf and bn are the two Belgian locales, cn maps
				// to zh_CN and gr to el_GR, and an unknown id throws.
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
					// setSysPwd changes the system and Samba password of the wsmeasure account. A
					// failure answers data:error after the earlier settings were already applied.
					if (!setSysPwd("wsmeasure", URLDecoder.decode(parts[6], "UTF-8"))) {
						throw new Exception();
					}
				}

				//Modify hsyco.ini
				Properties ini = new Properties();
				FileInputStream iniStream = new FileInputStream("hsyco.ini");
				ini.load(iniStream);
				iniStream.close();
				// hsyco.ini is rewritten only when the received server name or hours differ from
				// the stored ones. The comparison and the stored value both use parts[1] as
				// received, before URL decoding.
				if (!parts[1].equals(ini.getProperty("ServerName"))||!parts[2].equals(ini.getProperty("KeysInactivityHours"))) {
					ini.put("ServerName", parts[1]); 
					ini.put("KeysInactivityHours", parts[2]);
					safePropertiesStore(ini, "hsyco.ini");
				}
				
				// Follows the varSet changes made above.
				hsycoCheckPoint();
				return reqSystemSettings(userid);
			} catch (Exception e) {
			}
			return "data:error";
		}
		return null;
	}
	
	
	//Health, rights checked
	//Receives supported time zones request from the user
	//In: "data," request
	//Out: "data:[index[localname,timezoneoffsetinhours]+]" response to administrators, error to other users
	private static String reqTimeZones(String userid) throws Exception {
    	// Admin only. Sends each zone as index → [id, raw offset in whole hours]. The raw offset
    	// ignores daylight saving: GMT-5 gives -18,000,000 / 3,600,000 = -5.
    	StringBuffer sb = new StringBuffer("data:{\"timezones\":{");
    	if (userAdministratorCheck(userid)) {
	    	for (int i=0;i<ZONES.size();i++) {
	    		TimeZone tz = ZONES.elementAt(i);
	    		sb.append(i==0?"\"":",\"");
	    		sb.append(i);
	    		sb.append("\":[\"");
	    		sb.append(URLEncoder.encode(tz.getID(), "UTF-8").replace('+',  ' ')); //Let UTF-8 handle special chars
	    		sb.append("\",\"");
	    		// Integer division, so an offset that is not a whole number of hours would be
	    		// truncated.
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
		// Admin only. One field selects a zone and turns automatic time on, running ntpdate at
		// once. Six fields (zone, year, month, day, hour, minute) select a zone and set date and
		// time by hand, turning automatic time off. The zone is applied first in both cases. Any
		// other count gives data:error, and a non-admin gets null.
		if (userAdministratorCheck(userid)) {
			String[] parts = param.split(",");
			if (parts.length==1) {
				// execTimeZone returns false for an index outside ZONES.
				if (execTimeZone(Integer.parseInt(parts[0]))) {
					varSet("networktimeupdate!", "true");
					autoTimeUpdate = true;
					execNtpdate();
					return reqCurrentLocalTime(userid);
				} else {
					return "data:error";
				}
			} else if (parts.length==6) {
				// The date is set only when the zone step succeeded.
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
		return null;
	}
	

	//"reqRacks" (public)
	//AU
	//Returns the list of physical load racks
	//In: "data,"
	//Out: "data:{racks}|empty|error|noaccess"
	public static String reqRacks(String userid) throws Exception {
		// An empty right name passes for any user holding at least one right. null from
		// selectAllRacks means a query error, and an empty string means no racks.
		if (checkUserRights(userid, "")) { //Authenticated at least
			String result = selectAllRacks();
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
		// Split once, so the description may hold commas. The name is decoded and must not be
		// empty. The reply carries the new identity value as newid together with the full rack
		// list.
		String[] parts = param.split(",", 2);
		if (parts.length!=2) { return "data:error"; }
		if (checkUserRights(userid, "conf")) {
			String name = URLDecoder.decode(parts[0], "UTF-8");
			if (name.length()<=0) { return "data:error"; }
			PreparedStatement pstmt = databaseConnection.prepareStatement("insert into racks (name, description, enabled) values (?, ?, true)", Statement.RETURN_GENERATED_KEYS);
			pstmt.setString(1, name);
			pstmt.setString(2, URLDecoder.decode(parts[1], "UTF-8"));
			pstmt.execute();
			ResultSet rs = pstmt.getGeneratedKeys();
			if (rs.next()) {
				String id = rs.getString(1);
				rs.close();
				pstmt.close();
				Polling.checkPoint(false);
				return "data:{\"newid\":\""+id+"\",\"racks\":{"+selectAllRacks()+"}}";
			} else {
				pstmt.close();
				return "data:error"; 
			}
		} else {
			return "data:noaccess";
		}
	}

    /**
     * Fields: id, name, description. The limit of 3 keeps any commas in the description.
     */
    public static String editRack(String userid, String param) throws Exception {

        String par[] = param.split(",", 3);
        if (par.length != 3) return "data:error";

        if (!checkUserRights(userid, "conf")) return "data:noaccess";

        String name = URLDecoder.decode(par[1], "UTF-8");
        if (name.length() <= 0) return "data:error";
        PreparedStatement query = databaseConnection.prepareStatement("update racks set name = ?, description = ? where rackid = ?");
        query.setString(1, name);
        query.setString(2, URLDecoder.decode(par[2], "UTF-8"));
        query.setInt(3, Integer.parseInt(par[0]));
        query.execute();
        query.close();

        Polling.checkPoint(false);

        String ret = selectAllRacks();
        if (ret == null) return "data:error";
        if (ret.length() == 0) return "data:empty";

        return "data:{\"racks\":{" + ret + "}}";
    }

    /**
     * Needs conf. The action word is the second of exactly two fields.
     */
    public static String commandRack(String userid, String param) throws Exception {

        String par[] = param.split(",");
        if (par.length != 2) return "data:error";

        if (!checkUserRights(userid, "conf")) return "data:noaccess";

        if (par[1].equals("disable")) {
            PreparedStatement query = databaseConnection.prepareStatement("update racks set enabled = false where rackid = ?");
            query.setInt(1, Integer.parseInt(par[0]));
            query.execute();
            query.close();
        } else if (par[1].equals("enable")) {
            PreparedStatement query = databaseConnection.prepareStatement("update racks set enabled = true where rackid = ?");
            query.setInt(1, Integer.parseInt(par[0]));
            query.execute();
            query.close();
        } else if (par[1].equals("purge")) {
            // Purge deletes only the rack row; gateways keep whatever rackid they had.
            PreparedStatement query = databaseConnection.prepareStatement("delete from racks where rackid = ?");
            query.setInt(1, Integer.parseInt(par[0]));
            query.execute();
            query.close();
        } else
            return "data:error";

        String ret = selectAllRacks();
        if (ret == null) return "data:error";
        if (ret.length() == 0) return "data:empty";
        return "data:{\"racks\":{" + ret + "}}";
    }

    /**
     * Builds id → [name, description, enabled|disabled] members, or "" when there are no rows and
     * null on any error.
     */
    private static String selectAllRacks() {
        StringBuffer ret = new StringBuffer();
        try {
            PreparedStatement query = databaseConnection.prepareStatement("select rackid, name, description, enabled from racks");
            ResultSet rs = query.executeQuery();
            while (rs.next()) {
                if (ret.length() > 0) ret.append(',');
                ret.append('"');
                ret.append(rs.getString(1));
                ret.append("\":[\"");
                // Text is URL-encoded with '+' turned back into spaces, so "Rack A&B" is sent as
                // "Rack A%26B".
                ret.append(URLEncoder.encode(rs.getString(2), "UTF-8").replace('+', ' '));
                ret.append("\",\"");
                ret.append(URLEncoder.encode(rs.getString(3), "UTF-8").replace('+', ' '));
                ret.append("\",\"");
                ret.append(rs.getBoolean(4) ? "enabled\"]" : "disabled\"]");
            }
            rs.close();
            query.close();
            return ret.toString();
        } catch (Exception ex) { }
        return null;
    }

    public static String reqLoads(String userid) throws Exception {

        if (!checkUserRights(userid, "")) return "data:noaccess";

        String ret = selectAllLoads();
        if (ret == null) return "data:error";
        if (ret.length() == 0) return "data:empty";

        return "data:{\"loads\":{" + ret + "}}";
    }

    public static String newLoad(String userid, String param) throws Exception {

        if (!checkUserRights(userid, "conf")) return "data:noaccess";

        // The whole param is the name, so no split is needed.
        String name = URLDecoder.decode(param, "UTF-8");
        if (name.length() <= 0) return "data:error";

        PreparedStatement query = databaseConnection.prepareStatement("insert into loads (name, locked, enabled) values (?, false, true)", Statement.RETURN_GENERATED_KEYS);
        query.setString(1, name);
        query.execute();

        ResultSet rs = query.getGeneratedKeys();
        if (rs.next()) {
            String newid = rs.getString(1);
            rs.close();
            query.close();

            Polling.checkPoint(false);

            return "data:{\"newid\":\"" + newid + "\",\"loads\":{" + selectAllLoads() + "}}";
        }

        return "data:error";
    }

    public static String editLoad(String userid, String param) throws Exception {

        // Split without a limit, so a raw comma in the name gives more than two fields and an
        // error; an encoded %2C is accepted.
        String par[] = param.split(",");
        if (par.length != 2) return "data:error";

        if (!checkUserRights(userid, "conf")) return "data:noaccess";

        String name = URLDecoder.decode(par[1], "UTF-8");
        if (name.length() <= 0) return "data:error";
        // The locked = false condition leaves the default loads unchanged and raises no error.
        PreparedStatement query = databaseConnection.prepareStatement("update loads set name = ? where loadid = ? and locked = false");
        query.setString(1, name);
        query.setInt(2, Integer.parseInt(par[0]));
        query.execute();
        query.close();

        Polling.checkPoint(false);

        String ret = selectAllLoads();
        if (ret == null) return "data:error";
        if (ret.length() == 0) return "data:empty";

        return "data:{\"loads\":{" + ret + "}}";
    }

    public static String commandLoad(String userid, String param) throws Exception {

        String par[] = param.split(",");
        if (par.length != 2) return "data:error";

        if (!checkUserRights(userid, "conf")) return "data:noaccess";

        if (par[1].equals("disable")) {
            PreparedStatement query = databaseConnection.prepareStatement("update loads set enabled = false where loadid = ?");
            query.setInt(1, Integer.parseInt(par[0]));
            query.execute();
            query.close();
        } else if (par[1].equals("enable")) {
            PreparedStatement query = databaseConnection.prepareStatement("update loads set enabled = true where loadid = ?");
            query.setInt(1, Integer.parseInt(par[0]));
            query.execute();
            query.close();
        } else if (par[1].equals("purge")) {
            // Locked loads are never deleted, and the request still answers with the list.
            PreparedStatement query = databaseConnection.prepareStatement("delete from loads where loadid = ? and locked = false");
            query.setInt(1, Integer.parseInt(par[0]));
            query.execute();
            query.close();
        } else
            return "data:error";

        String ret = selectAllLoads();
        if (ret == null) return "data:error";
        if (ret.length() == 0) return "data:empty";
        return "data:{\"loads\":{" + ret + "}}";
    }

    private static String selectAllLoads() {
        StringBuffer ret = new StringBuffer();
        try {
            PreparedStatement query = databaseConnection.prepareStatement("select loadid, name, locked, enabled from loads");
            ResultSet rs = query.executeQuery();
            while (rs.next()) {
                if (ret.length() > 0) ret.append(',');
                ret.append('"');
                ret.append(rs.getString(1));
                ret.append("\":[\"");
                ret.append(URLEncoder.encode(rs.getString(2), "UTF-8").replace('+', ' '));
                ret.append("\",\"");
                // The state is disabled when enabled is false, and otherwise locked or enabled
                // according to the locked flag.
                if (rs.getBoolean(4))
                    if (rs.getBoolean(3))
                        ret.append("locked\"]");
                    else
                        ret.append("enabled\"]");
                else
                    ret.append("disabled\"]");
            }
            rs.close();
            query.close();
            return ret.toString();
        } catch (Exception ex) { }
        return null;
    }

    public static String reqGroups(String userid) throws Exception {

        if (!checkUserRights(userid, "")) return "data:noaccess";

        String ret = selectAllGroups();
        if (ret == null) return "data:error";
        if (ret.length() == 0) return "data:empty";

        return "data:{\"groups\":{" + ret + "}}";
    }

    public static String newGroup(String userid, String param) throws Exception {

        String par[] = param.split(",", 2);
        if (par.length != 2) return "data:error";

        if (!checkUserRights(userid, "conf")) return "data:noaccess";

        String name = URLDecoder.decode(par[0], "UTF-8");
        if (name.length() <= 0) return "data:error";
        PreparedStatement query = databaseConnection.prepareStatement("insert into groups (name, description, enabled) values (?, ?, true)", Statement.RETURN_GENERATED_KEYS);
        query.setString(1, name);
        query.setString(2, URLDecoder.decode(par[1], "UTF-8"));
        query.execute();

        ResultSet rs = query.getGeneratedKeys();
        if (rs.next()) {
            String newid = rs.getString(1);
            rs.close();
            query.close();

            Polling.checkPoint(false);

            return "data:{\"newid\":\"" + newid + "\",\"groups\":{" + selectAllGroups() + "}}";
        }

        return "data:error";
    }

    public static String editGroup(String userid, String param) throws Exception {

        String par[] = param.split(",", 3);
        if (par.length != 3) return "data:error";

        if (!checkUserRights(userid, "conf")) return "data:noaccess";

        String name = URLDecoder.decode(par[1], "UTF-8");
        if (name.length() <= 0) return "data:error";
        PreparedStatement query = databaseConnection.prepareStatement("update groups set name = ?, description = ? where groupid = ?");
        query.setString(1, name);
        query.setString(2, URLDecoder.decode(par[2], "UTF-8"));
        query.setInt(3, Integer.parseInt(par[0]));
        query.execute();
        query.close();

        Polling.checkPoint(false);

        String ret = selectAllGroups();
        if (ret == null) return "data:error";
        if (ret.length() == 0) return "data:empty";

        return "data:{\"groups\":{" + ret + "}}";
    }

    public static String commandGroup(String userid, String param) throws Exception {

        String par[] = param.split(",");
        if (par.length != 2) return "data:error";

        if (!checkUserRights(userid, "conf")) return "data:noaccess";

        if (par[1].equals("disable")) {
            PreparedStatement query = databaseConnection.prepareStatement("update groups set enabled = false where groupid = ?");
            query.setInt(1, Integer.parseInt(par[0]));
            query.execute();
            query.close();
        } else if (par[1].equals("enable")) {
            PreparedStatement query = databaseConnection.prepareStatement("update groups set enabled = true where groupid = ?");
            query.setInt(1, Integer.parseInt(par[0]));
            query.execute();
            query.close();
        } else if (par[1].equals("purge")) {
            PreparedStatement query = databaseConnection.prepareStatement("delete from groups where groupid = ?");
            query.setInt(1, Integer.parseInt(par[0]));
            query.execute();
            query.close();
        } else
            return "data:error";

        String ret = selectAllGroups();
        if (ret == null) return "data:error";
        if (ret.length() == 0) return "data:empty";
        return "data:{\"groups\":{" + ret + "}}";
    }

    /**
     * Same member format as selectAllRacks: id → [name, description, enabled|disabled].
     */
    private static String selectAllGroups() {
        StringBuffer ret = new StringBuffer();
        try {
            PreparedStatement query = databaseConnection.prepareStatement("select groupid, name, description, enabled from groups");
            ResultSet rs = query.executeQuery();
            while (rs.next()) {
                if (ret.length() > 0) ret.append(',');
                ret.append('"');
                ret.append(rs.getString(1));
                ret.append("\":[\"");
                ret.append(URLEncoder.encode(rs.getString(2), "UTF-8").replace('+', ' '));
                ret.append("\",\"");
                ret.append(URLEncoder.encode(rs.getString(3), "UTF-8").replace('+', ' '));
                ret.append("\",\"");
                ret.append(rs.getBoolean(4) ? "enabled\"]" : "disabled\"]");
            }
            rs.close();
            query.close();
            return ret.toString();
        } catch (Exception ex) { }
        return null;
    }

    public static String reqGateways(String userid) throws Exception {

        if (!checkUserRights(userid, "")) return "data:noaccess";

        String ret = selectAllGateways();
        if (ret == null) return "data:error";
        if (ret.length() == 0) return "data:empty";

        return "data:{\"gateways\":{" + ret + "}}";
    }

    public static String newGateway(String userid, String param) throws Exception {

        // Fields: address, name, description, enabled ("on"), rackid, eqsensorid ("-1" for none).
        // A null userid skips the rights check.
        String par[] = param.split(",", 6);
        if (par.length != 6) return "data:error";

        if (userid != null && !checkUserRights(userid, "conf")) return "data:noaccess";

        // The address is normalised before the duplicate check, so an octet written "007" and one
        // written "7" count as the same.
        String address = validIpV4Address(URLDecoder.decode(par[0], "UTF-8"));
        if (address == null) return "data:error/ip";
        // -1 (eq refused or a query failure) and 2 (duplicate) give data:error; 1 maps to a
        // license error.
        switch (checkGatewaysLimits(address, -1, !par[5].equals("-1"))) {
            case -1:
            case 2: return "data:error";
            case 1: return "data:error/license";
            case 0: default: ;
        }

        String name = URLDecoder.decode(par[1], "UTF-8");
        if (name.length() <= 0) return "data:error";
        PreparedStatement query = databaseConnection.prepareStatement("insert into gateways (address, name, description, enabled, rackid, eqsensorid, error) values (?, ?, ?, ?, ?, ?, 0)", Statement.RETURN_GENERATED_KEYS);
        query.setString(1, address);
        query.setString(2, name);
        query.setString(3, URLDecoder.decode(par[2], "UTF-8"));
       	query.setBoolean(4, par[3].equalsIgnoreCase("on"));
        int rackid = Integer.parseInt(par[4]);
        query.setInt(5, rackid);
        int sensorid = Integer.parseInt(par[5]);
        query.setInt(6, sensorid);
        query.execute();

        ResultSet rs = query.getGeneratedKeys();
        if (rs.next()) {
            String newid = rs.getString(1);
            rs.close();
            query.close();

            Polling.checkPoint(false);
            // The new gateway starts polling at once with the stored values.
            Polling.gatewayStart(Integer.parseInt(newid), name, address, rackid, sensorid, par[3].equalsIgnoreCase("on"));

            return "data:{\"newid\":\"" + newid + "\",\"gateways\":{" + selectAllGateways() + "}}";
        }

        return "data:error";
    }

    public static String editGateway(String userid, String param) throws Exception {

        // Fields: id, address, name, description, rackid, eqsensorid. The enabled state is kept
        // from Polling.gatewayCache, and polling restarts with the new values.
        String par[] = param.split(",", 6);
        if (par.length != 6) return "data:error";

        if (!checkUserRights(userid, "conf")) return "data:noaccess";

        String address = validIpV4Address(URLDecoder.decode(par[1], "UTF-8"));
        if (address == null) return "data:error/ip";
        int gatewayid = Integer.parseInt(par[0]);
        switch (checkGatewaysLimits(address, gatewayid, !par[5].equals("-1"))) {
            case -1:
            case 2: return "data:error";
            case 1: return "data:error/license";
            case 0: default: ;
        }

        String name = URLDecoder.decode(par[2], "UTF-8");
        if (name.length() <= 0) return "data:error";

		// While the Modbus gateway setting is on, a gateway stored at the loopback address cannot
		// be moved to another address.
		if (ModbusGatewaySettings.isEnabled()) {
			PreparedStatement query = databaseConnection.prepareStatement("select address from gateways where gatewayid = ?");
			query.setInt(1, gatewayid);
			ResultSet rs = query.executeQuery();
			if (rs.next() && rs.getString(1).equals("127.0.0.1") && !address.equals("127.0.0.1")) {
				rs.close();
				return "data:error";
			}
			rs.close();
			query.close();
		}
		
        PreparedStatement query = databaseConnection.prepareStatement("update gateways set address = ?, name = ?, description = ?, rackid = ?, eqsensorid = ? where gatewayid = ?");
        query.setString(1, address);
        query.setString(2, name);
        query.setString(3, URLDecoder.decode(par[3], "UTF-8"));
        int rackid = Integer.parseInt(par[4]);
        query.setInt(4, rackid);
        int sensorid = Integer.parseInt(par[5]);
        query.setInt(5, sensorid);
        query.setInt(6, gatewayid);
        query.execute();
        query.close();

        Polling.checkPoint(false);
        // A gateway missing from Polling.gatewayCache throws here, after the row was updated.
        Polling.gatewayStart(gatewayid, name, address, rackid, sensorid, Polling.gatewayCache.get(gatewayid).enabled);

        String ret = selectAllGateways();
        if (ret == null) return "data:error";
        if (ret.length() == 0) return "data:empty";

        return "data:{\"gateways\":{" + ret + "}}";
    }

    public static String commandGateway(String userid, String param) throws Exception {

        String par[] = param.split(",");
        if (par.length != 2) return "data:error";

        if (!checkUserRights(userid, "conf")) return "data:noaccess";

        if (par[1].equals("off")) {
            PreparedStatement query = databaseConnection.prepareStatement("update gateways set enabled = false where gatewayid = ?");
            int id = Integer.parseInt(par[0]);
            query.setInt(1, id);
            query.execute();
            query.close();

            Polling.gatewayStop(id);
        } else if (par[1].equals("on")) {
            // An expired trial (counter 0) refuses to switch a gateway on.
            if (trialCounter == 0) return "data:error";

            PreparedStatement query = databaseConnection.prepareStatement("update gateways set enabled = true where gatewayid = ?");
            int id = Integer.parseInt(par[0]);
            query.setInt(1, id);
            query.execute();
            query.close();

            Polling.gatewayStart(id);
        } else if (par[1].equals("purge")) {
            // A gateway that still has sensors is not deleted and gets data:notempty. With the
            // Modbus gateway setting on, the loopback gateway is refused as well.
            PreparedStatement query = databaseConnection.prepareStatement("select count(*) from sensors where gatewayid = ?");
            int id = Integer.parseInt(par[0]);
            query.setInt(1, id);
            ResultSet rs = query.executeQuery();
            if (!rs.next())
                return "data:error";
            if (rs.getInt(1) != 0) {
                rs.close();
                query.close();
                return "data:notempty";
            }
            rs.close();
            query.close();

			if (ModbusGatewaySettings.isEnabled()) {
				query = databaseConnection.prepareStatement("select address from gateways where gatewayid = ?");
				query.setInt(1, id);
				rs = query.executeQuery();
				if (rs.next() && rs.getString(1).equals("127.0.0.1")) {
					rs.close();
					return "data:error";
				}
				rs.close();
				query.close();
			}
			
            query = databaseConnection.prepareStatement("delete from gateways where gatewayid = ?");
            query.setInt(1, id);
            query.execute();
            query.close();

            Polling.gatewayDelete(id);
        } else
            return "data:error";

        String ret = selectAllGateways();
        if (ret == null) return "data:error";
        if (ret.length() == 0) return "data:empty";
        return "data:{\"gateways\":{" + ret + "}}";
    }

    public static String testGateway(String userid, String param) throws Exception {

        if (!checkUserRights(userid, "conf")) return "data:noaccess";

        try {
            Socket gwsock = new Socket();
            // Opens a TCP connection to port 502, the standard Modbus/TCP port, with a 3,000 ms
            // timeout; param is the decoded host. A refused or timed-out connection throws, and
            // the status is error.
            gwsock.connect(new InetSocketAddress(URLDecoder.decode(param, "UTF-8"), 502), 3000);
            if (gwsock.isBound()) {
                gwsock.close();
                return "data:{\"test\":{\"status\":\"ok\"}}";
            } else
               	return "data:{\"test\":{\"status\":\"error\"}}";
        } catch (Exception ex) {
        }

        return "data:{\"test\":{\"status\":\"error\"}}";
    }

    /**
     * Builds id → [address, name, description, on|off, eqsensorid, rackid, status], or "" for no
     * rows and null on error. The statement is closed in finally.
     */
    public static String selectAllGateways() {
        StringBuffer ret = new StringBuffer();
        PreparedStatement query = null;
        try {
            query = databaseConnection.prepareStatement("select gatewayid, address, name, description, enabled, eqsensorid, rackid, error from gateways");
            ResultSet rs = query.executeQuery();
            while (rs.next()) {
                if (ret.length() > 0) ret.append(',');
                ret.append('"');
                ret.append(rs.getString(1));
                ret.append("\":[\"");
                ret.append(URLEncoder.encode(rs.getString(2), "UTF-8").replace('+', ' '));
                ret.append("\",\"");
                ret.append(URLEncoder.encode(rs.getString(3), "UTF-8").replace('+', ' '));
                ret.append("\",\"");
                ret.append(URLEncoder.encode(rs.getString(4), "UTF-8").replace('+', ' '));
                ret.append("\",\"");
                ret.append(rs.getBoolean(5) ? "on" : "off");
                ret.append("\",\"");
                ret.append(rs.getString(6));
                ret.append("\",\"");
                ret.append(rs.getString(7));
                ret.append("\",\"");
                // Status 1 is offline, 2 errors, anything else online.
                switch (rs.getInt(8)) {
                    case 1:
						ret.append("offline\"]");
                        break;
                    case 2:
						ret.append("errors\"]");
                        break;
                    case 0: default:
						ret.append("online\"]");
						break;
                }
            }
            rs.close();
            return ret.toString();
        } catch (Exception ex) { }
        finally {
            try { if (query != null) query.close(); } catch (SQLException e) { }
        }
        return null;
    }

    /**
     * Collects the enabled ids before the blanket update so that only gateways that were running
     * get Polling.gatewayStop. Errors are swallowed.
     */
    private static void disableAllGateways() {
		Vector<Integer> gateways = new Vector<Integer>();
		
       	try {
			PreparedStatement query = databaseConnection.prepareStatement("select gatewayid from gateways where enabled = true");
			ResultSet rs = query.executeQuery();
	        while (rs.next())
	        	gateways.add(rs.getInt(1));
	        rs.close();
        
			query = databaseConnection.prepareStatement("update gateways set enabled = false");
            query.execute();
			
			// Stops polling for each gateway that was enabled before the update.
			for (int i = 0; i < gateways.size(); i++)
				Polling.gatewayStop(gateways.elementAt(i));
        } catch (Exception ex) { }
    }

    public static String reqLinks(String userid) throws Exception {

        if (!checkUserRights(userid, "")) return "data:noaccess";

        String ret = EMS.selectAllLinks();
        if (ret == null) return "data:error";
        if (ret.length() == 0) return "data:empty";

        return "data:{\"links\":" + ret + "}";
    }

    public static String reqSensors(String userid) throws Exception {

        if (!checkUserRights(userid, "")) return "data:noaccess";

        String ret = selectAllSensors();
        if (ret == null) return "data:error";
        if (ret.length() == 0) return "data:empty";

        return "data:{\"sensors\":{" + ret + "}}";
    }


	/**
	 * Create a new captor
	 * 
	 * @param userid Informations about the user logged
	 * @param param  Fifteen comma separated parameters from the browser
	 * @return String "data:"
	 * @throws Exception
	 */
	public static String newSensor(String userid, String param) throws Exception {

		int address, interfaceaddress, gatewayid, modelid;
		int sensorid = -1;
		// Fields: address, subaddress, name, gatewayid, enabled, modelid, loadid, group1 to
		// group5, nototals, noalerts, description. The split stops at 15, so the description may
		// contain commas.
		String[] paramTab = param.split(",", 15);
		if (paramTab.length != 15)
			return "data:error";
		if (!checkUserRights(userid, "conf"))
			return "data:noaccess";
		// Decode address for RF
		String[] addressParts = paramTab[0].split("[-]");
		// An address written "A-I" carries an interface address: "12-3" gives address 12 and
		// interfaceaddress 3, and a plain "12" gives interface 0.
		if (addressParts.length == 2) {
			address = Integer.parseInt(addressParts[0]);
			interfaceaddress = Integer.parseInt(addressParts[1]);
		} else {
			address = Integer.parseInt(addressParts[0]);
			interfaceaddress = 0;
		}
		// The literal "null" means no subaddress and is stored as "". selectAllSensors sends ""
		// back as "null".
		String subAddr = paramTab[1].equals("null") ? "" : URLDecoder.decode(paramTab[1], "UTF-8");
		// Input check A: Dialog parameter
		gatewayid = Integer.parseInt(paramTab[3]);
		modelid = Integer.parseInt(paramTab[5]);
		// 1 to 247 is the Modbus unit address range. The raw subaddress must not be empty, which
		// is why callers send "null" instead of nothing.
		if (gatewayid < 0 || modelid < 0 || address < 1 || address > 247 || paramTab[1].length() < 1)
			return "data:error";
		// Checking limits, licenses, uniqueness
		switch (checkSensorsLimits(gatewayid, address, subAddr, -1)) {
		// checkSensorsLimits gets the cleaned subaddress. 1 (too many sensors) gives
		// data:error/license; -1 and 2 give data:error.
		case -1:
		case 2:
			return "data:error";
		case 1:
			return "data:error/license";
		}
		// Input check B: name of the meter is mandatory
		String name = URLDecoder.decode(paramTab[2], "UTF-8");
		if (name.length() <= 0)
			return "data:error";
		// Inserting a record in the sensors table
		PreparedStatement pstmt = databaseConnection.prepareStatement(
				"insert into sensors (address, interfaceaddress, subaddress, scale, unit, name, gatewayid, enabled, modelid, loadid, "
				+ "group1id, group2id, group3id, group4id, group5id, qualityerror, qualitymessage, error, nototals, noalerts, priority, description) values "
				+ "(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, 0, '', 0, ?, ?, false, ?)", Statement.RETURN_GENERATED_KEYS);
		// New sensors start with scale 1, an empty unit, quality 0, error 0 and priority false.
		pstmt.setInt(1, address);
		pstmt.setInt(2, interfaceaddress);
		pstmt.setString(3, subAddr);
		pstmt.setDouble(4, 1);
		pstmt.setString(5, "");
		pstmt.setString(6, name);
		pstmt.setInt(7, gatewayid);
		pstmt.setBoolean(8, paramTab[4].equalsIgnoreCase("on"));
		pstmt.setInt(9, modelid);
		pstmt.setInt(10, Integer.parseInt(paramTab[6]));
		pstmt.setInt(11, Integer.parseInt(paramTab[7]));
		pstmt.setInt(12, Integer.parseInt(paramTab[8]));
		pstmt.setInt(13, Integer.parseInt(paramTab[9]));
		pstmt.setInt(14, Integer.parseInt(paramTab[10]));
		pstmt.setInt(15, Integer.parseInt(paramTab[11]));
		pstmt.setBoolean(16, paramTab[12].equalsIgnoreCase("true"));
		pstmt.setBoolean(17, paramTab[13].equalsIgnoreCase("true"));
		pstmt.setString(18, URLDecoder.decode(paramTab[14], "UTF-8"));
		pstmt.execute();
		// Retrieving the id in the database
		ResultSet rs = pstmt.getGeneratedKeys();
		if (rs.next()) {
			sensorid = rs.getInt(1);
			rs.close();
		} else {
			pstmt.close();
			return "data:error";
		}
		pstmt.close();
		// Memory cache updates
		Polling.checkPoint(false);
		// gatewaySensorsUpdate refreshes the polling cache for the gateway, and discoveryReset
		// passes the gateway's address and the sensor address to EMS.
		Polling.gatewaySensorsUpdate(gatewayid);
		// We give new information to the discovery function
		EMS.discoveryReset(Polling.gatewayCache.get(gatewayid).address, address);
		return new StringBuilder("data:{\"sensor\":{").append(selectSensor(sensorid)).append("}}").toString();
	}

	/**
	 * Modify a captor
	 * 
	 * @param userid Informations about the user logged
	 * @param param  Fourteen comma separated parameters from the browser
	 * @return String "data:"
	 * @throws Exception
	 */
	public static String editSensor(String userid, String param) throws Exception {

		// Declaring information
		int address, interfaceaddress, gatewayid, modelid;
		// Fields as in newSensor, but led by the sensorid and without gatewayid or enabled. The
		// gateway is read from the stored row, so a sensor cannot move to another gateway here,
		// and enabling stays with commandSensor.
		String[] paramTab = param.split(",", 14);
		if (paramTab.length != 14)
			return "data:error";
		if (!checkUserRights(userid, "conf"))
			return "data:noaccess";
		// Checking the id
		int sensorid = Integer.parseInt(paramTab[0]);
		PreparedStatement pstmt = databaseConnection
				.prepareStatement("select gatewayid from sensors where sensorid = ?");
		pstmt.setInt(1, sensorid);
		ResultSet rs = pstmt.executeQuery();
		if (rs.next()) {
			// An unknown sensorid skips to the else branch and gets data:error.
			gatewayid = Integer.parseInt(rs.getString(1));
			pstmt.close();
			// Decode address for RF
			String[] addressParts = paramTab[1].split("[-]");
			if (addressParts.length == 2) {
				address = Integer.parseInt(addressParts[0]);
				interfaceaddress = Integer.parseInt(addressParts[1]);
			} else {
				address = Integer.parseInt(addressParts[0]);
				interfaceaddress = 0;
			}
			String subAddr = paramTab[2].equals("null") ? "" : URLDecoder.decode(paramTab[2], "UTF-8");
			// Input check A: Dialog parameter
			modelid = Integer.parseInt(paramTab[4]);
			if (gatewayid < 0 || modelid < 0 || address < 1 || address > 247 || paramTab[2].length() < 1)
				return "data:error";
			// Checking limits, licenses, uniqueness
			switch (checkSensorsLimits(gatewayid, address, subAddr, sensorid)) {
			case -1:
			case 2:
				return "data:error";
			case 1:
				return "data:error/license";
			}
			// Input check B: name of the meter is mandatory
			String name = URLDecoder.decode(paramTab[3], "UTF-8");
			if (name.length() <= 0)
				return "data:error";
			// Update the database
			pstmt = databaseConnection.prepareStatement("update sensors set address = ?, interfaceaddress = ?, subaddress = ?, scale = 1.0, unit = '', name = ?, "
					+ "modelid = ?, loadid = ?, group1id = ?, group2id = ?, group3id = ?, group4id = ?, group5id = ?, nototals = ?, noalerts = ?, "
					+ "description = ? where sensorid = ?");
			pstmt.setInt(1, address);
			pstmt.setInt(2, interfaceaddress);
			pstmt.setString(3, subAddr);
			pstmt.setString(4, name);
			pstmt.setInt(5, modelid);
			pstmt.setInt(6, Integer.parseInt(paramTab[5]));
			pstmt.setInt(7, Integer.parseInt(paramTab[6]));
			pstmt.setInt(8, Integer.parseInt(paramTab[7]));
			pstmt.setInt(9, Integer.parseInt(paramTab[8]));
			pstmt.setInt(10, Integer.parseInt(paramTab[9]));
			pstmt.setInt(11, Integer.parseInt(paramTab[10]));
			pstmt.setBoolean(12, paramTab[11].equalsIgnoreCase("true"));
			pstmt.setBoolean(13, paramTab[12].equalsIgnoreCase("true"));
			pstmt.setString(14, URLDecoder.decode(paramTab[13], "UTF-8"));
			pstmt.setInt(15, sensorid);
			pstmt.execute();
			pstmt.close();
			// Memory cache updates
			Polling.checkPoint(false);
			Polling.gatewaySensorsUpdate(gatewayid);
			// We give new information to the discovery function
			EMS.discoveryReset(Polling.gatewayCache.get(gatewayid).address, address);
			// Display result
			String buffer = selectSensor(sensorid);
			// selectSensor returns null on a query error and "" when the row no longer exists.
			if (buffer == null)
				return "data:error";
			if (buffer.length() == 0)
				return "data:empty";
			return new StringBuilder("data:{\"sensor\":{").append(buffer).append("}}").toString();
		} else {
			pstmt.close();
			return "data:error";
		}
	}

	/**
	 * Command a sensor
	 * 
	 * @param userid Informations about the user logged
	 * @param param  Sensor id, command and optional arguments from the browser
	 * @return String "data:[sensorsBuffer]"
	 * @throws Exception
	 */
	public static String commandSensor(String userid, String param) throws Exception {

		// Reading the id and carrying out different tests
		String[] param_list = param.split(",");
		// The sensor must exist in the table before any rights check. on, off, purge, gnormal and
		// gpriority need conf; breakeropen, breakerclose, contactor, output and input need
		// control.
		if (param_list.length < 2)
			return "data:error";
		int sensorid = Integer.parseInt(param_list[0]);
		PreparedStatement pstmt = databaseConnection
				.prepareStatement("select gatewayid from sensors where sensorid = ?");
		pstmt.setInt(1, sensorid);
		ResultSet rs = pstmt.executeQuery();
		if (rs.next()) {
			int gatewayid = Integer.parseInt(rs.getString(1));
			pstmt.close();
			String buffer;
			if (param_list[1].equals("off")) {
				if (!checkUserRights(userid, "conf"))
					return "data:noaccess";
				// Update the record in the database
				pstmt = databaseConnection
						.prepareStatement("update sensors set enabled = false where sensorid = ?");
				pstmt.setInt(1, sensorid);
				pstmt.execute();
				pstmt.close();
				// Update the memory cache for sensors
				Polling.gatewaySensorsUpdate(gatewayid);
				buffer = selectSensor(sensorid);
			} else if (param_list[1].equals("on")) {
				if (!checkUserRights(userid, "conf"))
					return "data:noaccess";
				// Update the record in the database
				pstmt = databaseConnection
						.prepareStatement("update sensors set enabled = true where sensorid = ?");
				pstmt.setInt(1, sensorid);
				pstmt.execute();
				pstmt.close();
				// Update the memory cache for sensors
				Polling.gatewaySensorsUpdate(gatewayid);
				buffer = selectSensor(sensorid);
			} else if (param_list[1].equals("purge")) {
				if (!checkUserRights(userid, "conf"))
					return "data:noaccess";
				// Delete one record in the database
				pstmt = databaseConnection.prepareStatement("delete from sensors where sensorid = ?");
				pstmt.setInt(1, sensorid);
				pstmt.execute();
				pstmt.close();
				// After purge, selectSensor finds no row and returns "", so the reply is
				// data:empty.
				Polling.sensorCache.remove(Integer.valueOf(sensorid));
				// Update the memory cache for sensors
				Polling.gatewaySensorsUpdate(gatewayid);
				buffer = selectSensor(sensorid);
			} else if (param_list[1].equals("gnormal")) {
				if (!checkUserRights(userid, "conf"))
					return "data:noaccess";
				// gnormal and gpriority change both caches and store priority in the sensors
				// table. The priority commands of commandGmanagement change only the cache in
				// ChargeController.
				ChargeController.chargeCache.get(sensorid).setPriority(false);
				Polling.sensorCache.get(sensorid).priority = false;
				// Update the record in the database
				pstmt = databaseConnection.prepareStatement("update sensors set priority = false where sensorid = ?");
				pstmt.setInt(1, sensorid);
				pstmt.execute();
				pstmt.close();
				// Update the memory cache for sensors
				Polling.gatewaySensorsUpdate(gatewayid);
				buffer = selectSensor(sensorid);
			} else if (param_list[1].equals("gpriority")) {
				if (!checkUserRights(userid, "conf"))
					return "data:noaccess";
				ChargeController.chargeCache.get(sensorid).setPriority(true);
				Polling.sensorCache.get(sensorid).priority = true;
				// Update the record in the database
				pstmt = databaseConnection.prepareStatement("update sensors set priority = true where sensorid = ?");
				pstmt.setInt(1, sensorid);
				pstmt.execute();
				pstmt.close();
				// Update the memory cache for sensors
				Polling.gatewaySensorsUpdate(gatewayid);
				buffer = selectSensor(sensorid);
			} else if (param_list[1].equals("breakeropen")) {
				if (!checkUserRights(userid, "control"))
					return "data:noaccess";
				// Opening the breaker
				StringBuffer buf = new StringBuffer();
				displayHash(buf, EMS.commandBreaker(Polling.sensorCache.get(sensorid), true));
				buffer = buf.toString();
			} else if (param_list[1].equals("breakerclose")) {
				if (!checkUserRights(userid, "control"))
					return "data:noaccess";
				// Closing the breaker
				StringBuffer buf = new StringBuffer();
				displayHash(buf, EMS.commandBreaker(Polling.sensorCache.get(sensorid), false));
				buffer = buf.toString();
			} else if (param_list[1].equals("contactor")) {
				if (!checkUserRights(userid, "control"))
					return "data:noaccess";
				StringBuffer buf = new StringBuffer();
				displayHash(buf, EMS.commandContactor(Polling.sensorCache.get(sensorid)));
				buffer = buf.toString();
			} else if (param_list[1].startsWith("output")) {
				if (!checkUserRights(userid, "control"))
					return "data:noaccess";
				SensorCache sensor = Polling.sensorCache.get(sensorid);
				switch (sensor.modelid) {
				case 90:
				case 91:
					// The output number follows the word "output", so "output3" gives 3. Models 90
					// and 91 take outputs 1 to 6: "flip" with three fields, or a configuration
					// with five fields, where "nc" and "blink" each switch one flag and the last
					// field is a number, such as "17,output3,nc,blink,500". These answer data:ok
					// or data:error directly.
					int outputID = Integer.parseInt(param_list[1].substring(6));
					if (outputID < 1 || outputID > 6)
						return "data:error";
					if (param_list.length == 3) {
						// Simple commands
						if (param_list[2].equals("flip")) {
							if (M7TIC.commandOutput(sensor, outputID))
								return "data:ok";
						}
					} else if (param_list.length == 5) {
						// Configurations
						if (M7TIC.commandOutputConfiguration(sensor, outputID, param_list[2].equals("nc"),
								param_list[3].equals("blink"), Integer.parseInt(param_list[4])))
							return "data:ok";
					}
					return "data:error";
				case 62:
					// Model 62 accepts outputs 1 and 2 and returns the result of
					// EMS.commandGeneric as a sensor object.
					int outputNumber = Integer.parseInt(param_list[1].substring(6));
					if (outputNumber != 1 && outputNumber != 2)
						return "data:error";
					// Generic command on output 1 or 2
					StringBuffer buf = new StringBuffer();
					displayHash(buf, EMS.commandGeneric(sensor, outputNumber));
					buffer = buf.toString();
					break;
				default:
					return "data:error";
				}
			} else if (param_list[1].startsWith("input")) {
				if (!checkUserRights(userid, "control"))
					return "data:noaccess";
				SensorCache sensor = Polling.sensorCache.get(sensorid);
				switch (sensor.modelid) {
				case 90:
					// Model 90 only: "input7,acth" or "input7,actl" configures input 7, and inputs
					// run from 1 to 24.
					int inputID = Integer.parseInt(param_list[1].substring(5));
					if (inputID < 1 || inputID > 24 || param_list.length != 3)
						return "data:error";
					if (param_list[2].equals("acth")) {
						if (M7TIC.commandInputConfiguration(sensor, inputID, true))
							return "data:ok";
					} else if (param_list[2].equals("actl")) {
						if (M7TIC.commandInputConfiguration(sensor, inputID, false))
							return "data:ok";
					}
					return "data:error";
				default:
					return "data:error";
				}
			} else
				return "data:error";
			if (buffer == null)
				return "data:error";
			if (buffer.length() == 0)
				return "data:empty";
			return new StringBuilder("data:{\"sensor\":{").append(buffer).append("}}").toString();
		} else {
			pstmt.close();
			return "data:error";
		}
	}

	/**
	 * Command a gateway in maintenance mode
	 * 
	 * @param userid Informations about the user logged
	 * @param param  Sensor id and command from the browser
	 * @return String "data:[sensorsBuffer]"
	 * @throws Exception
	 */
	public static String commandGmaint(String userid, String param) throws Exception {

		// Reading the id and carrying out different tests
		String[] param_list = param.split(",");
		// Needs gmaint. The model list is the same set that testSensor hands to CS.testSensor.
		// greset calls writeHardwareReset. The other four call writePlugsDisabled with the second
		// argument true for the gev commands and false for the gdom ones, and the third argument
		// true for the off commands. The reply is the gmaintenance view.
		if (param_list.length != 2)
			return "data:error";
		if (!checkUserRights(userid, "gmaint"))
			return "data:noaccess";
		try {
			int sensorid = Integer.parseInt(param_list[0]);
			SensorCache sensorCache = Polling.sensorCache.get(sensorid);
			switch (sensorCache.modelid) {
			case 98:
			case 99:
			case 96:
			case 22:
			case 23:
			case 105:
			case 24:
			case 25:
			case 26:
			case 27:
			case 28:
			case 29:
			case 30:
			case 31:
			case 32:
			case 33:
			case 34:
			case 35:
			case 36:
			case 37:
			case 38:
			case 50:
			case 51:
			case 52:
			case 53:
			case 54:
			case 55:
			case 56:
			case 57:
			case 58:
			case 59:
			case 60:
				// Any other command word for these models gets data:error before the reply view is
				// read.
				if (param_list[1].equals("greset")) {
					CS.writeHardwareReset(sensorCache);
				} else if (param_list[1].equals("gevon")) {
					CS.writePlugsDisabled(sensorCache, true, false);
				} else if (param_list[1].equals("gevoff")) {
					CS.writePlugsDisabled(sensorCache, true, true);
				} else if (param_list[1].equals("gdomon")) {
					CS.writePlugsDisabled(sensorCache, false, false);
				} else if (param_list[1].equals("gdomoff")) {
					CS.writePlugsDisabled(sensorCache, false, true);
				} else
					return "data:error";
				break;
			default:
				return "data:error";
			}
			return readSensor(userid, new StringBuilder().append(sensorid).append(",gmaintenance").toString());
		} catch (Exception e) {
			return "data:error";
		}
	}

	/**
	 * Command a gateway in management mode
	 * 
	 * @param userid Informations about the user logged
	 * @param param  Sensor id and command from the browser
	 * @return String "data:[sensorsBuffer]"
	 * @throws Exception
	 */
	public static String commandGmanagement(String userid, String param) throws Exception {

		// Reading the id and carrying out different tests
		String[] param_list = param.split(",");
		// Needs gcontrol. chargestart and chargewait read the current plug ("ev" or "dom") and
		// call writeChargeAuthorization for that plug with true or false. priority and nopriority
		// change only the cache in ChargeController, with no model check and no update of the
		// sensors table. The reply is the gstationcommandstate view.
		if (param_list.length != 2)
			return "data:error";
		if (!checkUserRights(userid, "gcontrol"))
			return "data:noaccess";
		try {
			int sensorid = Integer.parseInt(param_list[0]);
			SensorCache sensorCache = Polling.sensorCache.get(sensorid);
			if (param_list[1].equals("chargestart")) {
				switch (sensorCache.modelid) {
				case 98:
				case 99:
				case 96:
				case 22:
				case 23:
				case 105:
				case 24:
				case 25:
				case 26:
				case 27:
				case 28:
				case 29:
				case 30:
				case 31:
				case 32:
				case 33:
				case 34:
				case 35:
				case 36:
				case 37:
				case 38:
				case 50:
				case 51:
				case 52:
				case 53:
				case 54:
				case 55:
				case 56:
				case 57:
				case 58:
				case 59:
				case 60:
					// A switch on a String throws NullPointerException for null, so a missing plug
					// value gives data:error. Any other plug text does nothing, and the state is
					// still returned.
					switch (CS.readStationCharge(sensorCache, false).get("plug")) {
					case "ev":
						CS.writeChargeAuthorization(sensorCache, true, true);
						break;
					case "dom":
						CS.writeChargeAuthorization(sensorCache, false, true);
						break;
					}
					break;
				default:
					return "data:error";
				}
			} else if (param_list[1].equals("chargewait")) {
				switch (sensorCache.modelid) {
				case 98:
				case 99:
				case 96:
				case 22:
				case 23:
				case 105:
				case 24:
				case 25:
				case 26:
				case 27:
				case 28:
				case 29:
				case 30:
				case 31:
				case 32:
				case 33:
				case 34:
				case 35:
				case 36:
				case 37:
				case 38:
				case 50:
				case 51:
				case 52:
				case 53:
				case 54:
				case 55:
				case 56:
				case 57:
				case 58:
				case 59:
				case 60:
					switch (CS.readStationCharge(sensorCache, false).get("plug")) {
					case "ev":
						CS.writeChargeAuthorization(sensorCache, true, false);
						break;
					case "dom":
						CS.writeChargeAuthorization(sensorCache, false, false);
						break;
					}
					break;
				default:
					return "data:error";
				}
			} else if (param_list[1].equals("nopriority")) {
				try {
					// A sensor with no entry in ChargeController.chargeCache throws, and the reply
					// is data:error.
					ChargeController.chargeCache.get(sensorCache.sensorid).setPriority(false);
				} catch (Exception e) {
					return "data:error";
				}
			} else if (param_list[1].equals("priority")) {
				try {
					ChargeController.chargeCache.get(sensorCache.sensorid).setPriority(true);
				} catch (Exception e) {
					return "data:error";
				}
			} else
				return "data:error";
			return readSensor(userid, new StringBuilder().append(sensorid).append(",gstationcommandstate").toString());
		} catch (Exception e) {
			return "data:error";
		}
	}

    
    /**
     * Reads one sample from a device with the given settings. Fields: gatewayid, model, address
     * and an optional subaddress. The model first resolves its alias, then a reader is picked. The
     * test passes when the decoded map is non-empty and a named value is not -1, or, for some
     * models, when the result is non-null or has the expected size. A null model row, a missing
     * key or a parse error throws, and the reply is data:error.
     */
    public static String testSensor(String userid, String param) throws Exception
    {
        Hashtable<String, Integer> vifEMDX3;
        Hashtable<String, Long> penEMDX3;
        Hashtable<String, Long> tecEMDX3;
        Hashtable<String, Long> tcF4;
        Hashtable<String, Long> tc3EMDX3;
        Hashtable<String, Integer> vifF4;
        Hashtable<String, Integer> vifDX3;
        Hashtable<String, Integer> vifDPX3;
        Hashtable<String, Integer> vifDMX3;
        Hashtable<String, Integer> vifENTES;
        Hashtable<String, Integer> vifIME4686;
        Hashtable<String, Integer> vifIME468x;
        Hashtable<String, Integer> vifIME467x;
        Hashtable<String, Integer> vifIME412068;
        Hashtable<String, Integer> vifCONTREL;
        Hashtable<String, Long> tecGENERIC;
        Object diM7TIC;
        Object dsM7TIC;
        
        String as[] = param.split(",");
        String subaddress;
        // Three fields leave the subaddress empty and four decode it; any other count is an error,
        // even before the rights check.
        switch (as.length)
        {
        case 3:
            subaddress = "";
            break;
        case 4:
            subaddress = URLDecoder.decode(as[3], "UTF-8");
            break;
        default:
            return "data:error";
        }
        if (!checkUserRights(userid, "conf"))
            return "data:noaccess";
        
        GatewayCache gc = Polling.gatewayCache.get(Integer.parseInt(as[0]));
        
        int model = Integer.parseInt(as[1]);
        // Aliases are resolved one level: a model whose column 15 holds "a" is tested as model a.
        // The CS branch below still passes the original as[1].
        if (Models.elementAt(model)[15].length() > 0)                           // is an alias of...
            model = Integer.parseInt(Models.elementAt(model)[15]);

        switch (model)
        {
        case 0:
        case 1:
            vifEMDX3 = EMDX3.decodeVIF(EMDX3.readVIF(gc.address, Integer.parseInt(as[2])));
            if ((vifEMDX3.size() > 0) && (vifEMDX3.get("V1").intValue() != -1))
                return "data:{\"test\":{\"status\":\"ok\"}}";
            else
                return "data:{\"test\":{\"status\":\"error\"}}";
        case 2:
        case 3:
            penEMDX3 = EMDX3.decodePartialEnergyNeg(EMDX3.readPartialEnergyNeg(gc.address, Integer.parseInt(as[2])));
            if ((penEMDX3.size() > 0) && (penEMDX3.get("Es").longValue() != -1))
                return "data:{\"test\":{\"status\":\"ok\"}}";
            else
                return "data:{\"test\":{\"status\":\"error\"}}";
        case 4:
        case 5:
            vifIME467x = IME.decodeVIF467x(IME.readVIF467x(gc.address, Integer.parseInt(as[2])));
            if ((vifIME467x.size() > 0) && (vifIME467x.get("V1").intValue() != -1))
                return "data:{\"test\":{\"status\":\"ok\"}}";
            else
                return "data:{\"test\":{\"status\":\"error\"}}";
        case 6:
        case 7:
        case 8:
        case 94:
            vifIME468x = IME.decodeVIF468x(IME.readVIF468x(gc.address, Integer.parseInt(as[2])));
            if ((vifIME468x.size() > 0) && (vifIME468x.get("V1").intValue() != -1))
                return "data:{\"test\":{\"status\":\"ok\"}}";
            else
                return "data:{\"test\":{\"status\":\"error\"}}";
        case 9:
        case 18:
        case 19:
            vifIME4686 = IME.decodeVIF4686(IME.readVIF4686(gc.address, Integer.parseInt(as[2])));
            if ((vifIME4686.size() > 0) && (vifIME4686.get("V1").intValue() != -1))
                return "data:{\"test\":{\"status\":\"ok\"}}";
            else
                return "data:{\"test\":{\"status\":\"error\"}}";
        case 10:
        case 11:
        case 12:
        case 13:
        case 14:
        case 15:
        case 16:
        case 17:
        case 61:
        case 64:
            if (subaddress.startsWith("0:"))
            {
                tecEMDX3 = EMDX3.decodeTotalEnergyCounter(EMDX3.readTotalEnergyCounter(gc.address, Integer.parseInt(as[2]), subaddress));
                if ((tecEMDX3.size() > 0) && (tecEMDX3.get("Ea").longValue() != -1))
                    return "data:{\"test\":{\"status\":\"ok\"}}";
                else
                    return "data:{\"test\":{\"status\":\"error\"}}";
            }
            else if (subaddress.startsWith("1:"))
            {
                tcF4 = F4.decodeTotalEnergyCounter(F4.readTotalCounter(gc.address, Integer.parseInt(as[2]), subaddress));
                if ((tcF4.size() > 0) && (tcF4.get("Ea").longValue() != -1))
                    return "data:{\"test\":{\"status\":\"ok\"}}";
                else
                    return "data:{\"test\":{\"status\":\"error\"}}";
            }
            else if (subaddress.startsWith("2:"))
            {
                tcF4 = F4.decodeTotalEnergyCounter12(F4.readTotalCounter12(gc.address, Integer.parseInt(as[2]), subaddress));
                if ((tcF4.size() > 0) && (tcF4.get("Ea").longValue() != -1))
                    return "data:{\"test\":{\"status\":\"ok\"}}";
                else
                    return "data:{\"test\":{\"status\":\"error\"}}";
            }
            else if (subaddress.startsWith("3:"))
            {
                String addressParts[] = as[2].split("[-]");
                
                if (addressParts.length != 2)
                    if (EMS.discovery(gc.address, Integer.parseInt(addressParts[0]), 1, true))
                    {
                        tecEMDX3 = EMS.decodeTotalEnergyCounter(EMS.readTotalCounter(gc.address, Integer.parseInt(addressParts[0]), subaddress));
                        if ((tecEMDX3.size() > 0) && (tecEMDX3.get("Ea").longValue() != -1))
                            return "data:{\"test\":{\"status\":\"ok\"}}";
                        else
                            return "data:{\"test\":{\"status\":\"error\"}}";
                    }
                    else
                        return "data:{\"test\":{\"status\":\"error\"}}";
                else
                    if (EMS.discovery(gc.address, Integer.parseInt(addressParts[0]), Integer.parseInt(addressParts[1]), 1, true))
                    {
                        tecEMDX3 = EMS.decodeTotalEnergyCounter(EMS.readTotalCounter(gc.address, Integer.parseInt(addressParts[0]), subaddress));
                        if ((tecEMDX3.size() > 0) && (tecEMDX3.get("Ea").longValue() != -1))
                            return "data:{\"test\":{\"status\":\"ok\"}}";
                        else
                            return "data:{\"test\":{\"status\":\"error\"}}";
                    }
                    else
                        return "data:{\"test\":{\"status\":\"error\"}}";
            }
            else
                return "data:{\"test\":{\"status\":\"error\"}}";
        case 20:    // DMX3
            vifDMX3 = DMX3.decodeVIF(DMX3.readVIF(gc.address, Integer.parseInt(as[2])));
            if ((vifDMX3.size() > 0) && (vifDMX3.get("I1").intValue() != -1))
                return "data:{\"test\":{\"status\":\"ok\"}}";
            else
                return "data:{\"test\":{\"status\":\"error\"}}";
        case 21:   // DPX3
            vifDPX3 = DPX3.decodeVIF(DPX3.readVIF(gc.address, Integer.parseInt(as[2])));
            if ((vifDPX3.size() > 0) && (vifDPX3.get("I1").intValue() != -1))
                return "data:{\"test\":{\"status\":\"ok\"}}";
            else
                return "data:{\"test\":{\"status\":\"error\"}}";
        case 22:    // CS
        case 23:
        case 24:
        case 25:
        case 26:
        case 27:
        case 28:
        case 29:
        case 30:
        case 31:
        case 32:
        case 33:
        case 34:
        case 35:
        case 36:
        case 37:
        case 38:
        case 50:    // CS
        case 51:
        case 52:
        case 53:
        case 54:
        case 55:
        case 56:
        case 57:
        case 58:
        case 59:
        case 60:
        case 96:    // CS
        case 98:    // CS
        case 99:    // CS
        case 105:   // CS
            if (CS.testSensor(gc.address, Integer.parseInt(as[2]), Integer.parseInt(as[1])))
                return "data:{\"test\":{\"status\":\"ok\"}}";
            else
                return "data:{\"test\":{\"status\":\"error\"}}";
        case 39:
        case 40:
            if (subaddress.startsWith("0:"))
            {
                tc3EMDX3 = EMDX3.decodeTotalM3Counter(EMDX3.readTotalEnergyCounter(gc.address, Integer.parseInt(as[2]), subaddress));
                if ((tc3EMDX3.size() > 0) && (tc3EMDX3.get("Ea").longValue() != -1))
                    return "data:{\"test\":{\"status\":\"ok\"}}";
                else
                    return "data:{\"test\":{\"status\":\"error\"}}";
            }
            else if (subaddress.startsWith("1:"))
            {
                tcF4 = F4.decodeTotalM3Counter(F4.readTotalCounter(gc.address, Integer.parseInt(as[2]), subaddress));
                if ((tcF4.size() > 0) && (tcF4.get("Ea").longValue() != -1))
                    return "data:{\"test\":{\"status\":\"ok\"}}";
                else
                    return "data:{\"test\":{\"status\":\"error\"}}";
            }
            else if (subaddress.startsWith("2:"))
            {
                tcF4 = F4.decodeTotalM3Counter12(F4.readTotalCounter12(gc.address, Integer.parseInt(as[2]), subaddress));
                if ((tcF4.size() > 0) && (tcF4.get("Ea").longValue() != -1))
                    return "data:{\"test\":{\"status\":\"ok\"}}";
                else
                    return "data:{\"test\":{\"status\":\"error\"}}";
            }
            else if (subaddress.startsWith("3:"))
            {
                String addressParts[] = as[2].split("[-]");
                
                if (addressParts.length != 2)
                    if (EMS.discovery(gc.address, Integer.parseInt(addressParts[0]), 1, true))
                    {
                        tc3EMDX3 = EMS.decodeTotalM3Counter(EMS.readTotalCounter(gc.address, Integer.parseInt(addressParts[0]), subaddress));
                        if ((tc3EMDX3.size() > 0) && (tc3EMDX3.get("Ea").longValue() != -1))
                            return "data:{\"test\":{\"status\":\"ok\"}}";
                        else
                            return "data:{\"test\":{\"status\":\"error\"}}";
                    }
                    else
                        return "data:{\"test\":{\"status\":\"error\"}}";
                else
                    if (EMS.discovery(gc.address, Integer.parseInt(addressParts[0]), Integer.parseInt(addressParts[1]), 1, true))
                    {
                        tc3EMDX3 = EMS.decodeTotalM3Counter(EMS.readTotalCounter(gc.address, Integer.parseInt(addressParts[0]), subaddress));
                        if ((tc3EMDX3.size() > 0) && (tc3EMDX3.get("Ea").longValue() != -1))
                            return "data:{\"test\":{\"status\":\"ok\"}}";
                        else
                            return "data:{\"test\":{\"status\":\"error\"}}";
                    }
                    else
                        return "data:{\"test\":{\"status\":\"error\"}}";
            }
            else
                return "data:{\"test\":{\"status\":\"error\"}}";
        case 41:    // CONTREL
            vifCONTREL = CONTREL.decodeVIF(CONTREL.readVIF(gc.address, Integer.parseInt(as[2])));
            if (vifCONTREL.size() == 11)
                return "data:{\"test\":{\"status\":\"ok\"}}";
            else
                return "data:{\"test\":{\"status\":\"error\"}}";
        case 42:    // DX3
            vifDX3 = DX3.decodeVIF(DX3.readVIF(gc.address, Integer.parseInt(as[2])));
            if ((vifDX3.size() > 0) && (vifDX3.get("I1").intValue() != -1))
                return "data:{\"test\":{\"status\":\"ok\"}}";
            else
                return "data:{\"test\":{\"status\":\"error\"}}";
        case 43:    // GENERIC meter
            tecGENERIC = GENERIC.decodeTotalEnergy(GENERIC.readTotalEnergy(gc.address, Integer.parseInt(as[2]), subaddress));
            if ((tecGENERIC != null) && (tecGENERIC.get("Ea") != null))
                return "data:{\"test\":{\"status\":\"ok\"}}";
            else
                return "data:{\"test\":{\"status\":\"error\"}}";
        case 44:    // F4N200
        case 45:
        case 46:
        case 92:
        case 93:
            vifF4 = F4.decodeVIFN200(F4.readVIFN200(gc.address, Integer.parseInt(as[2])));
            if ((vifF4.size() > 0) && (vifF4.get("V1").intValue() != -1))
                return "data:{\"test\":{\"status\":\"ok\"}}";
            else
                return "data:{\"test\":{\"status\":\"error\"}}";
        case 48:    // ENTES
        case 49:
            vifENTES = ENTES.decodeVIFMPR46S(ENTES.readVIFMPR46S(gc.address, Integer.parseInt(as[2])));
            if ((vifENTES.size() > 0) && (vifENTES.get("V1").intValue() != -1))
                return "data:{\"test\":{\"status\":\"ok\"}}";
            else
                return "data:{\"test\":{\"status\":\"error\"}}";
        case 62:    // EMS
        {
            String addressParts[] = as[2].split("[-]");
            
            if (addressParts.length != 2)
                if (EMS.discovery(gc.address, Integer.parseInt(addressParts[0]), 1, true))
                    return "data:{\"test\":{\"status\":\"ok\"}}";
                else
                    return "data:{\"test\":{\"status\":\"error\"}}";
            else
                if (EMS.discovery(gc.address, Integer.parseInt(addressParts[0]), Integer.parseInt(addressParts[1]), 1, true))
                    return "data:{\"test\":{\"status\":\"ok\"}}";
                else
                    return "data:{\"test\":{\"status\":\"error\"}}";
        }
        case 63:    // IME
            vifIME412068 = IME.decodeVIF412068(IME.readVIF412068(gc.address, Integer.parseInt(as[2])));
            if ((vifIME412068.size() > 0) && (vifIME412068.get("V1").intValue() != -1))
                return "data:{\"test\":{\"status\":\"ok\"}}";
            else
                return "data:{\"test\":{\"status\":\"error\"}}";
        case 90:
            diM7TIC = M7TIC.readDecodeDigitalInputsState(gc.address, Integer.parseInt(as[2]));
            if (diM7TIC != null)
                return "data:{\"test\":{\"status\":\"ok\"}}";
            else
                return "data:{\"test\":{\"status\":\"error\"}}";
        case 91:
            dsM7TIC = M7TIC.readDecodeDigitalOutputsState(gc.address, Integer.parseInt(as[2]));
            if (dsM7TIC != null)
                return "data:{\"test\":{\"status\":\"ok\"}}";
            else
                return "data:{\"test\":{\"status\":\"error\"}}";
        }
        return "data:error";
    }
    
    public static String selectAllSensors()
    {
        StringBuffer sb = new StringBuffer();
        PreparedStatement pstmt = null;
        
        try
        {
            pstmt = databaseConnection.prepareStatement("select sensorid, address, interfaceaddress, subaddress, name, gatewayid, enabled, modelid, loadid, group1id, group2id, group3id, group4id, group5id, qualityerror, qualitymessage, error, nototals, noalerts, priority, description from sensors");
            ResultSet rs = pstmt.executeQuery();

            while(rs.next())
            {
                int address = rs.getInt(2);
                int interfaceaddress = rs.getInt(3);
                int gatewayid = rs.getInt(6);
                GatewayCache gc = Polling.gatewayCache.get(gatewayid);
                int modelid = rs.getInt(8);
                String description = rs.getString(21);
                if (description == null)
                    description = "";
                else
                    description = URLEncoder.encode(description, "UTF-8").replace('+', ' ');
                
                if (sb.length() > 0)
                    sb.append(',');
                
                sb.append('"');
                sb.append(rs.getString(1));
                sb.append("\":[\"");
                sb.append(address);
                if (interfaceaddress != 0)
                {
                    sb.append('-');
                    sb.append(interfaceaddress);
                }
                sb.append("\",\"");
                sb.append(rs.getString(4).length() > 0? rs.getString(4): "null");
                sb.append("\",\"");
                sb.append(URLEncoder.encode(rs.getString(5), "UTF-8").replace('+',' '));
                sb.append("\",\"");
                sb.append(gatewayid);
                sb.append("\",\"");
                if (gc.enabled)
                    sb.append(rs.getBoolean(7)? "on":"off");
                else
                    sb.append("off");
                sb.append("\",\"");
                sb.append(modelid);
                sb.append("\",\"");
                sb.append(rs.getString(9));
                sb.append("\",\"");
                sb.append(rs.getString(10));
                sb.append("\",\"");
                sb.append(rs.getString(11));
                sb.append("\",\"");
                sb.append(rs.getString(12));
                sb.append("\",\"");
                sb.append(rs.getString(13));
                sb.append("\",\"");
                sb.append(rs.getString(14));
                sb.append("\",\"");
                sb.append(rs.getInt(15));
                sb.append("\",\"");
                sb.append(URLEncoder.encode(rs.getString(16), "UTF-8").replace('+',' '));
                sb.append("\",\"");
                switch(rs.getInt(17))
                {
                case 1:
                    sb.append("offline");
                    break;
                case 2:
                    sb.append("errors");
                    break;
                default:
                    sb.append("online");
                }
                sb.append("\",\"");
                sb.append(rs.getBoolean(18)?"true":"false");
                sb.append("\",\"");
                sb.append(rs.getBoolean(19)?"true":"false");
                sb.append("\",\"");
                sb.append(rs.getBoolean(20)?"true":"false");
                
                sb.append("\",");
                
                switch(modelid)
                {
                case 62:
                    sb.append("[");
                    
                    sb.append(EMS.discoveryGet(Polling.gatewayCache.get(gatewayid).address, address));
                    
                    sb.append("]");
                    break;    
                case 90:
                    sb.append("[\"breaker.state\",\"breaker.command\"]");
                    break;    
                case 91:
                    sb.append("[\"breaker.command\"]");
                    break;
                default:
                    sb.append("null");
                    break;
                }
                sb.append(",\"");
                sb.append(description);
                sb.append("\"]");
            }
            rs.close();
            return sb.toString();
        }
        catch(Exception e)
        {
            return null;
        }
        finally
        {
            try { if (pstmt != null) pstmt.close(); } catch (SQLException e) { }
        }
    }
        
    public static boolean validateJarUpload(byte buffer[], int begin, int length)
    {
        boolean res = false;
        try
        {
            JarInputStream jis = new JarInputStream(new ByteArrayInputStream(buffer, begin, length));
            for (JarEntry jarEntry; (jarEntry = jis.getNextJarEntry()) != null;)
                if ("wsmeasure.manifest".equals(jarEntry.getName()))
                {
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    int num;
                    byte[] bytes = new byte[4096];
                    while ((num = jis.read(bytes, 0, bytes.length)) != -1)
                        baos.write(bytes, 0, num);

                    Properties p = new Properties();
                    p.load(new ByteArrayInputStream(baos.toByteArray()));
                    res = Integer.parseInt(p.getProperty("checkpoint")) >= CHECKPOINT;
                    break;
                }
            
            jis.close();
            return res;
        }
        catch (Exception f)
        {
            return false;
        }
    }

    private static String selectSensor(int sensorid)
    {
        StringBuffer sb = new StringBuffer();
        
        try
        {
            PreparedStatement pstmt = databaseConnection.prepareStatement("select sensorid, address, interfaceaddress, subaddress, name, gatewayid, enabled, modelid, loadid, group1id, group2id, group3id, group4id, group5id, qualityerror, qualitymessage, error, nototals, noalerts, priority, description from sensors where sensorid = ?");
            pstmt.setInt(1, sensorid);
            ResultSet rs = pstmt.executeQuery();

            if(rs.next())
            {
                int address = rs.getInt(2);
                int interfaceaddress = rs.getInt(3);
                int gatewayid = rs.getInt(6);
                int modelid = rs.getInt(8);
                String description = rs.getString(21);
                if (description == null)
                    description = "";
                else
                    description = URLEncoder.encode(description, "UTF-8").replace('+', ' ');
                
                sb.append('"');
                sb.append(rs.getString(1));
                sb.append("\":[\"");
                sb.append(address);
                if (interfaceaddress != 0)
                {
                    sb.append('-');
                    sb.append(interfaceaddress);
                }
                sb.append("\",\"");
                sb.append(rs.getString(4).length() > 0? rs.getString(4): "null");
                sb.append("\",\"");
                sb.append(URLEncoder.encode(rs.getString(5), "UTF-8").replace('+',' '));
                sb.append("\",\"");
                sb.append(gatewayid);
                sb.append("\",\"");
                if (Polling.gatewayCache.get(gatewayid).enabled)
                    sb.append(rs.getBoolean(7)? "on":"off");
                else
                    sb.append("off");
                sb.append("\",\"");
                sb.append(rs.getString(8));
                sb.append("\",\"");
                sb.append(rs.getString(9));
                sb.append("\",\"");
                sb.append(rs.getString(10));
                sb.append("\",\"");
                sb.append(rs.getString(11));
                sb.append("\",\"");
                sb.append(rs.getString(12));
                sb.append("\",\"");
                sb.append(rs.getString(13));
                sb.append("\",\"");
                sb.append(rs.getString(14));
                sb.append("\",\"");
                sb.append(rs.getInt(15));
                sb.append("\",\"");
                sb.append(URLEncoder.encode(rs.getString(16), "UTF-8").replace('+',' '));
                sb.append("\",\"");
                switch(rs.getInt(17))
                {
                case 1:
                    sb.append("offline");
                    break;
                case 2:
                    sb.append("errors");
                    break;
                default:
                    sb.append("online");
                }
                sb.append("\",\"");
                sb.append(rs.getBoolean(18)?"true":"false");
                sb.append("\",\"");
                sb.append(rs.getBoolean(19)?"true":"false");
                sb.append("\",\"");
                sb.append(rs.getBoolean(20)?"true":"false");
                
                sb.append("\",");
                
                switch(modelid)
                {
                case 62:
                    sb.append("[");
                    
                    sb.append(EMS.discoveryGet(Polling.gatewayCache.get(gatewayid).address, address));
                    
                    sb.append("]");
                    break;    
                case 90:
                    sb.append("[\"breaker.state\",\"breaker.command\"]");
                    break;    
                case 91:
                    sb.append("[\"breaker.command\"]");
                    break;
                default:
                    sb.append("null");
                    break;
                }
                sb.append(",\"");
                sb.append(description);
                sb.append("\"]");
            }
            rs.close();
            pstmt.close();
            return sb.toString();
        }
        catch(Exception e)
        {
            return null;
        }
    }

    //HELPERS-----------------------------------------------------------------

    public static String reqModels(String userid) throws Exception
    {
        StringBuffer sb = new StringBuffer();
        String[] ma;

        if(checkUserRights(userid, ""))
        {
            for(int i=0;i<Models.size();i++)
            {
                ma = Models.elementAt(i);
                if(ma == null)
                    continue;

                Integer[] concentrators = ModelsConcentrators.elementAt(i);
                String[] options = ModelsOptions.elementAt(i);

                if(sb.length() > 0)
                    sb.append(',');
                sb.append('"');sb.append(i);sb.append("\":{");
                sb.append("\"name\":\"");sb.append(URLEncoder.encode(ma[0], "UTF-8").replace('+', ' '));sb.append('"');
                sb.append(",\"family\":\"");sb.append(URLEncoder.encode(ma[13], "UTF-8").replace('+', ' '));sb.append('"');
                sb.append(",\"position\":\"");sb.append(URLEncoder.encode(ma[14], "UTF-8").replace('+', ' '));sb.append('"');
                sb.append(",\"capabilities\":{");

                sb.append("\"vif\":\"");
                if(ma[2].length() == 0)
                    sb.append("no");
                else if(ma[2].startsWith("vif:"))
                {
                    sb.append("yes:");
                    sb.append(ma[2].substring(4));
                }
                else
                    sb.append("yes");
                sb.append('"');

                sb.append(",\"power\":\"");
                if(ma[3].length() == 0)
                    sb.append("no");
                else if(ma[3].startsWith("power:"))
                {
                    sb.append("yes:");
                    sb.append(ma[3].substring(6));
                }
                else
                    sb.append("yes");
                sb.append('"');

                sb.append(",\"thd\":\"");
                if(ma[4].length() > 0)
                    sb.append("yes");
                else
                    sb.append("no");
                sb.append('"');
                sb.append(",\"thdstat\":\"");
                if(ma[5].length() > 0)
                    sb.append("yes");
                else
                    sb.append("no");
                sb.append('"');
                sb.append(",\"energy\":\"");

                if(ma[6].length() > 0)
                    sb.append("yes");
                else
                    sb.append("no");
                sb.append('"');

                sb.append(",\"harmonic\":\"");
                if(ma[11].length() > 0)
                    sb.append("yes");
                else
                    sb.append("no");
                sb.append('"');

                sb.append(",\"greenup\":\"");
                if(ma[12].startsWith("greenup:"))
                {
                    sb.append("yes:");
                    sb.append(ma[12].substring(8));
                }
                else
                    sb.append("no");
                sb.append('"');

                // ADD VIRTUAL METER TYPE
                if(ma[6].equals("energywater"))
                {
                    sb.append(",\"water\":\"");
                    sb.append("yes");
                    sb.append('"');
                }else if(ma[6].equals("energygas"))
                {
                    sb.append(",\"gas\":\"");
                    sb.append("yes");
                    sb.append('"');
                }
                else if(ma[6].equals("energygeneric"))
                {
                    sb.append(",\"generic\":\"");
                    sb.append("yes");
                    sb.append('"');
                }

                sb.append('}');

                if (concentrators != null)
                {
                    sb.append(",\"concentrators\":[");
                    for (int j=0;j<concentrators.length; j++)
                    {
                        sb.append(j>0 ? ",\"" : "\"");
                        sb.append(concentrators[j]);
                        sb.append('"');
                    }
                    sb.append(']');
                }

                if (options != null)
                {
                    sb.append(",\"options\":[");
                    for (int j=0;j<options.length; j++)
                    {
                        sb.append(j>0 ? ",\"" : "\"");
                        sb.append(options[j]);
                        sb.append('"');
                    }
                    sb.append(']');
                }

                sb.append('}');
            }
            if(sb.length() == 0)
                return "data:empty";
            return "data:{\"models\":{"+sb.toString()+"}}";
        }

        return "data:noaccess";
    }

    public static String reqConcentrators(String userid) throws Exception
    {
        StringBuffer sb = new StringBuffer();
        String[] ca;

        if(checkUserRights(userid, ""))
        {
            for(int i=0;i<Concentrators.size();i++)
            {
                ca = Concentrators.elementAt(i);
                if(ca == null)
                    continue;

                if(sb.length() > 0)
                    sb.append(',');
                sb.append('"');sb.append(i);sb.append("\":{");
                sb.append("\"name\":\"");sb.append(URLEncoder.encode(ca[0], "UTF-8").replace('+', ' '));sb.append('"');
                sb.append('}');
            }
            if(sb.length() == 0)
                return "data:empty";
            return "data:{\"concentrators\":{"+sb.toString()+"}}";
        }

        return "data:noaccess";
    }

    public static String reqEnergyCost(String userid) throws Exception
    {
        String result = "";

        if(checkUserRights(userid, ""))
        {
          result = selectAllCurrencies();
          if(result == null)
              return "data:error";
          if(result.length() == 0)
              return "data:empty";

          return "data:{\"energycost\":{\"electricity\":\"" + varGet("energycost!") +
                                       "\",\"gas\":\"" + varGet("gascost!") +
                                       "\",\"gaskwhm3\":\"" + varGet("gaskwhm3!") +
                                       "\",\"water\":\"" + varGet("watercost!") +
                                       "\",\"currency\":\"" + varGet("energycurrency!") +
                                       "\"},\"currencies\":{" + result + "}}";

        }
        return "data:noaccess";
    }

    public static String setEnergyCost(String userid, String param) throws Exception
    {
        String[] da = param.split(",");
        if(da.length != 5)
            return "data:error";

        if(checkUserRights(userid, "conf"))
        {
            PreparedStatement pstmt = null;
            try
            {
                pstmt = databaseConnection.prepareStatement("select symbol from currencies where currencyid = ?");
                pstmt.setInt (1, Integer.parseInt(da[4]));
                ResultSet rs = pstmt.executeQuery();

                if(rs.next())
                {
                    varSet("energycost!", da[0]);
                    varSet("gascost!", da[1]);
                    varSet("watercost!", da[2]);
                    varSet("gaskwhm3!", da[3]);
                    varSet("energycurrency!", rs.getString(1));
                    rs.close();
                    hsycoCheckPoint();

                    uiSet("xgaskwhm3", "value", da[3]);
                    return reqEnergyCost(userid);
                }
                rs.close();
            }
            catch(Exception e){
            }
            finally
            {
                try { if (pstmt != null) pstmt.close(); } catch (SQLException e) { }
            }
            return "data:error";
        }
        return "data:noaccess";
    }

    private static String reqEmailSettings(String userid) throws Exception
    {
        if(checkUserRights(userid, ""))
            return "data:{\"emailsettings\":{\"address\":\"" + URLEncoder.encode(varGet("emailaccountaddress!"), "UTF-8").replace('+', ' ') +
                                           "\",\"user\":\"" + URLEncoder.encode(varGet("emailaccountuser!"), "UTF-8").replace('+', ' ') +
                                           "\",\"password\":\"" + (checkUserRights(userid, "conf") ? URLEncoder.encode(varGet("emailaccountpassword!"), "UTF-8").replace('+', ' ') : "") +
                                           "\",\"server\":\"" + URLEncoder.encode(varGet("emailaccountserver!"), "UTF-8").replace('+', ' ') +
                                           "\",\"port\":\"" + varGet("emailaccountport!") +
                                           "\",\"ssl\":\"" + varGet("emailaccountssl!") +
                                           "\"}}";
        return "data:noaccess";
    }

    private static String setEmailSettings(String userid, String param) throws Exception
    {
        String[] da = param.split(",");
        if(da.length != 6)
            return "data:error";

        if(checkUserRights(userid, "conf"))
        {
            varSet("emailaccountaddress!", URLDecoder.decode(da[0], "UTF-8"));
            varSet("emailaccountuser!", URLDecoder.decode(da[1], "UTF-8"));
            varSet("emailaccountpassword!", URLDecoder.decode(da[2], "UTF-8"));
            varSet("emailaccountserver!", URLDecoder.decode(da[3], "UTF-8"));
            varSet("emailaccountport!", da[4]);
            varSet("emailaccountssl!", da[5]);
            hsycoCheckPoint();
            return reqEmailSettings(userid);
        }
        return "data:noaccess";
    }

    private static String testEmailSettings(String userid, String param) throws Exception
    {
        String[] da = param.split(",");
        if(da.length != 6)
            return "data:error";

        if(checkUserRights(userid, "conf"))
        {
            String SmtpHostName = URLDecoder.decode(da[3], "UTF-8");
            Integer SmtpHostPort;
            try{ SmtpHostPort = Integer.parseInt(da[4]);}
            catch(Exception e){ SmtpHostPort = null;}
            String SmtpHostSSL = da[5];

            String SmtpHostUser = URLDecoder.decode(da[1], "UTF-8");
            String SmtpHostPassword = URLDecoder.decode(da[2], "UTF-8");

            String fromAddress = URLDecoder.decode(da[0], "UTF-8");
            String toAddress = URLDecoder.decode(da[0], "UTF-8");
            String subject = "Test email";
            String body = "Test email";

            return (Reports.sendMail(fromAddress, subject, body, SmtpHostName, SmtpHostPort, SmtpHostSSL, SmtpHostUser, SmtpHostPassword, toAddress) == 1 ?
                        "data:{\"test\":{\"status\":\"ok\"}}" : "data:{\"test\":{\"status\":\"error\"}}");
        }
        return "data:noaccess";
    }

    private static String reqTelegramSettings(String userid) throws Exception
    {
        if(checkUserRights(userid, ""))
        {
            boolean conf = checkUserRights(userid, "conf");
            return "data:{\"telegramsettings\":{\"bot\":\"" + URLEncoder.encode(varGet("telegrambot!"), "UTF-8").replace('+', ' ') +
                                               "\",\"password\":\"" + (conf ? URLEncoder.encode(varGet("telegrampassword!"), "UTF-8").replace('+', ' ') : "") +
                                               "\",\"token\":\"" + (conf ? URLEncoder.encode(varGet("telegramtoken!"), "UTF-8").replace('+', ' ') : "") +
                                               "\",\"users\":[" + selectAllTelegramUsers() + "]}}";

        }
        return "data:noaccess";
    }

    private static String setTelegramSettings(String userid, String param) throws Exception
    {
        String password="", token="";
        String[] da = param.split(",");
        if(da.length < 3)
            return "data:error";

        if(checkUserRights(userid, "conf"))
        {
            varSet("telegrambot!", URLDecoder.decode(da[0], "UTF-8"));
            password = URLDecoder.decode(da[1], "UTF-8");
            ioSet("telegram.password", password);
            varSet("telegrampassword!", password);
            token = URLDecoder.decode(da[2], "UTF-8");
            ioSet("telegram.token", token);
            varSet("telegramtoken!", token);

            for(int i=3;i<da.length;i++)
            {
                String[] ua = da[i].split("=");
                if(ua[1].equalsIgnoreCase("true"))
                    ioSet("telegram.enable", ua[0]);
                else
                    ioSet("telegram.disable", ua[0]);
            }

            Alarms.init();
            hsycoCheckPoint();
            return reqTelegramSettings(userid);
        }
        return "data:noaccess";
    }

    private static String testTelegramSettings(String userid, String param) throws Exception
    {
        if(checkUserRights(userid, "conf"))
        {
            return (Reports.sendTelegram("Test message.") == 1 ? "data:{\"test\":{\"status\":\"ok\"}}" : "data:{\"test\":{\"status\":\"error\"}}");
        }
        return "data:noaccess";
    }

    private static String selectAllTelegramUsers()
    {
        try
        {
            StringBuffer sb = new StringBuffer();
            FileInputStream fis = new FileInputStream(new File("telegram-telegram.ini"));
            Properties users = new Properties();
            users.load(fis);
            fis.close();

            Enumeration<Object> e = users.keys();
            while(e.hasMoreElements())
            {
                if(sb.length()>0)
                    sb.append(',');

                String id = (String)e.nextElement();
                String name = users.getProperty(id);

                // A leading '-' marks a disabled user
                if(id.startsWith("-"))
                {
                    sb.append("[\"");sb.append(id.substring(1));
                    sb.append("\",\"false\",\"");
                }
                else
                {
                    sb.append("[\"");sb.append(id);
                    sb.append("\",\"true\",\"");
                }
                sb.append(URLEncoder.encode(name, "UTF-8").replace('+', ' '));
                sb.append("\"]");
            }
            return sb.toString();
        }
        catch(Exception e)
        {
        }

        return "";
    }

    private static String reqAutoReportSettings(String userid) throws Exception
    {
        if(checkUserRights(userid, ""))
            return "data:{\"autoreportsettings\":{\"summary\":\"" + varGet("autoreportsummary!") +
                                           "\",\"detailed\":\"" + varGet("autoreportdetailed!") +
                                           "\",\"monthly\":\"" + varGet("autoreportmonthly!") +
                                           "\",\"yearly\":\"" + varGet("autoreportyearly!") +
                                           "\",\"pdf\":\"" + varGet("autoreportpdf!") +
                                           "\",\"csv\":\"" + varGet("autoreportcsv!") +
                                           "\",\"address\":\"" + URLEncoder.encode(varGet("autoreportaddress!"), "UTF-8").replace('+', ' ') +
                                           "\",\"sensors\":\"" + varGet("autoreportsensors!") +
                                           "\"}}";
        return "data:noaccess";
    }

    private static String setAutoReportSettings(String userid, String param) throws Exception
    {
        String[] da = param.split(",", 8);
        if(da.length != 8)
            return "data:error";

        if(checkUserRights(userid, "conf"))
        {
            varSet("autoreportsummary!", da[0]);
            varSet("autoreportdetailed!", da[1]);
            varSet("autoreportmonthly!", da[2]);
            varSet("autoreportyearly!", da[3]);
            varSet("autoreportpdf!", da[4]);
            varSet("autoreportcsv!", da[5]);
            varSet("autoreportaddress!", URLDecoder.decode(da[6], "UTF-8"));
            varSet("autoreportsensors!", da[7]);
            hsycoCheckPoint();
            return reqAutoReportSettings(userid);
        }
        return "data:noaccess";
    }

    private static String reqAlertSettings(String userid) throws Exception
    {
        if(checkUserRights(userid, ""))
            return "data:{\"alertsettings\":{\"statechanges\":\"" + varGet("alertsstatechanges!") +
                                           "\",\"threshold\":\"" + varGet("alertsthreshold!") +
                                           "\",\"conferrors\":\"" + varGet("alertsconferrors!") +
                                           "\",\"comerrors\":\"" + varGet("alertscomerrors!") +
                                           "\",\"emailalert\":\"" + varGet("alertsemailalert!") +
                                           "\",\"address\":\"" + URLEncoder.encode(varGet("alertsemailaddress!"), "UTF-8").replace('+', ' ') +
                                           "\",\"object\":\"" + URLEncoder.encode(varGet("alertsemailsubject!"), "UTF-8").replace('+', ' ') +
                                           "\",\"telegramalert\":\"" + varGet("alertstelegramalert!") +
                                           "\"}}";
        return "data:noaccess";
    }

    private static String setAlertSettings(String userid, String param) throws Exception
    {
        String[] da = param.split(",", 8);
        if(da.length != 8)
            return "data:error";

        if(checkUserRights(userid, "conf"))
        {
            varSet("alertsstatechanges!", da[0]);
            varSet("alertsthreshold!", da[1]);
            varSet("alertsconferrors!", da[2]);
            varSet("alertscomerrors!", da[3]);
            varSet("alertsemailalert!", da[4]);
            varSet("alertsemailaddress!", URLDecoder.decode(da[5], "UTF-8"));
            varSet("alertsemailsubject!", URLDecoder.decode(da[6], "UTF-8"));
            varSet("alertstelegramalert!", da[7]);
            hsycoCheckPoint();
            return reqAlertSettings(userid);
        }
        return "data:noaccess";
    }

    public static String reqAlarms(String userid) throws Exception
    {
        String result;

        if(checkUserRights(userid, ""))
        {
            result = Alarms.selectAllAlarms();
            return (result == null ? "data:error" : "data:{\"alarms\":["+result+"]}");
        }
        return "data:noaccess";
    }

    public static String setAlarm(String userid, String param) throws Exception
    {
        String[] da = param.split(",", 2);
        if(da.length != 2)
            return "data:error";

        if(checkUserRights(userid, "control"))
        {
            if(Alarms.setAlarm(da[0], da[1].equals("off")))
                return reqAlarms(userid);
            return "data:error";
        }
        return "data:noaccess";
    }

    private static String reqGreenUpConfiguration(String userid) throws Exception
    {
        StringBuffer sb = new StringBuffer();

        if(checkUserRights(userid, "conf"))
        {
            sb.append("data:{\"greenupconfig\":{\"totalsensor\":\"");sb.append(greenUpTotalMeterId);
            sb.append("\",\"control\":\"");sb.append(greenUpControl);
            sb.append("\",\"currentmaxavailable\":\"");
            if(greenUpCurrentMaxAvailable != Integer.MAX_VALUE)
                sb.append(greenUpCurrentMaxAvailable);
            sb.append("\",\"currentmaxavailablecharging\":\"");
            if(greenUpCurrentMaxAvailableCharging != Integer.MAX_VALUE)
                sb.append(greenUpCurrentMaxAvailableCharging);
            sb.append("\",\"currenthysteresis\":\"");sb.append(greenUpCurrentHysteresis);
            sb.append("\",\"currentfirstreduction\":\"");sb.append(greenUpCurrentFirstReduction);
            sb.append("\",\"currentsecondreduction\":\"");sb.append(greenUpCurrentSecondReduction);
            sb.append("\",\"chargequantityminimum\":\"");sb.append(greenUpChargeQuantityMinimum);
            sb.append("\"}}");

            return sb.toString();
        }

        return "data:noaccess";
    }

    private static String setGreenUpConfiguration(String userid, String param) throws Exception
    {
        if(checkUserRights(userid, "conf"))
        {
            try
            {
                //Format1, 8 fields received
                String[] da = param.split(",");
                if(da.length == 8)//Check format1
                {
                    greenUpTotalMeterId = Integer.parseInt(da[0]);
                    greenUpControl = Boolean.parseBoolean(da[1]);
                    greenUpCurrentMaxAvailable = (da[2].length()>0 ? Integer.parseInt(da[2]) : Integer.MAX_VALUE);
                    greenUpCurrentMaxAvailableCharging = (da[3].length()>0 ? Integer.parseInt(da[3]) : Integer.MAX_VALUE);
                    greenUpCurrentHysteresis = Integer.parseInt(da[4]);
                    greenUpCurrentFirstReduction = Integer.parseInt(da[5]);
                    greenUpCurrentSecondReduction = Integer.parseInt(da[6]);
                    greenUpChargeQuantityMinimum = Integer.parseInt(da[7]);
                    varSet("greenuptotalmeterid!", Integer.toString(greenUpTotalMeterId));
                    varSet("greenupcontrol!", Boolean.toString(greenUpControl));
                    varSet("greenupcurrentmaxavailable!", Integer.toString(greenUpCurrentMaxAvailable));
                    varSet("greenupcurrentmaxavailablecharging!", Integer.toString(greenUpCurrentMaxAvailableCharging));
                    varSet("greenupcurrenthysteresis!", Integer.toString(greenUpCurrentHysteresis));
                    varSet("greenupcurrentfirstreduction!", Integer.toString(greenUpCurrentFirstReduction));
                    varSet("greenupcurrentsecondreduction!", Integer.toString(greenUpCurrentSecondReduction));
                    varSet("greenupchargequantityminimum!", Integer.toString(greenUpChargeQuantityMinimum));
                    hsycoCheckPoint();
                    return reqGreenUpConfiguration(userid);
                }

                //Format2, just modify the EQ charge id
                if(!param.startsWith("eq="))
                    return "data:error";
                ChargeController.EQChargeId = (param.equals("eq=off") ? -1 : Integer.parseInt(param.substring(3)));
                return "data:{\"greenupconfig\":{\"eq\":\""+param.substring(3)+"\"}}";
            }
            catch(Exception e){
            }
            return "data:error";
        }

        return "data:noaccess";
    }

    //INTERNALS---------------------------------------------------------------

    private static String selectAllCurrencies()
    {
        StringBuffer sb = new StringBuffer();
        PreparedStatement pstmt = null;
        try
        {
            pstmt = databaseConnection.prepareStatement("select currencyid, symbol from currencies");
            ResultSet rs = pstmt.executeQuery();

            while(rs.next())
            {
                if(sb.length() > 0) sb.append(',');
                sb.append('"');
                sb.append(rs.getString(1));
                sb.append("\":\"");
                sb.append(rs.getString(2));
                sb.append('"');
            }
            rs.close();
            return sb.toString();
        }
        catch(Exception e){
        }
        finally
        {
            try { if (pstmt != null) pstmt.close(); } catch (SQLException e) { }
        }

        return null;
    }

    private static void saveLocale()
    {
        varSet("language!", locale.getLanguage());
        varSet("country!", locale.getCountry());
    }

    private static boolean checkUserRights(String userid, String right)
    {
        try
        {
            PreparedStatement pstmt = databaseConnection.prepareStatement("select rights from access where userid = ?");
            pstmt.setString (1, userid);
            ResultSet rs = pstmt.executeQuery();

            if(!rs.next())
            {
                pstmt.close();
                return false;
            }

            String rights = rs.getString(1);
            rs.close();
            pstmt.close();

            if(right.length() > 0)
            {
                int i = rights.indexOf(right + ":");
                if(i >= 0)
                {
                    if(rights.charAt(i + right.length() + 1) == '1')
                        return true;
                    return false;
                }
                return false;
            }

            // Without a specific right, any granted right is enough
            if(rights.indexOf(":1") > 0)
                return true;
            return false;
        }
        catch(Exception e){
        }
        return false;
    }

    // Reads the data group named in param ("sensorid,type") from a sensor and builds the reply string
    public static String readSensor(String userid, String param) throws Exception {
		StringBuffer sb = new StringBuffer();
		String sa[] = param.split(",");
		if( sa.length != 2 ) return "data:error";
		try{
			int sensorid = Integer.parseInt(sa[0]);
			SensorCache sensor = Polling.sensorCache.get(sensorid);
			boolean invertedoption = (sensor.subaddress != null) && sensor.subaddress.endsWith("#inv");
			if( sa[1].equals("vif") ){	/* VIF */
				if( !checkUserRights(userid,"view") ) return "data:noaccess";
				if( Models.elementAt(sensor.modelid)[2].length() > 0 )
					switch(sensor.modelid){
					case 0:
					case 1:
					case 2:
					case 3:
						displayHash(sb,EMDX3.displayVIF( EMDX3.readVIF(sensor.gatewayaddress, sensor.address) ));
						break;
					case 4:
					case 5:
						displayHash(sb,IME.displayVIF467x( IME.readVIF467x(sensor.gatewayaddress, sensor.address) ));
						break;
					case 6:
					case 7:
					case 8:
					case 94:
						displayHash(sb,IME.displayVIF468x( IME.readVIF468x(sensor.gatewayaddress, sensor.address) ));
						break;
					case 9:
					case 18:
					case 19:
						displayHash(sb,IME.displayVIF4686( IME.readVIF4686(sensor.gatewayaddress, sensor.address) ));
						break;
					case 20:
						displayHash(sb,DMX3.displayVIF(DMX3.readVIF(sensor.gatewayaddress, sensor.address)));
						break;
					case 21:
						displayHash(sb,DPX3.displayVIF(DPX3.readVIF(sensor.gatewayaddress, sensor.address)));
						break;
					case 41:
						displayHash(sb,CONTREL.displayVIF(CONTREL.readVIF(sensor.gatewayaddress, sensor.address)));
						break;
					case 42:
						displayHash(sb,DX3.displayVIF(DX3.readVIF(sensor.gatewayaddress, sensor.address)));
						break;
					case 44:
					case 45:
					case 46:
					case 92:
					case 93:
						displayHash(sb,F4.displayVIFN200(F4.readVIFN200(sensor.gatewayaddress,sensor.address)));
						break;
					case 48:
					case 49:
						displayHash(sb,ENTES.displayVIFMPR46S(ENTES.readVIFMPR46S(sensor.gatewayaddress,sensor.address)));
						break;
					case 62:
						displayHash(sb,EMS.displayVIF(EMS.readVIF(sensor.gatewayaddress, sensor.address)));
						break;
					case 63:
						displayHash(sb,IME.displayVIF412068( IME.readVIF412068(sensor.gatewayaddress, sensor.address) ));
						break;
					}

				if( Models.elementAt(sensor.modelid)[10].length() > 0 )
					switch(sensor.modelid){
					case 0:
					case 1:
					case 2:
					case 3:
						{
							Hashtable<String,String> h = EMDX3.displayAvgExt(EMDX3.readAvgExt(sensor.gatewayaddress, sensor.address) );
							h.remove("avgP+");h.remove("avgP-");h.remove("avgQ+");h.remove("avgQ-");h.remove("avgS");
							displayHash(sb, h );
						}
						break;
					case 41:
						{
							Hashtable<String,String> h = CONTREL.displayAvgExt(CONTREL.readAvgExt(sensor.gatewayaddress, sensor.address) );
							h.remove("avgP+");h.remove("avgQ+");h.remove("avgQ-");
							displayHash(sb, h );
						}
						break;
					case 44:
					case 92:
						{
							Hashtable<String,String> h = F4.displayAvgExtN200(F4.readAvgExtN200(sensor.gatewayaddress, sensor.address),100);
							h.remove("avgP+");h.remove("avgP-");h.remove("avgQ+");h.remove("avgQ-");h.remove("avgS");
							displayHash(sb, h );
						}
						break;
					case 45:
					case 46:
					case 93:
						{
							Hashtable<String,String> h = F4.displayAvgExtN200(F4.readAvgExtN200(sensor.gatewayaddress, sensor.address),10);
							h.remove("avgP+");h.remove("avgP-");h.remove("avgQ+");h.remove("avgQ-");h.remove("avgS");
							displayHash(sb, h );
						}
						break;
					case 48:
					case 49:
						{
							Hashtable<String,String> h = ENTES.displayAvgExtMPR46S(ENTES.readAvgExtMPR46S(sensor.gatewayaddress, sensor.address));
							h.remove("avgP+");h.remove("avgP-");h.remove("avgQ+");h.remove("avgQ-");h.remove("avgS");
							displayHash(sb, h );
						}
						break;
					}
				if( Models.elementAt(sensor.modelid)[8].length() > 0 )
					switch(sensor.modelid){
					case 0:
					case 1:
					case 2:
					case 3:
						{
							Hashtable<String,String> h = EMDX3.displayMaxBase(EMDX3.readMaxBase(sensor.gatewayaddress, sensor.address) );
							h.remove("maxP+");h.remove("maxP-");h.remove("maxQ+");h.remove("maxQ-");h.remove("maxS");
							displayHash(sb, h );
						}
						break;
					case 41:
						{
							Hashtable<String,String> h = CONTREL.displayMaxBase(CONTREL.readMaxBase(sensor.gatewayaddress, sensor.address) );
							h.remove("maxP+");h.remove("maxP-");h.remove("maxQ+");h.remove("maxQ-");h.remove("maxS");
							displayHash(sb, h );
						}
						break;
					case 44:
					case 92:
						{
							Hashtable<String,String> h = F4.displayMaxBaseN200(F4.readMaxBaseN200(sensor.gatewayaddress, sensor.address),100);
							h.remove("maxP+");h.remove("maxQ+");h.remove("maxS");
							displayHash(sb, h );
						}
						break;
					case 45:
					case 46:
					case 93:
						{
							Hashtable<String,String> h = F4.displayMaxBaseN200(F4.readMaxBaseN200(sensor.gatewayaddress, sensor.address),10);
							h.remove("maxP+");h.remove("maxQ+");h.remove("maxS");
							displayHash(sb, h );
						}
						break;
					case 48:
					case 49:
						{
							Hashtable<String,String> h = ENTES.displayMaxBaseMPR46S( ENTES.readMaxBaseMPR46S(sensor.gatewayaddress, sensor.address) );
							h.remove("maxP+");h.remove("maxP-");h.remove("maxQ+");h.remove("maxS");
							displayHash(sb, h );
						}
						break;
					}
				if( Models.elementAt(sensor.modelid)[9].length() > 0 )
					switch(sensor.modelid){
					case 44:
					case 92:
						displayHash(sb, F4.displayMaxExtN200(F4.readMaxExtN200(sensor.gatewayaddress, sensor.address) ));
						break;
					case 45:
					case 46:
					case 93:
						displayHash(sb, F4.displayMaxExtN200(F4.readMaxExtN300(sensor.gatewayaddress, sensor.address) ));
						break;
					case 48:
					case 49:
						displayHash(sb, ENTES.displayMaxExtMPR46S( ENTES.readMaxExtMPR46S(sensor.gatewayaddress, sensor.address) ));
						break;
					}
				if( sb.length() > 0 )
					return new StringBuilder("data:{\"sensor\":{\"vif\":{").append(sb.toString()).append("}}}").toString();
				else	return "data:empty";
			}else if( sa[1].equals("pow") ){	/* POW */
				if( !checkUserRights(userid,"view") ) return "data:noaccess";
				if( Models.elementAt(sensor.modelid)[3].length() > 0 )
					switch(sensor.modelid){
					case 0:
					case 1:
					case 2:
					case 3:
						displayHash(sb,EMDX3.displayPower(EMDX3.readPower(sensor.gatewayaddress, sensor.address)));
						break;
					case 4:
					case 5:
						displayHash(sb,IME.displayPower467x(IME.readPower467x(sensor.gatewayaddress, sensor.address)));
						break;
					case 6:
					case 7:
						displayHash(sb,IME.displayPower4680(IME.readPower4680(sensor.gatewayaddress, sensor.address)));
						break;
					case 8:
					case 9:
					case 18:
					case 19:
						displayHash(sb,IME.displayPower4686( IME.readPower4686(sensor.gatewayaddress, sensor.address) ));
						break;
					case 20:
						displayHash(sb,DMX3.displayPower(DMX3.readPower(sensor.gatewayaddress, sensor.address,invertedoption)));
						break;
					case 21:
						displayHash(sb,DPX3.displayPower(DPX3.readPower(sensor.gatewayaddress, sensor.address,invertedoption)));
						break;
					case 41:
						displayHash(sb,CONTREL.displayPower(CONTREL.readPower(sensor.gatewayaddress, sensor.address)));
						break;
					case 42:
						displayHash(sb,DX3.displayPower(DX3.readPower(sensor.gatewayaddress, sensor.address,invertedoption)));
						break;
					case 44:
					case 92:
						displayHash(sb,F4.displayPowerN200(F4.readPowerN200(sensor.gatewayaddress,sensor.address),100));
						break;
					case 45:
					case 46:
					case 93:
						displayHash(sb,F4.displayPowerN200(F4.readPowerN200(sensor.gatewayaddress,sensor.address),10));
						break;
					case 48:
					case 49:
						displayHash(sb,ENTES.displayPowerMPR46S( ENTES.readPowerMPR46S(sensor.gatewayaddress,sensor.address)));
						break;
					case 62:
						displayHash(sb,EMS.displayPower(EMS.readPower(sensor.gatewayaddress,sensor.address,invertedoption)));
						break;
					case 63:
						displayHash(sb,IME.displayPower412068(IME.readPower412068(sensor.gatewayaddress, sensor.address) ));
						break;
					case 94:
						displayHash(sb,IME.displayPower412074(IME.readPower412074(sensor.gatewayaddress, sensor.address) ));
						break;
					}

				if( Models.elementAt(sensor.modelid)[10].length() > 0 )
					switch(sensor.modelid){
					case 0:
					case 1:
					case 2:
					case 3:
						{
							Hashtable<String,String> h = EMDX3.displayAvgExt(EMDX3.readAvgExt(sensor.gatewayaddress, sensor.address) );
							h.remove("avgU12");h.remove("avgU23");h.remove("avgU31");
							h.remove("avgV1");h.remove("avgV2");h.remove("avgV3");h.remove("avgF");
							h.remove("avgI1");h.remove("avgI2");h.remove("avgI3");h.remove("avgIn");
							displayHash(sb, h );
						}
						break;
					case 6:
					case 7:
					case 94:
						displayHash(sb,IME.displayAvgExt4680(IME.readAvgExt4680(sensor.gatewayaddress, sensor.address)));
						break;
					case 8:
					case 9:
					case 18:
					case 19:
						displayHash(sb,IME.displayAvgExt4686( IME.readAvgExt4686(sensor.gatewayaddress, sensor.address)));
						break;
					case 41:
						displayHash(sb, CONTREL.displayAvgExt(CONTREL.readAvgExt(sensor.gatewayaddress, sensor.address) ));
						break;
					case 44:
					case 92:
						{
							Hashtable<String,String> h = F4.displayAvgExtN200(F4.readAvgExtN200(sensor.gatewayaddress, sensor.address),100);
							h.remove("avgU12");h.remove("avgU23");h.remove("avgU31");
							h.remove("avgV1");h.remove("avgV2");h.remove("avgV3");h.remove("avgF");
							h.remove("avgI1");h.remove("avgI2");h.remove("avgI3");h.remove("avgIn");
							displayHash(sb, h );
						}
						break;
					case 45:
					case 46:
					case 93:
						{
							Hashtable<String,String> h = F4.displayAvgExtN200(F4.readAvgExtN200(sensor.gatewayaddress, sensor.address),10);
							h.remove("avgU12");h.remove("avgU23");h.remove("avgU31");
							h.remove("avgV1");h.remove("avgV2");h.remove("avgV3");h.remove("avgF");
							h.remove("avgI1");h.remove("avgI2");h.remove("avgI3");h.remove("avgIn");
							displayHash(sb, h );
						}
						break;
					case 48:
					case 49:
						{
							Hashtable<String,String> h = ENTES.displayAvgExtMPR46S(ENTES.readAvgExtMPR46S(sensor.gatewayaddress, sensor.address));
							h.remove("avgU12");h.remove("avgU23");h.remove("avgU31");
							h.remove("avgV1");h.remove("avgV2");h.remove("avgV3");h.remove("avgF");
							h.remove("avgI1");h.remove("avgI2");h.remove("avgI3");h.remove("avgIn");
							displayHash(sb, h );
						}
						break;
					}
				if( Models.elementAt(sensor.modelid)[8].length() > 0 )
					switch(sensor.modelid){
					case 0:
					case 1:
					case 2:
					case 3:
						{
							Hashtable<String,String> h = EMDX3.displayMaxBase(EMDX3.readMaxBase(sensor.gatewayaddress, sensor.address) );
							h.remove("maxI1");h.remove("maxI2");h.remove("maxI3");h.remove("maxIn");
							displayHash(sb, h );
						}
						break;
					case 6:
					case 7:
					case 94:
						displayHash(sb, IME.displayMaxBase4680(IME.readMaxBase4680(sensor.gatewayaddress, sensor.address) ));
						break;
					case 8:
					case 9:
					case 18:
					case 19:
						displayHash(sb, IME.displayMaxBase4686(IME.readMaxBase4686(sensor.gatewayaddress, sensor.address) ));
						break;
					case 41:
						{
							Hashtable<String,String> h = CONTREL.displayMaxBase(CONTREL.readMaxBase(sensor.gatewayaddress, sensor.address) );
							h.remove("maxI1");h.remove("maxI2");h.remove("maxI3");h.remove("maxIn");
							displayHash(sb, h );
						}
						break;
					case 44:
					case 92:
						{
							Hashtable<String,String> h = F4.displayMaxBaseN200(F4.readMaxBaseN200(sensor.gatewayaddress, sensor.address),100);
							h.remove("maxI1");h.remove("maxI2");h.remove("maxI3");
							displayHash(sb, h );
						}
						break;
					case 45:
					case 46:
					case 93:
						{
							Hashtable<String,String> h = F4.displayMaxBaseN200(F4.readMaxBaseN200(sensor.gatewayaddress, sensor.address),10);
							h.remove("maxI1");h.remove("maxI2");h.remove("maxI3");
							displayHash(sb, h );
						}
						break;
					case 48:
					case 49:
						{
							Hashtable<String,String> h = ENTES.displayMaxBaseMPR46S( ENTES.readMaxBaseMPR46S(sensor.gatewayaddress, sensor.address) );
							h.remove("maxI1");h.remove("maxI2");h.remove("maxI3");h.remove("maxIn");
							displayHash(sb, h );
						}
						break;
					}
				if( sb.length() > 0 )
					return new StringBuilder("data:{\"sensor\":{\"pow\":{").append(sb.toString()).append("}}}").toString();
				else	return "data:empty";
			}else if( sa[1].equals("thd") ){	/* THD */
				if( !checkUserRights(userid,"view") ) return "data:noaccess";
				if( Models.elementAt(sensor.modelid)[4].length() > 0 )
					switch(sensor.modelid){
					case 0:
					case 1:
					case 2:
					case 3:
						displayHash(sb,EMDX3.displayTHD(EMDX3.readTHD(sensor.gatewayaddress, sensor.address)));
						break;
					case 21:
						displayHash(sb,DPX3.displayTHD(DPX3.readTHD(sensor.gatewayaddress, sensor.address)));
						break;
					case 41:
						displayHash(sb,CONTREL.displayTHD(CONTREL.readTHD(sensor.gatewayaddress, sensor.address)));
						break;
					case 42:
						displayHash(sb,DX3.displayTHD(DX3.readTHD(sensor.gatewayaddress, sensor.address)));
						break;
					case 44:
					case 92:
						displayHash(sb,F4.displayTHDN200(F4.readTHDN200(sensor.gatewayaddress,sensor.address)));
						break;
					case 45:
					case 46:
					case 93:
						displayHash(sb,F4.displayTHDN200(F4.readTHDN300(sensor.gatewayaddress,sensor.address)));
						break;
					case 48:
					case 49:
						displayHash(sb,ENTES.displayTHDMPR46S(ENTES.readTHDMPR46S(sensor.gatewayaddress,sensor.address)));
						break;
					case 62:
						displayHash(sb,EMS.displayTHD(EMS.readTHD(sensor.gatewayaddress,sensor.address)));
						break;
					}

				if( Models.elementAt(sensor.modelid)[5].length() > 0 )
					displayHash(sb, EMDX3.displayTHDStat( EMDX3.readTHDStat(sensor.gatewayaddress, sensor.address)));
				if( sb.length() > 0 )
					return new StringBuilder("data:{\"sensor\":{\"thd\":{").append(sb.toString()).append("}}}").toString();
				else	return "data:empty";
			}else if( sa[1].equals("har") ){	/* HAR */
				if( !checkUserRights(userid,"view") ) return "data:noaccess";
				if( Models.elementAt(sensor.modelid)[11].length() > 0 )
					switch(sensor.modelid){
					case 2:
					case 3:
						displayHash(sb,EMDX3.displayHarmonicV(EMDX3.readHarmonicV(sensor.gatewayaddress, sensor.address)));
						displayHash(sb,EMDX3.displayHarmonicU(EMDX3.readHarmonicU(sensor.gatewayaddress, sensor.address)));
						displayHash(sb,EMDX3.displayHarmonicI(EMDX3.readHarmonicI(sensor.gatewayaddress, sensor.address)));
						break;
					case 44:
						displayHash(sb,F4.displayHarmonicVN200(F4.readHarmonicVN200(sensor.gatewayaddress, sensor.address)));
						displayHash(sb,F4.displayHarmonicUN200(F4.readHarmonicUN200(sensor.gatewayaddress, sensor.address)));
						displayHash(sb,F4.displayHarmonicIN200(F4.readHarmonicIN200(sensor.gatewayaddress, sensor.address)));
						break;
					case 45:
						displayHash(sb,F4.displayHarmonicVN300(F4.readHarmonicVN300(sensor.gatewayaddress, sensor.address)));
						displayHash(sb,F4.displayHarmonicUN300(F4.readHarmonicUN300(sensor.gatewayaddress, sensor.address)));
						displayHash(sb,F4.displayHarmonicIN200(F4.readHarmonicIN200(sensor.gatewayaddress, sensor.address)));
						break;
					case 46:
						displayHash(sb,F4.displayHarmonicVN300(F4.readHarmonicVN400(sensor.gatewayaddress, sensor.address)));
						displayHash(sb,F4.displayHarmonicUN300(F4.readHarmonicUN400(sensor.gatewayaddress, sensor.address)));
						displayHash(sb,F4.displayHarmonicIN200(F4.readHarmonicIN400(sensor.gatewayaddress, sensor.address)));
						break;
					case 49:
						displayHash(sb,ENTES.displayHarmonicVMPR47S(ENTES.readHarmonicVMPR47S(sensor.gatewayaddress, sensor.address)));
						displayHash(sb,ENTES.displayHarmonicIMPR47S(ENTES.readHarmonicIMPR47S(sensor.gatewayaddress, sensor.address)));
						break;
					case 62:
						displayHash(sb,EMS.displayHarmonicV(EMS.readHarmonicV(sensor.gatewayaddress, sensor.address)));
						displayHash(sb,EMS.displayHarmonicI(EMS.readHarmonicI(sensor.gatewayaddress, sensor.address)));
						break;
					}
				if( sb.length() > 0 )
					return new StringBuilder("data:{\"sensor\":{\"har\":{").append(sb.toString()).append("}}}").toString();
				else	return "data:empty";
			}else if( sa[1].equals("enrt") ){	/* ENRT */
				if( !checkUserRights(userid,"view") ) return "data:noaccess";
				if( Models.elementAt(sensor.modelid)[6].length() > 0 )
					switch(sensor.modelid){
					case 0:
					case 1:
					case 2:
					case 3:
						displayHash(sb,EMDX3.displayPartialEnergyPos(EMDX3.readPartialEnergyPos(sensor.gatewayaddress, sensor.address)));
						break;
					case 4:
					case 5:
						displayHash(sb,IME.displayEnergyPos467x( IME.readEnergyPos467x(sensor.gatewayaddress, sensor.address) ));
						break;
					case 6:
					case 7:
						displayHash(sb,IME.displayEnergyPos4680( IME.readEnergyPos4680(sensor.gatewayaddress, sensor.address) ));
						break;
					case 8:
					case 18:
					case 19:
						displayHash(sb,IME.displayEnergyPos468x( IME.readEnergyPos4684(sensor.gatewayaddress, sensor.address) ));
						break;
					case 9:
						displayHash(sb,IME.displayEnergyPos468x( IME.readEnergyPos4686(sensor.gatewayaddress, sensor.address) ));
						break;
					case 20:
					{
						byte[] data = DMX3.readEnergyPos(sensor.gatewayaddress,sensor.address,invertedoption);
						if(data.length != 1)	displayHash(sb,DMX3.displayEnergyPos(data));
						break;
					}
					case 21:
					{
						byte[] data = DPX3.readEnergyPos(sensor.gatewayaddress,sensor.address,invertedoption);
						if(data.length != 1)	displayHash(sb,DPX3.displayEnergyPos(data));
						break;
					}
					case 41:
						displayHash(sb,CONTREL.displayPartialEnergyPos(CONTREL.readPartialEnergyPos(sensor.gatewayaddress, sensor.address)));
						break;
					case 42:
					{
						byte[] data = DX3.readEnergyPos(sensor.gatewayaddress,sensor.address,invertedoption);
						if(data.length != 1)	displayHash(sb,DX3.displayEnergyPos(data));
						break;
					}
					case 44:
					case 92:
						displayHash(sb,F4.displayEnergyPosN200(F4.readEnergyPosN200(sensor.gatewayaddress,sensor.address),100));
						break;
					case 45:
					case 46:
					case 93:
						displayHash(sb,F4.displayEnergyPosN200(F4.readEnergyPosN200(sensor.gatewayaddress,sensor.address),10));
						break;
					case 48:
					case 49:
						displayHash(sb,ENTES.displayEnergyPosMPR46S(ENTES.readEnergyPosMPR46S(sensor.gatewayaddress,sensor.address)));
						break;
					case 62:
					{
						byte[] data = EMS.readEnergyPos(sensor.gatewayaddress,sensor.address,invertedoption);
						if(data.length != 1)	displayHash(sb,EMS.displayEnergyPos(data));
						break;
					}
					case 63:
						displayHash(sb,IME.displayEnergyPos412068( IME.readEnergyPos412068(sensor.gatewayaddress, sensor.address) ));
						break;
					case 94:
						displayHash(sb,IME.displayEnergyPos412074( IME.readEnergyPos412074(sensor.gatewayaddress, sensor.address) ));
						break;
					case 43:
						displayHash(sb,GENERIC.displayTotalEnergy(GENERIC.readTotalEnergy(sensor.gatewayaddress, sensor.address, sensor.subaddress)));
						break;
					case 64:
					case 61:
						if( sensor.subaddress.startsWith("0:") )
							displayHash(sb,EMDX3.displayTotalEnergyCounter(EMDX3.readTotalEnergyCounter(sensor.gatewayaddress, sensor.address, sensor.subaddress)));
						else if( sensor.subaddress.startsWith("1:") )
							displayHash(sb,F4.displayTotalEnergyCounter(F4.readTotalCounter(sensor.gatewayaddress, sensor.address, sensor.subaddress)));
						else if( sensor.subaddress.startsWith("2:") )
							displayHash(sb,F4.displayTotalEnergyCounter12(F4.readTotalCounter12(sensor.gatewayaddress, sensor.address, sensor.subaddress)));
						else if( sensor.subaddress.startsWith("3:") )
							displayHash(sb,EMS.displayTotalEnergyCounter(EMS.readTotalCounter(sensor.gatewayaddress, sensor.address, sensor.subaddress)));
						break;
					case 39:
					case 40:
						if( sensor.subaddress.startsWith("0:") )
							displayHash(sb,EMDX3.displayTotalM3Counter(EMDX3.readTotalM3Counter(sensor.gatewayaddress, sensor.address, sensor.subaddress)));
						else if( sensor.subaddress.startsWith("1:") )
							displayHash(sb,F4.displayTotalM3Counter(F4.readTotalCounter(sensor.gatewayaddress, sensor.address, sensor.subaddress)));
						else if( sensor.subaddress.startsWith("2:") )
							displayHash(sb,F4.displayTotalM3Counter12(F4.readTotalCounter12(sensor.gatewayaddress, sensor.address, sensor.subaddress)));
						else if( sensor.subaddress.startsWith("3:") )
							displayHash(sb,EMS.displayTotalM3Counter(EMS.readTotalCounter(sensor.gatewayaddress, sensor.address, sensor.subaddress)));
						break;
					case 10:
					case 11:
					case 12:
					case 13:
					case 14:
					case 15:
					case 16:
					case 17:
						if( sensor.subaddress.startsWith("0:") )
							displayHash(sb,EMDX3.displayTotalEnergyCounter(EMDX3.readTotalEnergyCounter(sensor.gatewayaddress, sensor.address, sensor.subaddress)));
						else if( sensor.subaddress.startsWith("1:") )
							displayHash(sb,F4.displayTotalEnergyCounter(F4.readTotalCounter(sensor.gatewayaddress, sensor.address, sensor.subaddress)));
						else if( sensor.subaddress.startsWith("2:") )
							displayHash(sb,F4.displayTotalEnergyCounter12(F4.readTotalCounter12(sensor.gatewayaddress, sensor.address, sensor.subaddress)));
						else if( sensor.subaddress.startsWith("3:") )
							displayHash(sb,EMS.displayTotalEnergyCounter(EMS.readTotalCounter(sensor.gatewayaddress, sensor.address, sensor.subaddress)));
						break;
					}
				if( Models.elementAt(sensor.modelid)[7].length() > 0 )
					switch(sensor.modelid){
					case 2:
					case 3:
						displayHash(sb,EMDX3.displayPartialEnergyNeg(EMDX3.readPartialEnergyNeg(sensor.gatewayaddress, sensor.address)));
						break;
					case 20:
						displayHash(sb,DMX3.displayEnergyNeg(DMX3.readEnergyNeg(sensor.gatewayaddress, sensor.address,invertedoption)));
						break;
					case 21:
						displayHash(sb,DPX3.displayEnergyNeg(DPX3.readEnergyNeg(sensor.gatewayaddress, sensor.address,invertedoption)));
						break;
					case 41:
						displayHash(sb,CONTREL.displayPartialEnergyNeg(CONTREL.readPartialEnergyNeg(sensor.gatewayaddress, sensor.address)));
						break;
					case 42:
						displayHash(sb,DX3.displayEnergyNeg(DX3.readEnergyNeg(sensor.gatewayaddress, sensor.address,invertedoption)));
						break;
					case 44:
					case 92:
						displayHash(sb,F4.displayEnergyNegN200(F4.readEnergyNegN200(sensor.gatewayaddress,sensor.address),100));
						break;
					case 45:
					case 46:
					case 93:
						displayHash(sb,F4.displayEnergyNegN200(F4.readEnergyNegN200(sensor.gatewayaddress,sensor.address),10));
						break;
					case 48:
					case 49:
						displayHash(sb,ENTES.displayEnergyNegMPR46S(ENTES.readEnergyNegMPR46S(sensor.gatewayaddress,sensor.address)));
						break;
					case 62:
						displayHash(sb,EMS.displayEnergyNeg(EMS.readEnergyNeg(sensor.gatewayaddress,sensor.address,invertedoption)));
						break;
					}
				if( sb.length() > 0 )
					return new StringBuilder("data:{\"sensor\":{\"enrt\":{").append(sb.toString()).append("}}}").toString();
				else	return "data:empty";
			}else if( sa[1].equals("energy") ){	/* ENERGY */
				if( !checkUserRights(userid,"view") ) return "data:noaccess";
				displayHash(sb, energyView(0,sensorid));
				if( sb.length() > 0 ){
					StringBuffer sbr = new StringBuffer("data:{\"sensor\":{\"cost\":\"");
					switch(sensor.loadid){
					case -3:
						sbr.append(varGet("watercost!"));
						break;
					case -4:
						sbr.append(varGet("gascost!"));
						break;
					default:
						sbr.append(varGet("energycost!"));
						break;
					}
					sbr.append("\",\"currency\":\"");
					sbr.append(varGet("energycurrency!"));
					sbr.append("\",\"energy\":{");
					sbr.append(sb);
					sbr.append("}}}");
					return sbr.toString();
				}else	return "data:empty";
			}else if( sa[1].equals("gmaintenance") ){
				if( !checkUserRights(userid,"gmaint") ) return "data:noaccess";
				Hashtable<String,String> values = CS.readStationErrors(sensor);
				sb.append("\"stationerrors\":[\"");
				sb.append(values.get("powerfail"));
				sb.append("\",\"");
				sb.append(values.get("rechwerror"));
				sb.append("\",\"");
				sb.append(values.get("fatalhwerror"));
				sb.append("\",\"");
				sb.append(values.get("chgerror"));
				sb.append("\",\"");
				sb.append(values.get("lowbatt"));
				sb.append("\",\"");
				sb.append("0");
				sb.append("\"], ");
				Thread.sleep(100);
				values = CS.readChargeErrors(sensor);
				sb.append("\"chargeerrors\":[\"");
				sb.append(values.get("evlockerror"));
				sb.append("\",\"");
				sb.append(values.get("evdisconnect"));
				sb.append("\",\"");
				sb.append(values.get("evchgcurrlimit"));
				sb.append("\",\"");
				sb.append(values.get("evcpfail"));
				sb.append("\",\"");
				sb.append(values.get("evoverheat"));
				sb.append("\",\"");
				sb.append(values.get("domlockerror"));
				sb.append("\",\"");
				sb.append(values.get("domchgcurrlimit"));
				sb.append("\",\"");
				sb.append(values.get("domoverheat"));
				sb.append("\",\"");
				sb.append(values.get("other"));
				sb.append("\"], ");
				Thread.sleep(100);
				values = CS.readPlugsStatus(sensor);
				sb.append("\"plugs\":[\"");
				sb.append(values.get("ev"));
				sb.append("\",\"");
				sb.append(values.get("dom"));
				sb.append("\"]");
				return new StringBuilder("data:{\"sensor\":{").append(sb.toString()).append("}}").toString();
			}else if( sa[1].equals("gstate") ){
				if( !checkUserRights(userid,"gview") ) return "data:noaccess";
				sb.append("\"stationstate\":{");
				displayHash(sb, CS.readStationState(sensor));
				sb.append("}, \"chargestate\":{");
				Thread.sleep(100);
				displayHash(sb, CS.readStationCharge(sensor,true));
				sb.append("}, \"about\":{");
				Thread.sleep(100);
				displayHash(sb, CS.readStationInfo(sensor));
				sb.append('}');
				return new StringBuilder("data:{\"sensor\":{").append(sb.toString()).append("}}").toString();
			}else if( sa[1].equals("gstationcommandstate") ){
				if( !checkUserRights(userid,"gview") ) return "data:noaccess";
				sb.append("\"stationcommandstate\":{");
				displayHash(sb, CS.readStationCommandState(sensor));
				sb.append(ChargeController.chargeCache.get(sensor.sensorid).priority
					? ",\"nopriority\":\"0\", \"priority\":\"1\"" : ",\"nopriority\":\"1\", \"priority\":\"0\"");
				sb.append('}');
				return new StringBuilder("data:{\"sensor\":{").append(sb.toString()).append("}}").toString();
			}else if( sa[1].equals("breaker") ){
				if( !checkUserRights(userid,"view") ) return "data:noaccess";
				sb.append("\"breaker\":{");
				displayHash(sb,EMS.getBreaker(sensor));
				sb.append('}');
				return new StringBuilder("data:{\"sensor\":{").append(sb.toString()).append("}}").toString();
			}else if( sa[1].equals("contactor") ){
				if( !checkUserRights(userid,"view") ) return "data:noaccess";
				sb.append("\"contactor\":{");
				displayHash(sb,EMS.getContactor(sensor));
				sb.append('}');
				return new StringBuilder("data:{\"sensor\":{").append(sb.toString()).append("}}").toString();
			}else if( sa[1].equals("generic") ){
				if( !checkUserRights(userid,"view") ) return "data:noaccess";
				sb.append("\"generic\":{");
				displayHash(sb,EMS.getGeneric(sensor));
				sb.append('}');
				return new StringBuilder("data:{\"sensor\":{").append(sb.toString()).append("}}").toString();
			}else if( sa[1].equals("state") ){
				if( !checkUserRights(userid,"view") ) return "data:noaccess";
				switch(sensor.modelid){
				case 90:
					sb.append("\"state\":{");
					displayHash(sb,M7TIC.displayIOState(sensor.gatewayaddress, sensor.address));
					sb.append('}');
					return new StringBuilder("data:{\"sensor\":{").append(sb.toString()).append("}}").toString();
				case 91:
					sb.append("\"state\":{");
					displayHash(sb,M7TIC.displayPROGState(sensor.gatewayaddress, sensor.address));
					sb.append('}');
					return new StringBuilder("data:{\"sensor\":{").append(sb.toString()).append("}}").toString();
				default:
					return "data:error";
				}
			}else	return "data:error";
		}catch(Exception e){
			return "data:error";
		}
    }


    public static String readEnergy(String userid, String param) throws Exception {
        String[] sa = param.split(",");
        if (sa.length == 1 || sa.length == 2) {
            if (checkUserRights(userid, "view")) {
                try {
                    if (sa[0].equals("total")) {
                        StringBuffer energyData = new StringBuffer();
                        displayHash(energyData, energyTotalView(0));
                        StringBuffer gasData = new StringBuffer();
                        displayHash(gasData, gasTotalView(0));
                        StringBuffer waterData = new StringBuffer();
                        displayHash(waterData, waterTotalView(0));
                        if (energyData.length() > 0) {
                            return "data:{\"total\":{" + "\"energy\":{"+ energyData.toString() + "}" + ",\"gas\":{" + gasData.toString() + "}" + ",\"water\":{" + waterData.toString() + "}}}";
                        } else {
                            return "data:empty";
                        }
                    } else if (sa.length == 2) {
                        StringBuffer energyData = new StringBuffer();
                        displayHash(energyData, meterPartialView(0, Integer.parseInt(sa[1]), Integer.parseInt(sa[0])));
                        if (energyData.length() > 0) {
                            return "data:{\"partial\":{\"energy\":{"+ energyData.toString() + "}}}";
                        } else {
                            return "data:empty";
                        }
                    }
                } catch (Exception e) {
                    // any parsing or query failure is reported as an error below
                }
                return "data:error";
            } else {
                return "data:noaccess";
            }
        } else {
            return "data:error";
        }
    }

    public static Hashtable<String, String> energyView(long time, int sensorid) {
        Hashtable<String, String> energydata = new Hashtable<String, String>();
        SensorCache sensor = Polling.sensorCache.get(sensorid);
        long energytotal = 0;
        double energycost;
        String energycurrency;
        long[] todayenergy = new long[12];
        long[] yesterdayenergy = new long[12];
        long[] thismonthenergy = new long[31];
        long[] lastmonthenergy = new long[31];
        long[] thisyearenergy = new long[12];
        long[] lastyearenergy = new long[12];

        try {
            if (sensor == null) {
                sensor = Polling.sensorGet(sensorid);
            }
            // -4: gas, -3: water, anything else: electric energy
            switch (sensor.loadid) {
            case -4:
                energycost = Double.parseDouble(varGet("gascost!"))/1000000;
                break;
            case -3:
                energycost = Double.parseDouble(varGet("watercost!"))/1000000;
                break;
            default:
                energycost = Double.parseDouble(varGet("energycost!"))/1000000;
                break;
            }
            energycurrency = varGet("energycurrency!");
        } catch (Exception e) {
            energycost = 0;
            energycurrency = "";
        }

        PreparedStatement ps = null;
        try {
            time = time == 0 ? System.currentTimeMillis() : time;
            Calendar cal = Calendar.getInstance();
            Calendar yesterday = Calendar.getInstance();
            Calendar lastmonth = Calendar.getInstance();
            Calendar lastyear = Calendar.getInstance();
            cal.setTimeInMillis(time);
            int day = cal.get(Calendar.DAY_OF_MONTH);
            int month = cal.get(Calendar.MONTH);
            int year = cal.get(Calendar.YEAR);
            yesterday.setTimeInMillis(time-86400000L);
            lastmonth.setTimeInMillis(time-86400000L*(day + 1));
            lastyear.setTimeInMillis(time);
            lastyear.set(Calendar.YEAR, year-1);
            lastyear.set(Calendar.MONTH, 0);
            lastyear.set(Calendar.DAY_OF_MONTH, 1);
            lastyear.set(Calendar.HOUR_OF_DAY, 0);
            lastyear.set(Calendar.MINUTE, 0);
            lastyear.set(Calendar.SECOND, 0);
            lastyear.set(Calendar.MILLISECOND, 0);

            switch (sensor.loadid) {
            case -4:
                ps = databaseConnection.prepareStatement(
                        "select lyear, lmonth, lday, lhour, sum(meterhr) from ensdatagas where sensorid = ? and ltime >= ? and ltime <= ? group by lyear, lmonth, lday, lhour");
                break;
            case -3:
                ps = databaseConnection.prepareStatement(
                        "select lyear, lmonth, lday, lhour, sum(meterhr) from ensdatawater where sensorid = ? and ltime >= ? and ltime <= ? group by lyear, lmonth, lday, lhour");
                break;
            default:
                ps = databaseConnection.prepareStatement(
                        "select lyear, lmonth, lday, lhour, sum(meterhr) from ensdata where sensorid = ? and ltime >= ? and ltime <= ? group by lyear, lmonth, lday, lhour");
                break;
            }
            ps.setInt(1, sensorid);
            ps.setTimestamp(2, new Timestamp(lastyear.getTimeInMillis()));
            ps.setTimestamp(3, new Timestamp(time));
            ResultSet rs = ps.executeQuery();
            while (rs.next()) {
                int lyear = rs.getShort(1);
                int lmonth = rs.getShort(2) - 1;
                int lday = rs.getShort(3);
                int lhour = rs.getShort(4);
                long energy = rs.getLong(5);
                if (lyear == year) {
                    thisyearenergy[lmonth] += energy;
                } else if (lyear == (year-1)) {
                    lastyearenergy[lmonth] += energy;
                }
                if (lyear == year && lmonth == month) {
                    thismonthenergy[lday-1] += energy;
                } else if (lyear == lastmonth.get(Calendar.YEAR) && lmonth == lastmonth.get(Calendar.MONTH)) {
                    lastmonthenergy[lday-1] += energy;
                }
                if (lyear == year && lmonth == month && lday == day) {
                    todayenergy[lhour/2] += energy;
                } else if (lyear == yesterday.get(Calendar.YEAR) && lmonth == yesterday.get(Calendar.MONTH) && lday == yesterday.get(Calendar.DAY_OF_MONTH)) {
                    yesterdayenergy[lhour/2] += energy;
                }
            }
            rs.close();

            StringBuffer data = new StringBuffer("[");
            boolean first = true;
            for (int i = 0; i < todayenergy.length; i++) {
                if (!first) {
                    energytotal += todayenergy[i];
                    data.append(',');
                } else {
                    energytotal = todayenergy[i];
                    first = false;
                }
                data.append(todayenergy[i]);
            }
            data.append(']');
            energydata.put("today", data.toString());
            energydata.put("todaytotalenergy", Long.toString(energytotal));
            energydata.put("todaytotalcost", Double.toString(energytotal*energycost) + " " + energycurrency);

            data = new StringBuffer("[");
            first = true;
            for (int i = 0; i < yesterdayenergy.length; i++) {
                if (!first) {
                    energytotal += yesterdayenergy[i];
                    data.append(',');
                } else {
                    energytotal = yesterdayenergy[i];
                    first = false;
                }
                data.append(yesterdayenergy[i]);
            }
            data.append(']');
            energydata.put("yesterday", data.toString());
            energydata.put("yesterdaytotalenergy", Long.toString(energytotal));
            energydata.put("yesterdaytotalcost", Double.toString(energytotal*energycost) + " " + energycurrency);

            data = new StringBuffer("[");
            first = true;
            for (int i = 0; i < thismonthenergy.length; i++) {
                if (!first) {
                    energytotal += thismonthenergy[i];
                    data.append(',');
                } else {
                    energytotal = thismonthenergy[i];
                    first = false;
                }
                data.append(thismonthenergy[i]);
            }
            data.append(']');
            energydata.put("thismonth", data.toString());
            energydata.put("thismonthtotalenergy", Long.toString(energytotal));
            energydata.put("thismonthtotalcost", Double.toString(energytotal*energycost) + " " + energycurrency);

            data = new StringBuffer("[");
            first = true;
            for (int i = 0; i < lastmonthenergy.length; i++) {
                if (!first) {
                    energytotal += lastmonthenergy[i];
                    data.append(',');
                } else {
                    energytotal = lastmonthenergy[i];
                    first = false;
                }
                data.append(lastmonthenergy[i]);
            }
            data.append(']');
            energydata.put("lastmonth", data.toString());
            energydata.put("lastmonthtotalenergy", Long.toString(energytotal));
            energydata.put("lastmonthtotalcost", Double.toString(energytotal*energycost) + " " + energycurrency);

            data = new StringBuffer("[");
            first = true;
            for (int i = 0; i < thisyearenergy.length; i++) {
                if (!first) {
                    energytotal += thisyearenergy[i];
                    data.append(',');
                } else {
                    energytotal = thisyearenergy[i];
                    first = false;
                }
                data.append(thisyearenergy[i]);
            }
            data.append(']');
            energydata.put("thisyear", data.toString());
            energydata.put("thisyeartotalenergy", Long.toString(energytotal));
            energydata.put("thisyeartotalcost", Double.toString(energytotal*energycost) + " " + energycurrency);

            data = new StringBuffer("[");
            first = true;
            for (int i = 0; i < lastyearenergy.length; i++) {
                if (!first) {
                    energytotal += lastyearenergy[i];
                    data.append(',');
                } else {
                    energytotal = lastyearenergy[i];
                    first = false;
                }
                data.append(lastyearenergy[i]);
            }
            data.append(']');
            energydata.put("lastyear", data.toString());
            energydata.put("lastyeartotalenergy", Long.toString(energytotal));
            energydata.put("lastyeartotalcost", Double.toString(energytotal*energycost) + " " + energycurrency);
            return energydata;
        } catch (Exception e) {
            return null;
        } finally {
            try { if (ps != null) ps.close(); } catch (SQLException e) { }
        }
    }

    static Hashtable<String, String> meterPartialView(long time, int loadid, int groupid) {
        Hashtable<String, String> energydata = new Hashtable<String, String>();
        long energytotal = 0;
        double energycost;
        String energycurrency;
        long[] todayenergy = new long[12];
        long[] yesterdayenergy = new long[12];
        long[] thismonthenergy = new long[31];
        long[] lastmonthenergy = new long[31];
        long[] thisyearenergy = new long[12];
        long[] lastyearenergy = new long[12];

        try {
            // -4: gas, -3: water, anything else: electric energy
            switch (loadid) {
            case -4:
                energycost = Double.parseDouble(varGet("gascost!"))/1000000;
                break;
            case -3:
                energycost = Double.parseDouble(varGet("watercost!"))/1000000;
                break;
            default:
                energycost = Double.parseDouble(varGet("energycost!"))/1000000;
                break;
            }
            energycurrency = varGet("energycurrency!");
        } catch (Exception e) {
            energycost = 0;
            energycurrency = "";
        }

        PreparedStatement ps = null;
        try {
            time = time == 0 ? System.currentTimeMillis() : time;
            Calendar cal = Calendar.getInstance();
            Calendar yesterday = Calendar.getInstance();
            Calendar lastmonth = Calendar.getInstance();
            Calendar lastyear = Calendar.getInstance();
            cal.setTimeInMillis(time);
            int day = cal.get(Calendar.DAY_OF_MONTH);
            int month = cal.get(Calendar.MONTH);
            int year = cal.get(Calendar.YEAR);
            yesterday.setTimeInMillis(time - 86400000L);
            lastmonth.setTimeInMillis(time - 86400000L * (day + 1));
            lastyear.setTimeInMillis(time);
            lastyear.set(Calendar.YEAR, year-1);
            lastyear.set(Calendar.MONTH, 0);
            lastyear.set(Calendar.DAY_OF_MONTH, 1);
            lastyear.set(Calendar.HOUR_OF_DAY, 0);
            lastyear.set(Calendar.MINUTE, 0);
            lastyear.set(Calendar.SECOND, 0);
            lastyear.set(Calendar.MILLISECOND, 0);

            // -2: all loads of the group
            if (loadid == -2) {
                ps = databaseConnection.prepareStatement("select lyear, lmonth, lday, lhour, sum(meterhr) from endata where groupid = ? and loadid >= -1 and ltime >= ? and ltime <= ? group by lyear, lmonth, lday, lhour");
                ps.setInt(1, groupid);
                ps.setTimestamp(2, new Timestamp(lastyear.getTimeInMillis()));
                ps.setTimestamp(3, new Timestamp(time));
            } else {
                ps = databaseConnection.prepareStatement("select lyear, lmonth, lday, lhour, sum(meterhr) from endata where groupid = ? and loadid = ? and ltime >= ? and ltime <= ? group by lyear, lmonth, lday, lhour");
                ps.setInt(1, groupid);
                ps.setInt(2, loadid);
                ps.setTimestamp(3, new Timestamp(lastyear.getTimeInMillis()));
                ps.setTimestamp(4, new Timestamp(time));
            }

            ResultSet rs = ps.executeQuery();
            while (rs.next()) {
                int lyear = rs.getShort(1);
                int lmonth = rs.getShort(2) - 1;
                int lday = rs.getShort(3);
                int lhour = rs.getShort(4);
                long energy = rs.getLong(5);

                if (lyear == year) {
                    thisyearenergy[lmonth] += energy;
                } else if (lyear == (year-1)) {
                    lastyearenergy[lmonth] += energy;
                }
                if (lyear == year && lmonth == month) {
                    thismonthenergy[lday-1] += energy;
                } else if (lyear == lastmonth.get(Calendar.YEAR) && lmonth == lastmonth.get(Calendar.MONTH)) {
                    lastmonthenergy[lday-1] += energy;
                }
                if (lyear == year && lmonth == month && lday == day) {
                    todayenergy[lhour/2] += energy;
                } else if (lyear == yesterday.get(Calendar.YEAR) && lmonth == yesterday.get(Calendar.MONTH) && lday == yesterday.get(Calendar.DAY_OF_MONTH)) {
                    yesterdayenergy[lhour/2] += energy;
                }
            }
            rs.close();

            StringBuffer data = new StringBuffer("[");
            boolean first = true;
            for (int i = 0; i < todayenergy.length; i++) {
                if (!first) {
                    energytotal += todayenergy[i];
                    data.append(',');
                } else {
                    energytotal = todayenergy[i];
                    first = false;
                }
                data.append(todayenergy[i]);
            }
            data.append(']');
            energydata.put("today", data.toString());
            energydata.put("todaytotalenergy", Long.toString(energytotal));
            energydata.put("todaytotalcost", Double.toString(energytotal*energycost) + " " + energycurrency);

            data = new StringBuffer("[");
            first = true;
            for (int i = 0; i < yesterdayenergy.length; i++) {
                if (!first) {
                    energytotal += yesterdayenergy[i];
                    data.append(',');
                } else {
                    energytotal = yesterdayenergy[i];
                    first = false;
                }
                data.append(yesterdayenergy[i]);
            }
            data.append(']');
            energydata.put("yesterday", data.toString());
            energydata.put("yesterdaytotalenergy", Long.toString(energytotal));
            energydata.put("yesterdaytotalcost", Double.toString(energytotal*energycost) + " " + energycurrency);

            data = new StringBuffer("[");
            first = true;
            for (int i = 0; i < thismonthenergy.length; i++) {
                if (!first) {
                    energytotal += thismonthenergy[i];
                    data.append(',');
                } else {
                    energytotal = thismonthenergy[i];
                    first = false;
                }
                data.append(thismonthenergy[i]);
            }
            data.append(']');
            energydata.put("thismonth", data.toString());
            energydata.put("thismonthtotalenergy", Long.toString(energytotal));
            energydata.put("thismonthtotalcost", Double.toString(energytotal*energycost) + " " + energycurrency);

            data = new StringBuffer("[");
            first = true;
            for (int i = 0; i < lastmonthenergy.length; i++) {
                if (!first) {
                    energytotal += lastmonthenergy[i];
                    data.append(',');
                } else {
                    energytotal = lastmonthenergy[i];
                    first = false;
                }
                data.append(lastmonthenergy[i]);
            }
            data.append(']');
            energydata.put("lastmonth", data.toString());
            energydata.put("lastmonthtotalenergy", Long.toString(energytotal));
            energydata.put("lastmonthtotalcost", Double.toString(energytotal*energycost) + " " + energycurrency);

            data = new StringBuffer("[");
            first = true;
            for (int i = 0; i < thisyearenergy.length; i++) {
                if (!first) {
                    energytotal += thisyearenergy[i];
                    data.append(',');
                } else {
                    energytotal = thisyearenergy[i];
                    first = false;
                }
                data.append(thisyearenergy[i]);
            }
            data.append(']');
            energydata.put("thisyear", data.toString());
            energydata.put("thisyeartotalenergy", Long.toString(energytotal));
            energydata.put("thisyeartotalcost", Double.toString(energytotal*energycost) + " " + energycurrency);

            data = new StringBuffer("[");
            first = true;
            for (int i = 0; i < lastyearenergy.length; i++) {
                if (!first) {
                    energytotal += lastyearenergy[i];
                    data.append(',');
                } else {
                    energytotal = lastyearenergy[i];
                    first = false;
                }
                data.append(lastyearenergy[i]);
            }
            data.append(']');
            energydata.put("lastyear", data.toString());
            energydata.put("lastyeartotalenergy", Long.toString(energytotal));
            energydata.put("lastyeartotalcost", Double.toString(energytotal*energycost) + " " + energycurrency);
            return energydata;
        } catch (Exception e) {
            return null;
        } finally {
            try { if (ps != null) ps.close(); } catch (SQLException e) { }
        }
    }

    /*
     * Energy, water and gas total views that build summary values from the database,
     * plus helpers that change the system password, restart services, sync the clock
     * and change the time zone.
     */
	static Hashtable<String, String> energyTotalView(long time) {
		Hashtable<String, String> values = new Hashtable<>();
		Vector<Integer> loadstable  = new Vector<>();
		long dayenergy[][] 		= new long[14][3];
		long monthenergy[][] 	= new long[14][3];
		long yearenergy[][] 	= new long[14][3];
		long dayenergytotal[] = new long[2];
		long monthenergytotal[] = new long[2];
		long yearenergytotal[] = new long[2];
		double energycost;
		String energycurrency;
		try {
			energycost = Double.parseDouble(varGet("energycost!"))/1000000;
			energycurrency = varGet("energycurrency!");	
		} catch(Exception exception) {
			energycost = 0;	
			energycurrency = "";
		}
		
		try {
			PreparedStatement stmt;
			ResultSet rs;
			stmt = databaseConnection.prepareStatement("select loadid from loads where enabled = true");
			rs = stmt.executeQuery();
			int i = 0;
			while(rs.next() && i < 13) {
				int loadid = rs.getInt(1);
				yearenergy[i][0] = loadid;
				monthenergy[i][0] = loadid;
				dayenergy[i][0] = loadid;
				loadstable.add(Integer.valueOf(loadid));
				i++;
			}
			rs.close();
			stmt.close();
			yearenergy[i][0] = -1;
			monthenergy[i][0] = -1;
			dayenergy[i][0] = -1;
			loadstable.add(Integer.valueOf(-1));
			
			// fill the remaining slots
			for(i++; i < 14; i++) {
				yearenergy[i][0] = -2;
				monthenergy[i][0] = -2;
				dayenergy[i][0] = -2;
				loadstable.add(Integer.valueOf(-2));
			}
			
			long now;
			if (time == 0) {
				now = System.currentTimeMillis();
			} else {
				now = time;	
			}
			
			Calendar today = Calendar.getInstance();
			Calendar yesterday = Calendar.getInstance();
			Calendar lastmonth = Calendar.getInstance();
			Calendar lastyear = Calendar.getInstance();
			today.setTimeInMillis(now);
			int day = today.get(Calendar.DATE);
			int month = today.get(Calendar.MONTH);
			int year = today.get(Calendar.YEAR);
			yesterday.setTimeInMillis(now-86400000L);
			lastmonth.setTimeInMillis(now-86400000L*(day+1));
			lastyear.setTimeInMillis(now);
			lastyear.set(Calendar.YEAR,year-1);
			lastyear.set(Calendar.MONTH,0);
			lastyear.set(Calendar.DATE,1);
			lastyear.set(Calendar.HOUR_OF_DAY,0);
			lastyear.set(Calendar.MINUTE,0);
			lastyear.set(Calendar.SECOND,0);
			lastyear.set(Calendar.MILLISECOND,0);
			stmt = databaseConnection.prepareStatement("select lyear, lmonth, lday, loadid, sum(meterhr) from endata where groupid = -2 and ltime >= ? and ltime <= ? group by loadid, lyear, lmonth, lday, lhour");
			stmt.setTimestamp(1,new Timestamp(lastyear.getTimeInMillis()));
			stmt.setTimestamp(2,new Timestamp(now));
			rs = stmt.executeQuery();
			while(rs.next()) {
				int lyear = rs.getShort(1);
				int lmonth = rs.getShort(2)-1;
				int lday = rs.getShort(3);
				int loadid = rs.getInt(4);
				long energy = rs.getLong(5);
				
				i = loadstable.indexOf(Integer.valueOf(loadid));
				if(i >= 0) {
					// year
					if(lyear==year) {
						yearenergy[i][1] += energy; 
						yearenergytotal[0] += energy;
					} else if(lyear==year-1) {
						yearenergy[i][2] += energy;
						yearenergytotal[1] += energy;
					}
					// month
					if(lyear==year && lmonth== month) {
						monthenergy[i][1] += energy; 
						monthenergytotal[0] += energy;
					} else 
					if((lyear==lastmonth.get(Calendar.YEAR)) && (lmonth== lastmonth.get(Calendar.MONTH))) {
						monthenergy[i][2] += energy; 
						monthenergytotal[1] += energy;
					}
					// day
					if(lyear==year && lmonth== month && lday== day) {
						dayenergy[i][1] += energy; 
						dayenergytotal[0] += energy;
					} else 
					if((lyear==yesterday.get(Calendar.YEAR)) && (lmonth== yesterday.get(Calendar.MONTH)) && lday== yesterday.get(Calendar.DATE)) {
						dayenergy[i][2] += energy;
						dayenergytotal[1] += energy;
					}
				} else { //other
					if(lyear==year) {
						yearenergytotal[0] += energy;
					} else if(lyear==year-1) {
						yearenergytotal[1] += energy;
					}
					// month
					if(lyear==year && lmonth== month) {
						monthenergytotal[0] += energy;
					} else 
					if((lyear==lastmonth.get(Calendar.YEAR)) && (lmonth== lastmonth.get(Calendar.MONTH))) {
						monthenergytotal[1] += energy;
					}
					// day
					if(lyear==year && lmonth== month && lday== day) {
						dayenergytotal[0] += energy;
					} else 
					if((lyear==yesterday.get(Calendar.YEAR)) && (lmonth== yesterday.get(Calendar.MONTH)) && lday== yesterday.get(Calendar.DATE)) {
						dayenergytotal[1] += energy;
					}
				}
			}
			rs.close();
			stmt.close();

			StringBuffer sb;
			sb = new StringBuffer("[");	
			for(int x=0;x<dayenergy.length;x++) {
				if(x>0) sb.append(',');
				sb.append('[');
				sb.append(dayenergy[x][0]);
				sb.append(',');
				sb.append(dayenergy[x][1]);
				sb.append(',');
				sb.append(dayenergy[x][2]);
				sb.append(']');
			}
			sb.append(']');
			values.put("day",sb.toString());
			values.put("todaytotalenergy",Long.toString(dayenergytotal[0]));
			values.put("todaytotalcost",Double.toString(dayenergytotal[0]*energycost)+" "+ energycurrency);
			values.put("yesterdaytotalenergy",Long.toString(dayenergytotal[1]));
			values.put("yesterdaytotalcost",Double.toString(dayenergytotal[1]*energycost)+" "+ energycurrency);
			sb = new StringBuffer("[");	
			for(int x=0;x<monthenergy.length;x++) {
				if(x>0) sb.append(',');
				sb.append('[');
				sb.append(monthenergy[x][0]);
				sb.append(',');
				sb.append(monthenergy[x][1]);
				sb.append(',');
				sb.append(monthenergy[x][2]);
				sb.append(']');
			}
			sb.append(']');
			values.put("month",sb.toString());
			values.put("thismonthtotalenergy",Long.toString(monthenergytotal[0]));
			values.put("thismonthtotalcost",Double.toString(monthenergytotal[0]*energycost)+" "+ energycurrency);
			values.put("lastmonthtotalenergy",Long.toString(monthenergytotal[1]));
			values.put("lastmonthtotalcost",Double.toString(monthenergytotal[1]*energycost)+" "+ energycurrency);
			
			sb = new StringBuffer("[");	
			for(int x=0;x<yearenergy.length;x++) {
				if(x>0) sb.append(',');
				sb.append('[');
				sb.append(yearenergy[x][0]);
				sb.append(',');
				sb.append(yearenergy[x][1]);
				sb.append(',');
				sb.append(yearenergy[x][2]);
				sb.append(']');
			}
			sb.append(']');
			values.put("year",sb.toString());
			values.put("thisyeartotalenergy",Long.toString(yearenergytotal[0]));
			values.put("thisyeartotalcost",Double.toString(yearenergytotal[0]*energycost)+" "+ energycurrency);
			values.put("lastyeartotalenergy",Long.toString(yearenergytotal[1]));
			values.put("lastyeartotalcost",Double.toString(yearenergytotal[1]*energycost)+" "+ energycurrency);
		} catch (Exception exception) { 
			return null;
		}		
		return values;
	}

	static Hashtable<String, String> waterTotalView(long time) {
		Hashtable<String, String> values = new Hashtable<>();
		long dayenergytotal[] = new long[2];
		long monthenergytotal[] = new long[2];
		long yearenergytotal[] = new long[2];
		double energycost;
		String energycurrency;
		try {
			energycost = Double.parseDouble(varGet("watercost!"))/1000000;
			energycurrency = varGet("energycurrency!");	
		} catch(Exception exception) {
			energycost = 0;	
			energycurrency = "";
		}
		
		try {
			PreparedStatement stmt;
			ResultSet rs;
			long now;
			
			if (time == 0) {
				now = System.currentTimeMillis();
			} else {
				now = time;	
			}
			
			Calendar today = Calendar.getInstance();
			Calendar yesterday = Calendar.getInstance();
			Calendar lastmonth = Calendar.getInstance();
			Calendar lastyear = Calendar.getInstance();
			today.setTimeInMillis(now);
			int day = today.get(Calendar.DATE);
			int month = today.get(Calendar.MONTH);
			int year = today.get(Calendar.YEAR);
			yesterday.setTimeInMillis(now-86400000L);
			lastmonth.setTimeInMillis(now-86400000L*(day+1));
			lastyear.setTimeInMillis(now);
			lastyear.set(Calendar.YEAR,year-1);
			lastyear.set(Calendar.MONTH,0);
			lastyear.set(Calendar.DATE,1);
			lastyear.set(Calendar.HOUR_OF_DAY,0);
			lastyear.set(Calendar.MINUTE,0);
			lastyear.set(Calendar.SECOND,0);
			lastyear.set(Calendar.MILLISECOND,0);
			stmt = databaseConnection.prepareStatement("select lyear, lmonth, lday, sum(meterhr) from endata where groupid = -3 and loadid = -3 and ltime >= ? and ltime <= ? group by loadid, lyear, lmonth, lday, lhour");
			stmt.setTimestamp(1,new Timestamp(lastyear.getTimeInMillis()));
			stmt.setTimestamp(2,new Timestamp(now));
			rs = stmt.executeQuery();
			while(rs.next()) {
				int lyear = rs.getShort(1);
				int lmonth = rs.getShort(2)-1;
				int lday = rs.getShort(3);
				long energy = rs.getLong(4);

				if(lyear==year) {
					yearenergytotal[0] += energy;
				} else if(lyear==year-1) {
					yearenergytotal[1] += energy;
				}
				// month
				if(lyear==year && lmonth== month) {
					monthenergytotal[0] += energy;
				} else 
				if((lyear==lastmonth.get(Calendar.YEAR)) && (lmonth== lastmonth.get(Calendar.MONTH))) {
					monthenergytotal[1] += energy;
				}
				// day
				if(lyear==year && lmonth== month && lday== day) {
					dayenergytotal[0] += energy;
				} else 
				if((lyear==yesterday.get(Calendar.YEAR)) && (lmonth== yesterday.get(Calendar.MONTH)) && lday== yesterday.get(Calendar.DATE)) {
					dayenergytotal[1] += energy;
				}
			}
			rs.close();
			stmt.close();
			
			values.put("todaytotalenergy",Long.toString(dayenergytotal[0]));
			values.put("todaytotalcost",Double.toString(dayenergytotal[0]*energycost)+" "+ energycurrency);
			values.put("yesterdaytotalenergy",Long.toString(dayenergytotal[1]));
			values.put("yesterdaytotalcost",Double.toString(dayenergytotal[1]*energycost)+" "+ energycurrency);
			values.put("thismonthtotalenergy",Long.toString(monthenergytotal[0]));
			values.put("thismonthtotalcost",Double.toString(monthenergytotal[0]*energycost)+" "+ energycurrency);
			values.put("lastmonthtotalenergy",Long.toString(monthenergytotal[1]));
			values.put("lastmonthtotalcost",Double.toString(monthenergytotal[1]*energycost)+" "+ energycurrency);
			values.put("thisyeartotalenergy",Long.toString(yearenergytotal[0]));
			values.put("thisyeartotalcost",Double.toString(yearenergytotal[0]*energycost)+" "+ energycurrency);
			values.put("lastyeartotalenergy",Long.toString(yearenergytotal[1]));
			values.put("lastyeartotalcost",Double.toString(yearenergytotal[1]*energycost)+" "+ energycurrency);
		} catch (Exception exception) { 
			return null;
		}		
		return values;
	}

	static Hashtable<String, String> gasTotalView(long time) {
		Hashtable<String, String> values = new Hashtable<>();
		long dayenergytotal[] = new long[2];
		long monthenergytotal[] = new long[2];
		long yearenergytotal[] = new long[2];
		double energycost;
		String energycurrency;
		try {
			energycost = Double.parseDouble(varGet("gascost!"))/1000000;
			energycurrency = varGet("energycurrency!");	
		} catch(Exception exception) {
			energycost = 0;	
			energycurrency = "";
		}
		
		try {
			PreparedStatement stmt;
			ResultSet rs;
			long now;
			
			if (time == 0) {
				now = System.currentTimeMillis();
			} else {
				now = time;	
			}
			
			Calendar today = Calendar.getInstance();
			Calendar yesterday = Calendar.getInstance();
			Calendar lastmonth = Calendar.getInstance();
			Calendar lastyear = Calendar.getInstance();
			today.setTimeInMillis(now);
			int day = today.get(Calendar.DATE);
			int month = today.get(Calendar.MONTH);
			int year = today.get(Calendar.YEAR);
			yesterday.setTimeInMillis(now-86400000L);
			lastmonth.setTimeInMillis(now-86400000L*(day+1));
			lastyear.setTimeInMillis(now);
			lastyear.set(Calendar.YEAR,year-1);
			lastyear.set(Calendar.MONTH,0);
			lastyear.set(Calendar.DATE,1);
			lastyear.set(Calendar.HOUR_OF_DAY,0);
			lastyear.set(Calendar.MINUTE,0);
			lastyear.set(Calendar.SECOND,0);
			lastyear.set(Calendar.MILLISECOND,0);
			stmt = databaseConnection.prepareStatement("select lyear, lmonth, lday, sum(meterhr) from endata where groupid = -4 and loadid = -4 and ltime >= ? and ltime <= ? group by loadid, lyear, lmonth, lday, lhour");
			stmt.setTimestamp(1,new Timestamp(lastyear.getTimeInMillis()));
			stmt.setTimestamp(2,new Timestamp(now));
			rs = stmt.executeQuery();
			while(rs.next()) {
				int lyear = rs.getShort(1);
				int lmonth = rs.getShort(2)-1;
				int lday = rs.getShort(3);
				long energy = rs.getLong(4);

				if(lyear==year) {
					yearenergytotal[0] += energy;
				} else if(lyear==year-1) {
					yearenergytotal[1] += energy;
				}
				// month
				if(lyear==year && lmonth== month) {
					monthenergytotal[0] += energy;
				} else 
				if((lyear==lastmonth.get(Calendar.YEAR)) && (lmonth== lastmonth.get(Calendar.MONTH))) {
					monthenergytotal[1] += energy;
				}
				// day
				if(lyear==year && lmonth== month && lday== day) {
					dayenergytotal[0] += energy;
				} else 
				if((lyear==yesterday.get(Calendar.YEAR)) && (lmonth== yesterday.get(Calendar.MONTH)) && lday== yesterday.get(Calendar.DATE)) {
					dayenergytotal[1] += energy;
				}
			}
			rs.close();
			stmt.close();
			
			values.put("todaytotalenergy",Long.toString(dayenergytotal[0]));
			values.put("todaytotalcost",Double.toString(dayenergytotal[0]*energycost)+" "+ energycurrency);
			values.put("yesterdaytotalenergy",Long.toString(dayenergytotal[1]));
			values.put("yesterdaytotalcost",Double.toString(dayenergytotal[1]*energycost)+" "+ energycurrency);
			values.put("thismonthtotalenergy",Long.toString(monthenergytotal[0]));
			values.put("thismonthtotalcost",Double.toString(monthenergytotal[0]*energycost)+" "+ energycurrency);
			values.put("lastmonthtotalenergy",Long.toString(monthenergytotal[1]));
			values.put("lastmonthtotalcost",Double.toString(monthenergytotal[1]*energycost)+" "+ energycurrency);
			values.put("thisyeartotalenergy",Long.toString(yearenergytotal[0]));
			values.put("thisyeartotalcost",Double.toString(yearenergytotal[0]*energycost)+" "+ energycurrency);
			values.put("lastyeartotalenergy",Long.toString(yearenergytotal[1]));
			values.put("lastyeartotalcost",Double.toString(yearenergytotal[1]*energycost)+" "+ energycurrency);
		} catch (Exception exception) { 
			return null;
		}		
		return values;
	}

	static private boolean setSysPwd(String user, String password) {
		String[] cmda = { "smbpasswd", "-s", user };
		try{
			// the user name is written into the "user:password" line read by chpasswd
			if(user.indexOf(':') >= 0 || user.indexOf('\n') >= 0 || user.indexOf('\r') >= 0) {
				return(false);
			}
			int len = password.length();
			if(len < 8 || len > 16) {
				return(false);
			}
			StringBuffer sb = new StringBuffer();
			for(int i=0; i < password.length(); i++) {
				char c = password.charAt(i);
				if((c < 'a' || c > 'z') && (c < 'A' || c > 'Z') && (c < '0' || c > '9')) {
					return(false);
				}	
				sb.append(c);
			}
			String pwd = sb.toString();
			Runtime rt = Runtime.getRuntime();
			Process proc = rt.exec("chpasswd");
			
			PrintWriter in = new PrintWriter(proc.getOutputStream());
			BufferedReader err = new BufferedReader(new InputStreamReader(proc.getErrorStream()));
			BufferedReader out = new BufferedReader(new InputStreamReader(proc.getInputStream()));

			in.println(user + ":" + pwd);
			in.flush();
			
			in.close();
			out.close();
			err.close();
			
			// The system password is changed before smbpasswd starts. The two commands never run
			// at the same time; a failed chpasswd ends here.
			if (proc.waitFor() != 0) return(false);
			
			proc = rt.exec(cmda);
			in = new PrintWriter(proc.getOutputStream());
			err = new BufferedReader(new InputStreamReader(proc.getErrorStream()));
			out = new BufferedReader(new InputStreamReader(proc.getInputStream()));

			in.println(pwd);
			in.println(pwd);
			in.flush();
			
			in.close();
			out.close();
			err.close();
			
			if (proc.waitFor() != 0) return(false);
			
			restartSSH();
			restartSamba();
			
			return(true);
			
		}	catch (Exception exception)	{
			return(false);
		}
	}

	// RESTART OPENSSH SERVER
	private static void restartSSH() {
		String[][] cmda = {
			{ "/etc/init.d/ssh", "stop" },
			{ "killall", "sshd" },
			{ "/etc/init.d/ssh", "start" }
		};
		
		try {
			Runtime rt = Runtime.getRuntime();
			for(int i=0; i < cmda.length; i++) {
				Process proc = rt.exec(cmda[i]);
				
				BufferedReader brerr = new BufferedReader(new InputStreamReader(proc.getErrorStream()));
				BufferedReader brout = new BufferedReader(new InputStreamReader(proc.getInputStream()));
	
				while(brout.readLine() != null);
				proc.destroy();
	
				brerr.close();
				brout.close();
			}

		}	catch (Exception exception)	{
		}
	}

	// RESTART SAMBA SERVER
	private static void restartSamba() {
		String[] cmda = { "/etc/init.d/samba", "restart"};
		
		try {
			Runtime rt = Runtime.getRuntime();
			
			Process proc = rt.exec(cmda);
				
			BufferedReader brerr = new BufferedReader(new InputStreamReader(proc.getErrorStream()));
			BufferedReader brout = new BufferedReader(new InputStreamReader(proc.getInputStream()));

			while(brout.readLine() != null);
			proc.destroy();

			brerr.close();
			brout.close();
		}	catch (Exception exception)	{
		}
	}

	// TIME SYNCHRONIZATION
	private static void execNtpdate() {
		String[] cmda = { "ntpdate", "ntp.ubuntu.com"};
		try{
			Runtime rt = Runtime.getRuntime();
			if(System.getProperty("os.name").toLowerCase().equals("linux")) {
				Process proc = rt.exec(cmda);
				BufferedReader brerr = new BufferedReader(new InputStreamReader(proc.getErrorStream()));
				BufferedReader brout = new BufferedReader(new InputStreamReader(proc.getInputStream()));
				while(brout.readLine() != null);
				proc.destroy();
				brerr.close();
				brout.close();
			}
		}	catch(Exception exception) {
		}
	}

	// TIME ZONE CHANGING
	private static boolean execTimeZone(int zone) {
		String[] cmda = { "dpkg-reconfigure", "--frontend", "noninteractive", "tzdata"};
		try{
			Runtime rt = Runtime.getRuntime();
			if(System.getProperty("os.name").toLowerCase().equals("linux")) {
				TimeZone newtz = ZONES.elementAt(zone);
				if(!TimeZone.getDefault().getID().equals(newtz.getID())) {
					File file = new File("/etc/timezone");
					FileWriter fw = new FileWriter(file,false);
					fw.write(newtz.getID());
					fw.close();
					TimeZone.setDefault(newtz);
					Process proc = rt.exec(cmda);
					BufferedReader brerr = new BufferedReader(new InputStreamReader(proc.getErrorStream()));
					BufferedReader brout = new BufferedReader(new InputStreamReader(proc.getInputStream()));
					while(brout.readLine() != null);
					proc.destroy();
					brerr.close();
					brout.close();
					messageLog("TIMEZONE CHANGE: "+newtz.getID());
				}
			}
			return(true);
		}	catch(Exception exception) {
			return(false);
		}
	}




	private static boolean execDate(int year, int month, int day, int hour, int minute) {
		String[] dateCmd = {"date", "-s", ""};
		String[] hwclockCmd = {"hwclock", "--utc", "--systohc"};
		StringBuffer sb = new StringBuffer();
		try {
			Runtime rt = Runtime.getRuntime();
			if (System.getProperty("os.name").toLowerCase().equals("linux")) {
				sb.append((month < 10) ? "0" + month : month);
				sb.append('/');
				sb.append((day < 10) ? "0" + day : day);
				sb.append('/');
				sb.append((year < 100) ? 2000 + year : year);
				sb.append(' ');
				sb.append((hour < 10) ? "0" + hour : hour);
				sb.append(':');
				sb.append((minute < 10) ? "0" + minute : minute);

				dateCmd[2] = sb.toString();


				Process proc = rt.exec(dateCmd);
				BufferedReader brerr = new BufferedReader(new InputStreamReader(proc.getErrorStream()));
				BufferedReader brout = new BufferedReader(new InputStreamReader(proc.getInputStream()));
				while (brout.readLine() != null);
				proc.destroy();
				brerr.close();
				brout.close();


				proc = rt.exec(hwclockCmd);
				brerr = new BufferedReader(new InputStreamReader(proc.getErrorStream()));
				brout = new BufferedReader(new InputStreamReader(proc.getInputStream()));
				while (brout.readLine() != null);
				proc.destroy();
				brerr.close();
				brout.close();

				messageLog("DATE/TIME CHANGE: " + dateCmd[2]);

			}
			return true;
		}
		catch (Exception e) {}
		return false;
	}



	private static void diskSpaceTestFlag() {
		try {
			File f = new File("data");
			if (f.getUsableSpace() * 100 / f.getTotalSpace() > (smallDisk ? 5 : 10)) {
				lowDiskSpace = false;
				uiSet("xerr.disk", "flag", "false");
			}
			else {
				lowDiskSpace = true;
				uiSet("xerr.disk", "flag", "true");
			}

		}
		catch(Exception e) {
			uiSet("xerr.disk", "flag", "true");
		}
	}




	public static String validIpV4Address(String address) {
		StringBuffer sb = new StringBuffer();
		String validAddress;
		try {
			String parts[] = address.split("[.]");
			if (parts.length == 4) {
				for(int i = 0 ; i < 4 ; i++) {
					int octet = Integer.parseInt(parts[i]);
					if (octet >= 0 && octet <= 255) {
						if (i > 0) sb.append('.');
						sb.append(octet);
					}
					else {
						return null;
					}
				}
				validAddress = sb.toString();
				if (validAddress.equals("0.0.0.0") || validAddress.equals("255.255.255.255")) {
					return null;
				}
				else {
					return validAddress;
				}
			}
		}
		catch(Exception e) {}
		return null;								
	}




	/*
	 * return 0 -> OK
	 * return 2 -> duplicate
	 * return -1 -> other error
	*/
	private static int checkGatewaysLimits(String address, int gatewayid, boolean haseq) {
		try {
			if (haseq && VVVV == 10) return -1;

			PreparedStatement pstmt;
			if (gatewayid >= 0) {
				pstmt = databaseConnection.prepareStatement("select count(*) from gateways where address = ? and gatewayid <> ?");
				pstmt.setString(1, address);
				pstmt.setInt(2, gatewayid);
			}
			else {
				pstmt = databaseConnection.prepareStatement("select count(*) from gateways where address = ?");
				pstmt.setString(1, address);
			}


			ResultSet rs = pstmt.executeQuery();
			if (rs.next() == false) { pstmt.close(); return -1; }


			int count = rs.getInt(1);
			rs.close();
			pstmt.close();



			if (count <= 0) return 0; else return 2;
						
		}
		catch(Exception e) {}
		return -1;
	}




	/*
	 * return 0 -> OK
	 * return 1 -> error: too many sensors
	 * return 2 -> duplicate
	 * return -1 -> other error
	 * 
	 * if sensorid = -1 is add, otherwise modify
	 */
	private static int checkSensorsLimits(int gatewayid, int address, String subaddress, int sensorid) {
		try {

			PreparedStatement pstmt = databaseConnection.prepareStatement("select count(*) from sensors");
			ResultSet rs = pstmt.executeQuery();


			if (rs.next() == false) {
				return -1;
			}

			int count = rs.getInt(1);
			rs.close();
			pstmt.close();

			int limit = (sensorid == -1) ? VVVV - 1 : VVVV;

			if (count > limit) return 1;

			if (subaddress.indexOf(':') != -1) {
				String[] sa = subaddress.split(":");
				if (sa.length == 1) {
					int concentratormodel = Integer.parseInt(subaddress.substring(0, subaddress.indexOf(':')));
					int concentratorport = Integer.parseInt(subaddress.substring(subaddress.indexOf(':') + 1));

					if (concentratormodel == 0) {
						if (concentratorport < 1 || concentratorport > 7) {
							return -1;
						}
					}
					else if (concentratormodel == 1) {
						if (concentratorport < 1 || concentratorport > 11) {
							return -1;
						}
					}
					else {
						return -1;
					}
				}
			}

			if (sensorid >= 0) {
				if (subaddress.length() > 0) {
					pstmt = databaseConnection.prepareStatement("select count(*) from sensors where gatewayid = ? and address = ? and (subaddress = ? or subaddress = '') and sensorid <> ?");
				}
				else {
					pstmt = databaseConnection.prepareStatement("select count(*) from sensors where gatewayid = ? and address = ? and (subaddress <> ? or subaddress = '') and sensorid <> ?");
				}
				pstmt.setInt(1, gatewayid);
				pstmt.setInt(2, address);
				pstmt.setString(3, subaddress);
				pstmt.setInt(4, sensorid);
			}
			else {
				if (subaddress.length() > 0) {
					pstmt = databaseConnection.prepareStatement("select count(*) from sensors where gatewayid = ? and address = ? and (subaddress = ? or subaddress = '')");
				}
				else {
					pstmt = databaseConnection.prepareStatement("select count(*) from sensors where gatewayid = ? and address = ? and (subaddress <> ? or subaddress = '')");
				}
				pstmt.setInt(1, gatewayid);
				pstmt.setInt(2, address);
				pstmt.setString(3, subaddress);
			}


			rs = pstmt.executeQuery();
			if (rs.next() == false) return -1;

			int count1 = rs.getInt(1);
			rs.close();
			pstmt.close();

			if (count1 <= 0) return 0; else return 2;

		}
		catch (Exception e) {}
		return -1;
	}





	private static void dbConnect() {
		Statement stmt = null;
		try {
			try {
				databaseConnection = DriverManager.getConnection(DATABASE_URL, DATABASE_USER, "DATABASE_PASSWORD");
			}
			catch (Exception e) {
				if (hsycoDatabaseBackup && hsycoDatabaseRecovery) {
					File dataBackupDir = new File("data_wsmeasure_backup");
					if (dataBackupDir.exists() == false || dataBackupDir.isDirectory() == false) throw e;


					hsyco.errorLog("WSMEASURE Database unrecoverable error - attempting recovery from last backup (corrupted database directory renamed as data_wsmeasure_original)");

					try {
						File dataDir = new File("data");

						File dataOriginalDir = new File("data_wsmeasure_original");
						if (dataOriginalDir.isDirectory() == false) {
							dataOriginalDir.mkdir();
							dataOriginalDir.setWritable(true, false);
						}

						File[] dataFiles = dataDir.listFiles();
						for (int i = 0; i < dataFiles.length; i++) {
							if (dataFiles[i].getName().startsWith("data.")) {
								File to = new File(dataOriginalDir, dataFiles[i].getName());
								dataFiles[i].renameTo(to);
							}
						}

						File[] dataBackupFiles = dataBackupDir.listFiles();
						for (int i = 0; i < dataBackupFiles.length; i++) {
							if (dataBackupFiles[i].getName().startsWith("data.") && dataBackupFiles[i].isFile()) {
								File to = new File(dataDir, dataBackupFiles[i].getName());
								FileInputStream ins = new FileInputStream(dataBackupFiles[i]);
								FileOutputStream outs = new FileOutputStream(to);
								FileChannel in = ins.getChannel();
								FileChannel out = outs.getChannel();
								in.transferTo(0, in.size(), out);
								ins.close();
								outs.close();
								to.setWritable(true, false);
							}
						}


						databaseConnection = DriverManager.getConnection(DATABASE_URL, DATABASE_USER, "DATABASE_PASSWORD");


						hsyco.messageLog("WSMEASURE Database successfully recovered from last backup");
					}
					catch (Exception e1) {
						hsyco.errorLog("WSMEASURE Database recovery from last backup failed: " + e1);
						throw e1;
					}
				}
			}

			databaseConnection.setAutoCommit(true);
			stmt = databaseConnection.createStatement();

			stmt.execute("set files log false");
		}
		catch (Exception e) {
			errorLog("STARTUP FATAL ERROR: CANNOT CONNECT TO DATABASE - SYSTEM RESTARTING NOW");
			System.exit(1);
		}
		try { stmt.execute("set files scale 64"); } catch(Exception e) {}
	}



	private static void dbBackup() {
		try {
			String temppath = new File(".").getCanonicalPath() + "/.__data_wsmeasure_backup/";
			String realpath = new File(".").getCanonicalPath() + "/data_wsmeasure_backup/";

			File temppathfile = new File(temppath);
			File realpathfile = new File(realpath);

			delete(temppathfile);

			long backuptime = System.currentTimeMillis();
			Statement stmt = databaseConnection.createStatement();
			stmt.execute("backup database to '" + temppath + "' not blocking as files");
			stmt.close();

			delete(realpathfile);

			temppathfile.renameTo(realpathfile);

			messageLog("WSMEASURE Database backup in " + ((System.currentTimeMillis() - backuptime) / 1000) + "s");
		}
		catch(Exception e) {
			errorLog("WSMEASURE Database backup failed");
		}
	}



	private static void dbZip() {
		String[] zipCmd = {"zip", "-r", "database.zip", "access.ini", "data"};
		String[] unzipCmd = {"unzip", "-o", "userdata/database.zip"};
		try {
			boolean backupmode, restoremode;
			File f = new File(".dbzipbackup");
			if (f.canWrite()) {
				backupmode = true;
				f.delete();
				messageLog("BACKUP FLAG: FOUND");
			}
			else {
				backupmode = false;
			}

			f = new File(".dbziprestore");	
			if (f.canWrite()) {
				restoremode = true;
				f.delete();
				messageLog("RESTORE FLAG: FOUND");
			}
			else {
				restoremode = false;
			}

			if (backupmode && !restoremode) {
				messageLog("BACKUP PROCEDURE: STARTING");
				dbConnect();  // connect standalone, to compact database
				Polling.checkPoint(true);
				messageLog("BACKUP PROCEDURE: DATABASE COMPACTED");

				Process proc = Runtime.getRuntime().exec(zipCmd);
				BufferedReader brerr = new BufferedReader(new InputStreamReader(proc.getErrorStream()));
				BufferedReader brout = new BufferedReader(new InputStreamReader(proc.getInputStream()));
				while (brout.readLine() != null);
				proc.destroy();
				brerr.close();
				brout.close();

				f = new File("database.zip");
				f.setWritable(true, false);
				f.renameTo(new File("userdata/database.zip"));

				messageLog("BACKUP PROCEDURE: END");
				System.exit(0);
			}
			else if (!backupmode && restoremode) {
				messageLog("RESTORE PROCEDURE: STARTING");
				Process proc = Runtime.getRuntime().exec(unzipCmd);
				BufferedReader brerr = new BufferedReader(new InputStreamReader(proc.getErrorStream()));
				BufferedReader brout = new BufferedReader(new InputStreamReader(proc.getInputStream()));
				while (brout.readLine() != null);
				proc.destroy();
				brerr.close();
				brout.close();
				messageLog("RESTORE PROCEDURE: END");

				f = new File("userdata/database.zip");
				if (f.canWrite()) f.delete();
				System.exit(0);
			}
		}
		catch(Exception e) {}
	}



	private static boolean delete(File p) {
		boolean ret = true;
		try {
			if (!p.exists()) return false;
			if (p.isDirectory()) {
				for(File f : p.listFiles()) ret = ret && delete(f);
			}
			if (ret && p.delete()) return true;
		}
		catch(Exception e) {}
		return false;
	}



	private static void fixHsycoIni() {
		try {
			boolean wsmeasure = false, wsmeasureill = false;
			Properties ini = new Properties();
			FileInputStream inifis = new FileInputStream("hsyco.ini");
			ini.load(inifis);
			inifis.close();
			String AutoKillFiles = ini.getProperty("AutoKillFiles");
			String[] sa = AutoKillFiles.split(",");
			for(int i = 0; i < sa.length; i++) {
				String item = sa[i].trim();				
				if (item.equalsIgnoreCase("wsmeasure.jar")) {
					wsmeasure = true;
				}
				else if (item.equalsIgnoreCase("wsmeasureill.jar")) {
					wsmeasureill = true;
				}
			}
			if (wsmeasure == false) {
				ini.put("AutoKillFiles", AutoKillFiles + ", wsmeasure.jar");
				safePropertiesStore(ini, "hsyco.ini");
			}
			else if (wsmeasureill == false) {
				ini.put("AutoKillFiles", AutoKillFiles + ", wsmeasureill.jar");
				safePropertiesStore(ini, "hsyco.ini");
			}
		}
		catch(Exception e) {}

		try {
			Properties ini = new Properties();
			FileInputStream inifis = new FileInputStream("hsyco.ini");
			ini.load(inifis);
			inifis.close();
			String ioServers = ini.getProperty("ioServers");
			if (ioServers == null) {
				ini.put("ioServers", "telegram");
				ini.put("ioServersType.telegram", "TELEGRAM");
				safePropertiesStore(ini, "hsyco.ini");
			}
			else if (ioServers.contains("telegram") == false) {
				ini.put("ioServers", ioServers + ", telegram");
				ini.put("ioServersType.telegram", "TELEGRAM");
				safePropertiesStore(ini, "hsyco.ini");
			}
		}
		catch(Exception e) {}

		try {
			Properties ini = new Properties();
			FileInputStream inifis = new FileInputStream("hsyco.ini");
			ini.load(inifis);
			inifis.close();
			String ioServers = ini.getProperty("ioServers");
			if (ioServers == null) {
				ini.put("ioServers", "system");
				ini.put("ioServersType.system", "SYSTEM");
				ini.put("ioServersOptions.system", "internetmonitor=false");
				safePropertiesStore(ini, "hsyco.ini");
			}
			else if (ioServers.contains("system") == false) {
				ini.put("ioServers", ioServers + ", system");
				ini.put("ioServersType.system", "SYSTEM");
				ini.put("ioServersOptions.system", "internetmonitor=false");
				safePropertiesStore(ini, "hsyco.ini");
			}
		}
		catch(Exception e) {}
	}


	private static boolean checkLicense() {
		String ioservers = null, dmxservers = null, commports = null, limits = null;
		try {
			Properties ini = new Properties();
			FileInputStream inifis = new FileInputStream("hsyco.ini");
			ini.load(inifis);
			inifis.close();
			Properties license = new Properties();
			FileInputStream licensefis = new FileInputStream("license.txt");
			license.load(licensefis);
			licensefis.close();
	
			Enumeration<?> iniNames = ini.propertyNames();
			while(iniNames.hasMoreElements()) {
				String key = (String)iniNames.nextElement();
				if (key.equalsIgnoreCase("ioServers")) {
					if (ioservers != null) return false;
					ioservers = ini.getProperty(key);
				}
				else if (key.equalsIgnoreCase("dmxServers")) {
					if (dmxservers != null) return false;
					dmxservers = ini.getProperty(key);
				}
				else if (key.equalsIgnoreCase("CommPorts")) {
					if (commports != null) return false;
					commports = ini.getProperty(key);
				}
			}

			Enumeration<?> licenseNames = license.propertyNames();
			while(licenseNames.hasMoreElements()) {
				String key = (String)licenseNames.nextElement();
				if (key.equalsIgnoreCase("limits")) {
					if (limits != null) return false;
					limits = license.getProperty(key);
				}
			}

			if (limits != null && limits.length() != 0) {
				return true;
			}
			if (dmxservers != null || commports != null) {
				return false;
			}

			if (ioservers != null) {
				String type;

				String[] ioServerNames = ioservers.split(",");
				for(int i = 0; i < ioServerNames.length; i++) {
					type = ini.getProperty("ioServersType." + ioServerNames[i].trim());
					if (!type.equalsIgnoreCase("telegram") && !type.equalsIgnoreCase("system") && !type.equalsIgnoreCase("dummy")) {
						return false;
					}
				}
			}
			return true;
		}
		catch(Exception e) {
			return false;
		}
	}


	static String localeToId() {
		String l = locale.getLanguage();
		String c = locale.getCountry();
		if (c.equalsIgnoreCase("gb")) return l;
		else if (c.equalsIgnoreCase("fr")) return l;
		else if (c.equalsIgnoreCase("it")) return l;
		else if (c.equalsIgnoreCase("be")) return l.equalsIgnoreCase("fr")?"bf":"bn";
		else if (c.equalsIgnoreCase("nl")) return l;
		else if (c.equalsIgnoreCase("es")) return l;
		else if (c.equalsIgnoreCase("cn")) return c.toLowerCase();
		else if (c.equalsIgnoreCase("pt")) return l;
		else if (c.equalsIgnoreCase("gr")) return c.toLowerCase();
		else if (c.equalsIgnoreCase("pl")) return l;
		else if (c.equalsIgnoreCase("ru")) return l;
		return "en";
	}



	private static int trialCounter(boolean decrement) {
		Properties tp = new Properties();
		try {
			FileInputStream fis = new FileInputStream(TRIAL_FILE);
			try {
				tp.load(fis);
				fis.close();
				int counter = Integer.parseInt(tp.getProperty("counter", "0"));
				if (counter > 0) {
					if (decrement) {
						counter--;
						tp.setProperty("counter", Integer.toString(counter));
						safePropertiesStore(tp, TRIAL_FILE);
					}
					return counter;
				}
				else {
					return 0;
				}

			}
			catch(Exception e) {
				return 0;
			}
		}
		catch (Exception e) {
			return -1;
		}
	}

	private static boolean trialUnlock(String code) {
		Properties tp = new Properties();
		try {
			FileInputStream fis = new FileInputStream(TRIAL_FILE);
			try {
				tp.load(fis);
				fis.close();
				if (tp.getProperty("code", "").equals(code)) {
					// unlock accepted: remove TRIAL_FILE and reset trialCounter
					trialCounter = -1;
					return new File(TRIAL_FILE).delete();
				}
				else {
					return false;
				}
			}
			catch(Exception e) {
				return false;
			}
		}
		catch (Exception e) {
			return true;
		}
	}


	private static void filesDelete(File f, long agemillis) {

		if (agemillis > 0) {
			long timeLimit = System.currentTimeMillis() - agemillis;
			try {
				if (f != null) {
					if (f.isDirectory()) {
						File[] files = f.listFiles();
						for(int i = 0; i < files.length; i++) {
							filesDelete(files[i], agemillis);
						}
					}
					else if (f.isFile()) {

						if (f.lastModified() < timeLimit) {
							try {
								if (f.delete()) {
									messageLog("file too old - deleted: " + f.getPath());
								}
							}
							catch (Exception e) {
							}
						}
					}
				}
			}
			catch (Exception e) {
			}
		}
	}




	
	private static long availableSpace() {
		try {
			File root = new File(".");
			if (root.exists() == false) return Long.MAX_VALUE;
			return root.getUsableSpace();
		}
		catch (Exception e) {
			errorLog("availableSpace - Generic exception - " + e.getLocalizedMessage());
			return Long.MAX_VALUE;
		}
	}




	static void safePropertiesStore(Properties p, String filename) throws Exception {
		File destFile = new File(filename);
		File tempFile = new File((util.isWindows ? "_" : ".~") + filename);
		FileOutputStream fos = new FileOutputStream(tempFile);
		p.store(fos, "Generated by WSMEASURE " + VERSION);
		fos.flush();
		fos.close();
		if (util.isWindows) destFile.delete();
		tempFile.renameTo(destFile);
		destFile.setWritable(true, false);
	}

  //WSMEASURE PLUGIN SPECIFIC UPLOAD FUNCTION TO SAVE JAR OR UNZIP ZIP IN DISK
  static int upload(String path,byte[] post)
  { String boundary="\r\n";
    String header="";
    int state=0;
    int fileBegin=0;
    int fileEnd=0;

    try
    { File destPath=new File(path);

      pathSanityCheck(destPath,false);

      for(int i=0;i<post.length;i++)
      { switch(state)
        { case 0:
            if(post[i]=='\r')
            { if(post[i+1]!='\n') return(-1);
              state=1;
              i++;
            }
            else boundary+=(char)post[i];
            break;
          case 1:
            if(post[i]=='\r' && post[i+1]=='\n' && post[i+2]=='\r' && post[i+3]=='\n')
            { fileBegin=i+4;
              state=2;
              // with the loop increment the scan starts at fileBegin, so an empty part ends at once
              i+=3;
            }
            else header+=(char)post[i];
            break;
          case 2:
            for(int p=0;p<boundary.length();p++)
            { if((char)post[i+p]!=boundary.charAt(p))
              { state=2;
                break;
              }
              state=3;
            }
            if(state==3)
            { fileEnd=i-1;
              i++;
              if(fileBegin<=fileEnd)
              { int nb=header.indexOf("filename=\"");
                if(nb==-1) return(-1);
                nb+=10;
                String filename=header.substring(nb,header.indexOf('\"',nb));
                int ps1=filename.lastIndexOf('/');
                int ps2=filename.lastIndexOf('\\');
                if(ps1!=-1 || ps2!=-1) filename=filename.substring((ps1>=ps2?ps1:ps2)+1); //Strip to filename

                if(filename.endsWith(".zip"))
                { File destFile=new File(new File("plugins"),filename);
                  pathSanityCheck(destFile,false);
                  File parent=destFile.getParentFile();
                  if(!parent.isDirectory())
                  { if(parent.mkdir()) parent.setWritable(true,false);
                  }
                  if(!unzip(destFile,new ByteArrayInputStream(post,fileBegin,fileEnd-fileBegin+1))) return(-1);
                }
                else if(filename.equals("wsmeasure.jar") || filename.equals("wsmeasureill.jar"))
                { File tempFile=new File(destPath,".~"+filename);
                  File destFile=new File(destPath,filename);
                  pathSanityCheck(destFile,false);
                  if(!validateJarUpload(post,fileBegin,fileEnd-fileBegin+1)) return(-1);
                  FileOutputStream fos=new FileOutputStream(tempFile);
                  fos.write(post,fileBegin,fileEnd-fileBegin+1);
                  fos.close();
                  if(!tempFile.renameTo(destFile)) return(-1);
                  destFile.setWritable(true,false);
                }
                else return(-1);
              }
              state=0;
              boundary="\r\n";
              header="";
            }
            break;
        }
      }
      return(post.length);
    }
    catch(Exception e) { }
    return(-1);
  }

  static boolean unzip(File zipfile,ByteArrayInputStream data)
  { byte[] buffer=new byte[4096];
    ZipEntry entry;

    try
    { String zipname=zipfile.getName();
      if(!zipname.toLowerCase().endsWith(".zip")) return(false);
      String basepath=zipfile.getParent();
      String zipbasepath=zipname.substring(0,zipname.length()-4);
      String basecanonical=new File(basepath).getCanonicalPath();

      ZipInputStream zin=new ZipInputStream(data);

      while((entry=zin.getNextEntry())!=null)
      { if(entry.getName().startsWith(zipbasepath) && !entry.isDirectory())
        { File entryfile=new File(basepath,entry.getName());
          pathSanityCheck(entryfile,false);
          if(!entryfile.getCanonicalPath().startsWith(basecanonical+File.separator))
            throw new SecurityException("FileServer - unzip entry outside of "+basepath);
          mkdir(entryfile.getParentFile());
          try(FileOutputStream fos=new FileOutputStream(entryfile))
          { int len;
            while((len=zin.read(buffer))>0) fos.write(buffer,0,len);
          }
          entryfile.setWritable(true,false);
        }
        zin.closeEntry();
      }
      zin.close();
      return(true);
    }
    catch(Exception e) { }
    return(false);
  }

  private static void mkdir(File f)
  { try
    { if(f==null) return;
      mkdir(f.getParentFile());
      if(f.mkdir())
      { f.setWritable(true,false);
      }
    }
    catch(Exception e) { }
  }

  //Check if the path is contained into the DIR where WSMEASURE is running
  private static void pathSanityCheck(File f,boolean rootExclusion) throws Exception
  { File root=new File(".");
    if(!f.getCanonicalPath().startsWith(root.getCanonicalPath()))
      throw new SecurityException("FileServer - pathSanityCheck Violation");
    if(rootExclusion)
      if(f.getCanonicalPath().equals(root.getCanonicalPath()))
        throw new SecurityException("FileServer - pathSanityCheck Root Violation");
  }

  //If access.ini exists and is empty, it will be filled with a basic configuration using default passwords
  private static boolean accessIniInitialize()
  { File accessFile=new File("access.ini");
    if(!accessFile.canRead()) return(false); //Not found
    if(accessFile.length()!=0) return(false); //File not empty
    try
    { Properties ap=new Properties();
      ap.setProperty("*administrator","<ADMINISTRATOR_HASH_1>,<ADMINISTRATOR_HASH_2>,0,0,0.0.0.0");
      ap.setProperty("installer","<INSTALLER_HASH_1>,<INSTALLER_HASH_2>,0,0,0.0.0.0");
      ap.setProperty("user","<USER_HASH_1>,<USER_HASH_2>,0,0,0.0.0.0");
      if(greenUpEnabled) ap.setProperty("*GreenUp","<GREENUP_HASH_1>,<GREENUP_HASH_2>,0,0,0.0.0.0");
      FileOutputStream fos=new FileOutputStream(accessFile);
      ap.store(fos,"Generated by WSMEASURE - Factory configuration");
      fos.close();
    }
    catch(Exception e) { return(false); }
    return(true);
  }


  private static void writeModelsXls()
  { try
    { FileOutputStream out=new FileOutputStream("plugins/wsmeasure/resources/wsmeasure-models.xls");
      Workbook wb=new HSSFWorkbook();
      Sheet sheet=wb.createSheet("MODELS");
      Row row=sheet.createRow(0);
      row.createCell(0).setCellValue("#");
      row.createCell(1).setCellValue("NAME");
      row.createCell(2).setCellValue("CODE");
      for(int c=3;c<=15;c++) row.createCell(c).setCellValue("C"+c);
      row.createCell(16).setCellValue("PULSE");
      row.createCell(17).setCellValue("OPTIONS");
      for(int i=0;i<Models.size();i++)
      { String[] s=Models.get(i);
        row=sheet.createRow(i+1);
        row.createCell(0).setCellValue(i);
        if(s!=null) for(int j=0;j<s.length;j++) row.createCell(1+j).setCellValue(s[j]);
        row.createCell(16).setCellValue(ModelsConcentrators.get(i)==null?"":"Y");
        row.createCell(17).setCellValue(ModelsOptions.get(i)==null?"":"MOINV");
      }
      wb.write(out);
      out.close();
      wb.close();
    }
    catch(Exception e) { }
  }

  //Updates user.Concentrators, user.Models, user.ModelsConcentrators, user.ModelsOptions
  private static void readModelsXls(String version,boolean contrelSupport,boolean entesSupport,boolean genericModbusSupport)
  { int r=0;
    int c=0;
    int namecolumn;
    Integer[] MCALL;
    String[] MOINV={"inv"};
    HsycoFile f=new HsycoFile("plugins/wsmeasure/resources","wsmeasure-models.xls");
    ByteArrayInputStream bis=new ByteArrayInputStream(f.getBytes());

    //BRAND CONFIGURE
    if(version.equals("lg"))
    { namecolumn=2;
      if(entesSupport) MCALL=new Integer[] { 0,1,2,3 }; else MCALL=new Integer[] { 0,2,3 };
      Concentrators.add("0 046 87,004687".split(","));
      if(entesSupport) Concentrators.add("ENTES EPC-12,ENTES EPC-12".split(",")); else Concentrators.add(null);
      Concentrators.add("4 120 65,412065".split(","));
      Concentrators.add("4 149 26,414926".split(","));
    }
    else if(version.equals("bt"))
    { namecolumn=6;
      if(entesSupport) MCALL=new Integer[] { 0,1,2,3 }; else MCALL=new Integer[] { 0,2,3 };
      Concentrators.add("F4CON,F4CON".split(","));
      if(entesSupport) Concentrators.add("ENTES EPC-12,ENTES EPC-12".split(",")); else Concentrators.add(null);
      Concentrators.add("F4CON12,F4CON12".split(","));
      Concentrators.add("F80BI,F80BI".split(","));
    }
    else if(version.equals("ime"))
    { namecolumn=10;
      if(entesSupport) MCALL=new Integer[] { 1,2,3 }; else MCALL=new Integer[] { 2,3 };
      Concentrators.add(null);
      if(entesSupport) Concentrators.add("ENTES EPC-12,ENTES EPC-12".split(",")); else Concentrators.add(null);
      Concentrators.add("IF4C001,IF4C001".split(","));
      Concentrators.add("SXMIMP,SXMIMP".split(","));
    }
    else
    { errorLog("STARTUP ERROR: wsmeasure-models.xls brand version error");
      return;
    }

    try
    { Workbook wb=new HSSFWorkbook(bis);
      bis.close();
      Sheet sheet=wb.getSheet("MODELS");
      for(r=1;r<=sheet.getLastRowNum();r++) //Skip header
      { Row row=sheet.getRow(r);
        String[] modelData=new String[16];
        String alias;
        c=namecolumn;
        String name=row.getCell(namecolumn).getStringCellValue();
        c=1;
        alias=row.getCell(1).getStringCellValue();
        if(name.length()>0)
        { modelData[0]=name;
          c=namecolumn+1;
          modelData[1]=row.getCell(c).getStringCellValue();
          c=namecolumn+2;
          modelData[13]=row.getCell(c).getStringCellValue();
          c=namecolumn+3;
          modelData[14]=row.getCell(c).getStringCellValue();
          modelData[15]=alias; //16 strings for each model entry

          if(alias.length()==0)
          { for(c=14;c<25;c++) modelData[c-12]=row.getCell(c).getStringCellValue();
          }
          else
          { String[] aliasData=Models.get(Integer.parseInt(alias));
            for(c=14;c<25;c++) modelData[c-12]=aliasData[c-12];
          }

          if(r==42) Models.add(contrelSupport?modelData:null); //CONTREL
          else if(r==44) Models.add(genericModbusSupport?modelData:null); //GENERIC
          else if(r==49 || r==50) Models.add(entesSupport?modelData:null); //ENTES
          else Models.add(modelData); //OTHERS

          if(alias.length()==0)
          { c=25;
            ModelsConcentrators.add(row.getCell(25).getStringCellValue().equalsIgnoreCase("Y")?MCALL:null);
            c=26;
            ModelsOptions.add(row.getCell(26).getStringCellValue().equalsIgnoreCase("MOINV")?MOINV:null);
          }
          else
          { int aid=Integer.parseInt(alias);
            ModelsConcentrators.add(ModelsConcentrators.elementAt(aid));
            ModelsOptions.add(ModelsOptions.elementAt(aid));
          }
        }
        else
        { Models.add(null);
          ModelsConcentrators.add(null);
          ModelsOptions.add(null);
        }
      }
      wb.close();
    }
    catch(Exception e) { errorLog("STARTUP ERROR: wsmeasure-models.xls R"+r+"C"+c+": "+e.getMessage()); }
  }
}
