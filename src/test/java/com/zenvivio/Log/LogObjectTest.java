/*
 * Checks that LogObject writes nothing before init points it at the app's cache folder, and
 * afterwards appends one line per call: L runs String.format on its arguments and P2PConnectInfo
 * writes the device id and result.
 */
package com.zenvivio.Log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LogObjectTest {

	@Test
	public void writesLinesOnlyAfterInit() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		File log = new File(app.getCacheDir(), "m2m.log");
		LogObject.L("before init");
		// Relies on LogObject's static log file still being unset when this test starts.
		assertFalse(log.exists());

		LogObject.getInstance().init(app);
		LogObject.L("mapped %d>%d", 10100, 80);
		LogObject.P2PConnectInfo("dev1", 12, 0, 1, 9);

		List<String> lines = Files.readAllLines(log.toPath());
		assertEquals(2, lines.size());
		// "mapped %d>%d" with 10100 and 80 yields "mapped 10100>80"; endsWith skips the timestamp
		// and the space written before each message.
		assertTrue(lines.get(0).endsWith(" mapped 10100>80"));
		assertTrue(lines.get(1).contains("dev1"));
		assertTrue(lines.get(1).contains("result 0"));
	}
}
