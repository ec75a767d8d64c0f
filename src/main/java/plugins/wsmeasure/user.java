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

public class user extends userBase {
    private static final String BUILD       = "0108";
    
    /**
     * HSQLDB writes committed changes to its log within 100 ms, so a crash can lose up to that
     * much. With lock_file=false, nothing stops a second process from opening the same files.
     */
    private static final String DATABASE_URL      = "jdbc:hsqldb:file:data/data"
                                                    + ";hsqldb.write_delay_millis=100"
                                                    + ";hsqldb.lock_file=false";
    private static final String DATABASE_USER     = "data";
    private static final String DATABASE_PASSWORD = "<database-password>";

    
    private static String VERSION    = null;
    private static String PRODUCTID  = null;
    private static int    VVVV       = 0;
    private static int    CHECKPOINT = 1;
    private static String TRIAL_FILE = "trial.ini";

    public static  Vector<String[]>  Models             = new Vector<String[]>();
    public static  Vector<String[]>  ModelsOptions      = new Vector<String[]>();
    public static  Vector<Integer[]> ModelsConcentrators   = new Vector<Integer[]>();
    public static  Vector<String[]>  Concentrators = new Vector<String[]>();

    public static Connection databaseConnection = null;
    
    public static String URLKey;
    public static String version;
    public static Vector<TimeZone> ZONES  = new Vector<TimeZone>();
    public static Locale  locale = null;
    public static char    csvFieldSep = ',';
    public static char    csvDecimalSep = '.';

    public static boolean autoTimeUpdate = false;
    public static long    dataErrorTimestamp = 0l;
    public static int     dbOldDataLifetimeCoefficient = 1;
    public static boolean lowDiskSpace = false;
    
    public static boolean printSettings = true;

    public static int trialCounter = -1;

    public static int greenUpTotalMeterId      = -1;
    public static boolean greenUpEnabled       = false;
    public static boolean greenUpControl       = false;
    public static int  greenUpCurrentMaxAvailable         = Integer.MAX_VALUE;
    public static int  greenUpCurrentMaxAvailableCharging = Integer.MAX_VALUE;
    public static int  greenUpCurrentHysteresis  = 0;
    public static int  greenUpCurrentFirstReduction = 75;
    public static int  greenUpCurrentSecondReduction = 50;
    public static int  greenUpChargeQuantityMinimum = 32;
    public static int  greenUpHoldTimeMinimum  = 60;
    public static int  statusPollTime   = 3;

    public static int reportsStatus = -1;
    public static boolean reportsKillSwitch = false;
    
    /**
     * Evaluated once when the class loads, so smallDisk keeps its initial value even if free space
     * changes later.
     */
    public static long availableDiskSpace = availableSpace();
    public static boolean smallDisk       = availableDiskSpace < 1E10;
    
    public static boolean hsycoDatabaseBackup = false;
    public static boolean hsycoDatabaseRecovery = false;
    public static Short dataConsolidationIntervalMinutes = null;

    private static final Executor exec = Executors.newCachedThreadPool();
    // UTF-8 byte order mark
    public static final byte[] BOM = {-17, -69, -65};
    
    /**
     * Loads hsyco.ini. If no license is stored yet, it is taken from the manifest and written
     * back, so later starts use the stored value. Only license values 10, 32 and 255 are accepted;
     * any other value logs a fatal error, waits 60 seconds and exits with status 1.
     */
    public static Object getMagic() throws Exception {
	Properties ini      = new Properties();
	Properties manifest = new Properties();
	
	FileInputStream inifis = new FileInputStream("hsyco.ini");

	ini.load(inifis);
	inifis.close();
	
	hsycoDatabaseBackup = Boolean.valueOf(ini.getProperty("DatabaseBackup", "false").trim());
	hsycoDatabaseRecovery = Boolean.valueOf(ini.getProperty("DatabaseRecovery", "false").trim());
	
	version = ini.getProperty("version");
	
	URLKey                               = ini.getProperty("URLKey");
	String iniproductid                  = ini.getProperty("productid");
	String inilicense                    = ini.getProperty("license");
	// Throws NumberFormatException for a non-numeric value or one outside the short range, for
	// example 40000.
	dataConsolidationIntervalMinutes = Short.parseShort(ini.getProperty("dataConsolidationInterval", "15"));

	if (inilicense == null) {
		manifest.load(new ByteArrayInputStream(new HsycoFile("wsmeasure.manifest", null).getBytes()));

		String manifestlicense = manifest.getProperty("license");
		
		if ("unlimited".equals(manifestlicense)) {
			VVVV = 255;
			// The "version" key must be present in hsyco.ini, because version.equals is called on
			// it here.
			PRODUCTID    = version.equals("lg") ? "0 261 79" : "PM1WS1";
		}
		else {
			VVVV = 32;
			PRODUCTID    = version.equals("lg") ? "0 261 78" : "PM1WS";
		}
		
		// The license is stored as a decimal string so that Integer.parseInt reads back the same
		// value on the next start.
		ini.put("license",  Integer.toString(VVVV));
		ini.put("productid",  PRODUCTID);
		
		safePropertiesStore(ini, "hsyco.ini");		
	}
	else {
		VVVV = Integer.parseInt(inilicense);
		PRODUCTID    = new String(iniproductid);
	}

	switch (VVVV) {
		case  10: return 6703;
		case  32: return 4517;
		case 255: return 3463;
	}
	
	errorLog("STARTUP FATAL ERROR: WSMEASURE LICENSE ERROR - SYSTEM RESTARTING IN 60 SECONDS");
		Thread.sleep(60000);
		System.exit(1);
		
    // Not reached, because System.exit does not return.
    return 0;
    }


    public static String getUserVersion () {
        try {
            if (VERSION == null) {
               Properties p = new Properties();
               p.load(new ByteArrayInputStream(new HsycoFile("wsmeasure.manifest", null).getBytes()));
               VERSION = new String ((String)p.getProperty("version", "--"));
               // If "checkpoint" is missing, parseInt throws and the catch replaces the version
               // that was already read with "--". Since VERSION is then no longer null, the
               // manifest is not read again.
               CHECKPOINT = Integer.parseInt((String)p.getProperty("checkpoint"));
            }
        } catch (Exception e) {
             VERSION ="--";
        }

        return "WSMEASURE "+VERSION;
    }
    /**
     * Runs a CHECKPOINT on the HSYCO database, ignoring any error.
     */
    private static void hsycoCheckPoint () {

        try {
            Connection c = getHsycoDBConnection();
            PreparedStatement stmt = c.prepareStatement("checkpoint");
            stmt.execute();
            stmt.close();
        } catch(Exception e) {};
    }




    public static String WebRootRequestEvent(InetAddress addr, boolean secure, String useragent) throws Exception {

        try {
            String ul = useragent.toLowerCase();
            // indexOf > 0 does not count a match at the very start of the string. A null user
            // agent ends in the catch, so the method returns null.
            if (ul.indexOf("ipod;") > 0 || ul.indexOf("iphone;") > 0) {
                return URLKey+"/"+"small?language="+localeToId().toLowerCase();
            }
            return URLKey+"/"+ "big?language="+localeToId().toLowerCase();
        } catch (Exception e) {
            return null;
        }
    }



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
		// uiSet is called only when the lock is currently "true".
		if ("true".equals(uiGet(session, project, "lock"))) {
			uiSet(session, project, "lock", "false");
		}
	}
    }
}
