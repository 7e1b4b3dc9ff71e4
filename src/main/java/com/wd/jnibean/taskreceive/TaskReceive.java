package com.wd.jnibean.taskreceive;

/** Handed in with a device's registration: gets each command sent to that device. */
public interface TaskReceive {
	void ReceiveCommand(String deviceId, String command);
}
