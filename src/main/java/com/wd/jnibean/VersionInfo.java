package com.wd.jnibean;

/** Filled by DeviceCommunicateInter.GetLibVersion. */
public class VersionInfo {
	public String version;
}
