/*
 * Wraps one native client tunnel to a device through a rendezvous server, plus a table from remote
 * ports to local ports. The constructor records the device id, server and mode mask, gives the
 * native layer its config path and marks each remote port as unmapped. StartConnect blocks during
 * the native connect; on success it stores the connection id and type, maps every remote port to a
 * local port, then tells the listener. StopConnect removes those mappings while the id is still
 * set, then stops the connection and clears the id.
 */
package com.zenvivio.manager;

import android.content.Context;
import android.util.Log;

import com.zenvivio.Log.LogObject;
import com.zenvivio.m2m.TunnelAPIs;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map.Entry;

public class M2MConnect {
	private static final String TAG = "M2MConnect";

	/* Port seed for port number */
	private static int portSeed = 0;

	/* static M2M mode setting */
	public static int m2mConnectMode = M2M_CONNECT_MODE.TWO_CHANNEL_MODE;

	/**
	 * Mode masks built from M2M_TYPE bits: HIGH_SPEED and CHANNEL1 are both 0x9, relay plus LAN;
	 * CHANNEL2 is 0xf and NORMAL_SPEED is 0x7.
	 */
	public static final int HIGH_SPEED = M2M_TYPE.RELAY_LAN_MODE;
	public static final int CHANNEL1 = M2M_TYPE.RELAY_LAN_MODE;
	public static final int CHANNEL2 = M2M_TYPE.ALL_MODE;
	public static final int NORMAL_SPEED = M2M_TYPE.P2P_MODE;

	/* Connection type */
	public int mConnectType = -1;

	/**
	 * Channel id reported to the listener: 0 for mode 0x9, 1 for every other mode; set in the
	 * constructor.
	 */
	public int mChannelId = 0;

	/* Client side */
	public String mSid = null;
	public String mRdz = null;
	public boolean isRunning = false;

	/* port mapping list, <Peer Port, Local Port> */
	public HashMap<Integer, Integer> mPortMapList = new HashMap<Integer, Integer>();

	/* connection id and type, set when the connection succeeds */
	private String connectId = null;
	/**
	 * Stays -1 until a connect succeeds, then holds the type the native layer reports for that
	 * connection.
	 */
	private int p2pType = -1;

	private TunnelAPIs tunnel;

	/**
	 * The callback to notify connection status updates
	 * */
	public M2M_ConnectionListener ConnectionListener = null;

	public interface M2M_TYPE {

		public static final int LAN_MODE = 0x1;

		public static final int TCP_MODE = 0x2;

		public static final int UDP_MODE = 0x4;

		public static final int P2P_MODE = LAN_MODE | TCP_MODE | UDP_MODE;

		public static final int RELAY_MODE = 0x8;

		public static final int RELAY_LAN_MODE = RELAY_MODE | LAN_MODE;

		public static final int ALL_MODE = 0xf;
	}

	public interface M2M_CONNECT_MODE {
		public static final int STANDARD_MODE = 0;
		public static final int TWO_CHANNEL_MODE = 1;

	}

	public interface M2M_ConnectionListener {
		public void onConnect(int channelId, int type, String connectID);

		public void onDisconnect(int channelId, int errCode, String connectID);
	}

	/**
	 * Installed as tunnel.callback by the constructor; the disconnect handler forwards to the
	 * listener with this channel's id, and the other two handlers do nothing.
	 */
	private TunnelAPIs.TunnelCallback tunnelCallback = new TunnelAPIs.TunnelCallback() {

		public void clientDisConnectionCB(String rDeviceID, String connID, String peerAdr, int errCode) {
			Log.v(TAG, "disconnect " + mConnectType + " - " + connID + " " + errCode);

			if (ConnectionListener != null) {
				ConnectionListener.onDisconnect(mChannelId, errCode, connID);
			}

		}

		public void hostConnectionCB(String rDeviceID, String connID, String peerAdr, int errCode) {

		}

		public void notifyMsgCB(String msg) {

		}
	};

	public M2MConnect(String id, String rdz_ip, int type, List<Integer> portList, String configPath) {
		if (tunnel == null) {
			tunnel = new TunnelAPIs();
		}

		mSid = id;
		mRdz = rdz_ip;
		mConnectType = type;

		// Both tests compare against 0x9, so only that mode lands on channel 0; for example, 0xf
		// and 0x7 land on channel 1.
		if ((type == M2M_TYPE.RELAY_LAN_MODE) || (type == HIGH_SPEED)) {
			mChannelId = 0;

		} else {
			mChannelId = 1;
		}

		/* create port mapping list */
		for (Integer port : portList) {
			// -1 marks a remote port that is not yet mapped; a port listed twice keeps a single
			// entry.
			mPortMapList.put(port, -1);
		}

		tunnel.setConfigPath(configPath);
		tunnel.callback = tunnelCallback;
	}

	/**
	 * @return the first local port mapped successfully, 0 if none
	 */
	private int mapClientPort(String connID, int remotePort, int DefaultPort) {
		int rtnLocalPort = 0;
		if (tunnel != null) {

			// Tries up to 100 consecutive local ports from DefaultPort, e.g. 10100 to 10199, and
			// keeps the first one the native layer accepts with 0; if none is accepted, the result
			// stays 0.
			for (int i = DefaultPort; i < DefaultPort + 100; i++) {
				int nStatus = tunnel.addClientPortMapping(connID, i, remotePort);

				if (nStatus == 0) {
					logInfo("Port mapping success " + i + ">" + remotePort);
					rtnLocalPort = i;
					break;
				} else {
					logInfo("Port mapping error " + nStatus + "[" + i + "]");
				}
			}

		}
		return rtnLocalPort;
	}

	private static void logInfo(String msg, Object... args) {
		Log.i(TAG, String.format(msg, args));
		LogObject.L(msg, args);
	}

	/**
	 * 
	 * @param port
	 *            the local port to unmap
	 * @return true if the mapping was removed
	 */
	private boolean stopPortMapping(int port) {
		boolean rtnStatus = false;
		if (tunnel != null) {

			if (connectId != null) {
				int errorCode = tunnel.delClientPortMapping(connectId, port);
				if (errorCode == 0) {
					logInfo("StopPortMapping success " + connectId + " " + port);
					rtnStatus = true;
				} else {
					logInfo("StopPortMapping failed with P2PServerID:" + connectId + ", #errorCode:"
							+ Integer.toString(errorCode));
				}
			}

		}
		return rtnStatus;
	}

	private void stopAllPortMappings() {

		Iterator<Entry<Integer, Integer>> it = mPortMapList.entrySet().iterator();
		while (it.hasNext()) {
			Entry<Integer, Integer> entry = it.next();
			int localPort = entry.getValue();

			if (localPort > 0) {
				stopPortMapping(localPort);
			}
			// Reset even when removal failed, so getLocalPort reports -1 for every remote port
			// afterward.
			entry.setValue(-1);
		}

	}

	private void mapAllPorts() {

		Iterator<Entry<Integer, Integer>> it = mPortMapList.entrySet().iterator();

		while (it.hasNext()) {
			Entry<Integer, Integer> entry = it.next();
			int remotePort = entry.getKey();

			// Each remote port draws its starting port from the shared seed; if mapping fails, its
			// entry keeps its earlier value.
			int localPort = nextPort();
			int clientPort = mapClientPort(connectId, remotePort, localPort);

			if (clientPort > 0) {
				entry.setValue(clientPort);
			}

		}
	}

	/* next port number, range 10100 ~ 40099 */
	private static int nextPort() {
		// Seed 0 gives 10100, 29999 gives 40099, and 30000 wraps back to 10100; once the seed
		// overflows to negative, Math.abs folds the negative remainder back into range.
		int port = (Math.abs(portSeed % 30000)) + 10100;
		portSeed++;
		return port;
	}

	/**
	 * @param context
	 *            Context used to initialize logging.
	 * 
	 */
	public static void setContext(Context context) {
		LogObject.getInstance().init(context);
	}

	/**
	 * 
	 * @param timeout
	 *            Connection timeout.
	 * @return error code
	 */
	public int StartConnect(int timeout) {
		int nResult = -1;
		if (tunnel == null) {
			return nResult;
		}

		isRunning = true;
		tunnel.setConfigType(mConnectType);

		/* Start to connect Host side */
		logInfo("StartConnectClient " + mSid + ", " + mRdz + ", type " + mConnectType + ", timeout " + timeout + " sec");

		long t1 = System.currentTimeMillis();
		String resp = tunnel.startConnClient(timeout, mSid, mRdz);
		long t2 = System.currentTimeMillis();
		long connectTime = t2 - t1;
		logInfo("connect time " + (t2 - t1) + ", type " + mConnectType + ", error code " + resp);

		// For "0,id" the result is 0 and the connection id is "id"; on a nonzero result only the
		// first field is read.
		String[] response = resp.split(",");
		nResult = Integer.parseInt(response[0]);

		// connect success
		if (0 == nResult) {

			// Confirm connection status
			p2pType = tunnel.GetClientTunnelConnType(response[1]);
			Log.i(TAG, "StartConnectClient success. Nat type:" + Integer.toString(p2pType));

			// set up connect id
			connectId = response[1];
			// port mapping
			mapAllPorts();

			// Called only after connectId is set and ports are mapped, so getLocalPort already
			// answers from inside onConnect.
			if (ConnectionListener != null) {
				ConnectionListener.onConnect(mChannelId, p2pType, connectId);
			}

		}

		LogObject.P2PConnectInfo(mSid, connectTime, nResult, p2pType, mConnectType);

		isRunning = false;
		return nResult;

	}

	public void StopConnect() {
		// Mappings are removed first, while connectId is still set, because stopPortMapping works
		// under that id.
		if (connectId != null) {

			/* stop port mapping first */
			stopAllPortMappings();

			/* terminate client connection */
			int nErrorCode = tunnel.stopConnClient(connectId);
			if (0 == nErrorCode) {
				logInfo("StopConnect success " + connectId + " " + mConnectType);
			} else {
				logInfo("StopConnect fail. #errorCode: " + Integer.toString(nErrorCode));
			}
		}
		// Cleared even when stopConnClient fails, so a later StopConnect does nothing.
		connectId = null;
	}

	public String getConnectID() {
		return connectId;
	}

	public int getLocalPort(int remotePort) {

		Integer retPort = mPortMapList.get(remotePort);
		// Returns -1 both for a port never listed and for a listed port that is not currently
		// mapped.
		return retPort == null ? -1 : retPort;
	}

	public int getP2PType() {
		return p2pType;
	}

	public void setConnectionListener(M2M_ConnectionListener connectionListener) {
		ConnectionListener = connectionListener;
	}

}
