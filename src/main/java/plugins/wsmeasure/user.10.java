package plugins.wsmeasure;

import com.hsyco.userBase;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Hashtable;

/**
 * Answers the wsmeasure meter queries. Both view methods aggregate hourly meter sums into today,
 * yesterday, this month, last month, this year and last year, each with totals and costs.
 */
public class user extends userBase {
    /**
     * Must be assigned before either view method runs. While it is null, preparing the statement
     * throws inside the try, so the view returns null.
     */
    public static Connection databaseConnection = null;

    /**
     * Returns a string that always starts with "data:". It holds a JSON-like payload, or one of
     * "empty", "error" or "noaccess".
     */
    public static String readEnergy(String userid, String param) throws Exception {
        String[] sa = param.split(",");
        // Only one or two comma-separated fields are accepted. Any other count returns
        // "data:error" before the rights check.
        if (sa.length == 1 || sa.length == 2) {
            if (checkUserRights(userid, "view")) {
                try {
                    // "total" is matched on the first field alone, so "total,x" also takes this
                    // branch and ignores the second field.
                    if (sa[0].equals("total")) {
                        StringBuffer data1 = new StringBuffer();
                        displayHash(data1, energyTotalView(0));
                        StringBuffer data2 = new StringBuffer();
                        displayHash(data2, gasTotalView(0));
                        StringBuffer data3 = new StringBuffer();
                        displayHash(data3, waterTotalView(0));
                        // Emptiness is judged only on the energy part. Gas and water output is
                        // dropped with it when the energy part is empty.
                        if (data1.length() > 0) {
                            return "data:{\"total\":{" + "\"energy\":{"+ data1.toString() + "}" + ",\"gas\":{" + data2.toString() + "}" + ",\"water\":{" + data3.toString() + "}}}";
                        } else {
                            return "data:empty";
                        }
                    } else if (sa.length == 2) {
                        StringBuffer data1 = new StringBuffer();
                        // The parameter is "groupid,loadid", but meterPartialView takes loadid
                        // before groupid, so the fields are passed swapped on purpose. A
                        // non-numeric field throws and ends as "data:error".
                        displayHash(data1, meterPartialView(0, Integer.parseInt(sa[1]), Integer.parseInt(sa[0])));
                        if (data1.length() > 0) {
                            return "data:{\"partial\":{\"energy\":{"+ data1.toString() + "}}}";
                        } else {
                            return "data:empty";
                        }
                    }
                } catch (Exception e) {
                    // any parsing or query failure is reported as an error below
                }
                // Reached when a lone first field is not "total", or when any call above throws.
                return "data:error";
            } else {
                return "data:noaccess";
            }
        } else {
            return "data:error";
        }
    }

    /**
     * Builds the period arrays for one sensor. The meter table is chosen by the sensor's loadid.
     * Returns null on any failure after the cost lookup.
     */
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
            // Falls back to a direct lookup when the cache has no entry for this sensor.
            if (sensor == null) {
                sensor = Polling.sensorGet(sensorid);
            }
            // -4: gas, -3: water, anything else: electric energy
            switch (sensor.loadid) {
            case -4:
                // The stored cost is scaled down by a million, so "250000" gives 0.25 per meter
                // unit.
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
            // Any failure here gives zero cost and an empty currency. The later cost strings then
            // read "0.0 " with a trailing space.
            energycost = 0;
            energycurrency = "";
        }

        try {
            // A time of 0 means "now". All periods are relative to this instant in the default
            // time zone.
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
            // Steps back past the first of the current month. On the 15th this is 16 days back,
            // which lands near the end of the previous month. Only its year and month are read.
            lastmonth.setTimeInMillis(time-86400000L*(day + 1));
            // The lower bound is 1 January of the previous year at 00:00:00.000, so the result set
            // covers both year arrays. It also covers last month and yesterday when the current
            // date is in January.
            lastyear.setTimeInMillis(time);
            lastyear.set(Calendar.YEAR, year-1);
            lastyear.set(Calendar.MONTH, 0);
            lastyear.set(Calendar.DAY_OF_MONTH, 1);
            lastyear.set(Calendar.HOUR_OF_DAY, 0);
            lastyear.set(Calendar.MINUTE, 0);
            lastyear.set(Calendar.SECOND, 0);
            lastyear.set(Calendar.MILLISECOND, 0);

            PreparedStatement ps;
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
            // Both bounds are inclusive, so readings after the given time are excluded.
            ps.setTimestamp(3, new Timestamp(time));
            ResultSet rs = ps.executeQuery();
            while (rs.next()) {
                int lyear = rs.getShort(1);
                // The database month is 1-based. It is shifted to match Calendar.MONTH (0-11) and
                // the array indexes.
                int lmonth = rs.getShort(2) - 1;
                int lday = rs.getShort(3);
                int lhour = rs.getShort(4);
                long energy = rs.getLong(5);
                // The three if/else chains are independent. One row can count toward its year, its
                // month and its day at the same time.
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
                    // Two-hour buckets: hour 13 goes to slot 6. An hour outside 0-23 throws, and
                    // the method returns null.
                    todayenergy[lhour/2] += energy;
                } else if (lyear == yesterday.get(Calendar.YEAR) && lmonth == yesterday.get(Calendar.MONTH) && lday == yesterday.get(Calendar.DAY_OF_MONTH)) {
                    yesterdayenergy[lhour/2] += energy;
                }
            }
            rs.close();

            StringBuffer data = new StringBuffer("[");
            boolean first = true;
            // The first element assigns the total instead of adding to it. This resets the running
            // total for each period, so no sum carries over from the previous array.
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
            // Cost is total times the scaled unit cost, then the currency. A total of 12000 at
            // 0.25 gives "3000.0" followed by the currency.
            energydata.put("todaytotalcost", "" + Double.toString(energytotal*energycost) + " " + energycurrency);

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
            // Any query, parsing or indexing failure discards the partial results.
            return null;
        }
    }

    /**
     * Same periods and output keys as energyView, but read from endata for one group. The group is
     * filtered by loadid, or by all loads when loadid is -2.
     */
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
            // Same window arithmetic as in energyView.
            lastmonth.setTimeInMillis(time - 86400000L * (day + 1));
            lastyear.setTimeInMillis(time);
            lastyear.set(Calendar.YEAR, year-1);
            lastyear.set(Calendar.MONTH, 0);
            lastyear.set(Calendar.DAY_OF_MONTH, 1);
            lastyear.set(Calendar.HOUR_OF_DAY, 0);
            lastyear.set(Calendar.MINUTE, 0);
            lastyear.set(Calendar.SECOND, 0);
            lastyear.set(Calendar.MILLISECOND, 0);

            PreparedStatement ps;
            // -2: all loads of the group
            if (loadid == -2) {
                // The filter loadid >= -1 keeps every load except those with codes -2 and below.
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
            // Rows are bucketed exactly as in energyView.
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

            // Each period total is reset by its first element, as in energyView.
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
        }
    }
}
