package plugins.wsmeasure;

import com.hsyco.Configuration;
import com.hsyco.userBase;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.URLDecoder;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.zip.GZIPOutputStream;

public class user extends userBase {

	public static Connection databaseConnection = null;
	public static boolean autoTimeUpdate = false;
	public static long dataErrorTimestamp = 0;
	public static boolean printSettings = true;
	public static int trialCounter = -1;
	public static boolean smallDisk = user.availableDiskSpace < 1E10;
	public static boolean hsycoDatabaseBackup = false;

	//#################################################################################################
	//############# TimerEvent

	public static void TimeEvent(long currenttime) {
		Calendar now = Calendar.getInstance();
		now.setTimeInMillis(currenttime);
		
		if (now.get(Calendar.YEAR)<2010) { //internal clock is not ok
			trialCounter = trialCounter(false);
			if (trialCounter==0) disableAllGateways();
			return;
		} 

		if (! smallDisk || now.get(Calendar.MINUTE)%5==0) Polling.checkPoint(false);
		
		if (dataErrorTimestamp != 0  && currenttime > dataErrorTimestamp + 3600000) { //1 hour (3600000 ms)
			dataErrorTimestamp = 0;
			Polling.dataErrorAlert(false);
		}

		if (printSettings) {
			DataProcessor.settings();
			printSettings = false;
		}
		
		if (now.get(Calendar.DAY_OF_MONTH)==1 && now.get(Calendar.HOUR_OF_DAY)==3 && now.get(Calendar.MINUTE)==0) {
			Reports.emailReporter();
		}

		if (now.get(Calendar.MINUTE)==0) { // 1 hour events

			if (now.get(Calendar.HOUR_OF_DAY)==0) {
				DataProcessor.eq();
			}

			DataProcessor.energy();

			DataProcessor.consolidate();

			DataProcessor.devices();

			Alarms.consolidate();

			if (autoTimeUpdate) {
				execNtpdate();
			}

			diskSpaceTestFlag();

			if (now.get(Calendar.HOUR_OF_DAY)==0) {

				DataProcessor.deleteOldData();
				if (smallDisk) {
					filesDelete(new File("logs"), 10 * 24 * 3600 * 1000 );
					filesDelete(new File("userdata"), 889032704L );
				}
			}
			if (hsycoDatabaseBackup && now.get(Calendar.HOUR_OF_DAY)==3) dbBackup();
			trialCounter = trialCounter(true);
			if (trialCounter==0) disableAllGateways();
		}

		if (now.get(Calendar.MINUTE)%15==0) {
			DataProcessor.breakers();
		}


	}

	//#################################################################################################
	//############# SchedulerEvent

	public static void SchedulerEvent(String groupname, String schedulename) {
		if (Calendar.getInstance().get(Calendar.YEAR)<2010) return; //internal clock is not ok
		try {
			if (groupname.startsWith("poll_")) 
				Polling.pollingEvent(groupname, schedulename);

			else if (groupname.equals("charge_controller")) {
				if (schedulename.equals("eqlogger")) ChargeController.logger(true);
				else if (schedulename.equals("controller")) ChargeController.controller();
				else if (schedulename.equals("logger")) ChargeController.logger(false);					
			}

			else if (groupname.equals("alarms") && schedulename.equals("polling")) Alarms.polling();	

		}  catch (Exception e) {
			if (Configuration.verboseLog) errorLog("SchedulerEvent(\"" + groupname + "\", \""+ schedulename+") Exception: " + e.getLocalizedMessage());						
		}
	}


	//#################################################################################################
	//############# ProgramTimerEvent

	public static void programTimerEvent(String name) {
		if (name.equalsIgnoreCase("netsettings.ap.off")) 
			NetSettings.programTimerOffEvent();
		else if (name.equalsIgnoreCase("netsettings.errors.off")) 
			NetSettings.programTimerErrorTimeoutEvent();
	}


	//#################################################################################################
	//############### Hashtable print

	public static void printHash(String header, Hashtable<String, Integer> values) {
		System.out.println("---- "+header+" ----");
		String k;
		for (Enumeration<String> e = values.keys(); e.hasMoreElements();) {
			k = (String) e.nextElement();
			System.out.println(k + "=" + values.get(k));
		}
		System.out.println();
	}

	private static void displayHash(StringBuffer buffer, Hashtable<String, String> values) {
		String k;
		boolean first = true;
		if (! values.isEmpty()) {

			if (buffer.length() >0 && buffer.charAt(buffer.length()-1) != '{')
				buffer.append(',');

			for (Enumeration<String> e = values.keys(); e.hasMoreElements();) {
				k = (String) e.nextElement();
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
		int i;

		if ((i = query.indexOf('.'))>0) query = query.substring(0, i);

		if ((i = query.lastIndexOf('@'))>=0) {

			String id = URLDecoder.decode(query.substring(0,i),"UTF-8");
			String rem = URLDecoder.decode(query.substring(i+1),"UTF-8");

			if (rem.equals("pdf_reports")) {
				Writer os2 = new OutputStreamWriter(os, "UTF-8");
				pdfReports(os, os2, secure, userid, version, gzip, query);
			} else {
				String ret = "ack" + userCommandInternal(session, userid, rem, id);

				Writer os2 = new OutputStreamWriter(os, "UTF-8");
				os2.write(version);
				os2.write(" 200 OK\r\n");
				os2.write("Date: "+dateFormat.format(new Date())+"\r\n");
				os2.write("Server: HSYCO/3.7.0 BETA Build 0126 DEV 80\r\n");
				os2.write("Content-length: "+ret.length()+"\r\n");
				os2.write("Content-type: text/plain\r\n");
				os2.write("Cache-Control: no-store, no-cache\r\n\r\n");
				os2.write(ret.toString());
				os2.flush();
			}
		} else {
			if (query.equals("upload")) {
				Writer os2 = new OutputStreamWriter(os, "UTF-8");		

				ByteArrayOutputStream bytesOut = new ByteArrayOutputStream();
				BufferedOutputStream outs = new BufferedOutputStream(bytesOut);
				byte[] buff = new byte[4096];
				int n = 0;
				while((n = is.read(buff)) >= 0) outs.write(buff, 0, n);
				outs.close();

				if (upload(".", bytesOut.toByteArray()) != -1) {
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
		if (name.toLowerCase().startsWith("state.s.")) {
			try {
				String[] sa = name.split("[.]");
				SensorCache sensor = Polling.sensorCache.get(Integer.parseInt(sa[2]));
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
	
	public static String userCommandInternal(String session, String userid, String rem, String id) throws Exception {
		try {
			if (rem.equals("read_sensor")) return readSensor(userid, id);
			else if (rem.equals("read_energy")) return readEnergy(userid, id);

			// settings
			else if (rem.equals("req_access")) return reqAccess(userid, id);
			else if (rem.equals("set_access")) return setAccess(userid, id);
			else if (rem.equals("set_trialcode")) return setTrialCode(userid, id);

			else if (rem.equals("req_currentlocaltime")) return reqCurrentLocalTime(userid); 
			else if (rem.equals("req_systemsettings")) return reqSystemSettings(userid); 
			else if (rem.equals("set_systemsettings")) return setSystemSettings(userid,id); 
			else if (rem.equals("req_timezones")) return reqTimeZones(userid); 
			else if (rem.equals("set_timeauto") || rem.equals("set_timemanual")) return setTime(userid, id);

			//racks
			else if (rem.equals("req_racks")) return reqRacks(userid); 
			else if (rem.equals("new_rack")) return newRack(userid,id);
			else if (rem.equals("edit_rack")) return editRack(userid,id);
			else if (rem.equals("command_rack")) return commandRack(userid, id);

			//loads
			else if (rem.equals("req_loads")) return reqLoads(userid); 
			else if (rem.equals("new_load")) return newLoad(userid,id);
			else if (rem.equals("edit_load")) return editLoad(userid,id);
			else if (rem.equals("command_load")) return commandLoad(userid, id);

			//groups
			else if (rem.equals("req_groups")) return reqGroups(userid); 
			else if (rem.equals("new_group")) return newGroup(userid,id);
			else if (rem.equals("edit_group")) return editGroup(userid,id);
			else if (rem.equals("command_group")) return commandGroup(userid, id);

			//gateways 
			else if (rem.equals("req_gateways")) return reqGateways(userid);
			else if (rem.equals("new_gateway")) return newGateway(userid, id);
			else if (rem.equals("edit_gateway")) return editGateway(userid, id);
			else if (rem.equals("command_gateway")) return commandGateway(userid, id);
			else if (rem.equals("test_gateway")) return testGateway(userid, id);

			//links
			else if (rem.equals("req_links")) return reqLinks(userid);

			//sensors	
			else if (rem.equals("req_sensors")) return reqSensors(userid);
			else if (rem.equals("new_sensor")) return newSensor(userid, id);
			else if (rem.equals("edit_sensor")) return editSensor(userid, id);
			else if (rem.equals("command_sensor")) return commandSensor(userid, id);
			else if (rem.equals("test_sensor")) return testSensor(userid, id);

			//alarms
			else if (rem.equals("req_alarms")) return reqAlarms(userid);
			else if (rem.equals("set_alarm")) return setAlarm(userid, id);
			
			else if (rem.equals("req_models")) return reqModels(userid);
			else if (rem.equals("req_concentrators")) return reqConcentrators(userid);

			else if (rem.equals("req_energycost")) return reqEnergyCost(userid);
			else if (rem.equals("set_energycost")) return setEnergyCost(userid, id);

			else if (rem.equals("req_emailsettings")) return reqEmailSettings(userid); 
			else if (rem.equals("set_emailsettings")) return setEmailSettings(userid, id);
			else if (rem.equals("test_emailsettings")) return testEmailSettings(userid, id);

			else if (rem.equals("req_telegramsettings")) return reqTelegramSettings(userid); 
			else if (rem.equals("set_telegramsettings")) return setTelegramSettings(userid, id);
			else if (rem.equals("test_telegramsettings")) return testTelegramSettings(userid, id);

			else if (rem.equals("req_autoreportsettings")) return reqAutoReportSettings(userid); 
			else if (rem.equals("set_autoreportsettings")) return setAutoReportSettings(userid, id);

			else if (rem.equals("req_alertsettings")) return reqAlertSettings(userid); 
			else if (rem.equals("set_alertsettings")) return setAlertSettings(userid, id);

			else if (rem.equals("dbzip")) return dbZip(userid, id);

			else if (rem.equals("req_greenup_config")) return reqGreenUpConfiguration(userid);
			else if (rem.equals("set_greenup_config")) return setGreenUpConfiguration(userid, id);

			else if (rem.equals("command_gmaint")) return commandGmaint(userid, id);
			else if (rem.equals("command_gmanagement")) return commandGmanagement(userid, id);

			else if (rem.equals("csv_regen")) return csvRegen(userid, id);
			else if (rem.equals("reports")) return reports(userid, id);

		} catch (Exception e) {
			return "data:error";
		}
		return null;
	}

	private static String csvRegen(String userid, String param) throws Exception {	
		if (userAdministratorCheck(userid)) {
			String condition;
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
				DataProcessor.fixTablesTimestamp();
				delete (new File("userdata/devices"));
				delete (new File("userdata/energy"));	
				condition = "taskid like 'stdata.%' OR taskid like 'eqdata.%' OR taskid like 'thdata.%' OR TASKID like 'ensdata%' OR TASKID = 'endata' OR taskid like 'cscharges.%' OR taskid like 'csstat.%' OR taskid like 'csstate.%'";
			}
			else return "data:error";
			messageLog("WARNING: CSV FILES REGENERATION REQUEST [" + param.toUpperCase()+"]");
			try {
				PreparedStatement pstmt = user.databaseConnection.prepareStatement("delete from tasks where "+ condition);
				pstmt.execute();
				return "data:ok";	
			} catch (Exception e) { }
		}
		return "data:error";
	}

	static boolean pdfReports(OutputStream raw, Writer out, boolean secure, String userid, String version, boolean gzip, String query) {
		if (user.checkUserRights(userid, "view")) {
			try {
				int separator;
				separator = query.lastIndexOf('@');
				String rem = URLDecoder.decode(query.substring(separator+1),"UTF-8");
				if ("pdf_reports".equalsIgnoreCase(rem)) {
					String[] sa = URLDecoder.decode(query.substring(0,separator),"UTF-8").split(",");
					byte[] responseBytes = null;
					if (sa.length >= 2) {
						String filename = null;
						if ("yearly".equalsIgnoreCase(sa[0])) {
							responseBytes = Reports.annualReportPDF(Integer.parseInt(sa[1]));
							filename = "yearly-report_"+sa[1]+".pdf";
						} else if ("monthly".equalsIgnoreCase(sa[0])) {
							responseBytes = Reports.montlyReportPDF(Integer.parseInt(sa[1]),Integer.parseInt(sa[2]));
							filename = "monthly-report_"+sa[1]+"-"+sa[2]+".pdf";
						} else if ("yearlysensors".equalsIgnoreCase(sa[0])) {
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
							responseBytes = Reports.montlySensorsReportPDF(Integer.parseInt(sa[1]),Integer.parseInt(sa[2]), ids);
							filename = "detailed-monthly-report_"+sa[1]+"-"+sa[2]+".pdf";
						}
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
							out.write("Date: "+new Date()+"\r\n");
							out.write("Server: HSYCO/3.7.0 BETA Build 0126 DEV 80\r\n");

							out.write("Content-length: "+responseBytes.length+"\r\n");
							if (gzip) out.write("Content-Encoding: gzip\r\n");
							out.write("Content-disposition: attachment; filename="+filename+"\r\n");
							out.write("Content-type: application/octet-stream\r\n");

							out.write("Cache-Control: no-store, no-cache\r\n\r\n");
							out.flush();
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

}
