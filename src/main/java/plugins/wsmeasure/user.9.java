package plugins.wsmeasure;

import com.hsyco.userBase;
import java.util.Hashtable;
import java.util.Vector;

public class user extends userBase {
    /**
     * The row index is the sensor's modelid. In each String array row, a non-empty column enables
     * a section: 2 VIF, 3 power, 4 THD, 5 THD statistics, 6 positive energy, 7 negative energy, 8
     * max base, 9 max ext, 10 avg ext, 11 harmonics. A modelid at or beyond size(), or a row
     * shorter than the column read, throws and the reply is "data:error".
     */
    public static Vector<String[]> Models = new Vector<>();

    // Reads the data group named in param ("sensorid,type") from a sensor and builds the reply string
    public static String readSensor(String userid, String param) throws Exception {
		StringBuffer sb = new StringBuffer();
		// param must split into exactly two fields. split drops trailing empty strings, so "5,"
		// gives one field and "5,vif,x" gives three; both return "data:error" before any lookup.
		String sa[] = param.split(",");
		if( sa.length != 2 ) return "data:error";
		try{
			// A non-numeric id throws NumberFormatException, which the catch below turns into
			// "data:error".
			int sensorid = Integer.parseInt(sa[0]);
			// If the lookup yields null, the next line throws and the catch returns "data:error".
			SensorCache sensor = Polling.sensorCache.get((int)sensorid);
			// The null test lets a sensor without a subaddress default to not inverted. The flag
			// is passed only to the DMX3, DPX3, DX3 and EMS power and energy readers.
			boolean invertedoption = (sensor.subaddress != null) && sensor.subaddress.endsWith("#inv");
			if( sa[1].equals("vif") ){	/* VIF */
				// Rights are checked after the sensor lookup, so a bad id returns "data:error"
				// even to a user who lacks view rights. view covers the metering groups,
				// gmaintenance needs gmaint, and the station state groups need gview.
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

				// These avg and max sections are shared with the pow branch. Here the power keys
				// (P, Q, S) are removed, so only the remaining averages and maxima appear under
				// vif, while pow removes the voltage, current and frequency keys. When a reader
				// gains a key, add it to the removal list of the branch that should not show it.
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
							// Models 44 and 92 pass 100 as the second display argument, and 45, 46
							// and 93 pass 10. The pow and enrt branches use the same split, so a
							// model moved between groups must move in every branch.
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
				// A model with no enabled column, or one not listed in any switch, leaves sb
				// empty, and the reply is "data:empty" rather than an empty object. Sections are
				// appended in the order read, which sets the key order in the reply.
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

				// These are the same reads as in the vif branch with the opposite keys removed:
				// the voltage, current, frequency and neutral averages go and the power averages
				// stay. Models 6, 7, 94, 8, 9, 18, 19 and 41 show their whole set here.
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
							displayHash(sb, h );
						}
						break;
					case 45:
					case 46:
					case 93:
						{
							Hashtable<String,String> h = F4.displayAvgExtN200(F4.readAvgExtN200(sensor.gatewayaddress, sensor.address),10);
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
							// Current maxima are removed here and power maxima in the vif branch,
							// so each view shows one half of the max base set.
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

				// Column 5 gates a THD statistics read that always goes through EMDX3, whatever
				// the model id. Setting this column for a non-EMDX3 model sends EMDX3 reads to
				// that device.
				if( Models.elementAt(sensor.modelid)[5].length() > 0 )
					displayHash(sb, EMDX3.displayTHDStat( EMDX3.readTHDStat(sensor.gatewayaddress, sensor.address)));
				if( sb.length() > 0 )
					return new StringBuilder("data:{\"sensor\":{\"thd\":{").append(sb.toString()).append("}}}").toString();
				else	return "data:empty";
			}else if( sa[1].equals("har") ){	/* HAR */
				if( !checkUserRights(userid,"view") ) return "data:noaccess";
				// Harmonics are listed only for models 2, 3, 44, 45, 46, 49 and 62. Other models
				// return "data:empty" even when column 11 is set. Model 49 reads only V and I.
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
						// A one-byte result from readEnergyPos is not passed to the formatter, so
						// this model adds nothing to the section. Any other length is displayed.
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
						// The subaddress prefix picks the counter reader: "0:" uses EMDX3, "1:"
						// and "2:" use F4 (plain and 12 variants), and "3:" uses EMS. Any other
						// prefix appends nothing, so with no other section the reply is
						// "data:empty". A null subaddress throws here and the reply is
						// "data:error".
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
				// The energyView output decides the reply: if nothing was appended, the reply is
				// "data:empty" and no cost variables are read.
				if( sb.length() > 0 ){
					StringBuffer sbr = new StringBuffer("data:{\"sensor\":{\"cost\":\"");
					// loadid -3 prices with watercost!, -4 with gascost!, and every other value
					// with energycost!. The currency always comes from energycurrency!.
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
				// Hashtable.get returns null for a missing key and append writes it as the text
				// null. An absent value therefore reaches the reply as "null" inside the quotes
				// instead of failing.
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
				// The sixth station error slot is always "0". These arrays are positional, so
				// inserting or reordering a value shifts every later slot for the reader of the
				// reply.
				sb.append("0");
				sb.append("\"], ");
				// Each sleep keeps 100 ms between consecutive station reads. This branch and
				// gstate each wait at least 200 ms per call in total.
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
				// Exactly one of nopriority and priority is "1", following the cached priority
				// flag. If chargeCache has no entry for this sensor, the dereference throws and
				// the reply is "data:error".
				sb.append(ChargeController.chargeCache.get((int)sensor.sensorid).priority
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
				// Only models 90 and 91 have a state view. Any other model gets "data:error", not
				// "data:empty".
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
}
