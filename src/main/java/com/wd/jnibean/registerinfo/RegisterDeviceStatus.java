package com.wd.jnibean.registerinfo;

/** Handed to DeviceCommunicateInter.RecallOfflineHandle: told each device's new status, 0 offline. */
public interface RegisterDeviceStatus {
	void DeviceStatusChange(String deviceId, int status);
}
