/*
 * Exercises DeviceCommunicateInter under Robolectric through its init, register, send, recall and
 * exit calls, treating a return code of 0 as success and any other as refusal. Both callbacks
 * append to the one list told: the offline handler as "id status n" and the command receiver as
 * "id:command", so a single list shows status changes and deliveries in the order they arrived.
 * setUp installs the offline handler and must get 0 from init, and tearDown exits after every
 * test, so each test begins with an initialised library and no registered devices.
 */
package com.wd.jni;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.wd.jnibean.VersionInfo;
import com.wd.jnibean.registerinfo.RegisterInfo;
import com.wd.jnibean.taskreceive.TaskReceive;
import com.wd.jnibean.tasksend.TaskSend;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DeviceCommunicateInterTest {
	private final DeviceCommunicateInter lib = new DeviceCommunicateInter();
	private final List<String> told = new ArrayList<String>();
	/**
	 * One receiver instance can be registered for several devices; it records the device id it is
	 * called with, which lets a test see which device a command reached.
	 */
	private final TaskReceive receiver = (device, command) -> told.add(device + ":" + command);

	@Before
	public void setUp() {
		lib.RecallOfflineHandle((device, status) -> told.add(device + " status " + status));
		// If init does not return 0 here, every test fails in setup rather than in its own
		// assertions.
		assertEquals(0, lib.InitCommunicateDll(true, "127.0.0.1"));
	}

	@After
	public void tearDown() {
		// In exitTakesEveryDeviceOffline this runs a second time, after that test's own exit call.
		lib.ExitCommunicateDll();
	}

	/**
	 * Builds the bean whose only field, deviceId, picks the device to register or unregister.
	 */
	private static RegisterInfo device(String id) {
		RegisterInfo info = new RegisterInfo();
		info.deviceId = id;
		return info;
	}

	private static TaskSend task(String id, String command) {
		TaskSend task = new TaskSend();
		task.deviceId = id;
		task.command = command;
		return task;
	}

	@Test
	public void registerAndUnregister() {
		// Registering makes the device registered, with status 1 and a non-null session id.
		assertEquals(0, lib.DoRegisterDevice(device("cam1"), receiver));
		assertTrue(lib.IsDeviceRegister("cam1"));
		assertEquals(1, lib.GetDeviceStatus("cam1"));
		assertNotNull(lib.GetDeviceSessID("cam1"));

		assertEquals(0, lib.UnRegisterDevice(device("cam1")));
		// Exactly one entry means registering produced no status callback; only unregistering
		// reported cam1, with status 0.
		assertEquals("[cam1 status 0]", told.toString());
		assertFalse(lib.IsDeviceRegister("cam1"));
		assertEquals(0, lib.GetDeviceStatus("cam1"));
		// After unregistering, status falls back to 0 and the session id becomes null.
		assertNull(lib.GetDeviceSessID("cam1"));
	}

	@Test
	public void commandReachesItsDeviceOnRecall() {
		List<String> other = new ArrayList<String>();
		lib.DoRegisterDevice(device("cam1"), receiver);
		lib.DoRegisterDevice(device("cam2"), (device, command) -> other.add(command));
		assertEquals(0, lib.SendCommandToDevice(task("cam1", "reboot")));
		assertEquals(0, lib.SendCommandToDevice(task("cam1", "snapshot")));
		// SendCommandToDevice only queues; no receiver is called until RecallCommandHandle.
		assertTrue(told.isEmpty());

		lib.RecallCommandHandle();
		// Both queued commands are delivered in the order they were sent, and only to cam1's
		// receiver, so cam2's list stays empty.
		assertEquals("[cam1:reboot, cam1:snapshot]", told.toString());
		assertTrue(other.isEmpty());
	}

	@Test
	public void exitTakesEveryDeviceOffline() {
		VersionInfo version = new VersionInfo();
		lib.GetLibVersion(version);
		assertNotNull(version.version);
		lib.DoRegisterDevice(device("cam1"), receiver);
		lib.DoRegisterDevice(device("cam2"), receiver);

		lib.ExitCommunicateDll();
		// contains rather than equals, because the test does not fix the order in which exit
		// reports each device as status 0.
		assertTrue(told.contains("cam1 status 0") && told.contains("cam2 status 0"));
		assertFalse(lib.IsDeviceRegister("cam1"));
		// After exit, registration is refused until init runs again.
		assertNotEquals(0, lib.DoRegisterDevice(device("cam3"), receiver));
	}

	@Test
	public void refusesWhatItCannotDo() throws InterruptedException {
		// An empty id is refused, and so is registering cam1 a second time.
		assertNotEquals(0, lib.DoRegisterDevice(device(""), receiver));
		assertEquals(0, lib.DoRegisterDevice(device("cam1"), receiver));
		assertNotEquals(0, lib.DoRegisterDevice(device("cam1"), receiver));
		// Sending to, or unregistering, a device that was never registered is refused.
		assertNotEquals(0, lib.SendCommandToDevice(task("cam9", "reboot")));
		assertNotEquals(0, lib.UnRegisterDevice(device("cam9")));
		assertEquals(0, lib.TsInit("10.0.0.1", "8000"));
		// The port arrives as a string; "8000" is accepted and "80a" is not.
		assertNotEquals(0, lib.TsInit("10.0.0.1", "80a"));
		// 65536 and 0 sit just outside the 16-bit port range 1 to 65535, and both are refused.
		assertNotEquals(0, lib.ChangePort("10.0.0.1", 65536));
		assertNotEquals(0, lib.ChangePort("10.0.0.1", 0));

		assertEquals(0, lib.TsIotcSessionSet("cam1", 1));
		String session = lib.GetDeviceSessID("cam1");
		assertEquals(session, lib.GetDeviceSessID("cam1"));
		// 1100 ms is just over one second; two reads taken back to back must agree, but after the
		// sleep the test expects a different session id.
		Thread.sleep(1100);
		assertNotEquals(session, lib.GetDeviceSessID("cam1"));
	}
}
