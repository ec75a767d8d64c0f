package plugins.wsmeasure;
import com.hsyco.userBase;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.TimeZone;
import java.util.Vector;

/*
 * Energy, water and gas total views that build summary values from the database,
 * plus helpers that change the system password, restart services, sync the clock
 * and change the time zone.
 */
public class user extends userBase {
	public static Connection databaseConnection = null;
	public static Vector<TimeZone> ZONES = new Vector<>();
	/**
	 * Builds per-load and total energy for today/yesterday, this/last month and this/last year.
	 * Each of "day", "month" and "year" is a text list of 14 [loadid,current,previous] rows. A
	 * time of 0 means the current time. Any failure in the database part, including an unset
	 * connection, returns null.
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
			// The stored cost is divided by 1,000,000. For example, 250000 gives 0.25, and an
			// energy total of 1200 is then reported as a cost of 300.0 followed by the currency.
			// If either value can't be read, cost is 0 and the currency is empty.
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
			// At most 13 enabled loads get rows. That leaves the 14th row free for the -1 marker
			// that follows.
			while(rs.next() && i < 13) {
				int loadid = rs.getInt(1);
				yearenergy[i][0] = loadid;
				monthenergy[i][0] = loadid;
				dayenergy[i][0] = loadid;
				loadstable.add(Integer.valueOf(loadid));
				i++;
			}
			rs.close();
			// Marks the end of the load list in each array. Rows after it are filled with -2, so
			// every array always has 14 rows.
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
			
			// All calendars use the JVM default time zone. After execTimeZone changes it, later
			// views group days in the new zone.
			Calendar today = Calendar.getInstance();
			Calendar yesterday = Calendar.getInstance();
			Calendar lastmonth = Calendar.getInstance();
			Calendar lastyear = Calendar.getInstance();
			today.setTimeInMillis(now);
			int day = today.get(Calendar.DATE);
			int month = today.get(Calendar.MONTH);
			int year = today.get(Calendar.YEAR);
			yesterday.setTimeInMillis(now-86400000L);
			// Going back day+1 days always lands in the previous month. For example, now on 1
			// March gives day = 1, so 2 days back is late February; on 31 March, 32 days back is
			// 27 or 28 February.
			lastmonth.setTimeInMillis(now-86400000L*(day+1));
			lastyear.setTimeInMillis(now);
			lastyear.set(Calendar.YEAR,year-1);
			lastyear.set(Calendar.MONTH,0);
			lastyear.set(Calendar.DATE,1);
			lastyear.set(Calendar.HOUR_OF_DAY,0);
			lastyear.set(Calendar.MINUTE,0);
			lastyear.set(Calendar.SECOND,0);
			lastyear.set(Calendar.MILLISECOND,0);
			// Rows run from 1 January of last year up to now, which covers last year's total and,
			// in January, last December. They are summed per load and hour, so one day can give
			// several rows that add up.
			stmt = databaseConnection.prepareStatement("select lyear, lmonth, lday, loadid, sum(meterhr) from endata where groupid = -2 and ltime >= ? and ltime <= ? group by loadid, lyear, lmonth, lday, lhour");
			stmt.setTimestamp(1,new Timestamp(lastyear.getTimeInMillis()));
			stmt.setTimestamp(2,new Timestamp(now));
			rs = stmt.executeQuery();
			while(rs.next()) {
				int lyear = rs.getShort(1);
				// The stored month counts from 1, while Calendar.MONTH counts from 0. Subtracting
				// 1 lets the two be compared directly.
				int lmonth = rs.getShort(2)-1;
				int lday = rs.getShort(3);
				int loadid = rs.getInt(4);
				long energy = rs.getLong(5);
				
				// A load that isn't among the enabled rows still counts toward every total through
				// the else branch. It just gets no row of its own.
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

			StringBuffer sb;
			// Output looks like "[[7,120,95],...,[-1,0,0],[-2,0,0]]". Empty loads and marker rows
			// stay at 0.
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

	/**
	 * Same periods as energyTotalView, but read from the water rows (group and load -3) with only
	 * totals and no per-load list. A time of 0 means now, and any failure returns null.
	 */
	static Hashtable<String, String> waterTotalView(long time) {
		Hashtable<String, String> values = new Hashtable<>();
		long dayenergytotal[] = new long[2];
		long monthenergytotal[] = new long[2];
		long yearenergytotal[] = new long[2];
		double energycost;
		String energycurrency;
		try {
			// Same scaling as the energy cost: the stored value is divided by 1,000,000. Water
			// uses the shared currency variable.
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

	/**
	 * Same periods as energyTotalView, but read from the gas rows (group and load -4) with only
	 * totals. A time of 0 means now, and any failure returns null.
	 */
	static Hashtable<String, String> gasTotalView(long time) {
		Hashtable<String, String> values = new Hashtable<>();
		long dayenergytotal[] = new long[2];
		long monthenergytotal[] = new long[2];
		long yearenergytotal[] = new long[2];
		double energycost;
		String energycurrency;
		try {
			// Same scaling as the energy cost: the stored value is divided by 1,000,000. Gas uses
			// the shared currency variable.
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

	/**
	 * Sets the same password for the system account and the Samba account, then restarts SSH and
	 * Samba. Returns false without running anything if the user name or password fails the checks
	 * below. Also returns false if any step throws.
	 */
	static private boolean setSysPwd(String user, String password) {
		String[] cmda = { "smbpasswd", "-s", user };
		try{
			// the user name is written into the "user:password" line read by chpasswd
			if(user.indexOf(':') >= 0 || user.indexOf('\n') >= 0 || user.indexOf('\r') >= 0) {
				return(false);
			}
			int len = password.length();
			// Only 8 to 16 characters are accepted.
			if(len < 8 || len > 16) {
				return(false);
			}
			StringBuffer sb = new StringBuffer();
			for(int i=0; i < password.length(); i++) {
				char c = password.charAt(i);
				// Only ASCII letters and digits are allowed. That keeps ':' and line breaks out of
				// the chpasswd line and the smbpasswd input.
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

			// chpasswd reads one "user:password" line from its input.
			in.println(user + ":" + pwd);
			in.flush();
			
			in.close();
			out.close();
			err.close();
			
			// The system password is changed before smbpasswd starts. The two commands never run
			// at the same time.
			proc.waitFor();	
			
			proc = rt.exec(cmda);
			in = new PrintWriter(proc.getOutputStream());
			err = new BufferedReader(new InputStreamReader(proc.getErrorStream()));
			out = new BufferedReader(new InputStreamReader(proc.getInputStream()));

			// With -s, smbpasswd reads the new password twice from its input: once as the entry
			// and once as the confirmation.
			in.println(pwd);
			in.println(pwd);
			in.flush();
			
			in.close();
			out.close();
			err.close();
			
			proc.waitFor();	
			
			restartSSH();
			restartSamba();
			
			return(true);
			
		}	catch (Exception exception)	{
			return(false);
		}
	}

	// RESTART OPENSSH SERVER
	private static void restartSSH() {
		// Stop, then kill any sshd still running, then start, in that order. The restart still
		// happens if the stop script leaves processes behind.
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
		
		// Any failure is ignored, and the caller is not told.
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
			// Runs only when os.name is exactly "linux" in any case. On other systems nothing
			// happens.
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
		// Changes the system time zone to ZONES[zone]. Nothing is changed when it already matches
		// the JVM default or when the OS isn't Linux, and true is still returned in both cases. An
		// index outside ZONES, or any failure, returns false.
		String[] cmda = { "dpkg-reconfigure", "--frontend", "noninteractive", "tzdata"};
		try{
			Runtime rt = Runtime.getRuntime();
			if(System.getProperty("os.name").toLowerCase().equals("linux")) {
				TimeZone newtz = ZONES.elementAt(zone);
				if(!TimeZone.getDefault().getID().equals(newtz.getID())) {
					// /etc/timezone is written first because the noninteractive tzdata reconfigure
					// takes the zone from that file.
					File file = new File("/etc/timezone");
					FileWriter fw = new FileWriter(file,false);
					fw.write(newtz.getID());
					fw.close();
					// The JVM default is switched in the same step. Calendars created later here
					// use the new zone without a restart.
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

}
