package com.wd.jnibean.registerinfo;

/** The device to register or unregister. */
public class RegisterInfo {
	public String deviceId;
}
