/*
 * Walks through both halves of the library as an app would, printing results instead of asserting
 * them. First a loopback server stands in for a device port: M2MConnectManager maps that port to
 * local ports on two channels, one line is sent through the local port, and the device's reply is
 * printed. Then DeviceCommunicateInter registers two devices, queues a command for one, delivers
 * it on recall and unregisters the other. Status broadcasts are queued on the main looper, which
 * the test idles by hand so the receiver actually runs.
 */
package com.zenvivio.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.wd.jni.DeviceCommunicateInter;
import com.wd.jnibean.VersionInfo;
import com.wd.jnibean.registerinfo.RegisterInfo;
import com.wd.jnibean.taskreceive.TaskReceive;
import com.wd.jnibean.tasksend.TaskSend;
import com.zenvivio.manager.M2MConnect;
import com.zenvivio.manager.M2MConnectManager;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The library's example, an app's part under Robolectric (left out of the test run):
 * mvn -q test -Dtest=M2MConnectExample
 */
@RunWith(RobolectricTestRunner.class)
public class M2MConnectExample {

	@Test
	public void run() throws Exception {
		Context app = RuntimeEnvironment.getApplication();

		// a small server on 127.0.0.1 plays the device's port
		ServerSocket device = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
		// Port 0 lets the operating system pick a free port; the socket listens on loopback only,
		// with a backlog of 5.
		int devicePort = device.getLocalPort();
		new Thread(() -> {
			// Serves a single connection: it reads one line, answers "device got: " plus that
			// line, and the thread ends. Any exception, including the one raised once the socket
			// is closed, ends it silently.
			try (Socket s = device.accept()) {
				String line = new BufferedReader(new InputStreamReader(s.getInputStream())).readLine();
				new PrintWriter(s.getOutputStream(), true).println("device got: " + line);
			} catch (Exception e) {
			}
		}).start();

		// init runs before any manager is built, as it does everywhere else here.
		M2MConnectManager.init(app, "localhost");
		System.out.println(M2MConnectManager.getVersion());
		app.registerReceiver(new BroadcastReceiver() {
			public void onReceive(Context context, Intent intent) {
				System.out.println("broadcast: " + intent.getBundleExtra("P2P_STATUS_CHANGE"));
			}
		}, new IntentFilter("BROADCAST_P2P_STATUS_CHANGE_ACTION"), Context.RECEIVER_NOT_EXPORTED);

		M2MConnectManager m2m = new M2MConnectManager("device-1", new int[] { devicePort });
		// 2 asks for both channels; the manager tests expect two broadcasts from this, one per
		// channel id.
		m2m.StartConnect(2);
		// About two seconds of polling: each sleep gives the connect threads time to work, and
		// each idle delivers any broadcasts that have been queued.
		for (int i = 0; i < 20; i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}

		// With both channels up, the one-argument lookup returns channel 1's port, as the manager
		// tests expect.
		int localPort = m2m.getLocalPort(devicePort);
		System.out.println("device port " + devicePort + " -> local port " + localPort + " (channel 0: "
				+ m2m.getLocalPort(devicePort, 0) + ", channel 1: " + m2m.getLocalPort(devicePort, 1) + ")");
		System.out.println("P2P types: " + m2m.getP2PType(M2MConnect.CHANNEL1) + ", " + m2m.getP2PType(M2MConnect.CHANNEL2));
		// The request goes to the local port while the reply comes from the device server, which
		// shows data being forwarded through the mapping.
		try (Socket s = new Socket(InetAddress.getLoopbackAddress(), localPort)) {
			new PrintWriter(s.getOutputStream(), true).println("hello device");
			System.out.println("reply: " + new BufferedReader(new InputStreamReader(s.getInputStream())).readLine());
		}

		m2m.StopConnect();
		// The manager tests expect -1 here, since stopping removes the mapping.
		System.out.println("stopped, local port now " + m2m.getLocalPort(devicePort));
		device.close();

		// the device side: register two devices, send one a command, unregister one
		DeviceCommunicateInter lib = new DeviceCommunicateInter();
		VersionInfo version = new VersionInfo();
		lib.GetLibVersion(version);
		// The version is read before init; the number printed is init's return code, 0 on success.
		System.out.println(version.version + ", init " + lib.InitCommunicateDll(true, "127.0.0.1"));
		// The handler is set after init here; since no device is registered yet, no status change
		// can be missed.
		lib.RecallOfflineHandle((id, status) -> System.out.println("offline handler: " + id + " status " + status));
		TaskReceive receiver = (id, command) -> System.out.println(id + " received: " + command);
		for (String id : new String[] { "camera-1", "camera-2" }) {
			RegisterInfo info = new RegisterInfo();
			info.deviceId = id;
			System.out.println("register " + id + ": " + lib.DoRegisterDevice(info, receiver));
		}
		TaskSend task = new TaskSend();
		task.deviceId = "camera-2";
		task.command = "snapshot";
		// This only queues the command; the next line's recall delivers it and prints "camera-2
		// received: snapshot".
		System.out.println("send: " + lib.SendCommandToDevice(task));
		lib.RecallCommandHandle();
		// A registered device reports status 1 and a session id.
		System.out.println("camera-2 status " + lib.GetDeviceStatus("camera-2") + ", session " + lib.GetDeviceSessID("camera-2"));
		RegisterInfo info = new RegisterInfo();
		info.deviceId = "camera-1";
		// Unregistering calls the offline handler for camera-1 with status 0; the exit that
		// follows reports camera-2.
		System.out.println("unregister camera-1: " + lib.UnRegisterDevice(info));
		lib.ExitCommunicateDll();
	}
}
