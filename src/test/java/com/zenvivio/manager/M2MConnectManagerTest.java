/*
 * Tests M2MConnectManager under Robolectric against a loopback echo server that plays the device's
 * port. setUp registers a receiver that collects each status broadcast's bundle in received;
 * awaitBroadcasts idles the main looper so those broadcasts are delivered, then checks the exact
 * count. connect calls init, builds a manager for the one device port, starts the requested
 * channel and waits for a given total of broadcasts. The m2m.log file written through LogObject
 * serves as a second thing to check, for retry timeouts, channel types and stop events. tearDown
 * closes the echo server and puts the static m2mConnectMode back to TWO_CHANNEL_MODE so that no
 * test's mode carries into the next.
 */
package com.zenvivio.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;

import com.zenvivio.Log.LogObject;
import com.zenvivio.Log.PingTool;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class M2MConnectManagerTest {
	/**
	 * Grows over the whole test, so the counts passed to awaitBroadcasts are running totals, not
	 * per-connect numbers.
	 */
	private final List<Bundle> received = new ArrayList<Bundle>();
	private Context app;
	private ServerSocket device;
	private Thread echo;
	private int port;

	@Before
	public void setUp() throws IOException {
		app = RuntimeEnvironment.getApplication();
		app.registerReceiver(new BroadcastReceiver() {
			public void onReceive(Context context, Intent intent) {
				received.add(intent.getBundleExtra("P2P_STATUS_CHANGE"));
			}
		}, new IntentFilter("BROADCAST_P2P_STATUS_CHANGE_ACTION"), Context.RECEIVER_NOT_EXPORTED);
		// plays the device's port: echoes each line back
		device = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
		port = device.getLocalPort();
		// Serves connections one at a time, answering each first line with "echo " plus that line.
		// Once the socket is closed, accept throws and the loop ends.
		echo = new Thread(() -> {
			try {
				while (true) {
					Socket s = device.accept();
					String line = new BufferedReader(new InputStreamReader(s.getInputStream())).readLine();
					new PrintWriter(s.getOutputStream(), true).println("echo " + line);
					s.close();
				}
			} catch (IOException closed) {
			}
		});
		echo.start();
	}

	@After
	public void tearDown() throws IOException {
		device.close();
		M2MConnect.m2mConnectMode = M2MConnect.M2M_CONNECT_MODE.TWO_CHANNEL_MODE;
	}

	private M2MConnectManager connect(String host, String id, int channel, int broadcasts) throws Exception {
		M2MConnectManager.init(app, host);
		M2MConnectManager m2m = new M2MConnectManager(id, new int[] { port });
		m2m.StartConnect(channel);
		awaitBroadcasts(broadcasts);
		return m2m;
	}

	private void awaitBroadcasts(int count) throws InterruptedException {
		// Up to 200 rounds of 50 ms, about ten seconds, leaving early once the count is reached.
		// The assert then demands an exact match, so a broadcast beyond the count that has already
		// been delivered fails the test; with a count of 0 the loop never runs.
		for (int i = 0; i < 200 && received.size() < count; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		assertEquals(count, received.size());
	}

	private static String send(int localPort) throws IOException {
		try (Socket s = new Socket(InetAddress.getLoopbackAddress(), localPort)) {
			new PrintWriter(s.getOutputStream(), true).println("hello");
			// Returns the first line of the reply; readLine gives null if the peer closes without
			// answering.
			return new BufferedReader(new InputStreamReader(s.getInputStream())).readLine();
		}
	}

	private String log() throws IOException {
		// Reads the whole file, so contains checks also see lines from earlier connects in the
		// same run.
		return new String(Files.readAllBytes(new File(app.getCacheDir(), "m2m.log").toPath()));
	}

	@Test
	public void versionCarriesTunnelVersion() {
		// The pattern needs the prefix "M2MConnect version: ", at least one character, and then
		// "-0.0.1" at the very end.
		assertTrue(M2MConnectManager.getVersion().matches("M2MConnect version: .+-0\\.0\\.1"));
	}

	@Test
	public void initResolvesHostAndPreparesCache() throws Exception {
		M2MConnectManager.init(app, "localhost");
		// init is expected to create an m2m folder in the external cache and to log the name it
		// resolved, with its address.
		assertTrue(new File(app.getExternalCacheDir(), "m2m").isDirectory());
		assertTrue(log().contains("localhost -> 127.0.0.1"));
	}

	@Test
	public void connectMapsPortToDevice() throws Exception {
		M2MConnectManager m2m = connect("localhost", "dev1", 0, 1);
		Bundle b = received.get(0);
		// A successful connect on channel 0 broadcasts error 0, the device id, a client id and
		// channel id 0.
		assertEquals(0, b.getInt("KEY_ERROR_CODE"));
		assertEquals("dev1", b.getString("KEY_SID"));
		assertNotNull(b.getString("KEY_CLIENT_ID"));
		assertEquals(0, b.getInt("KEY_KEY_CHANNEL_ID"));
		// A tunnel to the loopback device is expected to be classified as LAN_MODE.
		assertEquals(M2MConnect.M2M_TYPE.LAN_MODE, m2m.getP2PType(0));
		assertEquals("echo hello", send(m2m.getLocalPort(port)));
		assertTrue(log().contains("P2PConnectInfo sid dev1"));
		m2m.StopConnect();
	}

	@Test
	public void startConnectTwoConnectsBothChannels() throws Exception {
		M2MConnectManager m2m = connect("localhost", "dev1", 2, 2);
		// Channel 2 yields one broadcast per channel, and the two carry different channel ids.
		assertNotEquals(received.get(0).getInt("KEY_KEY_CHANNEL_ID"), received.get(1).getInt("KEY_KEY_CHANNEL_ID"));
		int local0 = m2m.getLocalPort(port, 0), local1 = m2m.getLocalPort(port, 1);
		assertNotEquals(local0, local1);
		// With both channels mapped, the one-argument lookup returns the same port as channel 1.
		assertEquals(local1, m2m.getLocalPort(port));
		assertEquals("echo hello", send(local0));
		assertEquals("echo hello", send(local1));
		m2m.StopConnect();
	}

	@Test
	public void stopClosesLocalPorts() throws Exception {
		M2MConnectManager m2m = connect("localhost", "dev1", 0, 1);
		int local = m2m.getLocalPort(port);
		m2m.StopConnect();
		// -1 means no mapping, and the old local port no longer accepts connections, so send must
		// fail with ConnectException.
		assertEquals(-1, m2m.getLocalPort(port));
		try {
			send(local);
			throw new AssertionError("local port still open");
		} catch (ConnectException expected) {
		}
		m2m.StartConnect(2); // a stopped manager connects again
		// Running total of 3: one broadcast from the first connect and two from this restart on
		// both channels.
		awaitBroadcasts(3);
		assertEquals("echo hello", send(m2m.getLocalPort(port, 0)));
		assertEquals("echo hello", send(m2m.getLocalPort(port, 1)));
		m2m.StopConnect();
	}

	@Test
	public void stopWhileConnectingStopsTheTunnel() throws Exception {
		M2MConnectManager.init(app, "localhost");
		M2MConnectManager m2m = new M2MConnectManager("dev1", new int[] { port });
		// LogObject's write is static synchronized and so takes the LogObject class lock; holding
		// it here blocks the connect thread at its first log write, so StopConnect arrives before
		// that thread goes any further.
		synchronized (LogObject.class) { // holds the connect thread before its native connect
			m2m.StartConnect(0);
			m2m.StopConnect();
		}
		// Polls for up to 100 rounds of 50 ms, because the stop line can only be written once the
		// lock above has been released.
		for (int i = 0; i < 100 && !log().contains("StopConnect success"); i++) {
			Thread.sleep(50);
		}
		assertTrue(log().contains("StopConnect success"));
		// With a count of 0 nothing is idled, so this asserts that no broadcast has been delivered
		// by now.
		awaitBroadcasts(0);
	}

	@Test
	public void deviceGoneDropsChannel() throws Exception {
		M2MConnectManager m2m = connect("localhost", "dev1", 0, 1);
		int local = m2m.getLocalPort(port);
		device.close();
		// join returns only after accept has thrown, so the device port is certainly closed before
		// the send.
		echo.join(); // the port stops listening once its accept has returned
		try {
			// The send through the dead mapping is how the test provokes the drop; whether the
			// send itself fails does not matter.
			send(local);
		} catch (IOException expected) {
		}
		awaitBroadcasts(2);
		Bundle b = received.get(1);
		// The drop is reported on channel 0 with error -1 and type -1, with no client id, and the
		// mapping is gone.
		assertEquals(-1, b.getInt("KEY_ERROR_CODE"));
		assertEquals(-1, b.getInt("KEY_TYPE"));
		assertEquals(0, b.getInt("KEY_KEY_CHANNEL_ID"));
		assertFalse(b.containsKey("KEY_CLIENT_ID"));
		assertEquals(-1, m2m.getLocalPort(port));
	}

	@Test
	public void channel0RetriesUnresolvedHostThenBroadcasts() throws Exception {
		// Channel 0 with a host that cannot be resolved yields one broadcast, error 3000, after
		// retries logged with timeouts of 2000, 5000 and 10000 ms.
		connect("no-such-host.invalid", "dev1", 0, 1);
		assertEquals(3000, received.get(0).getInt("KEY_ERROR_CODE"));
		assertEquals(0, received.get(0).getInt("KEY_KEY_CHANNEL_ID"));
		String log = log();
		// The trailing space in each pattern keeps "timeout 2000 " from also matching a longer
		// number such as 20000.
		assertTrue(log.contains("timeout 2000 ") && log.contains("timeout 5000 ") && log.contains("timeout 10000 "));
	}

	@Test
	public void otherFailuresAreBroadcastAtOnce() throws Exception {
		// An empty device id on channel 0 fails straight away with a nonzero code.
		connect("localhost", "", 0, 1);
		assertNotEquals(0, received.get(0).getInt("KEY_ERROR_CODE"));
		// On channel 1 the same unresolvable host brings code 3000 as the second broadcast in
		// total, with no retry.
		connect("no-such-host.invalid", "dev1", 1, 2);
		assertEquals(3000, received.get(1).getInt("KEY_ERROR_CODE"));
		assertEquals(1, received.get(1).getInt("KEY_KEY_CHANNEL_ID"));
		Thread.sleep(200);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, received.size());
		// The extra 200 ms and idle confirm that no late broadcast follows, and since the log
		// covers both connects, neither of them reached the 5000 ms retry.
		assertFalse(log().contains("timeout 5000 "));
	}

	@Test
	public void pingTimeOnlyWhenMeasured() throws Exception {
		// mAvg is static, so it is reset before the first connect.
		PingTool.mAvg = 0;
		connect("127.0.0.1", "dev1", 1, 1).StopConnect();
		// the ping thread may have measured meanwhile: a ping time is present only when positive
		Bundle b = received.get(0);
		// Holds in both cases, key present with a positive value or key absent, where getInt
		// returns 0: a ping time is sent only when it is above zero.
		assertEquals(b.containsKey("KEY_PINGTIME"), b.getInt("KEY_PINGTIME") > 0);
		// Forcing 7 ensures the next broadcast carries a positive ping time; no second init is
		// called, so this manager runs on the earlier one.
		PingTool.mAvg = 7;
		M2MConnectManager m2m = new M2MConnectManager("dev1", new int[] { port });
		m2m.StartConnect(1);
		awaitBroadcasts(2);
		assertTrue(received.get(1).getInt("KEY_PINGTIME") > 0);
		m2m.StopConnect();
	}

	@Test
	public void busyLocalPortTakesTheNext() throws Exception {
		M2MConnectManager m2m = connect("localhost", "dev1", 0, 1);
		int local = m2m.getLocalPort(port);
		m2m.StopConnect();
		// With local+1 held by another socket, the test expects the new mapping to skip it and
		// land on local+2; 2 is the running broadcast total.
		try (ServerSocket busy = new ServerSocket(local + 1, 1, InetAddress.getLoopbackAddress())) {
			m2m = connect("localhost", "dev1", 0, 2);
			assertEquals(local + 2, m2m.getLocalPort(port));
			m2m.StopConnect();
		}
	}

	@Test
	public void connectModesPickChannelTypes() throws Exception {
		// In the log format, "type X," can only match the p2p type field, because the connect type
		// ends the line with no comma after it.
		M2MConnect.m2mConnectMode = M2MConnect.M2M_CONNECT_MODE.STANDARD_MODE;
		connect("localhost", "dev1", 2, 2).StopConnect();
		// STANDARD_MODE on both channels is expected to log p2p types 9 and 7.
		assertTrue(log().contains("type 9,") && log().contains("type 7,"));
		M2MConnect.m2mConnectMode = M2MConnect.M2M_CONNECT_MODE.TWO_CHANNEL_MODE;
		// The total of 4 counts the two earlier broadcasts; TWO_CHANNEL_MODE is expected to log
		// p2p type 15.
		connect("localhost", "dev1", 2, 4).StopConnect();
		assertTrue(log().contains("type 15,"));
	}
}
