/*
 * Binds Java calls to native code in the library that the static block loads once, when the class
 * is first initialized. Client connections are started, queried, given port mappings and stopped
 * using the connection id that startConnClient reports.
 */
package com.zenvivio.m2m;

public class TunnelAPIs {

	/*
	 * get M2M version information */
	public static native String getM2MVersion();

	// JNI Methods
	public native int init(String configPath);

	public native int setConfigType(int type);

	/**
	 * M2MConnect splits the returned text on commas: the first field is a numeric result, 0
	 * meaning success, and the second field is then the connection id.
	 */
	public native String startConnClient(int second, String rDeviceID, String rdzIP);

	public native int stopConnClient(String connID);

	public native int addClientPortMapping(String connID, int localPort, int remotePort);

	public native int delClientPortMapping(String connID, int localPort);

	public native String GetClientTunnelPeerAddress(String connID);

	public native int GetClientTunnelConnType(String connID);

	public native int setConfigPath(String configPath);

	public native int startConnHost(int second, String rDeviceID, String rdzIP);

	public native int stopConnHost(String connID);

	public native int addHostPortMapping(String connID, String localIP, int localPort, int remotePort);

	public native int delHostPortMapping(String connID, String localIP, int localPort);

	// LAN Method
	public native int startHostLan(String loginServer);

	public native int stopLan();

	public native String startClientLan(String... LocalIPS);

	public TunnelCallback callback=null;
	static {
		System.loadLibrary("orbwebm2m");
	}
	
	public interface TunnelCallback {
	}

}
