package plugins.wsmeasure;
import com.hsyco.userBase;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;

/**
 * Server-side user methods of the wsmeasure plugin: sensor tests, sensor listings built as JSON
 * fragments, and plugin jar upload checks.
 */
public class user extends userBase
{
    /**
     * Lowest manifest "checkpoint" value that validateJarUpload accepts.
     */
    private static int CHECKPOINT = 1;
    /**
     * One String[] per model, indexed by model number. Element 15 holds an alias target index or
     * is empty.
     */
    public static Vector<String[]> Models = new Vector<>();
    public static Connection databaseConnection = null;
    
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
        
        // param is "gateway,model,address" with an optional fourth, URL-encoded subaddress. Any
        // other field count is rejected before the rights check is made.
        String as[] = param.split(",");
        String subaddress;
        switch (as.length)
        {
        case 3:
            subaddress = null;
            break;
        case 4:
            subaddress = URLDecoder.decode(as[3], "UTF-8");
            break;
        default:
            return "data:error";
        }
        if (!checkUserRights(userid, "conf"))
            return "data:noaccess";
        
        // Number format errors in the gateway, model or address fields are not caught here and
        // propagate to the caller.
        GatewayCache gc = Polling.gatewayCache.get(Integer.parseInt(as[0]));
        
        int model = Integer.parseInt(as[1]);
        // A non-empty element 15 marks the model as an alias, and its value is the index of the
        // model whose test is used. Only one hop is followed.
        if (Models.elementAt(model)[15].length() > 0)                           // is an alias of...
            model = Integer.parseInt(Models.elementAt(model)[15]);

        switch (model)
        {
        case 0:
        case 1:
            vifEMDX3 = EMDX3.decodeVIF(EMDX3.readVIF(gc.address, Integer.parseInt(as[2])));
            // The decoders report an unread value as -1. The test passes only if something was
            // decoded and the checked entry is not that marker.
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
            // The subaddress prefix picks the reader: "0:" EMDX3, "1:" F4, "2:" the F4 "12"
            // reader, "3:" EMS. Any other prefix fails the test.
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
                // The address field may be "address-interface", the form selectAllSensors writes.
                // Exactly two parts select the discovery overload that takes an interface address,
                // and any other count uses only the first part. The counter read always uses the
                // first part.
                String reg[] = as[2].split("[-]");
                
                if (reg.length != 2)
                    if (EMS.discovery(gc.address, Integer.parseInt(reg[0]), 1, true))
                    {
                        tecEMDX3 = EMS.decodeTotalEnergyCounter(EMS.readTotalCounter(gc.address, Integer.parseInt(reg[0]), subaddress));
                        if ((tecEMDX3.size() > 0) && (tecEMDX3.get("Ea").longValue() != -1))
                            return "data:{\"test\":{\"status\":\"ok\"}}";
                        else
                            return "data:{\"test\":{\"status\":\"error\"}}";
                    }
                    else
                        return "data:{\"test\":{\"status\":\"error\"}}";
                else
                    if (EMS.discovery(gc.address, Integer.parseInt(reg[0]), Integer.parseInt(reg[1]), 1, true))
                    {
                        tecEMDX3 = EMS.decodeTotalEnergyCounter(EMS.readTotalCounter(gc.address, Integer.parseInt(reg[0]), subaddress));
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
            // CS gets as[1], the model number as sent by the caller, not the alias-resolved value
            // held in model.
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
                // Same address split and discovery rules as the energy counter branch above.
                String reg[] = as[2].split("[-]");
                
                if (reg.length != 2)
                    if (EMS.discovery(gc.address, Integer.parseInt(reg[0]), 1, true))
                    {
                        tc3EMDX3 = EMS.decodeTotalM3Counter(EMS.readTotalCounter(gc.address, Integer.parseInt(reg[0]), subaddress));
                        if ((tc3EMDX3.size() > 0) && (tc3EMDX3.get("Ea").longValue() != -1))
                            return "data:{\"test\":{\"status\":\"ok\"}}";
                        else
                            return "data:{\"test\":{\"status\":\"error\"}}";
                    }
                    else
                        return "data:{\"test\":{\"status\":\"error\"}}";
                else
                    if (EMS.discovery(gc.address, Integer.parseInt(reg[0]), Integer.parseInt(reg[1]), 1, true))
                    {
                        tc3EMDX3 = EMS.decodeTotalM3Counter(EMS.readTotalCounter(gc.address, Integer.parseInt(reg[0]), subaddress));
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
            // CONTREL passes only when the decoded map holds exactly 11 entries. No -1 marker is
            // checked.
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
            // GENERIC may return a null map. The presence of "Ea" is enough, whatever its value.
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
            // The EMS test is discovery alone, with no reading. The address is split as in the
            // "3:" subaddress branch.
            String reg[] = as[2].split("[-]");
            
            if (reg.length != 2)
                if (EMS.discovery(gc.address, Integer.parseInt(reg[0]), 1, true))
                    return "data:{\"test\":{\"status\":\"ok\"}}";
                else
                    return "data:{\"test\":{\"status\":\"error\"}}";
            else
                if (EMS.discovery(gc.address, Integer.parseInt(reg[0]), Integer.parseInt(reg[1]), 1, true))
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
            // M7TIC passes whenever any state object comes back.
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
        // A model with no case here gets "data:error", not a status error, so the caller can tell
        // an unsupported model from a failed read.
        return "data:error";
    }
    
    /**
     * Returns comma-joined "sensorid":[...] entries with no enclosing braces. An empty table gives
     * "", and any exception gives null, so a failure can be told apart from no sensors. Array
     * positions follow the select column order, so a change to one needs the same change to the
     * other.
     */
    public static String selectAllSensors()
    {
        StringBuffer sb = new StringBuffer();
        
        try
        {
            PreparedStatement pstmt = databaseConnection.prepareStatement("select sensorid, address, interfaceaddress, subaddress, name, gatewayid, enabled, modelid, loadid, group1id, group2id, group3id, group4id, group5id, qualityerror, qualitymessage, error, nototals, noalerts, priority, description from sensors");
            ResultSet rs = pstmt.executeQuery();

            while(rs.next())
            {
                int address = rs.getInt(2);
                int interfaceaddress = rs.getInt(3);
                int gatewayid = rs.getInt(6);
                GatewayCache gc = Polling.gatewayCache.get(gatewayid);
                int modelid = rs.getInt(8);
                String description = rs.getString(21);
                // A NULL description is sent as an empty string.
                if (description == null)
                    description = "";
                else
                    description = URLEncoder.encode(description, "UTF-8").replace('+', ' ');
                
                // The separator goes only between entries, so the caller can wrap the list in
                // braces.
                if (sb.length() > 0)
                    sb.append(',');
                
                sb.append('"');
                sb.append(rs.getString(1));
                sb.append("\":[\"");
                sb.append(address);
                // Interface address 0 means none. Otherwise the field becomes "address-interface",
                // the form testSensor splits on '-'.
                if (interfaceaddress != 0)
                {
                    sb.append('-');
                    sb.append(interfaceaddress);
                }
                sb.append("\",\"");
                // An empty subaddress is sent as the quoted text null.
                sb.append(rs.getString(4).length() > 0? rs.getString(4): "null");
                sb.append("\",\"");
                sb.append(URLEncoder.encode(rs.getString(5), "UTF-8").replace('+',' '));
                sb.append("\",\"");
                sb.append(gatewayid);
                sb.append("\",\"");
                // A sensor is reported "on" only when both its gateway and the sensor itself are
                // enabled.
                if (gc.enabled)
                    sb.append(rs.getBoolean(7)? "on":"off");
                else
                    sb.append("off");
                sb.append("\",\"");
                sb.append(modelid);
                sb.append("\",\"");
                // A NULL load or group id appears as the quoted text null, since StringBuffer
                // appends a null String that way.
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
                // Codes 1 and 2 name problems. Any other value, including 0, is reported as
                // online.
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
                
                // Model 62 gets its discovered EMS list, and 90 and 91 get fixed breaker channel
                // lists. All other models get an unquoted null.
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
    }
        
    /**
     * Accepts an upload only if the jar holds a wsmeasure.manifest whose checkpoint is at least
     * CHECKPOINT. A missing entry, a missing or non-numeric property, or an unreadable jar all
     * yield false.
     */
    public static boolean validateJarUpload(byte buffer[], int begin, int end)
    {
        boolean res = false;
        try
        {
            JarInputStream jis = new JarInputStream(new ByteArrayInputStream(buffer, begin, end));
            for (JarEntry jarEntry; (jarEntry = jis.getNextJarEntry()) != null;)
                if ("wsmeasure.manifest".equals(jarEntry.getName()))
                {
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    int num;
                    byte[] bytes = new byte[4096];
                    // read on the jar stream stops at the end of the current entry, so only the
                    // manifest bytes are collected.
                    while ((num = jis.read(bytes, 0, bytes.length)) != -1)
                        baos.write(bytes, 0, num);

                    Properties p = new Properties();
                    p.load(new ByteArrayInputStream(baos.toByteArray()));
                    res = Integer.parseInt(p.getProperty("checkpoint")) >= CHECKPOINT;
                    // Only the first matching entry is checked.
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

    /**
     * Builds one entry in the same format as selectAllSensors, without a leading comma. An unknown
     * id gives "", and any exception gives null.
     */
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
                // Same rules as the listing: an empty subaddress becomes null, and name and
                // message are URL-encoded with spaces kept.
                sb.append(rs.getString(4).length() > 0? rs.getString(4): "null");
                sb.append("\",\"");
                sb.append(URLEncoder.encode(rs.getString(5), "UTF-8").replace('+',' '));
                sb.append("\",\"");
                sb.append(gatewayid);
                sb.append("\",\"");
                // The gateway is looked up for every row, so the sensor's gatewayid must be
                // present in Polling.gatewayCache.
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
            return sb.toString();
        }
        catch(Exception e)
        {
            return null;
        }
    }
}
