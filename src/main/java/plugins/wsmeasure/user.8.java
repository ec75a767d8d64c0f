package plugins.wsmeasure;

import com.hsyco.userBase;
import java.io.File;
import java.io.FileInputStream;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Properties;
import java.util.Vector;

public class user extends userBase
{
    /**
     * Models, ModelsOptions and ModelsConcentrators are parallel by index, and reqModels uses that
     * index as the model's JSON key. Entries must therefore stay aligned and keep their positions.
     */
    public static Vector<String[]> Models = new Vector<String[]>();
    public static Vector<String[]> ModelsOptions = new Vector<String[]>();
    public static Vector<Integer[]> ModelsConcentrators = new Vector<Integer[]>();
    public static Vector<String[]> Concentrators = new Vector<String[]>();

    public static Connection databaseConnection = null;

    public static Locale locale = null;

    public static int greenUpTotalMeterId = -1;
    public static boolean greenUpControl = false;
    /**
     * Integer.MAX_VALUE means no limit. It is reported as an empty string and set from an empty
     * field.
     */
    public static int greenUpCurrentMaxAvailable = Integer.MAX_VALUE;
    public static int greenUpCurrentMaxAvailableCharging = Integer.MAX_VALUE;
    public static int greenUpCurrentHysteresis = 0;
    public static int greenUpCurrentFirstReduction = 75;
    public static int greenUpCurrentSecondReduction = 50;
    public static int greenUpChargeQuantityMinimum = 32;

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
                // URL encoding escapes quotes so the JSON string stays valid. Turning '+' back
                // into a space restores spaces, while a literal '+' stays as %2B.
                sb.append("\"name\":\"");sb.append(URLEncoder.encode(ma[0], "UTF-8").replace('+', ' '));sb.append('"');
                sb.append(",\"family\":\"");sb.append(URLEncoder.encode(ma[13], "UTF-8").replace('+', ' '));sb.append('"');
                sb.append(",\"position\":\"");sb.append(URLEncoder.encode(ma[14], "UTF-8").replace('+', ' '));sb.append('"');
                sb.append(",\"capabilities\":{");

                sb.append("\"vif\":\"");
                // A "vif:" value passes its suffix after "yes:". For example, "vif:x" becomes
                // "yes:x", and any other non-empty value is a plain "yes".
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
                // Unlike vif and power, a non-empty value without the "greenup:" prefix is
                // reported as "no".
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
                        // Concentrator ids are emitted as JSON strings, not numbers.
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
            // Stays empty only when every model entry is null.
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
          // Null means the currency query failed. An empty string means the table has no rows, and
          // then the costs are not returned either.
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
        // Fields are electricity, gas, water, gas kWh per m3 and currency id. This order differs
        // from the order of the response. Because commas separate the fields, a value cannot
        // contain one.
        String[] da = param.split(",");
        if(da.length != 5)
            return "data:error";

        if(checkUserRights(userid, "conf"))
        {
            try
            {
                PreparedStatement pstmt = databaseConnection.prepareStatement("select symbol from currencies where currencyid = ?");
                pstmt.setInt (1, Integer.parseInt(da[4]));
                ResultSet rs = pstmt.executeQuery();

                // Nothing is stored unless the currency id exists. The symbol is stored, not the
                // id.
                if(rs.next())
                {
                    varSet("energycost!", da[0]);
                    varSet("gascost!", da[1]);
                    varSet("watercost!", da[2]);
                    varSet("gaskwhm3!", da[3]);
                    varSet("energycurrency!", rs.getString(1));
                    rs.close();
                    hsycoCheckPoint();

                    // Keeps the visible field in step with the stored value.
                    uiSet("xgaskwhm3", "value", da[3]);//Update the UI field
                    return reqEnergyCost(userid);
                }
                rs.close();
            }
            catch(Exception e){
            }
            // Reached for an unknown currency, a non-numeric id or any database error.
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
        // Without a limit, split drops trailing empty strings, so an empty ssl field yields fewer
        // than 6 parts and the request is rejected.
        String[] da = param.split(",");
        if(da.length != 6)
            return "data:error";

        if(checkUserRights(userid, "conf"))
        {
            varSet("emailaccountaddress!", URLDecoder.decode(da[0], "UTF-8"));
            varSet("emailaccountuser!", URLDecoder.decode(da[1], "UTF-8"));
            varSet("emailaccountpassword!", URLDecoder.decode(da[2], "UTF-8"));
            varSet("emailaccountserver!", URLDecoder.decode(da[3], "UTF-8"));
            // Port and ssl are stored as sent, without URL decoding.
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
            // The test uses the submitted values, not the stored ones.
            String SmtpHostName = URLDecoder.decode(da[3], "UTF-8");
            Integer SmtpHostPort;
            // A non-numeric port is passed on as null.
            try{ SmtpHostPort = Integer.parseInt(da[4]);}
            catch(Exception e){ SmtpHostPort = null;}
            String SmtpHostSSL = da[5];

            String SmtpHostUser = URLDecoder.decode(da[1], "UTF-8");
            String SmtpHostPassword = URLDecoder.decode(da[2], "UTF-8");

            String fromAddress = URLDecoder.decode(da[0], "UTF-8");
            // The test mail is sent to the sender's own address.
            String toAddress = URLDecoder.decode(da[0], "UTF-8");
            String subject = "Test email";
            String body = "Test email";

            // Only a return value of 1 counts as success.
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
        // The first three fields are bot, password and token. Each further field is a
        // "userid=true|false" pair and must contain '='.
        if(da.length < 3)
            return "data:error";

        if(checkUserRights(userid, "conf"))
        {
            varSet("telegrambot!", URLDecoder.decode(da[0], "UTF-8"));
            password = URLDecoder.decode(da[1], "UTF-8");
            // Password and token are written both to the I/O layer and to the persisted variables.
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

            // Runs after all new values are set and before the checkpoint.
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

    /**
     * Reads the users file from the working directory. Each key is a user id and each value is a
     * name. Output entries are [id, "true"|"false", name]. Order follows the Properties hash
     * order, not the file order. Any read error yields an empty list.
     */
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

                String k = (String)e.nextElement();
                String n = users.getProperty(k);

                // A leading '-' marks a disabled user
                if(k.startsWith("-"))
                {
                    // The leading '-' is stripped, so the id is sent without it.
                    sb.append("[\"");sb.append(k.substring(1));
                    sb.append("\",\"false\",\"");
                }
                else
                {
                    sb.append("[\"");sb.append(k);
                    sb.append("\",\"true\",\"");
                }
                sb.append(URLEncoder.encode(n, "UTF-8").replace('+', ' '));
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
        // Only the address is URL encoded; the other values are sent as stored.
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
        // The limit of 8 keeps trailing empty fields and leaves any further commas inside the last
        // field. For example, "1,0,1,0,1,0,a%40b,3,4" gives da[7] = "3,4" for the sensors.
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
            // Only the address is URL decoded; the other fields are stored as sent.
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
        // The limit of 8 keeps trailing empty fields, and any extra commas stay inside the
        // telegram alert field.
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
            // Only the address and subject are URL decoded.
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
        // The limit of 2 keeps any commas in the second field. Only "off" sets the flag; any other
        // value clears it.
        String[] da = param.split(",", 2);
        if(da.length != 2)
            return "data:error";

        // Changing an alarm needs the control right, not conf.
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

        // Unlike the other read requests, reading this configuration requires the conf right.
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
                // The fields go into the static fields one by one, and varSet only runs after all
                // eight have parsed. A parse failure partway leaves the earlier fields changed in
                // memory and nothing persisted.
                if(da.length == 8)//Check format1
                {
                    greenUpTotalMeterId = Integer.parseInt(da[0]);
                    greenUpControl = Boolean.parseBoolean(da[1]);
                    // An empty field means no limit and stores Integer.MAX_VALUE.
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
                // "eq=off" stores -1, and "eq=<n>" stores n. This value is not saved with varSet
                // or checkpointed.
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
        // Builds "id":"symbol" pairs with no encoding. Returns null on failure, and an empty
        // string when there are no rows.
        StringBuffer sb = new StringBuffer();
        try
        {
            PreparedStatement pstmt = databaseConnection.prepareStatement("select currencyid, symbol from currencies");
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

        return null;
    }

    /**
     * Locale must be set before this is called.
     */
    private static void saveLocale()
    {
        varSet("language!", locale.getLanguage());
        varSet("country!", locale.getCountry());
    }

    /**
     * The rights string holds "name:flag" entries. A named right is granted only when the
     * character after its colon is '1': "conf:1" passes and "conf:0" fails. An unknown user, a
     * missing flag character or a database error all deny.
     */
    private static boolean checkUserRights(String userid, String right)
    {
        try
        {
            PreparedStatement pstmt = databaseConnection.prepareStatement("select rights from access where userid = ?");
            pstmt.setString (1, userid);
            ResultSet rs = pstmt.executeQuery();

            if(!rs.next())
                return false;

            String rights = rs.getString(1);
            rs.close();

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
}
