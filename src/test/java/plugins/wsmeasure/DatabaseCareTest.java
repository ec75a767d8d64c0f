package plugins.wsmeasure;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Calendar;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.hsyco.Host;

/** Database care (job W13): nightly backup, recovery at the next start, the hourly disk-space flag; a start with bad settings (W1). */
class DatabaseCareTest {
	@BeforeAll
	static void start() throws Exception {
		testutil.TestHome.reset("home-wsmeasure");
		Files.writeString(Path.of("hsyco.ini"), "\nDatabaseBackup = true\nDatabaseRecovery = true\nversion = ime\nstatusPollTime = x\n", StandardOpenOption.APPEND);
		user.varSet("networktimeupdate!", "false"); // never ntpdate
		user.varSet("dataconsolidationintervalminutes!", "x");
		Host.start();
	}

	static String access(String userid, String param) throws Exception {
		return SettingsTest.req(userid, param.contains(",") ? "set_access" : "req_access", param);
	}

	@Test
	void badSettingsAreIgnoredAndTheManagerStaysLocked() throws Exception {
		assertEquals("true", user.uiGet("s", "manager", "lock"));
		// ime with ENTES support has the ENTES concentrator that its models list
		assertTrue(SettingsTest.req("administrator", "req_concentrators", "").contains("\"1\":{\"name\":\"ENTES EPC-12\"}"));
	}

	@Test
	void nightlyBackupIsRecoveredWhenDataIsDamaged() throws Exception {
		access("administrator", "auditor,conf:0,maint:0,data:1,view:1,control:0");
		assertFalse(user.autoTimeUpdate);
		Calendar c = Calendar.getInstance();
		c.set(2026, Calendar.MARCH, 10, 3, 0, 0);
		user.TimeEvent(c.getTimeInMillis());
		assertTrue(new File("data_wsmeasure_backup/data.script").isFile());
		assertFalse(new File(".__data_wsmeasure_backup").exists());
		assertEquals("false", user.uiGet("s", "xerr.disk", "flag"));
		// no trial.ini: no trial, even after the hourly count
		assertFalse(access("administrator", "").contains("trialcounter"));
		assertFalse(new File("trial.ini").exists());

		// a change after the backup, then the files of data/ are damaged and the plugin starts again
		access("administrator", "late,conf:1,maint:1,data:1,view:1,control:1");
		user.databaseConnection.createStatement().execute("shutdown");
		Files.writeString(Path.of("data/data.script"), "NOT SQL\n");
		user.StartupEvent();
		assertEquals("NOT SQL\n", Files.readString(Path.of("data_wsmeasure_original/data.script")));
		assertTrue(access("auditor", "").startsWith("data:{\"access\":{admin:0,conf:0,maint:0,data:1,view:1,control:0}"));
		assertTrue(access("administrator", "late").startsWith("data:{\"access\":{admin:1,conf:0,maint:0,data:0,view:0,control:0}"));
	}
}
