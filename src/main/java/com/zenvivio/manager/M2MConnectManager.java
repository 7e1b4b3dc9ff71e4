package com.zenvivio.manager;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.zenvivio.Log.LogObject;
import com.zenvivio.Log.PingTool;
import com.zenvivio.m2m.DNSLookupThread;
import com.zenvivio.m2m.TunnelAPIs;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Manage two M2MConnect Channels
 */
public class M2MConnectManager {

	/********************
	 * Class private
	 ********************
	 **/
	private static final String TAG = "M2MConnectManager";

	/***************************
	 * static GLOBAL variable
	 ***************************/

	/** the context used for broadcasts */
	private static Context context = null;

	/* RDZ Address */
	private static String rdzHost = null;
	private static String rdzAddress;

	/* Cache folder for config file. */
	private static String cacheDir = null;

	/************************
	 * Class object Variable
	 **********************
	 **/

	/* timeout of connection */
	private int retryLevel = 0;
	/**
	 * Retry ladder for channel 1, picked by retryLevel 0, 1, and 2 or more.
	 */
	private int shortTimeout = 2000;
	private int mediumTimeout = 5000;
	private int longTimeout = 10000;

	/* 2 channels for M2M connections */
	private M2MConnect channel1 = null;
	private M2MConnect channel2 = null;

	/* Device ID */
	private String sid = null;
	/* Mapping port list */
	private List<Integer> portList = null;

	private Runnable emptyTask = new Runnable() {
		public void run() {

			// nothing to do
		}
	};

	private M2MConnect.M2M_ConnectionListener connectionListener = new M2MConnect.M2M_ConnectionListener() {
		public void onConnect(int channelId, int p2pType, String connectId) {
			logMessage("onConnect " + p2pType);
			// Reports the id and type read back from the channel object rather than the callback
			// arguments. A channel stopped while it connected is no longer this one: its thread
			// stops it and nothing is reported.
			if (getConnect(channelId) != null && connectId.equals(getConnect(channelId).getConnectID())) {
				broadcastStatus(sid, getConnect(channelId).getConnectID(), 0, getConnect(channelId).getP2PType(), channelId);
			}
		}

		public void onDisconnect(int channelId, int errCode, String connectId) {
			logMessage("onDisconnect " + errCode);

			// The channel is dropped without StopConnect. Afterwards getLocalPort and getP2PType
			// give -1 for it.
			if (channelId == 0) {
				if (channel1 != null) {
					channel1 = null;
				}
			} else if (channelId == 1) {
				if (channel2 != null) {
					channel2 = null;
				}
			}

			// A disconnect carries no client id, with error code -1 and type -1.
			broadcastStatus(sid, null, -1, -1, channelId);
		}

	};

	/**
	 * Broadcast p2p connection status change.
	 * 
	 * @param sid
	 *            Device ID
	 * @param connectId
	 *            connection id, left out when null
	 * @param errorCode
	 *            error code, 0 on success
	 * @param type
	 *            connect type
	 * @param channelId
	 *            channel id
	 */
	private void broadcastStatus(String sid, String connectId, int errorCode, int type, int channelId) {

		Intent intent = new Intent("BROADCAST_P2P_STATUS_CHANGE_ACTION");

		Bundle bundle = new Bundle();

		bundle.putString("KEY_SID", sid);

		if (connectId != null) {
			bundle.putString("KEY_CLIENT_ID", connectId);
		}

		bundle.putInt("KEY_TYPE", type);
		bundle.putInt("KEY_ERROR_CODE", errorCode);
		bundle.putInt("KEY_KEY_CHANNEL_ID", channelId);

		// Ping time is added only after PingTool has a positive average.
		if (PingTool.mAvg > 0) {
			bundle.putInt("KEY_PINGTIME", PingTool.mAvg);
		}

		intent.putExtra("P2P_STATUS_CHANGE", bundle);
		// init must have set the static context before any status is broadcast.
		context.sendBroadcast(intent);

	}

	private int getPortOf(M2MConnect connect, int remote_port) {

		if (connect == null) {
			return -1;
		}

		// p2pType stays -1 until a connect succeeds, so ports are reported only for a connected
		// channel.
		if (connect.getP2PType() > 0) {
			return connect.getLocalPort(remote_port);
		} else {
			return -1;
		}
	}

	private M2MConnect getConnect(int channelId) {

		if (channelId == 0) {
			return channel1;
		} else {
			return channel2;
		}
	}

	private void connectChannel2() {

		// Starts a thread only when no connect is in progress on this channel. A channel dropped
		// by StopConnect or a disconnect is made again.
		if (channel2 == null || channel2.isRunning == false) {
			if (channel2 == null) {
				channel2 = new M2MConnect(sid, rdzAddress, M2MConnect.m2mConnectMode == M2MConnect.M2M_CONNECT_MODE.STANDARD_MODE
						? M2MConnect.NORMAL_SPEED : M2MConnect.CHANNEL2, portList, cacheDir);
				channel2.setConnectionListener(connectionListener);
			}
			final M2MConnect channel = channel2;

			new Thread(new Runnable() {

				@Override
				public void run() {
					int status = channel.StartConnect(10000);

					// Successes are broadcast through onConnect, so only failures are sent from
					// here. A channel stopped while it connected is stopped now.
					if (status != 0) {
						broadcastStatus(sid, channel.getConnectID(), status, channel.getP2PType(), 1);
					} else if (channel != channel2) {
						channel.StopConnect();
					}

				}
			}).start();

		}

	}

	private void connectChannel1() {

		if (channel1 == null || channel1.isRunning == false) {
			if (channel1 == null) {
				channel1 = new M2MConnect(sid, rdzAddress, M2MConnect.m2mConnectMode == M2MConnect.M2M_CONNECT_MODE.STANDARD_MODE
						? M2MConnect.HIGH_SPEED : M2MConnect.CHANNEL1, portList, cacheDir);
				channel1.setConnectionListener(connectionListener);
			}
			final M2MConnect channel = channel1;
			new Thread(new Runnable() {

				@Override
				public void run() {

					// retryLevel 0 gives 2000, 1 gives 5000 and 2 or more gives 10000.
					int c1_timeout = retryLevel == 0 ? shortTimeout : retryLevel == 1 ? mediumTimeout : longTimeout;
					int status = channel.StartConnect(c1_timeout);

					// connect success
					if (status == 0) {
						// Resets the ladder so the next connect starts with the short timeout. A
						// channel stopped while it connected is stopped now.
						retryLevel = 0;
						if (channel != channel1) {
							channel.StopConnect();
						}
					} else if (status >= 3000 && status < 3003) {

						// retry with a longer timeout, up to 2 times, unless the channel was stopped
						if (retryLevel < 2 && channel == channel1) {
							// Codes 3000 to 3002 retry on a new thread with the next timeout.
							// After three attempts (2000, 5000, 10000) the failure is broadcast
							// instead.
							retryLevel++;
							connectChannel1();
						} else {
							broadcastStatus(sid, channel.getConnectID(), status, channel.getP2PType(), 0);
						}

					} else {
						broadcastStatus(sid, channel.getConnectID(), status, channel.getP2PType(), 0);
					}

				}
			}).start();

		}
	}

	/**
	 * @brief prepare cache dir for the config file
	 */
	private static void prepareCacheDir(Context context) {

		String m2mDir = context.getExternalCacheDir() + "/m2m";

		String configPath = m2mDir + "/client.json";
		File m2mFolder = new File(m2mDir);
		if (!m2mFolder.exists()) {
			logMessage("Cache folder is not exist. Create it!");
			m2mFolder.mkdirs();
		}

		File configFile = new File(configPath);
		if (!configFile.exists()) {
			logMessage("Config file is not exist.");

		}

		// cacheDir is the folder, not client.json. It is what the constructor passes to every
		// channel as the config path. A missing config file is only logged.
		cacheDir = m2mDir;
	}

	private static void resolveRdz(String rdz_ip) {

		rdzHost = rdz_ip;
		rdzAddress = rdzHost;

		DNSLookupThread dnslookup = new DNSLookupThread(rdzHost); 
		dnslookup.start();
		try {
			// Waits at most 5000 ms. If the lookup has not finished, getIP returns null and the
			// host name itself is used as the address.
			dnslookup.join(5000);
		} catch (InterruptedException e) {

		}// --Block with timeout 5000ms
		String ip = dnslookup.getIP();
		// If we get return an IP
		if (ip != null) {
			logMessage("Try get RDZ IP : " + rdzHost + " -> " + ip);

			// Pinging starts only when the name resolved to an address.
			rdzAddress = ip;

			// Keep checking the ping time of RDZ.
			PingTool.StartPing(ip);
		} else {
			rdzAddress = rdzHost;
		}

	}

	/**
	 * Create the two channels for the given device.
	 * 
	 * @param sid
	 *            : Device ID
	 * @param ports
	 *            : Port bind list for APP to bind to the device. For example,
	 *            input [80, 554] for port 80 and 554.
	 */
	public M2MConnectManager(String sid, int[] ports) {

		this.sid = sid;

		/* save records of port */
		portList = new ArrayList<Integer>();

		for (int port : ports) {
			portList.add(port);
		}

		int channel1Type, channel2Type;

		// Standard mode pairs type 9 (RELAY_LAN) with 7 (P2P). Two-channel mode pairs 9 with 15
		// (ALL).
		if (M2MConnect.m2mConnectMode == M2MConnect.M2M_CONNECT_MODE.STANDARD_MODE) {
			channel1Type = M2MConnect.HIGH_SPEED;
			channel2Type = M2MConnect.NORMAL_SPEED;
		} else {
			channel1Type = M2MConnect.CHANNEL1;
			channel2Type = M2MConnect.CHANNEL2;

		}

		// Uses rdzAddress and cacheDir as set by init, so init must run before any manager is
		// built.
		channel1 = new M2MConnect(this.sid, rdzAddress, channel1Type, portList, cacheDir);
		channel1.setConnectionListener(connectionListener);

		channel2 = new M2MConnect(this.sid, rdzAddress, channel2Type, portList, cacheDir);
		channel2.setConnectionListener(connectionListener);

	}

	/** Log information to logcat and UI */
	private static void logMessage(String msg, Object... args) {
		Log.i(TAG, String.format(msg, args));
		LogObject.L(msg, args);
	}

	/************************************************************
	 *
	 * Public usage
	 * 
	 ************************************************************/

	// M2MConnect version and tunnel version
	public static String getVersion() {

		// Loads the native library, then appends "-0.0.1" to its version.
		return "M2MConnect version: " + TunnelAPIs.getM2MVersion() + "-0.0.1";
	}

	/**
	 * @param c
	 *            : Context used for broadcasts and logging.
	 * @param rdz_ip
	 *            : RDZ server host name or address.
	 */
	public static void init(Context c, String rdz_ip) {

		Log.i(TAG, getVersion());

		context = c;
		
		/* initial the log function */
		LogObject.getInstance().init(c);

		/* prepare init */
		resolveRdz(rdz_ip);
		prepareCacheDir(context);
		
		M2MConnect.setContext(c);

	}

	/**
	 * @brief APP start to connect channel 0, channel 1, or both with 2
	 */
	public void StartConnect(final int channelId) {

		/* use channel1 as default connection */
		if (channelId == 0) {
			connectChannel1();
		} else if (channelId == 1) {
			connectChannel2();
		}

		/* use two channels together */
		if (channelId == 2) {
			StartConnect(0);
			try {
				// Channel 1's thread starts 500 ms after channel 0's, and the caller blocks for
				// that time. Channel ids other than 0, 1 and 2 do nothing.
				Thread.sleep(500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			StartConnect(1);
		}

	}

	/**
	 * @brief APP stop connect, including stopping port mapping.
	 */
	public void StopConnect() {

		if (channel1 != null) {

			// Native stop runs only for a channel that connected. Both references are cleared
			// either way.
			if (channel1.getP2PType() > 0) {
				channel1.StopConnect();
			}
			channel1 = null;
		}

		if (channel2 != null) {

			if (channel2.getP2PType() > 0) {
				channel2.StopConnect();
			}
			channel2 = null;
		}

	}

	/**
	 * @param remote_port
	 *            : remote port on the device
	 * @return int The function returns the port number which is bind to the
	 *         associated remote port. A non-positive integer represent an error
	 *         result.
	 */
	public int getLocalPort(int remote_port) {

		// Prefers channel 2's port and falls back to channel 1 only when channel 2 gives none.
		int result = getPortOf(channel2, remote_port);

		if (result <= 0) {
			result = getPortOf(channel1, remote_port);
		}

		return result;
	}

	public int getLocalPort(int remote_port, int channel) {

		int result;

		// 1 selects channel2, and any other value selects channel1.
		if (channel == 1) {
			result = getPortOf(channel2, remote_port);
		} else {
			result = getPortOf(channel1, remote_port);
		}

		return result;
	}

	/**
	 * @param channelType
	 *            connect type of the channel
	 * @return connect type, which can be refer to
	 *         com.zenvivio.manager.M2MConnect
	 */
	public int getP2PType(int channelType) {

		int type = -1;
		// 15 (CHANNEL2) or 7 (NORMAL_SPEED) select channel2. Any other value, including 0 and 1,
		// selects channel1.
		if (channelType == M2MConnect.CHANNEL2 || channelType == M2MConnect.NORMAL_SPEED) {

			if (channel2 != null) {
				type = channel2.getP2PType();
			}

		} else {

			if (channel1 != null) {
				type = channel1.getP2PType();
			}
		}

		return type;
	}

}
