package plugins.wsmeasure;
import com.hsyco.hsyco;
import com.hsyco.userBase;
import com.hsyco.util;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.nio.channels.FileChannel;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Properties;

public class user extends userBase {
	private static String VERSION = null;
	private static int VVVV = 0;

	private static String TRIAL_FILE = "trial.ini";
	public static Connection databaseConnection = null;



	public static Locale locale = null;

	public static boolean lowDiskSpace = false;

	public static int trialCounter = -1;

	/**
	 * This is evaluated once at class initialisation. Below 10,000,000,000 bytes the low-space
	 * threshold drops from 10% to 5%.
	 */
	public static boolean smallDisk = availableDiskSpace < 10000000000L;

	public static boolean hsycoDatabaseBackup = false;
	public static boolean hsycoDatabaseRecovery = false;




	/**
	 * Builds a "MM/DD/YYYY hh:mm" argument for date, zero-padding single-digit fields.
	 */
	private static boolean execDate(int year, int month, int day, int hour, int minute) {
		String[] dateCmd = {"date", "-s", ""};
		String[] hwclockCmd = {"hwclock", "--utc", "--systohc"};
		StringBuffer sb = new StringBuffer();
		try {
			Runtime rt = Runtime.getRuntime();
			// Only Linux changes the clock. On other systems nothing runs and true is still
			// returned.
			if (System.getProperty("os.name").toLowerCase().equals("linux")) {
				sb.append((month < 10) ? "0" + month : month);
				sb.append('/');
				sb.append((day < 10) ? "0" + day : day);
				sb.append('/');
				sb.append((year < 100) ? "20" + year : year);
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


				// The hardware clock is written in UTC after date has set the system time, so it
				// receives the new value.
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
			// This is an integer percentage. With 8 GB usable of 100 GB the result is 8, which
			// counts as low on a large disk (must exceed 10) but not on a small one (must exceed
			// 5). A zero total space divides by zero and lands in the catch.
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
			// Here the flag is raised but lowDiskSpace keeps its previous value.
			uiSet("xerr.disk", "flag", "true");
		}
	}




	public static String isValidIpV4Address(String address) {
		StringBuffer sb = new StringBuffer();
		String validAddress = new String();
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
			// When haseq is set and VVVV equals 10, the call returns -1 without any query.
			if (haseq && VVVV == 10) return -1;

			PreparedStatement pstmt;
			// On modify, the gateway's own row is excluded so keeping its address is not reported
			// as a duplicate.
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
			if (rs.next() == false) return -1;


			int count = rs.getInt(1);
			rs.close();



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

			// Adding needs room for one more row. With VVVV = 50, an add is refused once 50
			// sensors exist (50 > 49), while a modify still passes at 50.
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
				// With an empty subaddress the filter becomes "subaddress <> '' or subaddress =
				// ''", which matches every sensor at this gateway and address, so any of them
				// counts as a duplicate. A non-empty subaddress clashes only with the same
				// subaddress or with a sensor that has none.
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

			if (count1 <= 0) return 0; else return 2;

		}
		catch (Exception e) {}
		return -1;
	}





	private static void dbConnect() {
		Statement stmt = null;
		try {
			try {
				databaseConnection = DriverManager.getConnection("jdbc:hsqldb:file:data/data;hsqldb.write_delay_millis=100;hsqldb.lock_file=false", "data", "DATABASE_PASSWORD");
			}
			catch (Exception e) {
				// Recovery runs only when both flags are set and the backup directory exists.
				// Otherwise databaseConnection stays null, so setAutoCommit below throws and ends
				// in the fatal exit.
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

						// Files starting with "data." are moved aside rather than deleted, so the
						// corrupted database stays available next to the restored copy.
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


						databaseConnection = DriverManager.getConnection("jdbc:hsqldb:file:data/data;hsqldb.write_delay_millis=100;hsqldb.lock_file=false", "data", "DATABASE_PASSWORD");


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

			// Turns off the HSQLDB transaction log file.
			stmt.execute("set files log false");
		}
		catch (Exception e) {
			errorLog("STARTUP FATAL ERROR: CANNOT CONNECT TO DATABASE - SYSTEM RESTARTING NOW");
			System.exit(1);
		}
		// This runs outside the fatal block, so a failure here is ignored.
		try { stmt.execute("set files scale 64"); } catch(Exception e) {}
	}



	private static void dbBackup() {
		try {
			// The backup goes to a hidden temporary directory first. The previous
			// data_wsmeasure_backup, which dbConnect recovers from, is removed only after the new
			// backup succeeds.
			String temppath = new File(".").getCanonicalPath() + "/.__data_wsmeasure_backup/";
			String realpath = new File(".").getCanonicalPath() + "/data_wsmeasure_backup/";

			File temppathfile = new File(temppath);
			File realpathfile = new File(realpath);

			delete(temppathfile);

			long backuptime = System.currentTimeMillis();
			databaseConnection.createStatement().execute("backup database to '" + temppath + "' not blocking as files");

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

			// Finding both flag files deletes both and runs neither procedure. Either procedure
			// ends the process.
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

				// The archive is removed after extraction so the restore is not repeated.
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
				// Once one child fails to delete, the short-circuit skips the remaining children
				// and the directory itself, and false is returned.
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
			// Only one jar name is appended per run. If both are missing, wsmeasureill.jar is
			// added on the next run. A missing AutoKillFiles key throws and skips this block.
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

		// Each block reloads hsyco.ini so it sees what the previous block stored. Matching uses a
		// substring check on the whole list.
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
				// The key lookup ignores case. Two spellings of the same key, as in ioServers and
				// ioservers, make the license check fail.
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

			// A non-empty limits entry in license.txt accepts any configuration. Without it, any
			// dmxServers or CommPorts entry is refused.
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
					// Every listed I/O server needs a type of telegram, system or dummy. A missing
					// type throws and returns false.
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



	/**
	 * Returns -1 when the trial file cannot be opened, and 0 when it is unreadable or the counter
	 * is not positive. With decrement, a stored 3 is rewritten as 2 and 2 is returned.
	 */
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
			// Without a trial file there is nothing to unlock, so the unlock counts as accepted.
			return true;
		}
	}


	private static void filesDelete(File f, long agemillis) {

		// A non-positive age deletes nothing. Directories are walked but never removed, e.g.
		// 86,400,000 removes files untouched for over 24 hours.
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
			// An unknown amount is reported as Long.MAX_VALUE, so callers see ample space.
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
		// The name is prefixed directly, so filename must be a bare name in the working directory.
		// Writing to a temp file and renaming leaves the old file intact if the write fails.
		File tempFile = new File((util.isWindows ? "_" : ".~") + filename);
		FileOutputStream fos = new FileOutputStream(tempFile);
		p.store(fos, "Generated by WSMEASURE " + VERSION);
		fos.flush();
		fos.close();
		// On Windows renameTo does not replace an existing file, so the destination is removed
		// first.
		if (util.isWindows) destFile.delete();
		tempFile.renameTo(destFile);
		destFile.setWritable(true, false);
	}
}
