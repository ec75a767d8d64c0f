package plugins.wsmeasure;

import com.hsyco.userBase;
import java.io.FileInputStream;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Locale;
import java.util.Properties;
import java.util.TimeZone;
import java.util.Vector;

/**
 * Startup handler for the WSMEASURE plugin. Its static fields hold configuration shared across the
 * plugin and are filled once by StartupEvent.
 */
public class user extends userBase {
    private static String VERSION = null;
    private static String PRODUCTID = null;
    public static Connection databaseConnection = null;
    public static String URLKey;
    public static String version;

    // list of time zones offered by the system
    public static Vector<TimeZone> ZONES = new Vector<TimeZone>();

    // Language, Country couple for localization
    public static Locale locale = null;

    // decimal and field separators for exported CSV files
    public static char csvFieldSep = ',';
    public static char csvDecimalSep = '.';

    // automatic time update flag
    public static boolean autoTimeUpdate = false;

    // trial counter
    public static int trialCounter = -1;

    // Green Up total meter ID
    public static int greenUpTotalMeterId = -1;

    // Green Up flags
    public static boolean greenUpEnabled = false;
    public static boolean greenUpControl = false;

    // Green Up current control related parameters
    public static int greenUpCurrentMaxAvailable = Integer.MAX_VALUE;
    /**
     * Stays at Integer.MAX_VALUE unless greenupcurrentmaxavailablecharging! holds a value.
     */
    public static int greenUpCurrentMaxAvailableCharging = Integer.MAX_VALUE;
    public static int greenUpCurrentHysteresis = 0;
    public static int greenUpCurrentFirstReduction = 75;
    public static int greenUpCurrentSecondReduction = 50;
    public static int greenUpChargeQuantityMinimum = 32;
    /**
     * Overridable only through the greenUpHoldTimeMinimum key in hsyco.ini.
     */
    public static int greenUpHoldTimeMinimum = 60;

    // status polling time
    public static int statusPollTime = 3;

    // free disk space, small disk flag (less than 10 GB) and data consolidation interval
    public static long availableDiskSpace = availableSpace();
    /**
     * Static fields initialize in textual order, so availableDiskSpace is already set here. The
     * threshold is decimal: 1E10 bytes is 10,000,000,000.
     */
    public static boolean smallDisk = user.availableDiskSpace < 1E10;
    /**
     * Stays null unless dataconsolidationintervalminutes! is set.
     */
    public static Short dataConsolidationIntervalMinutes = null;

    // handler method called at program start
    public static void StartupEvent() {

        Properties ini;
        FileInputStream inifis;

        Statement stmtcreatetable = null;
        boolean optionsContrelSupport = false;
        boolean optionsGenericModbusSupport = false;
        boolean optionsEntesSupport = false;
        boolean managerEnabled = false;
        boolean WiFiSupport = false;

        // check the license
        if (!checkLicense()) {
            errorLog("STARTUP FATAL ERROR: LICENSE LIMITS ERROR - SYSTEM RESTARTING NOW");
            // Exits before the database or any service is touched, so an invalid license leaves no
            // partial startup.
            System.exit(9); // if license is not ok, restart the system
        }

        dbZip();

        fixHsycoIni();

        // Long.MAX_VALUE is the marker for unknown free space, so it is checked before the size is
        // printed.
        if (Long.MAX_VALUE == availableDiskSpace) {
            errorLog("WSMEASURE Free Space: UNKNOWN");
        } else {
            // Division by 1E06 gives decimal megabytes and the cast truncates. 9,876,543,210 bytes
            // logs "9876 MBytes. (S)".
            if (smallDisk)
                messageLog("WSMEASURE Free Space: " + (long) (availableDiskSpace / 1E06) + " MBytes. (S)");
            else
                messageLog("WSMEASURE Free Space: " + (long) (availableDiskSpace / 1E06) + " MBytes.");
        }

        // check version and URL key, then set version labels, time zones and locale
        try {
            // Only the three known versions are accepted. Exit code 1 is kept distinct from the
            // license exit code 9.
            if (URLKey == null || version == null || (!version.equals("lg") && !version.equals("bt") && !version.equals("ime"))) {
                errorLog("STARTUP FATAL ERROR: INI FILE FORMAT ERROR - SYSTEM RESTARTING NOW");
                System.exit(1); // restart the system
            }
            uiSet("version", "text", "Energy Web Server - " + PRODUCTID + " - " + VERSION);
            uiSet("version.product", "text", "Energy Web Server - " + PRODUCTID);
            messageLog("Energy Web Server - " + PRODUCTID + " - " + VERSION + " (Build " + "0108" + ")");

            // The list is appended to and never cleared, so each call adds another full set.
            // Unknown IDs resolve to GMT in java.util.TimeZone. The fixed GMT offsets carry no
            // daylight saving.
            ZONES.add(TimeZone.getTimeZone("Europe/Paris"));
            ZONES.add(TimeZone.getTimeZone("Europe/Rome"));
            ZONES.add(TimeZone.getTimeZone("Europe/London"));
            ZONES.add(TimeZone.getTimeZone("Europe/Moscow"));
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

            // language! and country! must both be set, otherwise the fallback below applies.
            locale = new Locale(varGet("language!"), varGet("country!"));

            // parseBoolean yields false for null or for anything but "true" in any case, so an
            // unset variable disables automatic time update.
            autoTimeUpdate = Boolean.parseBoolean(varGet("networktimeupdate!"));
        } catch (Exception e) {
            // Reached when any step of the try throws, typically when language or country is unset
            // and the Locale constructor rejects null. "lg" falls back to French; every other
            // version falls back to Italian. autoTimeUpdate keeps its previous value.
            if (version.equals("lg"))
                locale = new Locale("fr", "FR");
            else
                locale = new Locale("it", "IT");
            saveLocale();
        }

        // Defaults are written only when a variable is absent, so values already stored survive
        // restarts unchanged.
        if (varGet("energycost!") == null)
            varSet("energycost!", "0");

        if (varGet("gascost!") == null)
            varSet("gascost!", "0");

        // The gas conversion factor is mirrored into the xgaskwhm3 field both when it is defaulted
        // and when it is already stored.
        String s = varGet("gaskwhm3!");
        if (s == null) {
            varSet("gaskwhm3!", "0");
            uiSet("xgaskwhm3", "value", "0");
        } else
            uiSet("xgaskwhm3", "value", s);

        if (varGet("watercost!") == null)
            varSet("watercost!", "0");

        if (varGet("energycurrency!") == null)
            varSet("energycurrency!", "");

        // When unset, the decimal separator defaults to comma even though the field starts as '.'.
        // Any stored value other than "point" also gives comma.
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

        // When unset, the field separator defaults to semicolon. Any stored value other than
        // "semicolon" gives comma.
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
        // "40000", throws outside any try and ends StartupEvent here.
        if (s != null)
            dataConsolidationIntervalMinutes = Short.parseShort(s);

        // e-mail internal variables defaults
        if (varGet("emailaccountaddress!") == null)
            varSet("emailaccountaddress!", "");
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

        // One try covers both the ini read and the Green Up variable parsing. Any failure skips
        // every assignment after it. For example, a missing hsyco.ini or a non-numeric
        // statusPollTime leaves all later Green Up values at their field defaults.
        try {
            // reads some optional configuration data from the hsyco.ini file
            ini = new Properties();
            inifis = new FileInputStream("hsyco.ini");
            ini.load(inifis);
            inifis.close();

            optionsContrelSupport = Boolean.parseBoolean(ini.getProperty("ContrelSupport", "false").trim());
            optionsGenericModbusSupport = Boolean.parseBoolean(ini.getProperty("GenericModbusSupport", "false").trim());
            optionsEntesSupport = Boolean.parseBoolean(ini.getProperty("EntesSupport", "false").trim());
            // The current statusPollTime is the fallback, so an absent key keeps 3.
            statusPollTime = Integer.parseInt(ini.getProperty("statusPollTime", Integer.toString(statusPollTime)).trim());
            // When GreenUpEnabled is absent, the default depends on version: true for "lg" and
            // "bt", false for "ime".
            greenUpEnabled = Boolean.parseBoolean(ini.getProperty("GreenUpEnabled", ("lg".equals(version) || "bt".equals(version)) ? "true" : "false").trim());
            greenUpHoldTimeMinimum = Integer.parseInt(ini.getProperty("greenUpHoldTimeMinimum", Integer.toString(greenUpHoldTimeMinimum)).trim());
            managerEnabled = Boolean.parseBoolean(ini.getProperty("ManagerEnabled", "false").trim());
            // Without ManagerEnabled, the manager, manager_settings and admin pages are locked.
            if (!managerEnabled) {
                uiSet("manager", "lock", "true");
                uiSet("manager_settings", "lock", "true");
                uiSet("admin", "lock", "true");
            }

            // With WiFi off, the WiFi panel is hidden and the LAN panel is moved to fill its
            // place.
            if (!Boolean.parseBoolean(ini.getProperty("WiFiSupport", "false").trim())) {
                WiFiSupport = false;
                uiSet("netsettings.wifi", "visible", "false");
                uiSet("netsettings.lan", "pos", "x0y120");
            } else
                WiFiSupport = true;

            // s is used to read the Green Up variables contained in this section

            s = varGet("greenuptotalmeterid!");
            // Each Green Up variable overrides its field only when present. Non-numeric text
            // throws into the catch below and leaves the rest at defaults.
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

        // reads the models file for the given version and optional supports
        readModelsXls(version, optionsContrelSupport, optionsEntesSupport, optionsGenericModbusSupport);

        // connects to the database
        dbConnect();

        // procedure #1 - create and initialize any table or index in WSMEASURE database

        // creates a statement to start checking all tables and indexes in the database
        try {
            // If the statement cannot be created, stmtcreatetable stays null. Every execute below
            // then throws, and each empty catch swallows the error, so the whole schema section is
            // skipped without logging.
            stmtcreatetable = databaseConnection.createStatement();
        } catch (SQLException e) {
        }

        // checks table ACCESS, if not present creates it adding the default
        // user rights
        try {

            stmtcreatetable.execute(
                    "create cached table access (userid varchar(16) primary key, rights varchar(256))");
            messageLog("STARTUP WARNING: TABLE NOT FOUND [ACCESS], CREATED");

            stmtcreatetable.execute(
                    "insert into access (userid, rights) values ('administrator', 'conf:1,maint:1,data:0,view:1,control:1')");
            stmtcreatetable.execute(
                    "insert into access (userid, rights) values ('installer', 'conf:1,maint:1,data:0,view:1,control:0')");
            stmtcreatetable.execute(
                    "insert into access (userid, rights) values ('user', 'conf:0,maint:1,data:0,view:1,control:0')");
            // The GreenUp access row is seeded only when the ACCESS table is first created with
            // Green Up enabled. Enabling Green Up later does not add it.
            if (greenUpEnabled)
                stmtcreatetable.execute(
                        "insert into access (userid, rights) values ('GreenUp', 'conf:1,maint:1,data:0,view:1,control:1,gmaint:1,gcontrol:1,gview:1')");

            // The second message is logged whether or not ACCESS.INI had to be created.
            if (accessIniInitialize())
                messageLog("STARTUP WARNING: FILE NOT FOUND [ACCESS.INI], CREATED");
            messageLog("STARTUP WARNING: TABLE NOT FOUND [ACCESS], LOADED");
        } catch (Exception e) {
        }

        // checks table TASKS, if not present creates it
        try {

            stmtcreatetable
                    .execute("create cached table tasks (taskid varchar(256) primary key, pointer varchar(256), phase integer)");
            messageLog("STARTUP WARNING: TABLE NOT FOUND [TASKS], CREATED");

        } catch (Exception e) {
        }

        // WSMEASURE database section and tables

        // checks table RACKS, if not present creates it
        try {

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

            // Seeds six locked loads, only when the LOADS table is created.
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
            // ALTER fails once the column exists, so the column is added once and the warning logs
            // once.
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
            // On an existing database this adds CNY. On a fresh one, CNY was already inserted with
            // the table and the unique SYMBOL column makes this insert fail silently, so there is
            // never a duplicate.
            stmtcreatetable.execute("insert into currencies (symbol) values ('CNY')");
            messageLog("STARTUP WARNING: NEW CURRENCY [CURRENCIES], CNY");
        } catch (Exception e) {
        }

        // insert the INR currency in the table CURRENCIES, if it is not present
        try {
            // Added here rather than in the seeding list so databases created before this currency
            // still receive it. Unique SYMBOL makes later runs a no-op.
            stmtcreatetable.execute("insert into currencies (symbol) values ('INR')");
            messageLog("STARTUP WARNING: NEW CURRENCY [CURRENCIES], INR");
        } catch (Exception e) {
        }

        // adds the NOALERTS field to table SENSORS if it is missing
        try {
            stmtcreatetable.execute("alter table sensors add noalerts boolean");
            messageLog("STARTUP WARNING: TABLE [SENSORS], NOALERTS COLUMN ADDED");
        } catch (Exception e) {
        }

        // adds the INTERFACEADDRESS field to table SENSORS if it is missing
        try {
            stmtcreatetable.execute("alter table sensors add interfaceaddress integer");
            messageLog("STARTUP WARNING: TABLE [SENSORS], INTERFACEADDRESS COLUMN ADDED");
        } catch (Exception e) {
        }

        // checks table ALARMS, if not present creates it
        try {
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
            // Same pattern as INR. The unique constraint keeps AUD to a single row across
            // restarts.
            stmtcreatetable.execute("insert into currencies (symbol) values ('AUD')");
            messageLog("STARTUP WARNING: NEW CURRENCY [CURRENCIES], AUD");
        } catch (Exception e) {
        }

        // procedure #2 - upgrades tables created by older versions

        // replaces the METER column of ENDATA with METERHR (meter * 1000)
        try {
            // Upgrade step that runs once. If METERHR already exists, the add fails and the update
            // and drop are skipped. Values are scaled by 1000, so meter 12 becomes meterhr 12000.
            // ENDATA is created above with METER, so a fresh database is also converted here;
            // procedure #1 must stay ahead of procedure #2.
            stmtcreatetable.execute("alter table endata add meterhr bigint");
            messageLog("STARTUP WARNING: TABLE [ENDATA], METERHR COLUMN ADDED");
            stmtcreatetable.execute("update endata set meterhr = meter * 1000");
            stmtcreatetable.execute("alter table endata drop meter");
            messageLog("STARTUP WARNING: TABLE [ENDATA], METER COLUMN DROPPED");


        } catch (Exception e) {
        }

        // replaces the METER column of ENSDATA with METERHR (meter * 1000)
        try {

            // Same one-time METER to METERHR conversion as for ENDATA, for example 7 becoming
            // 7000. It depends on ENSDATA having been created with METER above.
            stmtcreatetable.execute("alter table ensdata add meterhr bigint");
            messageLog("STARTUP WARNING: TABLE [ENSDATA], METERHR COLUMN ADDED");
            stmtcreatetable.execute("update ensdata set meterhr = meter * 1000");
            stmtcreatetable.execute("alter table ensdata drop meter");
            messageLog("STARTUP WARNING: TABLE [ENSDATA], METER COLUMN DROPPED");

        } catch (Exception e) {
        }

        // replaces the METER column of ENSDATAWATER with METERHR (meter * 1000)
        try {

            // Same one-time conversion for ENSDATAWATER. The add failing on an existing METERHR
            // column keeps the multiply from running twice.
            stmtcreatetable.execute("alter table ensdatawater add meterhr bigint");
            messageLog("STARTUP WARNING: TABLE [ENSDATAWATER], METERHR COLUMN ADDED");
            stmtcreatetable.execute("update ensdatawater set meterhr = meter * 1000");
            stmtcreatetable.execute("alter table ensdatawater drop meter");
            messageLog("STARTUP WARNING: TABLE [ENSDATAWATER], METER COLUMN DROPPED");

        } catch (Exception e) {
        }

        // replaces the METER column of ENSDATAGAS with METERHR (meter * 1000)
        try {

            // Same one-time conversion for ENSDATAGAS. A second multiply would scale already
            // converted values again, which the failing add prevents.
            stmtcreatetable.execute("alter table ensdatagas add meterhr bigint");
            messageLog("STARTUP WARNING: TABLE [ENSDATAGAS], METERHR COLUMN ADDED");
            stmtcreatetable.execute("update ensdatagas set meterhr = meter * 1000");
            stmtcreatetable.execute("alter table ensdatagas drop meter");
            messageLog("STARTUP WARNING: TABLE [ENSDATAGAS], METER COLUMN DROPPED");

        } catch (Exception e) {
        }

        // adds the DESCRIPTION field to table SENSORS if it is missing
        try {
            stmtcreatetable.execute("alter table sensors add description varchar(4096)");
            messageLog("STARTUP WARNING: TABLE [SENSORS], DESCRIPTION COLUMN ADDED");
        } catch (Exception e) {
        }

        // converts alarm entries from the DD-MM-YYYY date format to YYYY-MM-DD
        try {
            // Rewrites old alarm keys, moving characters 7-10, 4-5 and 1-2 in front of the text
            // from position 12, so "DD-MM-YYYY rest" becomes "YYYY-MM-DD rest". The where clause
            // matches only rows with '-' at position 3. Converted rows have a digit there, so
            // rerunning changes nothing.
            stmtcreatetable.execute("update alarms set data = concat(substring(data from 7 for 4), '-', substring(data from 4 for 2), '-', substring(data from 1 for 2), ' ', substring(data from 12)) where substring(data from 3 for 1) = '-'");
            // The update count is positive only when rows were rewritten, so the warning appears
            // only on the startup that converts old entries.
            if (stmtcreatetable.getUpdateCount() > 0)
                messageLog("STARTUP WARNING: TABLE [ALARMS], DATE FORMAT UPDATED");
        } catch (Exception e) {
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
        if (trialCounter == 0)
            disableAllGateways();
    }
}
