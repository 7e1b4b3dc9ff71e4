package com.wd.jnibean.tasksend;

/** A command for one device, queued by DeviceCommunicateInter.SendCommandToDevice. */
public class TaskSend {
	public String deviceId;
	public String command;
}
