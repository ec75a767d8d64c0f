/*
 * Runs load management for charging stations that share one three-phase supply. Each control cycle
 * reads the three phase currents from a total meter and classifies every phase as charge, throttle
 * or shutdown. It then refreshes a per-sensor Charge record from each station and makes at most
 * one admission, raise or reduction before returning. Charge records live in the shared
 * chargeCache and carry accumulated quantity, plug, throttle level and priority from one cycle to
 * the next. The logger methods and the cs*Save helpers write finished charges, station totals and
 * live station state to three history tables, using statements prepared once in init. init must
 * run first, because it creates those statements and the scheduler jobs, and iload stays null
 * until the first controller cycle.
 */
package plugins.wsmeasure;

import java.sql.PreparedStatement;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * All state is static, so the scheduler calls these methods without an instance and every call
 * shares the same caches, modes and prepared statements.
 */
public class ChargeController
{
    // imode values:                0 = charge, 1 = throttle, 2 = shutdown
    public static int[] imode = new int[4];
    /**
     * Phase currents from the last readLoad, indexes 0 to 2 for phases 1 to 3. It is null until
     * controller first runs, and checkCurrentLimit answers false in that case.
     */
    public static int[] iload;
    
    /**
     * Keyed by sensor id. controller creates an entry the first time it sees a green-up sensor and
     * reuses it on every later cycle, so values such as chargeq, plug and throttletime survive
     * between cycles.
     */
    public static Hashtable<Integer, Charge> chargeCache = new Hashtable<Integer, Charge>();
    
    /**
     * Sensor id whose live state logger(true) records on its own; -1 switches that logging off.
     */
    public static int EQChargeId = -1;
    
    /**
     * Hour of day of the last clock sync. Starting at -1 makes the first controller cycle sync,
     * since HOUR_OF_DAY only runs from 0 to 23.
     */
    private static int clockSyncHour = -1;
    
    // prepared statements for updating history
    private static PreparedStatement cschargesinsertstmt;
    private static PreparedStatement csstatinsertstmt;
    private static PreparedStatement csstateinsertstmt;
    
    /**
     * Prepares the three history inserts and registers the scheduled jobs. Without it the
     * statements stay null, so each save fails into its own catch and only writes an error line.
     */
    public static void init()
    {
        try
        {
            // Placeholders are bound by position in cschargesSave, so the column order here must
            // match the setX indexes 1 to 25 there.
            cschargesinsertstmt = user.databaseConnection.prepareStatement("insert into cscharges (time, sensorid, side, plug, chargeid, userid, intime, outtime, avgcurrent, peakcurrent, chgtime, waittime, p3p, pmpf, phwer, phwenr, pevle, pevde, pevce, pevcpe, pevo, pdle, pdce, pdo, poe) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
            csstatinsertstmt = user.databaseConnection.prepareStatement("insert into csstat (time, sensorid, totnumcharges, totavgcurrent, totpeakcurrent, totchgtime, totwaittime) values (?, ?, ?, ?, ?, ?, ?)");
            // CURRENT is quoted so the database reads it as a column name rather than the SQL
            // keyword. The 23 placeholders match the indexes bound in csstateSave.
            csstateinsertstmt = user.databaseConnection.prepareStatement("insert into csstate (time, sensorid, plug, state, userid, \"CURRENT\", avgcurrent, peakcurrent, chgtime, waittime, p3p, pmpf, phwer, phwenr, pevle, pevde, pevce, pevcpe, pevo, pdle, pdce, pdo, poe) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
        }
        catch (Exception e)
        {
            user.errorLog("CHARGECONTROLLER: INITIALIZATION ERROR - SYSTEM RESTARTING NOW");
            user.sleep(5000);
            // Any failure preparing a statement logs, pauses, then ends the process with status 2,
            // rather than running on with unusable history writes.
            System.exit(2);
        }

        // initialize scheduler register
        user.schedulerRegister("charge_controller", "controller", 10000);
        // The eqlogger job is registered with the same interval as the controller job, and the
        // logger job with an interval ninety times longer.
        user.schedulerRegister("charge_controller", "logger", 900000);
        user.schedulerRegister("charge_controller", "eqlogger", 10000);
    }
    
    
    
    
    
    /**
     * One control cycle runs in this order: hourly clock sync, meter read, mode classification,
     * refresh of every station's Charge record, an admission and raise pass over phases 0 to 3,
     * then a reduction pass over phases 3 to 0. The first write in either pass returns at once, so
     * each call changes at most one station's authorization or level. The next call reads the
     * loads again before acting.
     */
    public static void controller()
    {
        int imax;
        int imaxchg;
        
        // Without green-up control both limits are Integer.MAX_VALUE, so phases stay in mode 0 and
        // checkCurrentLimit only rejects loads near the int range.
        if(user.greenUpControl == true)
        {
            imax = user.greenUpCurrentMaxAvailable;
            imaxchg = user.greenUpCurrentMaxAvailableCharging;
        }
        else
        {
            imax = Integer.MAX_VALUE;
            imaxchg = Integer.MAX_VALUE;
        }
        
        // Hysteresis is a percentage split evenly around the load. For example, ihyst 10 scales
        // the load by 1.05 for the charge test and by 0.95 for the throttle test.
        int ihyst = user.greenUpCurrentHysteresis;
        int minChargeQuantity = user.greenUpChargeQuantityMinimum;
        int minHoldTime = user.greenUpHoldTimeMinimum;
        int reduction1 = user.greenUpCurrentFirstReduction;
        int reduction2 = user.greenUpCurrentSecondReduction;
        // When greenupcontrolskip is true, the cycle still selects candidates, logs and refreshes
        // the UI, but skips every write guarded by chargeControlSkip. A missing or non-true value
        // parses as false.
        boolean chargeControlSkip = Boolean.parseBoolean(user.varGet("greenupcontrolskip"));

        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        
        // Runs syncClocks on the first cycle and then again each time the hour of day changes.
        if(hour != clockSyncHour)
        {
            clockSyncHour = hour;
            syncClocks();
        }
        
        
        // A failed meter read returns zeros, which the mode tests below treat as an unloaded
        // supply.
        iload = readLoad();
        
        // imode[0] starts at charge and is raised to the worst phase mode. A phase-0 station is
        // therefore held back whenever any phase is throttled, and reduced whenever any phase is
        // shut down.
        imode[0] = 0;
        for(int i = 1; i < 4; i++)
        {
            // Worked example with ihyst 10, imaxchg 100 and imax 120. A load of 90 gives 94.5, so
            // mode 0. A load of 100 gives 105 and fails the first test, but 95 passes the second,
            // so mode 1. A load of 130 gives 123.5 at 0.95, so mode 2.
            if(iload[i - 1] * (1 + ((double) ihyst / 200)) <= imaxchg)
                imode[i] = 0;
            else if(iload[i - 1] * (1 - ((double) ihyst / 200)) <= imax)
                imode[i] = 1;
            else
                imode[i] = 2;
            
            if(imode[0] < imode[i])
                imode[0] = imode[i];
        }
        
        // Logs the modes and loads every cycle, with SKIP appended when writes are disabled.
        StringBuffer statusmessage = new StringBuffer("CHARGECONTROLLER: MODES: [");
        statusmessage.append(imode[0]).append(",").append(imode[1]).append(",").append(imode[2]).append(",").append(imode[3]);
        statusmessage.append("] - LOADS: [");
        statusmessage.append(iload[0]).append(",").append(iload[1]).append(",").append(iload[2]).append("]");
        if(chargeControlSkip == true)
            statusmessage.append(" SKIP");
        user.messageLog(statusmessage.toString());
        
        try
        {
            GatewayCache gw;
            Charge charge;
            
            // refresh all station states
            for(Enumeration<Integer> ge = Polling.gatewayCache.keys(); ge.hasMoreElements();)
            {
                gw = Polling.gatewayCache.get(ge.nextElement());
                if(gw.enabled == true)
                {
                    for(int i = 0; i < gw.sensors.length; i++)
                    {
                        SensorCache sensor = gw.sensors[i];
                        
                        // An exception for one sensor marks only that sensor in error and the loop
                        // moves on, so one unreachable station does not stop the others from being
                        // refreshed. A clean pass clears the flag.
                        try
                        {
                            if(sensor.enabled == true && isGreenUpModel(sensor.modelid) == true)
                            {
                                // A new Charge takes the station's current history id, so the
                                // comparison below does not fire on the record's first cycle.
                                charge = chargeCache.get(sensor.sensorid);
                                if(charge == null)
                                {
                                    charge = new Charge(sensor.sensorid);
                                    charge.setPriority(sensor.priority);
                                    charge.chargeid = CS.readChargeHistId(sensor);
                                    chargeCache.put(sensor.sensorid, charge);
                                }
                                // A loadid of -1 maps to phase 0, which checkCurrentLimit tests
                                // against all three loads and imode[0] governs.
                                charge.phase = (sensor.loadid == -1 ? 0 : sensor.loadid);
                                
                                if(charge.chargeid != CS.readChargeHistId(sensor)) // new charge has happened, write old charge to db, read new charge properties
                                {
                                    // The old record is saved before chargeid moves on. A failed
                                    // save is only logged and the id still advances. A non-numeric
                                    // chargeid throws to the per-sensor catch instead, leaving the
                                    // id unchanged, so the save is tried again next cycle.
                                    Hashtable<String, String> chargeHistData = CS.readChargeHistData(sensor);
                                    cschargesSave(sensor, chargeHistData);
                                    charge.chargeid = Long.parseLong(chargeHistData.get("chargeid"));
                                }

                                // Only a station reporting power 1 is refreshed further. Otherwise
                                // its Charge keeps its last values and the sensor is still marked
                                // free of errors.
                                Hashtable<String, String> stationState = CS.readStationState(sensor);
                                if("1".equals(stationState.get("power")) == true) // power on
                                {
                                    if("1".equals(stationState.get("mode")) == true) // station in greenup mode
                                    {
                                        // Only managed charges are picked for admission, raising
                                        // or reduction in the passes below.
                                        charge.managed = true;
                                        
                                        // Current levels are computed once per Charge from the
                                        // rated current divided by 1000 and the two reduction
                                        // percentages. For example, rated 32000 with reductions 75
                                        // and 50 gives 32, 24 and 16. A zero full level causes
                                        // them to be read again next cycle.
                                        if(charge.ichg[0] == 0)
                                        {
                                            charge.ichg[0] = CS.readRatedCurrent(sensor) / 1000;
                                            charge.ichg[1] = (int) (charge.ichg[0] * ((float) reduction1 / 100));
                                            charge.ichg[2] = (int) (charge.ichg[0] * ((float) reduction2 / 100));
                                        }


                                        Hashtable<String, String> stationCharge = CS.readStationCharge(sensor, false);
                                        
                                        // setState and setStateErrors are only called when the
                                        // reported value differs from the stored one. A missing
                                        // status or errors key throws here and flags the sensor.
                                        String charge_state = stationCharge.get("status");
                                        if(charge_state.equals(charge.state) == false)
                                        {
                                            charge.setState(charge_state);
                                        }
                                        
                                        String error_state = stationCharge.get("errors");
                                        if(error_state.equals(charge.errors) == false)
                                        {
                                            charge.setStateErrors("1".equals(error_state));
                                        }

                                        // A pending charge request resets the quantity count and
                                        // priority, writes priority and current levels, and,
                                        // unless skipping, denies both EV and domestic
                                        // authorization. The admission pass below then decides
                                        // when the charge may start.
                                        if("true".equals(stationCharge.get("chgreq")) == true) // new charge request
                                        {
                                            charge.chargeqtime = 0;
                                            charge.chargeq = 0;
                                            charge.setPriority(sensor.priority);
                                            
                                            // The station is given its sensor's priority. A failed
                                            // write is logged, and processing carries on to the
                                            // level write.
                                            if(CS.writeMode(sensor, charge.priority) == false) // write sensor priority
                                                user.errorLog("CHARGECONTROLLER: PRIORITY WRITE ERROR [" + sensor.sensorid + "]");

                                            
                                            // When the level write fails, plug and throttle are
                                            // left unchanged and no denial is written this cycle.
                                            if(CS.writeCurrentLevels(sensor, reduction1, reduction2) == false) // write sensor current levels (amps)
                                                user.errorLog("CHARGECONTROLLER: CURRENT LEVELS WRITE ERROR [" + sensor.sensorid + "]");
                                            else
                                            {
                                                if("ev".equals(stationCharge.get("plug")) == true) // ev plug
                                                {
                                                    // Plug 0 marks an EV charge and 1 a domestic one;
                                                    // the admission, raise and reduction passes branch
                                                    // on this value.
                                                    charge.plug = 0;

                                                    if(chargeControlSkip == false)
                                                    {
                                                        // deny ev charge authorization
                                                        if(CS.writeChargeAuthorization(sensor, true, false) == false)
                                                            user.errorLog("CHARGECONTROLLER: DENY EV CHARGE AUTHORIZATION WRITE ERROR [" + sensor.sensorid + "]");

                                                        // deny dom charge authorization
                                                        if(CS.writeChargeAuthorization(sensor, false, false) == false)
                                                            user.errorLog("CHARGECONTROLLER: DENY DOM CHARGE AUTHORIZATION WRITE ERROR [" + sensor.sensorid + "]");
                                                    }
                                                }
                                                else if("dom".equals(stationCharge.get("plug")) == true) // dom plug
                                                {
                                                    charge.plug = 1;
                                                    // A domestic plug has no reduced levels, so its
                                                    // throttle is pinned to 0 and chargeq accumulates at
                                                    // ichg[0].
                                                    charge.throttle = 0;

                                                    if(chargeControlSkip == false)
                                                    {
                                                        // deny ev charge authorization
                                                        if(CS.writeChargeAuthorization(sensor, true, false) == false)
                                                            user.errorLog("CHARGECONTROLLER: DENY EV CHARGE AUTHORIZATION WRITE ERROR [" + sensor.sensorid + "]");

                                                        // deny dom charge authorization
                                                        if(CS.writeChargeAuthorization(sensor, false, false) == false)
                                                            user.errorLog("CHARGECONTROLLER: DENY DOM CHARGE AUTHORIZATION WRITE ERROR [" + sensor.sensorid + "]");
                                                    }
                                                }
                                            }                                            
                                        }
                                        else if("charge".equals(charge_state) == true) // in charge state
                                        {
                                            // While charging, chargeq adds the current level times
                                            // the seconds elapsed since the last cycle. For
                                            // example, level 24 over 10000 ms adds 240. The first
                                            // charging cycle only stamps the time.
                                            long now = System.currentTimeMillis();
                                            if(charge.chargeqtime != 0)
                                                charge.chargeq += (charge.ichg[charge.throttle] * (now - charge.chargeqtime)) / 1000;
                                            else
                                                charge.chargeq = 0;
                                            charge.chargeqtime = now;
                                            
                                            if(charge.plug == 0) // ev plug
                                            {
                                                // update charge throttle state
                                                int level = CS.readChargeLevel(sensor);
                                                // throttletime records when the station's level last
                                                // changed. The raise and throttle choices use it to
                                                // pick the longest-standing candidate.
                                                if(level != charge.throttle)
                                                {
                                                    charge.throttle = level;
                                                    charge.throttletime = System.currentTimeMillis();
                                                }
                                            }
                                        }
                                        else if("wait".equals(charge_state) == true) // in wait state
                                        {
                                            // A waiting charge restarts the count, so the quantity
                                            // only builds up over one continuous charging spell.
                                            charge.chargeqtime = 0;
                                            charge.chargeq = 0;
                                        }
                                        else if("available".equals(charge_state) == true) // available
                                        {
                                            charge.setPriority(sensor.priority);
                                        }
                                    }
                                    else // station not in greenup mode
                                    {
                                        // Stations outside green-up mode are tracked the same way
                                        // so their records stay current. However, every selection
                                        // below requires managed, and these stations get no
                                        // priority, level or authorization writes.
                                        charge.managed = false;
                                        
                                        if(charge.ichg[0] == 0)
                                        {
                                            charge.ichg[0] = CS.readRatedCurrent(sensor) / 1000;
                                            charge.ichg[1] = (int) (charge.ichg[0] * ((float) reduction1 / 100));
                                            charge.ichg[2] = (int) (charge.ichg[0] * ((float) reduction2 / 100));
                                        }

                                        Hashtable<String, String> stationCharge = CS.readStationCharge(sensor, false);

                                        String charge_state = stationCharge.get("status");
                                        if(charge_state.equals(charge.state) == false)
                                        {
                                            charge.setState(charge_state);
                                        }
                                        
                                        String error_state = stationCharge.get("errors");
                                        if(error_state.equals(charge.errors) == false)
                                        {
                                            charge.setStateErrors("1".equals(error_state));
                                        }

                                        if("true".equals(stationCharge.get("chgreq")) == true) // new charge request
                                        {
                                            charge.chargeqtime = 0;
                                            charge.chargeq = 0;
                                            charge.setPriority(sensor.priority);
                                            
                                            if("ev".equals(stationCharge.get("plug")) == true) // ev plug
                                            {
                                                charge.plug = 0;
                                            }
                                            else if("dom".equals(stationCharge.get("plug")) == true) // dom plug
                                            {
                                                charge.plug = 1;
                                                charge.throttle = 0;
                                            }
                                        }
                                        else if("charge".equals(charge_state) == true) // in charge state
                                        {
                                            long now = System.currentTimeMillis();
                                            if(charge.chargeqtime != 0)
                                                charge.chargeq += (charge.ichg[charge.throttle] * (now - charge.chargeqtime)) / 1000;
                                            else
                                                charge.chargeq = 0;
                                            charge.chargeqtime = now;
                                            
                                            if(charge.plug == 0) // ev plug
                                            {
                                                // update charge throttle state
                                                int level = CS.readChargeLevel(sensor);
                                                if(level != charge.throttle)
                                                {
                                                    charge.throttle = level;
                                                    charge.throttletime = System.currentTimeMillis();
                                                }
                                            }
                                        }
                                        else if("wait".equals(charge_state) == true) // in wait state
                                        {
                                            charge.chargeqtime = 0;
                                            charge.chargeq = 0;
                                        }
                                        else if("available".equals(charge_state) == true) // available
                                        {
                                            charge.setPriority(sensor.priority);
                                        }
                                    }
                                }
                                
                                Polling.sensorErrorFlag(sensor, false);
                            }
                        }
                        catch(Exception e)
                        {
                            Polling.sensorErrorFlag(sensor, true);
                        }
                    }
                }
            }
            
            
            
            
            // These flags are set per phase index when a chosen waiting charge could not start.
            // Index 0 also marks a blocked phase-0 charge. Since phase 0 is processed first, that
            // flag then leaves non-priority charges on phases 1 to 3 out of admission and raising.
            boolean[] priorityChargeQueue = new boolean[4];
            boolean[] normalChargeQueue = new boolean[4];
            
            // process new charges
            for(int p = 0; p <= 3; p++)
            {
                // Phases in shutdown get no admissions and no raises.
                if(imode[p] != 2)
                {
                    long t;
                    Charge c = null;
                    boolean priorityc = false;
                    
                    t = Long.MAX_VALUE;
                    for(Enumeration<Charge> e = chargeCache.elements(); e.hasMoreElements();)
                    {
                        charge = e.nextElement();
                        
                        // A candidate is a managed waiting charge on this phase that has either
                        // never stepped or has held its state longer than minHoldTime seconds.
                        // statetime is compared with currentTimeMillis, hence the factor 1000.
                        if(charge.managed == true &&
                            ((priorityChargeQueue[0] == false && normalChargeQueue[0] == false) || charge.priority == true || charge.phase == 0) &&
                            charge.phase == p &&
                            "wait".equals(charge.state) == true &&
                            (charge.chargesteps == 0 || (System.currentTimeMillis() - charge.statetime) > minHoldTime * 1000))
                        {
                            // Within the current class the oldest statetime wins, and the first
                            // priority charge seen replaces any normal pick. After that, normal
                            // charges can no longer match, so a waiting priority charge always
                            // beats every normal one.
                            if(priorityc == charge.priority)
                            {
                                if(charge.statetime < t)
                                {
                                    t = charge.statetime;
                                    c = charge;
                                }
                            }
                            else
                            {
                                if(priorityc == false && charge.priority == true)
                                {
                                    t = charge.statetime;
                                    c = charge;
                                    priorityc = true;
                                }
                            }
                        }
                    }

                    if(c != null) // charge is ready
                    {
                        if(c.plug == 0) // ev
                        {
                            // Tries full, then first reduced, then second reduced current against
                            // the phase limit, so a charge starts at the highest level that fits.
                            // For example, with a phase load of 50, imax 70 and levels 32, 24 and
                            // 16, only 16 fits (66), so it starts at level 2.
                            if(imode[p] == 0 && checkCurrentLimit(p, c.ichg[0], imax) == true)
                            {
                                SensorCache sensor = Polling.sensorCache.get(c.sensorid);
                                if(chargeControlSkip == false) // not testing
                                {
                                    // set new current level
                                    CS.writeChargeLevel(sensor, 0);
                                    // set authorization state to authorize
                                    CS.writeChargeAuthorization(sensor, true, true);
                                }
                                // The UI is refreshed even when skipping, so the chosen station
                                // shows its current status although nothing was written.
                                sensorStateGUIRefresh(sensor);
                                return; // only do one sensor authorization per cycle
                            }
                            else if(imode[p] == 0 && checkCurrentLimit(p, c.ichg[1], imax) == true)
                            {
                                SensorCache sensor = Polling.sensorCache.get(c.sensorid);
                                if(chargeControlSkip == false) // not testing
                                {
                                    // set new current level
                                    CS.writeChargeLevel(sensor, 1);
                                    // set authorization state to authorize
                                    CS.writeChargeAuthorization(sensor, true, true);
                                }
                                sensorStateGUIRefresh(sensor);
                                return; // only do one sensor authorization per cycle
                            }
                            else if(imode[p] == 0 && checkCurrentLimit(p, c.ichg[2], imax) == true)
                            {
                                SensorCache sensor = Polling.sensorCache.get(c.sensorid);
                                if(chargeControlSkip == false) // not testing
                                {
                                    // set new current level
                                    CS.writeChargeLevel(sensor, 2);
                                    // set authorization state to authorize
                                    CS.writeChargeAuthorization(sensor, true, true);
                                }
                                sensorStateGUIRefresh(sensor);
                                return; // only do one sensor authorization per cycle
                            }
                            
                            // if cannot charge at reduced level, charge is meant for proper queue
                            if(priorityc == true)
                            {
                                // The blocked charge stays waiting. The flag lets the reduction
                                // pass free current on this phase for it.
                                priorityChargeQueue[p] = true;
                                if(p == 0)
                                    priorityChargeQueue[0] = true;
                            }
                            else
                            {
                                normalChargeQueue[p] = true;
                                if(p == 0)
                                    normalChargeQueue[0] = true;
                            }
                        }
                        else // dom
                        {
                            // Domestic charges are checked against a fixed 16 rather than their
                            // ichg levels, and they only start at level 0.
                            if(imode[p] == 0 && checkCurrentLimit(p, 16, imax) == true)
                            {
                                SensorCache sensor = Polling.sensorCache.get(c.sensorid);
                                if(chargeControlSkip == false) // not testing
                                {
                                    // set new current level
                                    CS.writeChargeLevel(sensor, 0);
                                    // set authorization state to authorize
                                    CS.writeChargeAuthorization(sensor, false, true);
                                }
                                sensorStateGUIRefresh(sensor);
                                return;
                            }
                            
                            // if cannot charge at reduced level, charge is meant for proper queue
                            if(priorityc == true)
                            {
                                priorityChargeQueue[p] = true;
                                if(p == 0)
                                    priorityChargeQueue[0] = true;
                            }
                            else
                            {
                                normalChargeQueue[p] = true;
                                if(p == 0)
                                    normalChargeQueue[0] = true;
                            }
                        }
                    }
                    else // no charges are ready
                    {
                        // With no ready waiting charge on a phase in charge mode, spare current
                        // goes to raising one throttled EV charge by one level.
                        if(imode[p] == 0)
                        {
                            // check for existing throttled charges, if anything that is throttled is there, and current level can bring it back up, then increase a sensor current level
                            long t3;
                            Charge c3 = null;
                            boolean priorityc3 = false;

                            t3 = Long.MAX_VALUE;
                            for(Enumeration<Charge> e = chargeCache.elements(); e.hasMoreElements();)
                            {
                                charge = e.nextElement();
                                
                                if(charge.managed == true &&
                                    ((priorityChargeQueue[0] == false && normalChargeQueue[0] == false) || charge.priority == true || charge.phase == 0) &&
                                    charge.phase == p &&
                                    charge.plug == 0 &&                 // ev plug only
                                    "charge".equals(charge.state) &&    // in charge state only
                                    charge.throttle > 0)                // throttled only
                                {
                                    // Uses the same choice rule as admission but ordered by
                                    // throttletime: priority first, then the charge throttled
                                    // earliest.
                                    if(priorityc3 == charge.priority)
                                    {
                                        if(charge.throttletime < t3)
                                        {
                                            t3 = charge.throttletime;
                                            c3 = charge;
                                        }
                                    }
                                    else
                                    {
                                        if(priorityc3 == false && charge.priority == true)
                                        {
                                            t3 = charge.throttletime;
                                            c3 = charge;
                                            priorityc3 = true;
                                        }
                                    }
                                }
                            }

                            if(c3 != null) // there is a throttled station
                            {
                                // iup is the extra current needed for one step up. For example,
                                // level 2 to level 1 with levels 32, 24 and 16 needs 8.
                                int iup = 0;
                                switch(c3.throttle)
                                {
                                    case 1:
                                        iup = c3.ichg[0] - c3.ichg[1];
                                        break;
                                       
                                    case 2:
                                        iup = c3.ichg[1] - c3.ichg[2];
                                        break;
                                }

                                // checkCurrentLimit adds iup to the present load, so the raise
                                // only goes ahead if the phase stays within imax afterwards.
                                if(checkCurrentLimit(p, iup, imax) == true) // check if current level can bring it back up
                                {
                                    SensorCache sensor = Polling.sensorCache.get(c3.sensorid);
                                    if(chargeControlSkip == false) // not testing
                                    {
                                        // set new current level
                                        CS.writeChargeLevel(sensor, c3.throttle - 1);
                                    }
                                    sensorStateGUIRefresh(sensor);
                                    return;
                                }
                            }
                        }
                    }
                }
            }

            
            
            
            // process REDUCTIONS
            for(int p = 3; p >= 0; p--)
            {
                // Reductions scan phases 3 down to 0, so stations on a single phase are reduced
                // before phase-0 stations. Each phase sorts its charging candidates into the six
                // slots and acts on the first slot whose gate passes.
                Charge[] c2 = new Charge[6]; // charges to reduce: 0 - throttle normalQ, 1 - terminate normalQ, 2 - shutdown normalQ, 3 - throttle priorityQ, 4 - terminate priorityQ, 5 - shutdown priorityQ
                long[] t2 = {Long.MAX_VALUE, Long.MAX_VALUE, Long.MAX_VALUE, Long.MAX_VALUE, Long.MAX_VALUE, Long.MAX_VALUE};
                
                for(Enumeration<Charge> e = chargeCache.elements(); e.hasMoreElements();)
                {
                    charge = e.nextElement();
                    
                    // A charge is a reduction candidate only when an admission on its phase or on
                    // phase 0 was blocked, or its phase is in shutdown. Priority charges on phases
                    // 1 to 3 are spared while a phase-0 charge is queued.
                    if(charge.managed == true &&
                        (priorityChargeQueue[0] == true || normalChargeQueue[0] == true || priorityChargeQueue[p] == true || normalChargeQueue[p] == true || imode[charge.phase] == 2) &&
                        (charge.phase == 0 || charge.priority == false || (priorityChargeQueue[0] == false && normalChargeQueue[0] == false)) &&
                        charge.phase == p &&
                        "charge".equals(charge.state) == true)
                    {
                        if(charge.priority == true)
                        {
                            // An EV charge below level 2 can still step down. Otherwise, a charge
                            // whose chargeq exceeds minChargeQuantity times 3600 goes to the
                            // terminate slot, ahead of the shutdown slot. For example, a minimum
                            // of 5 makes 18000 the threshold.
                            if(charge.plug == 0 && charge.throttle < 2) // reduce charge level
                            {
                                // Within a slot, throttling picks the earliest throttletime and
                                // stopping picks the earliest statetime.
                                if(charge.throttletime < t2[3])
                                {
                                    t2[3] = charge.throttletime;
                                    c2[3] = charge;
                                }
                            }
                            else if(charge.chargeq > minChargeQuantity * 3600) // charge potentially complete
                            {
                                if(charge.statetime < t2[4])
                                {
                                    t2[4] = charge.statetime;
                                    c2[4] = charge;
                                }
                            }
                            else // disconnect charge
                            {
                                if(charge.statetime < t2[5])
                                {
                                    t2[5] = charge.statetime;
                                    c2[5] = charge;
                                }
                            }
                        }
                        else
                        {
                            if(charge.plug == 0 && charge.throttle < 2) // reduce charge level
                            {
                                if(charge.throttletime < t2[0])
                                {
                                    t2[0] = charge.throttletime;
                                    c2[0] = charge;
                                }
                            }
                            else if(charge.chargeq > minChargeQuantity * 3600) // charge potentially complete
                            {
                                if(charge.statetime < t2[1])
                                {
                                    t2[1] = charge.statetime;
                                    c2[1] = charge;
                                }
                            }
                            else // disconnect charge
                            {
                                if(charge.statetime < t2[2])
                                {
                                    t2[2] = charge.statetime;
                                    c2[2] = charge;
                                }
                            }
                        }
                    }
                }

                // Normal throttling and normal termination act as soon as the candidate filter
                // passed, even if only a normal charge is waiting. Stopping an unfinished normal
                // charge, or acting on a priority charge, needs a blocked priority charge on this
                // phase or shutdown. Stopping an unfinished priority charge needs shutdown.
                if(c2[0] != null) // normal queue throttling
                {
                    SensorCache sensor = Polling.sensorCache.get(c2[0].sensorid);
                    // Moves the charge one level down by writing throttle+1. The Charge's own
                    // throttle is updated from the station in a later refresh.
                    if(chargeControlSkip == false && CS.writeChargeLevel(sensor, (c2[0].throttle + 1)) == false)
                        user.errorLog("CHARGECONTROLLER: THROTTLE WRITE ERROR [" + sensor.sensorid + "]");
                    sensorStateGUIRefresh(sensor);
                    return; // only do one sensor authorization per cycle
                }
                else if(c2[1] != null) // terminate charge normal priority
                {
                    SensorCache sensor = Polling.sensorCache.get(c2[1].sensorid);
                    // Denies authorization on the plug in use: EV when plug is 0, otherwise
                    // domestic.
                    if(chargeControlSkip == false && CS.writeChargeAuthorization(Polling.sensorCache.get(c2[1].sensorid), (c2[1].plug == 0), false) == false)
                        user.errorLog("CHARGECONTROLLER: DENY EV CHARGE AUTHORIZATION WRITE ERROR [" + sensor.sensorid + "]");
                    sensorStateGUIRefresh(sensor);
                    return; // only do one sensor authorization per cycle
                }
                else if(c2[2] != null && (priorityChargeQueue[p] == true || imode[p] == 2)) // shutdown normal priority
                {
                    SensorCache sensor = Polling.sensorCache.get(c2[2].sensorid);
                    if(chargeControlSkip == false && CS.writeChargeAuthorization(Polling.sensorCache.get(c2[2].sensorid), (c2[2].plug == 0), false) == false)
                        user.errorLog("CHARGECONTROLLER: DENY EV CHARGE AUTHORIZATION WRITE ERROR [" + sensor.sensorid + "]");
                    sensorStateGUIRefresh(sensor);
                    return; // only do one sensor authorization per cycle
                }
                else if(c2[3] != null && (priorityChargeQueue[p] == true || imode[p] == 2)) // priority queue throttling
                {
                    SensorCache sensor = Polling.sensorCache.get(c2[3].sensorid);
                    if(chargeControlSkip == false && CS.writeChargeLevel(sensor, (c2[3].throttle + 1)) == false)
                        user.errorLog("CHARGECONTROLLER: THROTTLE WRITE ERROR [" + sensor.sensorid + "]");
                    sensorStateGUIRefresh(sensor);
                    return; // only do one sensor authorization per cycle
                }
                else if(c2[4] != null && (priorityChargeQueue[p] == true || imode[p] == 2)) // terminate charge priority
                {
                    SensorCache sensor = Polling.sensorCache.get(c2[4].sensorid);
                    if(chargeControlSkip == false && CS.writeChargeAuthorization(Polling.sensorCache.get(c2[4].sensorid), (c2[4].plug == 0), false) == false)
                        user.errorLog("CHARGECONTROLLER: DENY EV CHARGE AUTHORIZATION WRITE ERROR [" + sensor.sensorid + "]");
                    sensorStateGUIRefresh(sensor);
                    return; // only do one sensor authorization per cycle
                }
                else if(c2[5] != null && imode[p] == 2) // shutdown priority
                {
                    SensorCache sensor = Polling.sensorCache.get(c2[5].sensorid);
                    if(chargeControlSkip == false && CS.writeChargeAuthorization(Polling.sensorCache.get(c2[5].sensorid), (c2[5].plug == 0), false) == false)
                        user.errorLog("CHARGECONTROLLER: DENY EV CHARGE AUTHORIZATION WRITE ERROR [" + sensor.sensorid + "]");
                    sensorStateGUIRefresh(sensor);
                    return; // only do one sensor authorization per cycle
                }
            }
        }
        catch(Exception e)
        {
            // Any uncaught error aborts the rest of the cycle. The next scheduled call starts over
            // with fresh readings.
            user.errorLog("CHARGECONTROLLER: CONTROL CYCLE ERROR - " + e);
        }
    }
    
    /**
     * Rereads the station status and mirrors it as one letter in the xchg.s element for that
     * sensor id. Statuses other than these four leave the text unchanged. Read errors are ignored
     * so that a UI update cannot disturb the control cycle.
     */
    private static void sensorStateGUIRefresh(SensorCache sensor)
    {
        try
        {
            String state;
            state = CS.readStationCharge(sensor, false).get("status");
            if("charge".equals(state))
                user.uiSet("xchg.s" + sensor.sensorid, "text", "c");
            else if("wait".equals(state))
                user.uiSet("xchg.s" + sensor.sensorid, "text", "w");
            else if("available".equals(state))
                user.uiSet("xchg.s" + sensor.sensorid, "text", "a");
            else if("idle".equals(state))
                user.uiSet("xchg.s" + sensor.sensorid, "text", "");
        }
        catch(Exception e)
        {
        }
    }
    
    /**
     * With eq false, logs totals and live state for each enabled green-up sensor on an enabled
     * gateway. With eq true, logs only the live state of the sensor named by EQChargeId. Errors
     * are swallowed per sensor, so one bad station does not stop the rest.
     */
    public static void logger(boolean eq)
    {
        if(eq == false)
        {
            for(Enumeration<Integer> ge = Polling.gatewayCache.keys(); ge.hasMoreElements();)
            {
                GatewayCache gw = Polling.gatewayCache.get(ge.nextElement());
                if(gw.enabled == true)
                {
                    for(int i = 0; i < gw.sensors.length; i++)
                    {
                        try
                        {
                            SensorCache sensor = gw.sensors[i];
                            if(sensor.enabled == true && ChargeController.isGreenUpModel(sensor.modelid) == true)
                            {
                                statLogger(sensor);
                                stateLogger(sensor);
                            }
                        }
                        catch(Exception e)
                        {
                        }
                    }
                }
            }
        }
        else
        {
            if(EQChargeId != -1)
            {
                try
                {
                    SensorCache sensor = Polling.sensorCache.get(EQChargeId);
                    // The gateway must also be enabled. An unknown sensor or gateway id throws and
                    // is ignored.
                    if(sensor.enabled == true && ChargeController.isGreenUpModel(sensor.modelid) == true && Polling.gatewayCache.get(sensor.gatewayid).enabled == true)
                    {
                        stateLogger(sensor);
                    }
                }
                catch(Exception e)
                {
                }
            }
        }
    }
    
    private static void statLogger(SensorCache sensor)
    {
        try
        {
            // Reads the station's running totals and hands them to csstatSave; a read error skips
            // that sensor silently.
            csstatSave(sensor, CS.readChargeStat(sensor));
        }
        catch(Exception e)
        {
        }
    }
    
    private static void stateLogger(SensorCache sensor)
    {
        try
        {
            // The state row combines live charge readings with charge properties. If either read
            // throws, nothing is saved for that sensor.
            Hashtable<String, String> chargedata = CS.readStationCharge(sensor, false);
            Hashtable<String, String> chargeproperties = CS.readChargeProperties(sensor);

            csstateSave(sensor, chargedata, chargeproperties);
        }
        catch(Exception e)
        {
        }
    }
    
    // read current load in Amps of 3 phases
    private static int[] readLoad()
    {
        // values receives the phase currents. err stays all zeros and is returned for a missing
        // meter, an unknown model id or any read error.
        SensorCache m;
        
        int[] values = new int[3];
        int[] err = new int[3];
        
        Hashtable<String, Integer> data;
        
        try
        {
            m = Polling.sensorCache.get(user.greenUpTotalMeterId);
            // Proceeds only when the configured total meter is in the sensor cache and its model
            // table entry has a non-empty column at index 2.
            if(m != null && user.Models.elementAt(m.modelid)[2].length() > 0) // meter exists, model exists
            {
                switch(m.modelid)
                {
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                        // Values from this driver are divided by 1000 before use. An absent key
                        // leaves that phase at 0.
                        data = EMDX3.decodeVIF(EMDX3.readVIF(m.gatewayaddress, m.address));
                        if(data.containsKey("I1") == true) values[0] = data.get("I1") / 1000;
                        if(data.containsKey("I2") == true) values[1] = data.get("I2") / 1000;
                        if(data.containsKey("I3") == true) values[2] = data.get("I3") / 1000;
                        
                        return values;

                    case 4:
                    case 5:
                        data = IME.decodeVIF467x(IME.readVIF467x(m.gatewayaddress, m.address));
                        if(data.containsKey("I1") == true) values[0] = data.get("I1") / 1000;
                        if(data.containsKey("I2") == true) values[1] = data.get("I2") / 1000;
                        if(data.containsKey("I3") == true) values[2] = data.get("I3") / 1000;

                        return values;

                    case 6:
                    case 7:
                    case 8:
                        data = IME.decodeVIF468x(IME.readVIF468x(m.gatewayaddress, m.address));
                        if(data.containsKey("I1") == true) values[0] = data.get("I1") / 1000;
                        if(data.containsKey("I2") == true) values[1] = data.get("I2") / 1000;
                        if(data.containsKey("I3") == true) values[2] = data.get("I3") / 1000;

                        return values;

                    case 9:
                    case 18:
                    case 19:
                        data = IME.decodeVIF4686(IME.readVIF4686(m.gatewayaddress, m.address));
                        if(data.containsKey("I1") == true) values[0] = data.get("I1") / 1000;
                        if(data.containsKey("I2") == true) values[1] = data.get("I2") / 1000;
                        if(data.containsKey("I3") == true) values[2] = data.get("I3") / 1000;

                        return values;
                        
                    case 20:
                        // DMX3 and DPX3 values are used as read, without the division by 1000
                        // applied for the other drivers.
                        data = DMX3.decodeVIF(DMX3.readVIF(m.gatewayaddress, m.address));
                        if(data.containsKey("I1") == true) values[0] = data.get("I1");
                        if(data.containsKey("I2") == true) values[1] = data.get("I2");
                        if(data.containsKey("I3") == true) values[2] = data.get("I3");
                        
                        return values;

                    case 21:
                        data = DPX3.decodeVIF(DPX3.readVIF(m.gatewayaddress, m.address));
                        if(data.containsKey("I1") == true) values[0] = data.get("I1");
                        if(data.containsKey("I2") == true) values[1] = data.get("I2");
                        if(data.containsKey("I3") == true) values[2] = data.get("I3");
                        
                        return values;
                        
                    case 41:
                        data = CONTREL.decodeVIF(CONTREL.readVIF(m.gatewayaddress, m.address));
                        if(data.containsKey("I1") == true) values[0] = data.get("I1") / 1000;
                        if(data.containsKey("I2") == true) values[1] = data.get("I2") / 1000;
                        if(data.containsKey("I3") == true) values[2] = data.get("I3") / 1000;
                        
                        // This case breaks instead of returning, and reaches the same return of
                        // values after the switch.
                        break;

                    default:
                        return err;
                }
                
                return values;
            }
            else // meter does not exist or model does not exist
            {
                return err;
            }
        }
        catch(Exception e)
        {
            return err;
        }
    }
    
    /**
     * Sends one clock sync per physical station. Sensors sharing a gateway address and bus address
     * collapse to the first one seen. Any error stops the remaining syncs until the hour changes
     * again, because clockSyncHour is already updated.
     */
    static void syncClocks()
    {
        SensorCache sensor;
        GatewayCache gw;
        String key;
        
        Hashtable<String, SensorCache> stations = new Hashtable<String, SensorCache>();

        try
        {
            for(Enumeration<Integer> ge = Polling.gatewayCache.keys(); ge.hasMoreElements();)
            {
                gw = Polling.gatewayCache.get(ge.nextElement());
                if(gw.enabled == true)
                {
                    for(int i = 0; i < gw.sensors.length; i++)
                    {
                        sensor = gw.sensors[i];
                        if(sensor.enabled == true && ChargeController.isGreenUpModel(sensor.modelid) == true)
                        {
                            key = sensor.gatewayaddress + " " + sensor.address;
                            if(stations.containsKey(key) == false)
                            {
                                stations.put(key, sensor);
                            }
                        }
                    }
                }
            }
            
            for(Enumeration<SensorCache> se = stations.elements(); se.hasMoreElements();)
            {
                CS.syncClock(se.nextElement());
            }
        }
        catch(Exception e)
        {
        }
    }
    
    public static boolean isGreenUpModel(int model)
    {
        try
        {
            // A model counts as green-up when its entry at index 12 starts with greenup. An
            // unknown model or missing column gives false instead of throwing.
            return user.Models.get(model)[12].startsWith("greenup");
        }
        catch(Exception e)
        {
            return false;
        }
    }
    
    /**
     * Phase 0 must fit under max on all three loads, while phases 1 to 3 only need to fit on their
     * own load. For example, with loads 40, 55 and 30, max 63 and 10 added, phase 1 passes at 50
     * but phase 0 fails at 65. A null iload lands in the catch and returns false.
     */
    private static boolean checkCurrentLimit(int phase, int current, int max)
    {
        try
        {
            if(phase == 0)
            {
                for(int i = 0; i < 3; i++)
                {
                    if(current + iload[i] > max)
                        return false;
                }
                return true;
            }
            else
            {
                if(current + iload[phase - 1] <= max)
                    return true;
                else
                    return false;
            }
        }
        catch(Exception e)
        {
            return false;
        }
    }
    
    /**
     * Writes one finished charge from the station's history data. Every numeric key must parse,
     * with intime and outtime taken as epoch milliseconds; otherwise the whole row is dropped and
     * only an error line is logged.
     */
    private static void cschargesSave(SensorCache sensor, Hashtable<String, String> data)
    {
        try
        {
            // Locks the shared statement so another thread's bindings cannot mix into this row
            // between the setX calls and execute.
            synchronized(cschargesinsertstmt)
            {
                cschargesinsertstmt.setTimestamp(1, new java.sql.Timestamp((new Date()).getTime()));
                cschargesinsertstmt.setInt(2, sensor.sensorid);

                cschargesinsertstmt.setInt(3, CS.sensorToSideNumber(sensor));
                // Any plug other than ev is stored as 1, unlike csstateSave, which stores -1 for
                // an unknown plug.
                cschargesinsertstmt.setInt(4, ("ev".equals(data.get("plug")) ? 0 : 1));
                cschargesinsertstmt.setLong(5, Long.parseLong(data.get("chargeid")));
                cschargesinsertstmt.setString(6, data.get("userid"));
                cschargesinsertstmt.setTimestamp(7, new java.sql.Timestamp(Long.parseLong(data.get("intime"))));
                cschargesinsertstmt.setTimestamp(8, new java.sql.Timestamp(Long.parseLong(data.get("outtime"))));
                cschargesinsertstmt.setInt(9, Integer.parseInt(data.get("avgcurrent")));
                cschargesinsertstmt.setInt(10, Integer.parseInt(data.get("peakcurrent")));
                cschargesinsertstmt.setInt(11, Integer.parseInt(data.get("chgtime")));
                cschargesinsertstmt.setInt(12, Integer.parseInt(data.get("waittime")));

                // A flag becomes true only for the string 1; a missing key stores false.
                cschargesinsertstmt.setBoolean(13, "1".equals(data.get("3p")));
                cschargesinsertstmt.setBoolean(14, "1".equals(data.get("powerfail")));
                cschargesinsertstmt.setBoolean(15, "1".equals(data.get("rechwerror")));
                cschargesinsertstmt.setBoolean(16, "1".equals(data.get("fatalhwerror")));
                cschargesinsertstmt.setBoolean(17, "1".equals(data.get("evlockerror")));
                cschargesinsertstmt.setBoolean(18, "1".equals(data.get("evdisconnect")));
                cschargesinsertstmt.setBoolean(19, "1".equals(data.get("evchgcurrlimit")));
                cschargesinsertstmt.setBoolean(20, "1".equals(data.get("evcpfail")));
                cschargesinsertstmt.setBoolean(21, "1".equals(data.get("evoverheat")));
                cschargesinsertstmt.setBoolean(22, "1".equals(data.get("domlockerror")));
                cschargesinsertstmt.setBoolean(23, "1".equals(data.get("domchgcurrlimit")));
                cschargesinsertstmt.setBoolean(24, "1".equals(data.get("domoverheat")));
                cschargesinsertstmt.setBoolean(25, "1".equals(data.get("other")));
                cschargesinsertstmt.execute();
            }
        }
        catch(Exception e)
        {
            user.errorLog("CHARGECONTROLLER: CSCHARGES WRITE ERROR [" + sensor.sensorid + "]");
        }
    }
    
    private static void csstatSave(SensorCache sensor, Hashtable<String, String> data)
    {
        try
        {
            // Same locking as cschargesSave, for the shared totals statement.
            synchronized(csstatinsertstmt)
            {
                csstatinsertstmt.setTimestamp(1, new java.sql.Timestamp((new Date()).getTime()));
                csstatinsertstmt.setInt(2, sensor.sensorid);

                // Count, charge time and wait time are bound as longs, and average and peak
                // currents as ints; any missing or non-numeric value drops the row.
                csstatinsertstmt.setLong(3, Long.parseLong(data.get("numcharges")));
                csstatinsertstmt.setInt(4, Integer.parseInt(data.get("avgcurrent")));
                csstatinsertstmt.setInt(5, Integer.parseInt(data.get("peakcurrent")));
                csstatinsertstmt.setLong(6, Long.parseLong(data.get("chgtime")));
                csstatinsertstmt.setLong(7, Long.parseLong(data.get("waittime")));

                csstatinsertstmt.execute();
            }
        }
        catch(Exception e)
        {
            user.errorLog("CHARGECONTROLLER: CSSTAT WRITE ERROR [" + sensor.sensorid + "]");
        }
    }
    
    private static void csstateSave(SensorCache sensor, Hashtable<String, String> chargedata, Hashtable<String, String> chargeproperties)
    {
        try
        {
            // Same locking as cschargesSave, for the shared state statement.
            synchronized(csstateinsertstmt)
            {
                csstateinsertstmt.setTimestamp(1, new java.sql.Timestamp((new Date()).getTime()));
                csstateinsertstmt.setInt(2, sensor.sensorid);
                
                // plug
                String s = chargedata.get("plug");
                // Plug codes are ev 0 and dom 1; anything else, including a missing value, is
                // stored as -1.
                if("ev".equals(s))
                    csstateinsertstmt.setInt(3, 0);
                else if("dom".equals(s))
                    csstateinsertstmt.setInt(3, 1);
                else
                    csstateinsertstmt.setInt(3, -1);
                
                // state
                s = chargedata.get("status");
                // Status codes are charge 3, wait 2 and error 1; every other status, including
                // available and idle, is stored as 0.
                if("charge".equals(s))
                    csstateinsertstmt.setInt(4, 3);
                else if("wait".equals(s))
                    csstateinsertstmt.setInt(4, 2);
                else if("error".equals(s))
                    csstateinsertstmt.setInt(4, 1);
                else
                    csstateinsertstmt.setInt(4, 0);

                // userid
                csstateinsertstmt.setString(5, chargeproperties.get("userid"));
                
                csstateinsertstmt.setInt(6, Integer.parseInt(chargedata.get("instcurrent")));
                csstateinsertstmt.setInt(7, Integer.parseInt(chargedata.get("avgcurrent")));
                csstateinsertstmt.setInt(8, Integer.parseInt(chargedata.get("peakcurrent")));
                csstateinsertstmt.setInt(9, Integer.parseInt(chargedata.get("chgtime")));
                // Live readings use the waitingtime key, not waittime as in the history data. A
                // missing or non-numeric reading aborts the row.
                csstateinsertstmt.setInt(10, Integer.parseInt(chargedata.get("waitingtime")));

                // Fault flags come from the charge properties, not the live readings, and are true
                // only for the string 1.
                csstateinsertstmt.setBoolean(11, "1".equals(chargeproperties.get("3p")));
                csstateinsertstmt.setBoolean(12, "1".equals(chargeproperties.get("powerfail")));
                csstateinsertstmt.setBoolean(13, "1".equals(chargeproperties.get("rechwerror")));
                csstateinsertstmt.setBoolean(14, "1".equals(chargeproperties.get("fatalhwerror")));
                csstateinsertstmt.setBoolean(15, "1".equals(chargeproperties.get("evlockerror")));
                csstateinsertstmt.setBoolean(16, "1".equals(chargeproperties.get("evdisconnect")));
                csstateinsertstmt.setBoolean(17, "1".equals(chargeproperties.get("evchgcurrlimit")));
                csstateinsertstmt.setBoolean(18, "1".equals(chargeproperties.get("evcpfail")));
                csstateinsertstmt.setBoolean(19, "1".equals(chargeproperties.get("evoverheat")));
                csstateinsertstmt.setBoolean(20, "1".equals(chargeproperties.get("domlockerror")));
                csstateinsertstmt.setBoolean(21, "1".equals(chargeproperties.get("domchgcurrlimit")));
                csstateinsertstmt.setBoolean(22, "1".equals(chargeproperties.get("domoverheat")));
                csstateinsertstmt.setBoolean(23, "1".equals(chargeproperties.get("other")));
                csstateinsertstmt.execute();
            }
        }
        catch(Exception e)
        {
            user.errorLog("CHARGECONTROLLER: CSSTATE WRITE ERROR [" + sensor.sensorid + "]");
        }
    }
}
